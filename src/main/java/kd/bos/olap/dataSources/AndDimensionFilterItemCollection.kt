/*
 * Collects dimension filter items that are combined with AND and serialized as the andFilters
 * list. Each add method appends to that list and returns the same collection, so calls can be
 * chained.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kotlin.jvm.JvmStatic

/**
 * 维度筛选条件集合，表示and
 * @property andFilters 筛选条件列表
 * @constructor Create empty And dimension filter item collection
 */
class AndDimensionFilterItemCollection(@JsonProperty("andFilters") var andFilters:MutableList<DimensionFilterItem> = ArrayList()) {

    companion object {
        /**
         * 创建维度筛选条件集合
         * @return [AndDimensionFilterItemCollection]
         */
        @JvmStatic
        fun create():AndDimensionFilterItemCollection{
            return AndDimensionFilterItemCollection();
        }

    }

    /**
     * 添加筛选条件
     * @param filterName 维度列列名
     * @param filterValue 可变长度的string数组，筛选条件的值
     * @return 维度筛选条件集合
     */
    @JsonIgnore
    fun addFilter(filterName:String , vararg filterValue:String) : AndDimensionFilterItemCollection {
        // The vararg arrives as an array, and DimensionFilterItem.addFilter records it in
        // andFilters under this dimension name.
        DimensionFilterItem.addFilter(andFilters, filterName, filterValue)
        return  this
    }

    /**
     * 添加自定义函数
     * @param dimensionName 维度名
     * @param function 自定义函数
     * @return [AndDimensionFilterItemCollection]
     */
    @JsonIgnore
    fun addCustomFunction(dimensionName: String, function: CustomFunction): AndDimensionFilterItemCollection{
        // The custom function is turned into a filter value by its create() and passed to
        // addFilterCore as a one-element array.
        DimensionFilterItem.addFilterCore(andFilters, dimensionName, arrayOf(function.create()))
        return this
    }
}
