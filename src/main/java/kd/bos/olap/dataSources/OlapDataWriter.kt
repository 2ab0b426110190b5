/*
 * Wraps a data writer adapter as a Closeable. Rows go in as value arrays, field names and metadata
 * types are read by index, and flush and close are forwarded.
 */
package kd.bos.olap.dataSources

import java.io.Closeable
import java.io.IOException

open class OlapDataWriter(private val adapter: IOlapDataWriter) : Closeable {
    fun setValues(values: Array<Any?>) = adapter.setValues(values)

    val fieldCount: Int
        get() = adapter.fieldCount

    fun getFieldName(index: Int) = adapter.getFieldName(index)

    fun getMetadataType(index: Int) = adapter.getMetadataType(index)

    /**
     * Open so OlapDataWriterV2 can replace it.
     */
    open fun flush() = adapter.flush()

    @Throws(IOException::class)
    override fun close() = adapter.close()
}
