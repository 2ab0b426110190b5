/*
 * Describes one metadata command (create by default) sent to the OLAP server, such as defining a
 * cube, member, measure or rule. The command carries an action, a metadata type, a name, an owner
 * name, a list of child items and a string-to-string property map. Jackson serializes that map
 * under "properties", while many typed accessors read and write it as text through a lazily built
 * PropertyBag. The getMinServerVersion overloads and getMinServerXVersion inspect the items and
 * properties to work out which server version the command needs. The typed accessors must
 * therefore write the same keys that those version checks read.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.Version.Companion.ifThrow
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.XVersion.Companion.ifThen
import kd.bos.olap.metadata.MemberStorageTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.util.Res
import kd.bos.olap.util.Res.runtimeException
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

/**
 * Every typed property below is a view over one shared map, so a value set through a typed
 * accessor is what gets serialized and what the version checks later see.
 */
class MetadataCommandInfo : CommandInfo()
{
    /**
     * Version thresholds for the version checks at the end of the class; v910 is used only by the
     * connection-aware overload, and the x_ pair only by getMinServerXVersion.
     */
    private companion object
    {
        private val v54: Version = Version(5,4)

        private val v63: Version = Version(6,3)

        private val v70: Version = Version(7,0)

        private val v85: Version = Version(8,5)

        private val v89: Version = Version(8,9)

        private val v92: Version = Version(9,2)

        private val v95: Version = Version(9,5)

        private val v96: Version = Version(9,6)

        private val v910: Version = Version(9,10)

        private val v911: Version = Version(9,11)

        private val v913: Version = Version(9,13)

        private val v915: Version = Version(9,15)

        private val v1011: Version = Version(10,11)

        // The same key is used by the enabledDS accessor and by the containsKey test in
        // getMinServerVersion, so both must keep it identical.
        private const val enabledDSKey = "enabledDS"

        private val x_v105: XVersion = XVersion(10,5)

        private val x_v1011: XVersion = XVersion(10,11)
    }

    /**
     * Together with MetadataType, Action is read by the connection-aware version check: a Member
     * create in a sandbox connection adds the v910 threshold.
     */
    @JsonProperty("action")
    var Action: CommandTypes = CommandTypes.create
    @JsonProperty("metadataType")
    var MetadataType: MetadataTypes = MetadataTypes.Unknown
    @JsonProperty("name")
    var Name: String = ""
    @JsonProperty("ownerUniqueName")
    var OwnerUniqueName: String = ""
    /**
     * Holds child items of several kinds (members, partitions, valid-data rules, shield-rule
     * partitions); the version checks scan this list by runtime type, so adding an item can raise
     * the required server version.
     */
    @JsonProperty("items")
    val Items: MutableList<MetadataItem> = ArrayList<MetadataItem>()

    /*
     * 由于这个属性反序列化时可能为null，所以这里使用延迟初始化
     */
    @JsonProperty("properties")
    private var _properties : HashMap<String, String>? = null

    /*
     *  metadata 对象的各种属性值,当 _properties 为null时要创建一个新的
     */
    @get:JsonIgnore
    val Properties : PropertyBag by lazy {
        // Reuses the deserialized map when one exists, so PropertyBag writes land in the same map
        // that Jackson serializes; because of lazy, this choice is made once, on first access, so
        // _properties must be filled before Properties is first read.
        val p = _properties
        // When the JSON has no "properties" field, or nothing was deserialized, a new map is
        // created and stored back into _properties so later serialization emits the values written
        // through the bag.
        if (p == null) PropertyBag(HashMap<String,String>().also { _properties = it })
        else PropertyBag(p)
    }

    /**
     * Appends one MemberMetadataItem per name, in argument order; duplicate names are not
     * filtered, and calling it with no arguments changes nothing.
     */
    fun addMembers(vararg items : String )
    {
        for (item in items)
        {
            this.Items.add(MemberMetadataItem(item))
        }
    }

    /**
     * Same as addMembers but wraps each name in a PartitionMetadataItem; the order of the
     * arguments is kept in Items.
     */
    fun addPartitions(vararg items : String )
    {
        for (item in items)
        {
            this.Items.add(PartitionMetadataItem(item))
        }
    }

    /**
     * Adds a single DefaultValidDataRuleMetadataItem holding all given sets, not one item per set;
     * any such item raises the required server version to v70.
     */
    fun addValidDataRule(name: String, vararg items : DefaultValidSetItem )
    {
        this.Items.add(DefaultValidDataRuleMetadataItem(name).addItems(*items))
    }

    /**
     * Plain string view over the "defaultMemberName" key; it does no checking of its own, and the
     * getter returns whatever string the bag gives for that key.
     */
    @get:JsonIgnore
    var defaultMemberName: String
        get() = Properties["defaultMemberName"]
        set(value) { Properties["defaultMemberName"] = value }

    /**
     * The setter stores the enum's name, so it round-trips through the getter.
     */
    @get:JsonIgnore
    var dataType: OlapDataTypes
        get() = Properties["dataType"].run {
            // An empty stored value means object; any other value must exactly match an
            // OlapDataTypes constant name, because enum valueOf throws IllegalArgumentException
            // otherwise, e.g. "int64" maps to int64 while "Int64" fails.
            if (isEmpty()) OlapDataTypes.`object` else OlapDataTypes.valueOf(this)
        }
        set(value) { Properties["dataType"] = value.name }

    @get:JsonIgnore
    var dataFormat: String
        get() = Properties["dataFormat"]
        set(value) { Properties["dataFormat"] = value }

    @get:JsonIgnore
    var rightMeasure: String
        get() = Properties["rightMeasure"]
        set(value) { Properties["rightMeasure"] = value }

    @get:JsonIgnore
    var leftMeasure: String
        get() = Properties["leftMeasure"]
        set(value) { Properties["leftMeasure"] = value }

    @get:JsonIgnore
    var allowNull: Boolean
        get() = MetadataType == MetadataTypes.Measure && dataType == OlapDataTypes.`object` || Properties["allowNull"].convertToBoolean()
        set(value) { Properties["allowNull"] = if (value ) "true" else "false" }

    /**
     * Boolean flags from here on are stored as the text "true" or "false" and read back with
     * convertToBoolean, so values written by other producers such as "1" or "T" also read as true.
     */
    @get:JsonIgnore
    var dimensionContinuousData : Boolean
        get() = Properties["dimensionContinuousData"].convertToBoolean()
        set(value) { Properties["dimensionContinuousData"] = if (value ) "true" else "false" }

    @get:JsonIgnore
    var preventDropCubeWhenRowExists : Boolean
        get() = Properties["preventDropCubeWhenRowExists"].convertToBoolean()
        set(value) { Properties["preventDropCubeWhenRowExists"] = if (value ) "true" else "false" }

    @get:JsonIgnore
    var allowDropMemberWhenRowReferenced : Boolean
        get() = Properties["allowDropMemberWhenRowReferenced"].convertToBoolean()
        set(value) { Properties["allowDropMemberWhenRowReferenced"] = if (value ) "true" else "false" }

    @get:JsonIgnore
    var allowDropMemberWithNullData : Boolean
        get() = Properties["allowDropMemberWithNullData"].convertToBoolean()
        set(value) { Properties["allowDropMemberWithNullData"] = if (value ) "true" else "false" }

    /**
     * The property name and the stored key differ: memberAggShieldRule is stored under
     * "aggShieldRule".
     */
    @get:JsonIgnore @set:JsonIgnore
    var memberAggShieldRule : String
        get() = Properties["aggShieldRule"]
        set(value) { Properties["aggShieldRule"] = value }

    /**
     * A non-empty value makes getMinServerVersion reach its ifThrow step and makes
     * getMinServerXVersion add x_v105.
     */
    @get:JsonIgnore @set:JsonIgnore
    var measureAggShieldRule : String
        get() = Properties["measureAggShieldRule"]
        set(value) { Properties["measureAggShieldRule"] = value }

    /**
     * The getter hands the raw stored code to codeToStorageType, whose handling of an empty code
     * decides what an unset key means.
     */
    @get:JsonIgnore @set:JsonIgnore
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.codeToStorageType(Properties[MemberMetadataItem.storageTypeKey])
        set(value) {
            // Stored is written as an empty string rather than a code; every other type must have
            // a non-null code, or the !! throws NullPointerException.
            if (value == MemberStorageTypes.Stored) Properties[MemberMetadataItem.storageTypeKey] = ""
            else Properties[MemberMetadataItem.storageTypeKey] = value.code!!
        }

    /**
     * Plain string view over the "newName" key.
     */
    @get:JsonIgnore @set:JsonIgnore
    var newName : String
        get() = Properties["newName"]
        set(value) { Properties["newName"] = value }

    /**
     * The setter always writes the key, even for false; on a Cube, getMinServerVersion tests only
     * whether the key is present, so setting enabledDS = false still adds the v92 threshold.
     */
    @get:JsonIgnore @set:JsonIgnore
    var enabledDS : Boolean
        get() = Properties[enabledDSKey].convertToBoolean()
        set(value) { Properties[enabledDSKey] = if (value) "true" else "false" }

    /**
     * A non-empty expression adds the v96 threshold in getMinServerVersion.
     */
    @get:JsonIgnore @set:JsonIgnore
    var readonlyExpression : String
        get() = Properties["readonlyExpression"]
        set(value) { Properties["readonlyExpression"] = value }

    /**
     * The two data-lock flags follow the same "true"/"false" storage as the other flags above.
     */
    @get:JsonIgnore @set:JsonIgnore
    var dataLockAppendMember : Boolean
        get() = Properties["dataLockAppendMember"].convertToBoolean()
        set(value) { Properties["dataLockAppendMember"] = if (value) "true" else "false" }

    @get:JsonIgnore @set:JsonIgnore
    var dataLockRemoveMember : Boolean
        get() = Properties["dataLockRemoveMember"].convertToBoolean()
        set(value) { Properties["dataLockRemoveMember"] = if (value) "true" else "false" }

    /**
     * A non-empty value, or any of the three simple-member flags below being true, adds the v915
     * threshold.
     */
    @get:JsonIgnore @set:JsonIgnore
    var tagDefinitions : String
        get() = Properties["tagDefinitions"]
        set(value) { Properties["tagDefinitions"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var supportSimpleMember : Boolean
        get() = Properties["supportSimpleMember"].convertToBoolean()
        set(value) { Properties["supportSimpleMember"] = if (value) "true" else "false" }

    @get:JsonIgnore @set:JsonIgnore
    var autoCreateSimpleMember : Boolean
        get() = Properties["autoCreateSimpleMember"].convertToBoolean()
        set(value) { Properties["autoCreateSimpleMember"] = if (value) "true" else "false" }

    @get:JsonIgnore @set:JsonIgnore
    var simpleMemberCaseSensitive : Boolean
        get() = Properties["simpleMemberCaseSensitive"].convertToBoolean()
        set(value) { Properties["simpleMemberCaseSensitive"] = if (value) "true" else "false" }

    /**
     * Accepts exactly "true", "t", "1" or "-1", plus any casing of "true" or "t": "TRUE" and "T"
     * give true, while "0", "yes", "" or "2" give false.
     */
    private fun String.convertToBoolean() : Boolean {
        return this in arrayOf("true", "t",  "1", "-1") || this.lowercase() in arrayOf("true", "t")
    }

    /**
     * The ten intC slots parse the stored text with toIntOrNull, so an unset, empty, non-numeric
     * or out-of-Int-range value reads as 0; the setter stores the decimal form, e.g. -5 as "-5".
     */
    @get:JsonIgnore @set:JsonIgnore
    var intC0 : Int
        get() = Properties["intC0"].toIntOrNull() ?: 0
        set(value) { Properties["intC0"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC1 : Int
        get() = Properties["intC1"].toIntOrNull() ?: 0
        set(value) { Properties["intC1"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC2 : Int
        get() = Properties["intC2"].toIntOrNull() ?: 0
        set(value) { Properties["intC2"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC3 : Int
        get() = Properties["intC3"].toIntOrNull() ?: 0
        set(value) { Properties["intC3"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC4 : Int
        get() = Properties["intC4"].toIntOrNull() ?: 0
        set(value) { Properties["intC4"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC5 : Int
        get() = Properties["intC5"].toIntOrNull() ?: 0
        set(value) { Properties["intC5"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC6 : Int
        get() = Properties["intC6"].toIntOrNull() ?: 0
        set(value) { Properties["intC6"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC7 : Int
        get() = Properties["intC7"].toIntOrNull() ?: 0
        set(value) { Properties["intC7"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC8 : Int
        get() = Properties["intC8"].toIntOrNull() ?: 0
        set(value) { Properties["intC8"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var intC9 : Int
        get() = Properties["intC9"].toIntOrNull() ?: 0
        set(value) { Properties["intC9"] = value.toString() }

    /**
     * The ten stringC slots are plain pass-through views over keys "stringC0" to "stringC9", with
     * no checking.
     */
    @get:JsonIgnore @set:JsonIgnore
    var stringC0 : String
        get() = Properties["stringC0"]
        set(value) { Properties["stringC0"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC1 : String
        get() = Properties["stringC1"]
        set(value) { Properties["stringC1"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC2 : String
        get() = Properties["stringC2"]
        set(value) { Properties["stringC2"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC3 : String
        get() = Properties["stringC3"]
        set(value) { Properties["stringC3"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC4 : String
        get() = Properties["stringC4"]
        set(value) { Properties["stringC4"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC5 : String
        get() = Properties["stringC5"]
        set(value) { Properties["stringC5"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC6 : String
        get() = Properties["stringC6"]
        set(value) { Properties["stringC6"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC7 : String
        get() = Properties["stringC7"]
        set(value) { Properties["stringC7"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC8 : String
        get() = Properties["stringC8"]
        set(value) { Properties["stringC8"] = value }

    @get:JsonIgnore @set:JsonIgnore
    var stringC9 : String
        get() = Properties["stringC9"]
        set(value) { Properties["stringC9"] = value }

    /**
     * Unlike the named flags, the boolC slots use Kotlin's String.toBoolean, which is true only
     * for "true" in any casing, so a stored "1" or "t" reads as false here but as true through
     * convertToBoolean.
     */
    @get:JsonIgnore @set:JsonIgnore
    var boolC0 : Boolean
        get() = Properties["boolC0"].toBoolean()
        set(value) { Properties["boolC0"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC1 : Boolean
        get() = Properties["boolC1"].toBoolean()
        set(value) { Properties["boolC1"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC2 : Boolean
        get() = Properties["boolC2"].toBoolean()
        set(value) { Properties["boolC2"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC3 : Boolean
        get() = Properties["boolC3"].toBoolean()
        set(value) { Properties["boolC3"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC4 : Boolean
        get() = Properties["boolC4"].toBoolean()
        set(value) { Properties["boolC4"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC5 : Boolean
        get() = Properties["boolC5"].toBoolean()
        set(value) { Properties["boolC5"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC6 : Boolean
        get() = Properties["boolC6"].toBoolean()
        set(value) { Properties["boolC6"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC7 : Boolean
        get() = Properties["boolC7"].toBoolean()
        set(value) { Properties["boolC7"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC8 : Boolean
        get() = Properties["boolC8"].toBoolean()
        set(value) { Properties["boolC8"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC9 : Boolean
        get() = Properties["boolC9"].toBoolean()
        set(value) { Properties["boolC9"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC10 : Boolean
        get() = Properties["boolC10"].toBoolean()
        set(value) { Properties["boolC10"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC11 : Boolean
        get() = Properties["boolC11"].toBoolean()
        set(value) { Properties["boolC11"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC12 : Boolean
        get() = Properties["boolC12"].toBoolean()
        set(value) { Properties["boolC12"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC13 : Boolean
        get() = Properties["boolC13"].toBoolean()
        set(value) { Properties["boolC13"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC14 : Boolean
        get() = Properties["boolC14"].toBoolean()
        set(value) { Properties["boolC14"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC15 : Boolean
        get() = Properties["boolC15"].toBoolean()
        set(value) { Properties["boolC15"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC16 : Boolean
        get() = Properties["boolC16"].toBoolean()
        set(value) { Properties["boolC16"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC17 : Boolean
        get() = Properties["boolC17"].toBoolean()
        set(value) { Properties["boolC17"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC18 : Boolean
        get() = Properties["boolC18"].toBoolean()
        set(value) { Properties["boolC18"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC19 : Boolean
        get() = Properties["boolC19"].toBoolean()
        set(value) { Properties["boolC19"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC20 : Boolean
        get() = Properties["boolC20"].toBoolean()
        set(value) { Properties["boolC20"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC21 : Boolean
        get() = Properties["boolC21"].toBoolean()
        set(value) { Properties["boolC21"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC22 : Boolean
        get() = Properties["boolC22"].toBoolean()
        set(value) { Properties["boolC22"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC23 : Boolean
        get() = Properties["boolC23"].toBoolean()
        set(value) { Properties["boolC23"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC24 : Boolean
        get() = Properties["boolC24"].toBoolean()
        set(value) { Properties["boolC24"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC25 : Boolean
        get() = Properties["boolC25"].toBoolean()
        set(value) { Properties["boolC25"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC26 : Boolean
        get() = Properties["boolC26"].toBoolean()
        set(value) { Properties["boolC26"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC27 : Boolean
        get() = Properties["boolC27"].toBoolean()
        set(value) { Properties["boolC27"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC28 : Boolean
        get() = Properties["boolC28"].toBoolean()
        set(value) { Properties["boolC28"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC29 : Boolean
        get() = Properties["boolC29"].toBoolean()
        set(value) { Properties["boolC29"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC30 : Boolean
        get() = Properties["boolC30"].toBoolean()
        set(value) { Properties["boolC30"] = value.toString() }

    @get:JsonIgnore @set:JsonIgnore
    var boolC31 : Boolean
        get() = Properties["boolC31"].toBoolean()
        set(value) { Properties["boolC31"] = value.toString() }

    /**
     * Starts from the base class result and passes it through a chain of ifThen steps, each
     * pairing a condition on this command with one threshold version, then an ifThrow step tied to
     * measureAggShieldRule. The conditions cover item types in Items, the metadata type, and
     * property values such as allowDropMemberWithNullData, dataFormat and dataType. For example, a
     * Measure whose dataType is int64 meets the v95 condition, and one with ubyte meets the v1011
     * condition. Some thresholds are reached by more than one condition, such as v89 and v915.
     */
    override fun getMinServerVersion(): Version? = super.getMinServerVersion()
        .ifThen(this.Items.any { it is AggShieldRuleDataPartitionMetadataItem }, v54)
        .ifThen(this.allowDropMemberWithNullData, v63)
        .ifThen(this.Items.any { it is DefaultValidDataRuleMetadataItem }, v70)
        .ifThen(this.MetadataType == MetadataTypes.Sandbox, v85)
        .ifThen(this.MetadataType == MetadataTypes.PiecewiseExpression || this.MetadataType == MetadataTypes.CubeDataScope, v89)
        .ifThen(Items.any { it is MemberMetadataItem && it.expression != null }, v89)
        .ifThen(this.MetadataType == MetadataTypes.Cube && this.Properties.containsKey(enabledDSKey), v92)
        .ifThen(rightMeasure.isNotEmpty() || leftMeasure.isNotEmpty() ||
                        dataFormat in arrayOf("object.v3", "dif.v1", "sparseObject.v1", "int64.v1" ) || dataType == OlapDataTypes.int64, v95)
        .ifThen(readonlyExpression.isNotEmpty(), v96)
        .ifThen(this.MetadataType == MetadataTypes.CubeLockRule, v911)
        .ifThen(Items.any { it is MemberMetadataItem && it.expression is PiecewiseExpressionMetadataItemV2 }, v913)
        .ifThen(Items.any { it is MemberMetadataItem && (it.expression?.let { exp -> exp is AggFunExpressionMetadataItem
                || exp is AggTagExpressionMetadataItem
                || exp is AggFunSlowEvolvingExpressionMetadataItem
                || exp is AggTagSlowEvolvingExpressionMetadataItem } == true
                || it.slowEvolvingProfiles != null) }, v915)
        .ifThen(tagDefinitions.isNotEmpty() || supportSimpleMember || autoCreateSimpleMember || simpleMemberCaseSensitive, v915)
        .ifThen(dataType == OlapDataTypes.ubyte, v1011)
        .ifThrow(measureAggShieldRule.isNotEmpty(),
            Res.metadataCommandInfoException_1.runtimeException)

    /**
     * Applies the base class's connection-aware result plus one rule: creating a Member while the
     * connection is a sandbox environment adds v910; the connection-free checks live in the other
     * overload.
     */
    override fun getMinServerVersion(connection: IOlapConnection): Version? = super.getMinServerVersion(connection)
        .ifThen(connection.isSandboxEnv && this.MetadataType == MetadataTypes.Member && this.Action == CommandTypes.create, v910)

    /**
     * A separate, XVersion-based threshold chain, driven only by measureAggShieldRule being
     * non-empty (x_v105) and dataType being ubyte (x_v1011); ubyte therefore also appears in the
     * Version chain, as v1011.
     */
    override fun getMinServerXVersion(): XVersion? {
        return super.getMinServerXVersion()
            .ifThen(measureAggShieldRule.isNotEmpty(), x_v105)
            .ifThen(dataType == OlapDataTypes.ubyte, x_v1011)
    }
}
