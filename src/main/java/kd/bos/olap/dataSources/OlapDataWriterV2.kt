/*
 * Wraps a V2 writer adapter. save and flushV2 both call the adapter's save and return its property
 * bag, while the inherited flush is replaced so it always throws.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.util.Res

class OlapDataWriterV2(private val adapterV2: IOlapDataWriterV2) : OlapDataWriter(adapterV2) {
    @Deprecated(message = "Use flushV2() instead", replaceWith = ReplaceWith("flushV2()"))
    @Throws(Exception::class)
    fun save(): PropertyBag = adapterV2.save()

    @Throws(Exception::class)
    fun flushV2(): PropertyBag = adapterV2.save()

    @Deprecated(message = "Use flushV2() instead", replaceWith = ReplaceWith("flushV2()"), level = DeprecationLevel.ERROR)
    override fun flush() {
        throw UnsupportedOperationException(Res.writerV2FlushNotSupportedException)
    }
}
