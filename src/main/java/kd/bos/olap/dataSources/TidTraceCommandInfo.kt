/*
 * Defines a select command that carries a transaction trace request: tid, startLsn, endLsn and
 * validWriteCount are read as strings from a PropertyBag during JSON creation. Jackson ignores the
 * inherited select fields listed on the class when reading. This command always requires server
 * version 10.6 and XVersion 10.7. newInstance carries the four trace fields over, so
 * copyAndConvert keeps them.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.XVersion.Companion.ifThen

/**
 * Type name used by Jackson to tell this command apart from other command types.
 */
@JsonTypeName("tidTrace.v1")
@JsonIgnoreProperties("measures","filter","top","excludeDynamicCalcResult","includeDynamicMemberWhenNullFilter","measureFilter","orderBy")
class TidTraceCommandInfo @JsonCreator constructor(@JsonProperty bag: PropertyBag) : SelectCommandInfo() {

    private companion object {
        private val ver10_6 = Version(10, 6)
        private val xVer10_7 = XVersion(10, 7)
    }

    /**
     * The cast succeeds only if the bag holds a String under this key; otherwise construction
     * fails.
     */
    @JsonProperty("tid")
    var tid:String = bag["tid"] as String

    @JsonProperty("startLsn")
    var startLsn:String = bag["startLsn"] as String

    @JsonProperty("endLsn")
    var endLsn:String = bag["endLsn"] as String

    @JsonProperty("validWriteCount")
    var validWriteCount:String = bag["validWriteCount"] as String

    @JsonIgnore
    override fun getMinServerVersion(): Version? {
        // The condition is always true, so 10.6 is folded in no matter which options are set.
        return super.getMinServerVersion().ifThen(true, ver10_6)
    }

    @JsonIgnore
    override fun getMinServerXVersion(): XVersion? {
        return super.getMinServerXVersion().ifThen(true, xVer10_7)
    }

    /**
     * Overrides the parent factory so that copyAndConvert produces this subclass; the trace fields
     * are assigned after construction because copy does not handle them.
     */
    override fun newInstance(): SelectCommandInfo {
        return TidTraceCommandInfo(bag = PropertyBag())
            .also {
                it.tid=tid
                it.startLsn=startLsn
                it.endLsn=endLsn
                it.validWriteCount=validWriteCount
            }
    }
}
