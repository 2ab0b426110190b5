/*
 * Writes one row as a JSON array: the measures as they are, then the last dimensionCount values,
 * the dimensions, as the member numbers that the metadata builder gives.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import java.math.BigDecimal
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.Res

class ArrayJsonWriter(private val dimensionCount: Int, private val jsonGen: JsonGenerator, private val metadataBuilder: IMetadataBuilder) {
    fun write(values: Array<out Any?>) {
        val measureCount = values.size - dimensionCount
        jsonGen.writeStartArray()
        for ((i, v) in values.withIndex()) {
            if (i >= measureCount) {
                if (v == null) throw Res.getRuntimeException(Res.arrayJsonWriterException_1, i)
                jsonGen.writeString(metadataBuilder.getNumber(v))
                continue
            }
            when (v) {
                null -> jsonGen.writeNull()
                is String -> jsonGen.writeString(v)
                is Int -> jsonGen.writeNumber(v)
                is Long -> jsonGen.writeNumber(v)
                is Float -> jsonGen.writeNumber(ValuePair.toPlainString(v))
                is Double -> jsonGen.writeNumber(ValuePair.toPlainString(v))
                is BigDecimal -> jsonGen.writeNumber(v)
                is Boolean -> jsonGen.writeBoolean(v)
                else -> throw Res.getRuntimeException(Res.arrayJsonWriterException_2, v::class.java, v)
            }
        }
        jsonGen.writeEndArray()
    }
}
