/*
 * Wraps an adapter's data reader, as OlapDataWriter wraps a writer.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

class OlapDataReader(private val adapter: IOlapDataReader) : Closeable {
    val fieldCount: Int
        get() = adapter.fieldCount

    fun getFieldName(index: Int) = adapter.getFieldName(index)

    fun getMetadataType(index: Int) = adapter.getMetadataType(index)

    fun next(): Boolean = adapter.next()

    fun getValue(index: Int): Any? = adapter.getValue(index)

    override fun close() = adapter.close()
}
