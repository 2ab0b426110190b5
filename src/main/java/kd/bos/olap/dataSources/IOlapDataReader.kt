package kd.bos.olap.dataSources

import java.io.Closeable
import kd.bos.olap.metadata.MetadataTypes

/** the rows of a reply, read one at a time with next */
interface IOlapDataReader : Closeable {
    val fieldCount: Int

    fun getFieldName(index: Int): String

    fun getMetadataType(index: Int): MetadataTypes

    /** moves to the next row; false when there is none */
    fun next(): Boolean

    fun getValue(index: Int): Any?
}
