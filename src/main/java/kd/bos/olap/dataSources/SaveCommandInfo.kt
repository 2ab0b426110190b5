/*
 * Holds a write-data command: dimension names, measure names, fixed dimension name/value pairs,
 * optional fixed measures and several option flags. Builder methods return this so calls can be
 * chained. Most flags keep a nullable backing field that stays null unless set to true, and
 * minServerVersion checks those fields for null to pick the version each used option needs.
 * copyAndConvert clones the command through newInstance and copy, then prefixes every measure and
 * fixed-measure name with a sandbox name.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.util.Res

/**
 * <p>
 *     写数据命令
 * </p>
 *
 */
open class SaveCommandInfo @JsonCreator constructor(
    @set:JsonIgnore @param:JsonProperty("dimensions") var dimensions: MutableList<String>,
    @set:JsonIgnore @param:JsonProperty("measures") var measures: MutableList<String>,
    @set:JsonIgnore @param:JsonProperty("fixedDimensions") var fixedDimensions: MutableList<FixedDimension>
) :
    CommandInfo(),
    IPSandboxCommand<SaveCommandInfo> {

    /**
     * Stays null until getFixedMeasures or addFixedMeasure runs. minServerVersion tests for null,
     * not emptiness, so even a read through getFixedMeasures creates the list and brings in
     * ver9_5.
     */
    @JsonProperty("fixedMeasures")
    private var _fixedMeasures: MutableList<FixedMeasureItem>? = null

    /**
     * 获取固定度量列表，尚未创建时新建一个空列表
     */
    @JsonIgnore
    fun getFixedMeasures(): MutableList<FixedMeasureItem> =
        _fixedMeasures ?: ArrayList<FixedMeasureItem>().also { _fixedMeasures = it }

    /**
     * An empty name fails require with IllegalArgumentException. The value may be null.
     */
    fun addFixedMeasure(measureName: String, measureValue: Any?): SaveCommandInfo {
        require(measureName.isNotEmpty())
        getFixedMeasures().add(FixedMeasureItem(measureName, measureValue))
        return this
    }

    /**
     * Starts with empty mutable lists. copy appends into these lists, so newInstance depends on
     * them being empty.
     */
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    /**
     * 设置dimension，替换原有的dimension
     * @param dimensions
     * @return
     */
    fun setDimensions(vararg dimensions: String): SaveCommandInfo {
        // At least one dimension is required. The old list is cleared before the new names are
        // added.
        require(dimensions.isNotEmpty())
        this.dimensions.clear()
        this.dimensions.addAll(dimensions)
        return this
    }


    /**
     * 追加dimension
     * @param dimensions
     * @return
     */
    fun addDimensions(vararg dimensions: String): SaveCommandInfo {
        // Called with no arguments, it leaves the list unchanged.
        this.dimensions.addAll(dimensions)
        return this
    }

    /**
     * Appends to the existing measures and does not clear them first.
     */
    fun setMeasures(vararg measures: String): SaveCommandInfo {
        this.measures.addAll(measures)
        return this
    }

    /**
     *
     * @param fixedDim 维度名称与维度值交替排列
     */
    fun addfixedDimension(vararg fixedDim: String): SaveCommandInfo {
        // Any odd count throws, so the size == 1 test is already covered. For example,
        // ("Year","2023","Org","A") is accepted and ("Year") is rejected.
        if (fixedDim.size == 1 || fixedDim.size % 2 == 1)
            throw Res.getRuntimeException(Res.saveCommandInfoException_1)
        if (fixedDim.isEmpty())
            return this
        // Steps by two, pairing each name with the value that follows it, so the example above
        // adds two FixedDimension entries.
        var i = 0
        while (i < fixedDim.size) {
            fixedDimensions.add(FixedDimension(fixedDim[i], fixedDim[i + 1]))
            i += 2
        }
        return this
    }

    /**
     * Backing field for isIncrement. Its nullness is what minServerVersion checks.
     */
    @JsonProperty("isIncrement")
    private var _isIncrement: Boolean? = null

    /**
     * @return 是否增量更新
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var isIncrement: Boolean
        get() = _isIncrement ?: false
        set(value) {
            // False is stored as null, so setting false cannot be told apart from never setting
            // it.
            _isIncrement = if (value) value else null
        }

    @JsonProperty("disallowDynamicData")
    private var _disallowDynamicData: Boolean? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var disallowDynamicData: Boolean
        get() = _disallowDynamicData ?: false
        set(value) {
            _disallowDynamicData = if (value) value else null
        }

    @JsonProperty("disallowInvalidData")
    private var _disallowInvalidData: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var disallowInvalidData: Boolean
        get() = _disallowInvalidData ?: false
        set(value) {
            _disallowInvalidData = if (value) value else null
        }

    @JsonProperty("disallowLockData")
    private var _disallowLockData: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var disallowLockData: Boolean
        get() = _disallowLockData ?: false
        set(value) {
            _disallowLockData = if (value) value else null
        }

    @JsonProperty("ignoreDataLock")
    private var _ignoreDataLock: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var ignoreDataLock: Boolean
        get() = _ignoreDataLock ?: false
        set(value) {
            _ignoreDataLock = if (value) value else null
        }

    /**
     * Unlike the other flags, this one is public and nullable. Any non-null value, false included,
     * brings in ver10_10.
     */
    @JsonProperty("ignoreZeroValue")
    var ignoreZeroValue: Boolean? = null

    /**
     * Appends into the target's lists, so the target must start empty for indexes to line up in
     * copyAndConvert. Fixed measures go into a new ArrayList, so replacing entries later leaves
     * this object's list untouched.
     */
    private fun copy(to: SaveCommandInfo) {
        to.dimensions.addAll(dimensions)
        to.measures.addAll(measures)
        to.fixedDimensions.addAll(fixedDimensions)
        to._isIncrement = _isIncrement
        to._disallowDynamicData = _disallowDynamicData
        to._disallowInvalidData = _disallowInvalidData
        to._fixedMeasures = _fixedMeasures?.let { ArrayList(it) }
        to.extProperties = extProperties
        to._disallowLockData = _disallowLockData
        to._ignoreDataLock = _ignoreDataLock
        to.ignoreZeroValue = ignoreZeroValue
    }

    /**
     * Subclasses override this so copyAndConvert returns an instance of their own type.
     */
    protected open fun newInstance(): SaveCommandInfo = SaveCommandInfo()

    override fun copyAndConvert(sandboxName: String): SaveCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        // Replaces each copied measure at its same index. For example, sandbox "sb" turns "Amount"
        // into "sb_Amount". Dimensions and fixed dimensions keep their names.
        for ((i, n) in measures.withIndex()) {
            newObject.measures[i] = "${sandboxName}_$n"
        }

        //把度量在这里也洗一遍
        if (_fixedMeasures != null) {
            // Reads this object's fixed measures and writes prefixed items into the copy's
            // separate list at matching indexes. Values are kept as they are.
            for ((i, m) in getFixedMeasures().withIndex()) {
                newObject.getFixedMeasures()[i] = FixedMeasureItem("${sandboxName}_${m.name}", m.value)
            }
        }
        return newObject
    }

    /**
     * Starts from the base class version. Each condition that holds passes its version constant to
     * ifThen.
     */
    override fun getMinServerVersion(): Version? = super.getMinServerVersion()
            .ifThen(_isIncrement != null, ver5_2)
            .ifThen(_disallowDynamicData != null || _disallowInvalidData != null, ver6_4)
            .ifThen(_fixedMeasures != null, ver9_5)
            .ifThen(_disallowLockData != null, ver9_11)
            .ifThen(_ignoreDataLock != null, ver9_16)
            .ifThen(ignoreZeroValue != null, ver10_10)

    /**
     * Server versions linked to each optional field in minServerVersion.
     */
    private companion object {
        private val ver5_2 = Version(5, 2)
        private val ver6_4 = Version(6, 4)
        private val ver9_5 = Version(9, 5)

        private val ver9_11 = Version(9, 11)

        private val ver9_16 = Version(9, 16)

        private val ver10_10 = Version(10, 10)
    }
}
