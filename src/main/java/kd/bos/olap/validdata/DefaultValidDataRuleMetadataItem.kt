package kd.bos.olap.validdata

import kd.bos.olap.dataSources.DefaultValidSetItem
import kd.bos.olap.dataSources.MetadataItem

/** a valid data rule: the member sets in which data may be written */
class DefaultValidDataRuleMetadataItem(name: String) : MetadataItem(name) {
    val items: MutableList<DefaultValidSetItem> = ArrayList()

    fun addItems(vararg items: DefaultValidSetItem): DefaultValidDataRuleMetadataItem {
        this.items.addAll(items)
        return this
    }
}
