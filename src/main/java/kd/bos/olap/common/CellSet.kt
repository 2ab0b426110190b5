/*
 * All rows of a reader, read when the cell set is built, with the reader's field names.
 */
package kd.bos.olap.common

import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.util.Res

/**
 * The constructor reads the reader to its end, so afterwards that reader has no rows left. The
 * reader is not closed here.
 */
class CellSet(reader: OlapDataReader) {
    private val fieldNames: List<String> = (0 until reader.fieldCount).map { reader.getFieldName(it) }
    private val rows = ArrayList<Array<Any?>>()

    init {
        while (reader.next()) {
            rows.add(Array(fieldNames.size) { reader.getValue(it) })
        }
    }

    val rowCount: Int
        get() = rows.size

    val fieldCount: Int
        get() = fieldNames.size

    fun getFieldName(column: Int): String {
        if (column < 0 || column >= fieldNames.size) throw Res.getIndexOutOfBoundsException(Res.cellSetException_2, column, fieldNames.size)
        return fieldNames[column]
    }

    /**
     * The row is checked first. getFieldName is called only for its column check, so a bad column
     * throws the field-name error rather than an array index error.
     */
    fun getValue(row: Int, column: Int): Any? {
        if (row < 0 || row >= rows.size) throw Res.getIndexOutOfBoundsException(Res.cellSetException_1, row, rows.size)
        getFieldName(column)
        return rows[row][column]
    }

    /**
     * Matches the exact name and takes the first column that has it. An unknown name throws
     * cellSetException_3.
     */
    fun getValue(row: Int, fieldName: String): Any? {
        val column = fieldNames.indexOf(fieldName)
        if (column < 0) throw Res.getRuntimeException(Res.cellSetException_3, fieldName)
        return getValue(row, column)
    }
}
