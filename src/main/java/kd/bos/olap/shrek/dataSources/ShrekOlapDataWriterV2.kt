/*
 * Streams each row as a JSON array straight onto the connection's output stream, with measure
 * values first and dimension members after them. Measures arrive as ValuePair objects, and their
 * current values are written according to their runtime type. Dimension values are written as the
 * string that metadataBuilder.getNumber returns. flush and save push the generator's buffered
 * bytes out before handing over to the superclass.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter

import java.math.BigDecimal
import java.util.Arrays

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class ShrekOlapDataWriterV2(conn: BoxedHttpConnection, saveInfo: SaveCommandInfoV2, metadataBuilder: IMetadataBuilder)
    : AbstractShrekOlapDataWriter(conn, saveInfo, metadataBuilder) {
    /**
     * The empty root separator makes consecutive rows follow each other with no whitespace, e.g.
     * [1,"A"][2,"B"].
     */
    private val jsonGen: JsonGenerator =
            JsonHelper.defaultFactory.createGenerator(conn.outputStream).setPrettyPrinter(MinimalPrettyPrinter(""))

    override fun setValues(values: Array<Any?>) {
        jsonGen.writeStartArray()
        for (i in values.indices) {
            val v = values[i]
            // Positions below measureSize are measures and every later position is a dimension, so
            // the caller must order each row that way.
            if (i < measureSize) {
                if (v !is ValuePair) {
                    throw Res.getRuntimeException(Res.commonException_2,
                            Arrays.toString(values), i)
                }
                val cv = v.currentValue
                when (cv) {
                    is String -> jsonGen.writeString(cv)
                    is Int -> jsonGen.writeNumber(cv)
                    is Long -> jsonGen.writeNumber(cv)
                    is Float -> jsonGen.writeNumber(ValuePair.toPlainString(cv))
                    is Double -> jsonGen.writeNumber(ValuePair.toPlainString(cv))
                    is BigDecimal -> jsonGen.writeNumber(cv)
                    is Boolean -> jsonGen.writeBoolean(cv)
                    else -> {
                        // A null measure reaches this branch and is written as JSON null; any
                        // other unlisted type fails the whole row.
                        if (cv != null) {
                            throw Res.getRuntimeException(Res.arrayJsonWriterException_2, cv::class.java, cv)
                        }
                        jsonGen.writeNull()
                    }
                }
            } else if (v != null) {
                // Unlike a null measure, a null dimension is rejected below.
                jsonGen.writeString(metadataBuilder.getNumber(v))
            } else {
                throw Res.getRuntimeException(Res.commonException_2, Arrays.toString(values), i)
            }
        }
        jsonGen.writeEndArray()
    }

    override fun flush() {
        // The generator's bytes must reach the connection before the superclass flush runs, or
        // buffered rows would be left behind.
        jsonGen.flush()
        super.flush()
    }

    override fun save(): PropertyBag {
        // Same ordering as flush, so the last rows are sent before the superclass finishes the
        // save.
        jsonGen.flush()
        return super.save()
    }
}
