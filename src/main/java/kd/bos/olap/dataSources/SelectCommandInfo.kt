/*
 * Describes an OLAP select request (dimensions, measures, dimension filters, OR filters, ordering
 * and several optional flags) that is serialized with Jackson and can be rewritten for a sandbox.
 * Optional settings sit in nullable backing fields that alone go into the JSON, while non-null
 * public properties return defaults, so an unset option adds no JSON field. getMinServerVersion
 * reads those same fields, so every option or custom function that has been touched raises the
 * minimum server version. copyAndConvert builds a fresh object through newInstance, fills it with
 * copy, and then rewrites the measure names.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion

open class SelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : CommandInfo(), IPSandboxCommand<SelectCommandInfo> {

    /**
     * Version thresholds used only by getMinServerVersion, one for each optional feature.
     */
    private companion object {
        private val ver5_1 = Version(5, 1)

        private val ver5_4 = Version(5, 4)

        private val ver8_3 = Version(8, 3)

        private val ver8_5 = Version(8, 5)

        private val ver9_3 = Version(9, 3)

        private val ver9_16 = Version(9, 16)

        private val ver10_1 = Version(10, 1)

        private val ver10_4 = Version(10, 4)
    }

    /**
     * Starts with three empty lists, which newInstance relies on so that copy appends into empty
     * collections.
     */
    constructor():this(ArrayList(), ArrayList(), ArrayList())

    @JsonProperty("dimensions")
    var dimensions: MutableList<String> = dimensions ?: ArrayList()

    @JsonProperty("measures")
    var measures: MutableList<String> = measures ?: ArrayList()

    @JsonProperty("filter")
    var Filter: MutableList<DimensionFilterItem> = filter ?: ArrayList()

    @JsonProperty("top")
    var Top: Int = 0

    /**
     * Only _orderBy is serialized; this getter creates and stores an empty list on first read, so
     * merely reading it makes _orderBy non-null and raises the minimum version to 9.16.
     */
    @get:JsonIgnore
    val orderBy: MutableList<OrderByItem>
        get() = _orderBy ?: ArrayList<OrderByItem>().also { _orderBy = it }

    @JsonProperty("measureFilter")
    var measureFilter: String? = null

    @JsonProperty("orderBy")
    private var _orderBy: MutableList<OrderByItem>? = null

    @JsonProperty("excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null
    /**
     * The setter stores null for false, so turning this off leaves it out of the JSON and adds no
     * version requirement.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var excludeDynamicCalcResult: Boolean
        get() = _excludeDynamicCalcResult ?: false
        set(value) {
            _excludeDynamicCalcResult = if (value) true else null
        }

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null
    /**
     * Unlike excludeDynamicCalcResult, setting false still stores a non-null value, so it is
     * serialized and still requires 5.4.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    @JsonProperty("excludeNull")
    private var _excludeNull: Boolean?=null
    /**
     * Any assignment, even false, makes the field non-null and requires 8.3.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNull: Boolean
        get() = _excludeNull ?: false
        set(value) {_excludeNull=value}

    @JsonProperty("excludeNullOrDefault")
    private var _excludeNullOrDefault: Boolean?=null
    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNullOrDefault: Boolean
        get() = _excludeNullOrDefault ?: false
        set(value) {_excludeNullOrDefault=value}

    @JsonProperty("dynamicCalcVersion")
    private var _dynamicCalcVersion: DynamicCalcVersion? = null
    /**
     * When unset it reads as V1, but an explicit V1 is serialized and requires 9.3.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var dynamicCalcVersion: DynamicCalcVersion
        get() = _dynamicCalcVersion ?: DynamicCalcVersion.V1
        set(value) {_dynamicCalcVersion = value}

    @JsonProperty("selectALLWhenNullFilter")
    private var _selectALLWhenNullFilter: Boolean?=null
    @get:JsonIgnore
    @set:JsonIgnore
    var selectALLWhenNullFilter: Boolean
        get() = _selectALLWhenNullFilter?:false
        set(value) {
            _selectALLWhenNullFilter=value
        }

    @JsonProperty("OrFilter")
    private var _orFilter: OrDimensionFilterItemCollection?=null
    /**
     * Created lazily like orderBy; reading it, including through addOrFilter, makes _orFilter
     * non-null and requires 10.4.
     */
    @get:JsonIgnore
    val orFilter: OrDimensionFilterItemCollection
        get() = _orFilter ?: OrDimensionFilterItemCollection(ArrayList()).also { _orFilter = it }

    /**
     * Highest versions among the custom functions added so far; they are not serialized.
     */
    private var _customFunctionVersion: Version? = null
    private var _customFunctionXVersion: XVersion? = null

    // Every option that has been set raises the minimum server version required.
    override fun getMinServerVersion(): Version? {
        val v = super.getMinServerVersion()
            .ifThen(_excludeDynamicCalcResult != null, ver5_1)
            .ifThen(_includeDynamicMemberWhenNullFilter != null, ver5_4)
            .ifThen(_excludeNull != null, ver8_3)
            .ifThen(_excludeNullOrDefault != null, ver8_5)
            .ifThen(_dynamicCalcVersion != null, ver9_3)
            .ifThen(measureFilter != null || _orderBy != null, ver9_16)
            .ifThen(_selectALLWhenNullFilter!=null, ver10_1)
            .ifThen(_orFilter != null, ver10_4)
        // A custom function can only raise the result; for example, if the options yield 9.16 and
        // a function needs 10.1, the result is 10.1.
        return _customFunctionVersion?.let { Version.max(v, it) } ?: v
    }

    override fun getMinServerXVersion(): XVersion? {
        // Same merging as getMinServerVersion, but only custom functions contribute beyond the
        // parent's XVersion.
        val v = super.getMinServerXVersion()
        return _customFunctionXVersion?.let { Version.max(v, it) as XVersion? } ?: v
    }

    /**
     * The add methods return this so that calls can be chained.
     */
    fun addOrderByItem(vararg orderByItem: OrderByItem): SelectCommandInfo {
        if (orderByItem.isNotEmpty()) {
            orderBy.addAll(orderByItem)
        }
        return this
    }

    fun addDims(vararg dims: String): SelectCommandInfo {
        if (dims.isNotEmpty()) {
            dimensions.addAll(dims)
        }
        return this
    }

    fun addMeasures(vararg measures: String): SelectCommandInfo {
        if (measures.isNotEmpty()) {
            this.measures.addAll(measures)
        }
        return this
    }

    fun addFilter(filterName: String, vararg filterValue: String): SelectCommandInfo {
        // The values are recorded under filterName in the shared Filter list.
        DimensionFilterItem.addFilter(Filter, filterName, filterValue)
        return this
    }

    fun addOrFilter(item:AndDimensionFilterItemCollection): SelectCommandInfo {
        orFilter.addOrFilter(item)
        return this
    }

    fun addCustomFunction(dimensionName: String, function: CustomFunction): SelectCommandInfo {
        // Stores the running maximum over all functions added, so the order in which they are
        // added does not matter.
        _customFunctionVersion = Version.max(_customFunctionVersion, function.maxVersion)
        _customFunctionXVersion =
            Version.max(_customFunctionXVersion, function.maxXVersion) as XVersion?
        DimensionFilterItem.addFilterCore(Filter, dimensionName, arrayOf(function.create()))
        return this
    }

    /**
     * Copies list elements and most option fields into the target, but shares the element objects
     * and the extProperties reference rather than cloning them.
     */
    private fun copy(to: SelectCommandInfo) {
        to.dimensions.addAll(dimensions)
        to.measures.addAll(measures)
        to.Filter.addAll(Filter)
        // Touches the target's orFilter and orderBy only when set here, so unset options stay null
        // in the copy and do not raise its version.
        _orFilter?.also {
            to.orFilter.orFilters.addAll(it.orFilters)
        }
        to.Top = Top
        to._excludeDynamicCalcResult = _excludeDynamicCalcResult
        to._includeDynamicMemberWhenNullFilter = _includeDynamicMemberWhenNullFilter
        to._excludeNull = _excludeNull
        to._excludeNullOrDefault = _excludeNullOrDefault
        to._dynamicCalcVersion = _dynamicCalcVersion
        to.measureFilter = measureFilter
        _orderBy?.also {
            to.orderBy.addAll(orderBy)
        }
        to._selectALLWhenNullFilter=_selectALLWhenNullFilter
        to.extProperties = extProperties
        to._customFunctionVersion = _customFunctionVersion
        to._customFunctionXVersion = _customFunctionXVersion
    }

    protected open fun newInstance(): SelectCommandInfo {
        return SelectCommandInfo()
    }

    // Prefixes each measure name with the sandbox name, also inside the measure filter and order-by names.
    override fun copyAndConvert(sandboxName: String): SelectCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        // Indexes line up only because newInstance returns empty measures and copy appended them
        // in the same order.
        measures.forEachIndexed { index, it ->
            newObject.measures[index]=getSandboxMeasureName(sandboxName, it)
        }
        // Plain, case-sensitive substring replacement in one pass, longest name first, so each
        // name is prefixed once: with sandbox "sb" and measures "amt" and "amt2", the filter
        // "amt2 > amt" becomes "sb_amt2 > sb_amt". With no measures the pattern is (?!), which never
        // matches, so the text stays as it is.
        val measureNames = Regex(measures.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }.ifEmpty { "(?!)" })
        measureFilter?.also { mf ->
            newObject.measureFilter = mf.replace(measureNames) { getSandboxMeasureName(sandboxName, it.value) }
        }
        _orderBy?.also {
           // Replaces the list that copy filled with fresh OrderByItem objects whose names are
           // rewritten the same way.
           newObject._orderBy = orderBy.map {
                val name = it.name.replace(measureNames) { measure -> getSandboxMeasureName(sandboxName, measure.value) }
                OrderByItem(name, it.type)
            }.toMutableList()
        }
        return newObject
    }

    /**
     * Produces sandboxName, an underscore, and then the measure name, for example "sb_amt".
     */
    private fun getSandboxMeasureName(sandboxName: String, measureName: String): String {
        return "${sandboxName}_$measureName"
    }
}
