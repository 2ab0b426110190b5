/*
 * The version of an olap-x server, checked by the "kingdee.olap-x" providers in place of Version.
 */
package kd.bos.olap.common

class XVersion(major: Int, minor: Int) : Version(major, minor) {
    companion object {
        fun XVersion?.ifThen(condition: Boolean, version: XVersion): XVersion? =
            if (condition) Version.max(this, version) as XVersion? else this

        fun XVersion?.ifThrow(condition: Boolean, ex: Throwable): XVersion? = if (condition) throw ex else this
    }
}
