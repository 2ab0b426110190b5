/*
 * Reads the "kdjl" binary rows of a select reply (after its LZ4 block framing is taken off): an int
 * field count and the field names in modified UTF-8, then per row a byte 1 and each value as a tag
 * byte (0 null, 1 text, 2 long, 3 double, 4 boolean) and its data, and a byte 0 at the end.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.Res

class ShrekOlapBinaryDataReader(
    private val closeable: Closeable,
    stream: InputStream,
    private val command: SelectCommandInfo,
    private val metadataBuilder: IMetadataBuilder
) : IOlapDataReader {
    private val input = DataInputStream(stream.buffered())
    private val fieldNames: List<String> = List(input.readInt()) { input.readUTF() }
    private var current: Array<Any?>? = null
    private var ended = false

    override val fieldCount: Int
        get() = fieldNames.size

    override fun getFieldName(index: Int): String {
        if (index < 0 || index >= fieldNames.size) throw Res.getIndexOutOfBoundsException(Res.shrek_OlapDataReaderException_1, index, fieldNames.size)
        return fieldNames[index]
    }

    override fun getMetadataType(index: Int): MetadataTypes =
        if (getFieldName(index) in command.dimensions) MetadataTypes.Dimension else MetadataTypes.Measure

    override fun next(): Boolean {
        current = null
        if (ended || input.readByte().toInt() == 0) {
            ended = true
            return false
        }
        try {
            current = Array(fieldNames.size) {
                when (val tag = input.readByte().toInt()) {
                    0 -> null
                    1 -> input.readUTF()
                    2 -> input.readLong()
                    3 -> input.readDouble()
                    4 -> input.readBoolean()
                    else -> throw Res.getRuntimeException(Res.shrek_OlapDataReaderException_3, tag)
                }
            }
        } catch (e: EOFException) {
            throw Res.getIOException(Res.shrek_OlapDataReaderException_4)
        }
        return true
    }

    override fun getValue(index: Int): Any? {
        val row = current ?: throw RuntimeException(Res.shrek_OlapDataReaderException_2)
        getFieldName(index)
        return row[index]
    }

    override fun close() {
        input.close()
        closeable.close()
    }
}
