/*
 * Builds a computing command for an OLAP data source: filters, expression items, a main dimension
 * and measure, fixed measures and optional flags. Its add methods are fluent and return the same
 * instance. Each optional setting lives in a nullable backing field, where null means never set.
 * getMinServerVersion and getMinServerXVersion turn every non-null field into a version
 * requirement, and custom functions add their own versions as they are added. copyAndConvert
 * clones the command for a sandbox by prefixing measure names.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.XVersion.Companion.ifThen
import kd.bos.olap.common.XVersion.Companion.ifThrow
import kd.bos.olap.util.Res

class ComputingCommandInfo
@JsonCreator constructor(
        @JsonProperty("filter") var filter: MutableList<DimensionFilterItem>,
        @JsonProperty("expressionItems") var expressionItems: MutableList<IExpressionItem>,
        @JsonProperty("mainDimName") var mainDimName: String,
        @JsonProperty("mainMeaName") var mainMeaName: String) : CommandInfo(), IPSandboxCommand<CommandInfo> {

    // Stays null until fixedMeasures is read or a measure is added. Any non-null value, even an
    // empty list, requires server version 9.5.
    @JsonProperty("fixedMeasures") private var _fixedMeasures: MutableList<FixedMeasureItem>? = null

    // Reading this property creates and stores the list, so a bare read also counts as setting
    // fixed measures.
    @get:JsonIgnore val fixedMeasures
        get() = _fixedMeasures ?: ArrayList<FixedMeasureItem>().also {
            _fixedMeasures = it
        }

    fun addFixedMeasure(measureName: String, measureValue: Any?): ComputingCommandInfo {
        // An empty measure name fails with IllegalArgumentException from require.
        require(measureName.isNotEmpty())
        this.fixedMeasures.add(FixedMeasureItem(measureName, measureValue))
        return this
    }

    fun addFilter(filterName: String, vararg filterValue: String): ComputingCommandInfo {
        DimensionFilterItem.addFilter(filter, filterName, filterValue)
        return this
    }

    fun addExpression(expression: IExpressionItem): ComputingCommandInfo {
        expressionItems.add(expression)
        return this
    }

    fun addAllExpressionItems(expressionItems: List<IExpressionItem>) {
        this.expressionItems.addAll(expressionItems)
    }

    @JsonProperty("includeDynamicMemberWhenNullFilter") private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore @set:JsonIgnore var includeDynamicMemberWhenNullFilter
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            // Any assignment, false included, makes the backing field non-null and so requires
            // version 5.4. Only the never-assigned state reads as the default false.
            _includeDynamicMemberWhenNullFilter = value
        }

    @JsonProperty("isSerial") private var _isSerial: Boolean? = null

    @get:JsonIgnore @set:JsonIgnore var isSerial
        get() = _isSerial ?: false
        set(value) {
            // As with the flag above, assigning false still counts as set and requires 9.1.
            _isSerial = value
        }

    @JsonProperty("ignoreDataLock") private var _ignoreDataLock: Boolean? = null

    @get:JsonIgnore @set:JsonIgnore var ignoreDataLock
        get() = _ignoreDataLock ?: false
        set(value) {
            // false stays unset so it does not raise the minimum server version
            _ignoreDataLock = if (value) true else null
        }

    @JsonProperty("isFullComputeMode") var isFullComputeMode: Boolean? = null

    @JsonProperty("OrFilter") private var _orFilter: OrDimensionFilterItemCollection? = null

    // Like fixedMeasures, the first read creates and stores an empty collection, which on its own
    // requires version 10.6.
    @get:JsonIgnore val orFilter: OrDimensionFilterItemCollection
        get() = _orFilter ?: OrDimensionFilterItemCollection(ArrayList()).also { _orFilter = it }

    fun addOrFilter(item: AndDimensionFilterItemCollection): ComputingCommandInfo {
        orFilter.addOrFilter(item)
        return this
    }

    // Highest Version needed by the custom functions added so far, or null when none was added.
    // The field below holds the same for XVersion.
    private var _customFunctionVersion: Version? = null

    private var _customFunctionXVersion: XVersion? = null

    fun addCustomFunction(dimensionName: String, function: CustomFunction): ComputingCommandInfo {
        // The first custom function seeds floors of 10.9 and 10.10X before the function's own
        // versions are merged. For example, a function needing only the default 10.5X still yields
        // 10.10X.
        if (_customFunctionVersion == null) {
            _customFunctionVersion = ver10_9
        }

        if (_customFunctionXVersion == null) {
            _customFunctionXVersion = ver10_10X
        }

        _customFunctionVersion = Version.max(
                _customFunctionVersion,
                function.maxVersion
        )

        _customFunctionXVersion = Version.max(
                _customFunctionXVersion,
                function.maxXVersion
        ) as XVersion

        // The filter value is the function text wrapped in backticks by create.
        DimensionFilterItem.addFilterCore(filter, dimensionName, arrayOf(function.create()))
        return this
    }

    @JsonProperty("ignoreZeroValue") var ignoreZeroValue: Boolean? = null

    // Each condition tests a backing field rather than its defaulting getter, so only settings
    // that were explicitly touched add a requirement. The custom-function version is merged last.
    override fun getMinServerVersion(): Version? {
        val v = super.getMinServerVersion()
                .ifThen(_includeDynamicMemberWhenNullFilter != null, ver5_4)
                .ifThen(_isSerial != null, ver9_1)
                .ifThen(_fixedMeasures != null, ver9_5)
                .ifThen(_ignoreDataLock != null, ver9_16)
                .ifThen(isFullComputeMode != null, ver10_4)
                .ifThen(_orFilter != null, ver10_6)
                .ifThen(ignoreZeroValue != null, ver10_10)
        return if (_customFunctionVersion != null) {
            Version.max(v, _customFunctionVersion)
        } else v
    }

    // There is no X version threshold for ignoreZeroValue here. When it is non-null, the command
    // goes to ifThrow with the resource exception instead.
    override fun getMinServerXVersion(): XVersion? {
        val v = super.getMinServerXVersion()
                .ifThen(isFullComputeMode != null, ver10_3X)
                .ifThrow(ignoreZeroValue != null, Res.getRuntimeException(Res.computingCommandInfoException_1))
        return if (_customFunctionXVersion != null) {
            Version.max(v, _customFunctionXVersion) as XVersion
        } else v
    }

    private fun copy(to: ComputingCommandInfo) {
        to.filter.addAll(this.filter)
        // Testing the field means copying never creates an empty OR collection on either object,
        // which would raise the copy's version.
        if (_orFilter != null) {
            to.orFilter.orFilters.addAll(orFilter.orFilters)
        }
        to.expressionItems = this.expressionItems
        to.mainDimName = this.mainDimName
        to.mainMeaName = this.mainMeaName
        to._includeDynamicMemberWhenNullFilter = this._includeDynamicMemberWhenNullFilter
        to._isSerial = this._isSerial
        // A new list is made so that renaming fixed measures in copyAndConvert leaves this
        // object's list untouched.
        to._fixedMeasures = this._fixedMeasures?.let { ArrayList(it) }
        to.extProperties = this.extProperties
        to._ignoreDataLock = this._ignoreDataLock
        to.ignoreZeroValue = this.ignoreZeroValue
        to.isFullComputeMode = this.isFullComputeMode
        to._customFunctionVersion = this._customFunctionVersion
        to._customFunctionXVersion = this._customFunctionXVersion
    }

    // Starts with empty filter and expression lists and empty names. copy fills them in
    // afterwards.
    constructor(): this(ArrayList(), ArrayList(), "", "")

    constructor(mainDimName: String, mainMeaName: String): this(ArrayList(), ArrayList(), mainDimName, mainMeaName)

    private fun newInstance(): ComputingCommandInfo {
        return ComputingCommandInfo()
    }

    override fun copyAndConvert(sandboxName: String): ComputingCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        // For example, sandbox sb and measure amount give sb_amount.
        newObject.mainMeaName = "${sandboxName}_$mainMeaName"
        // The guard avoids creating an empty fixed-measure list on this object. Replacing by index
        // works because copy gave the new object a same-length copy of this list.
        if (_fixedMeasures != null) {
            fixedMeasures.withIndex().forEach {
                newObject.fixedMeasures[it.index] = FixedMeasureItem(
                        "${sandboxName}_${it.value.name}",
                        it.value.value
                )
            }
        }
        return newObject
    }

    // Thresholds that map each optional setting to the server Version or XVersion its use
    // requires.
    private companion object {
        private val ver5_4 = Version(5, 4)

        private val ver9_1 = Version(9, 1)

        private val ver9_5 = Version(9, 5)

        private val ver9_16 = Version(9, 16)

        private val ver10_4 = Version(10, 4)

        private val ver10_3X = XVersion(10, 3)

        private val ver10_6 = Version(10, 6)

        private val ver10_9 = Version(10, 9)

        private val ver10_10X = XVersion(10, 10)

        private val ver10_10 = Version(10, 10)
    }
}
