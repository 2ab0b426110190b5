/*
 * Stores a dimension filter as a name plus a list of values. Companion helpers check a name and a
 * value array, then add the values to the shared filter list. If an item with that name already
 * exists they extend it; otherwise they append a new item.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * 维度筛选项
 */
class DimensionFilterItem(
        var name:String = "",
        var values:MutableList<String> = arrayListOf()
) {

    fun addAllValues(values:List<String>) {
        this.values.addAll(values)
    }


    override fun toString(): String {
        // Renders, for example, name "org" with values A and B as "[org]: {A, B}".
        return "[$name]: {${values.joinToString(separator = ", ")}}"
    }

    companion object {

        /**
         * 底层方法
         * @param filter 表示筛选项列表
         * @param filterName 字段名称
         * @param filterValue 字段值
         */
        internal fun addFilterCore(filter: MutableList<DimensionFilterItem>, filterName:String, filterValue:Array<out String>) {
            // Rejects an empty name, an empty value array, and any empty string inside the array,
            // in that order, before touching the list.
            if(filterName.isEmpty()) throw RuntimeException(Res.dimensionFilterItemException_1)

            if(filterValue.isEmpty()) throw RuntimeException(Res.dimensionFilterItemException_2)

            if(filterValue.any { it.isEmpty() }) throw Res.getRuntimeException(Res.dimensionFilterItemException_4, JsonHelper.mapper.writeValueAsString(filterValue))

            // Matches on exact name. For example, if "org" already holds ["A"], adding ["B"] gives
            // ["A", "B"] on the same item. Otherwise a new item is created and added to filter.
            val old = filter.firstOrNull { it.name == filterName }

            if(filterValue.isNotEmpty()) {
                (old ?: DimensionFilterItem(name = filterName).also { filter.add(it) }).addAllValues(filterValue.toList())
            }
        }

        internal fun addFilter(filter: MutableList<DimensionFilterItem>, filterName:String, filterValue:Array<out String>) {
            // Unlike addFilterCore, this never merges: an existing name causes a thrown exception
            // and the list is left unchanged.
            if(filter.any { it.name == filterName }) {
                throw Res.getRuntimeException(Res.dimensionFilterItemException_3, filterName)
            }
            addFilterCore(filter, filterName, filterValue)
        }
    }
}
