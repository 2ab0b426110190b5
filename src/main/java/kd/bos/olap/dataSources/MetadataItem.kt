/*
 * The items of a metadata command, written with their kind.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(MemberMetadataItem::class, name = "member"),
    JsonSubTypes.Type(PartitionMetadataItem::class, name = "partition"),
    JsonSubTypes.Type(DefaultValidDataRuleMetadataItem::class, name = "validDataRule"),
    JsonSubTypes.Type(AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition"),
    JsonSubTypes.Type(PiecewiseExpressionMetadataItemV2::class, name = "piecewiseExpression.v2"),
    JsonSubTypes.Type(AggFunExpressionMetadataItem::class, name = "aggFunExpression"),
    JsonSubTypes.Type(AggTagExpressionMetadataItem::class, name = "aggTagExpression"),
    JsonSubTypes.Type(AggFunSlowEvolvingExpressionMetadataItem::class, name = "aggFunSlowEvolvingExpression"),
    JsonSubTypes.Type(AggTagSlowEvolvingExpressionMetadataItem::class, name = "aggTagSlowEvolvingExpression")
)
abstract class MetadataItem(val name: String)

/** a member; expression makes it a calculated one */
class MemberMetadataItem(name: String) : MetadataItem(name) {
    var expression: MetadataItem? = null
    var slowEvolvingProfiles: MutableList<String>? = null

    companion object {
        const val storageTypeKey = "storageType"
    }
}

class PartitionMetadataItem(name: String) : MetadataItem(name)

class AggShieldRuleDataPartitionMetadataItem(name: String) : MetadataItem(name)

/** a set of members of one dimension that a valid data rule allows */
class DefaultValidSetItem(val dimensionName: String, val members: MutableList<String> = ArrayList())

/** the expression kinds of a calculated member, named by their text */
class PiecewiseExpressionMetadataItemV2(name: String) : MetadataItem(name)

class AggFunExpressionMetadataItem(name: String) : MetadataItem(name)

class AggTagExpressionMetadataItem(name: String) : MetadataItem(name)

class AggFunSlowEvolvingExpressionMetadataItem(name: String) : MetadataItem(name)

class AggTagSlowEvolvingExpressionMetadataItem(name: String) : MetadataItem(name)
