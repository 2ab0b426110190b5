/*
 * Writes one row as a JSON array: the measures as they are (a ValuePair as its current value), then the last dimensionCount values,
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
            // a V2 writer's measures come as ValuePair; their current value is written
            when (val m = if (v is ValuePair) v.currentValue else v) {
                null -> jsonGen.writeNull()
                is String -> jsonGen.writeString(m)
                is Int -> jsonGen.writeNumber(m)
                is Long -> jsonGen.writeNumber(m)
                is Float -> jsonGen.writeNumber(ValuePair.toPlainString(m))
                is Double -> jsonGen.writeNumber(ValuePair.toPlainString(m))
                is BigDecimal -> jsonGen.writeNumber(m)
                is Boolean -> jsonGen.writeBoolean(m)
                else -> throw Res.getRuntimeException(Res.arrayJsonWriterException_2, m::class.java, m)
            }
        }
        jsonGen.writeEndArray()
    }
}
