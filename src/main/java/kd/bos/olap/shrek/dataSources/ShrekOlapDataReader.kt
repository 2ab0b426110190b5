/*
 * Reads the text rows of a select reply: a JSON array of the field names, then one JSON array per
 * row. A field that the command names as a dimension is a Dimension, any other a Measure. Closing
 * the reader closes the connection it came from.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.MappingIterator
import java.io.BufferedReader
import java.io.Closeable
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * The constructor reads the header at once, so a reply without a leading array of names fails
 * before any row is read. Rows are then parsed lazily, one per call to next.
 */
internal open class ShrekOlapDataReader(
    private val conn: Closeable,
    private val reader: BufferedReader,
    private val command: SelectCommandInfo,
    protected val metadataBuilder: IMetadataBuilder
) : IOlapDataReader {
    /**
     * Reads a stream of root JSON values, one node at a time, such as ["Month","Org","Amount"]
     * followed by ["Jan","East",100].
     */
    private val rows: MappingIterator<JsonNode> = JsonHelper.mapper.readValues(JsonHelper.defaultFactory.createParser(reader), JsonNode::class.java)
    private val fieldNames: List<String>
    private var current: Array<Any?>? = null

    init {
        val header = if (rows.hasNext()) rows.next() else null
        // An empty reply (no header) and a non-array header both throw arrayJsonReaderException_1.
        if (header == null || !header.isArray) throw RuntimeException(Res.arrayJsonReaderException_1)
        // Every name must be a JSON string; a number in the header throws
        // arrayJsonReaderException_4.
        fieldNames = header.map {
            if (!it.isTextual) throw Res.getRuntimeException(Res.arrayJsonReaderException_4, it)
            it.asText()
        }
    }

    override val fieldCount: Int
        get() = fieldNames.size

    override fun getFieldName(index: Int): String {
        if (index < 0 || index >= fieldNames.size) throw Res.getIndexOutOfBoundsException(Res.arrayJsonReaderException_7, index)
        return fieldNames[index]
    }

    /**
     * Checks the name against the command's dimension list: with dimensions Month and Org, the
     * field Amount is a Measure.
     */
    override fun getMetadataType(index: Int): MetadataTypes =
        if (getFieldName(index) in command.dimensions) MetadataTypes.Dimension else MetadataTypes.Measure

    override fun next(): Boolean {
        if (!rows.hasNext()) {
            // Clearing the current row at the end makes getValue throw instead of returning the
            // last row.
            current = null
            return false
        }
        val row = rows.next()
        if (!row.isArray) throw Res.getRuntimeException(Res.arrayJsonReaderException_2, row)
        // Each row must hold exactly one value per header name, so a 2-value row under 3 names
        // throws.
        if (row.size() != fieldNames.size) throw Res.getRuntimeException(Res.arrayJsonReaderException_3, row.size(), fieldNames.size)
        current = Array(row.size()) { toValue(row[it]) }
        return true
    }

    /**
     * Integral numbers become Long and other numbers BigDecimal: 100 gives 100L and 1.5 gives
     * BigDecimal 1.5. Objects and arrays throw.
     */
    private fun toValue(node: JsonNode): Any? = when {
        node.isNull -> null
        node.isTextual -> node.asText()
        node.isBoolean -> node.asBoolean()
        node.isIntegralNumber -> node.asLong()
        node.isNumber -> node.decimalValue()
        else -> throw Res.getRuntimeException(Res.arrayJsonReaderException_5, node.nodeType)
    }

    override fun getValue(index: Int): Any? {
        // Before the first next or after the end, current is null and this throws
        // arrayJsonReaderException_8.
        val row = current ?: throw RuntimeException(Res.arrayJsonReaderException_8)
        getFieldName(index)
        return row[index]
    }

    /**
     * The text reader is closed first, then the connection the reply came from.
     */
    override fun close() {
        reader.close()
        conn.close()
    }
}

/** reads the reply of a first select; its rows are as the later selects' */
internal class ShrekOlapDataReaderV1(conn: Closeable, reader: BufferedReader, command: kd.bos.olap.dataSources.SelectCommandInfoV1, metadataBuilder: IMetadataBuilder) :
    ShrekOlapDataReader(conn, reader, command, metadataBuilder)
