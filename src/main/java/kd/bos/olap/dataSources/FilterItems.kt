/*
 * The small value types of the select, save and computing commands.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigDecimal

/** orders the rows by a dimension or measure; type is "asc" or "desc" */
class OrderByItem(val name: String, val type: String = "asc")

enum class DynamicCalcVersion {
    V1,
    V2
}

/** AND filter groups, of which a row must match one */
class OrDimensionFilterItemCollection(@JsonProperty("orFilters") var orFilters: MutableList<AndDimensionFilterItemCollection>) {
    fun addOrFilter(item: AndDimensionFilterItemCollection) {
        orFilters.add(item)
    }
}

/** a dimension whose one value every saved row takes */
class FixedDimension(val name: String, val value: String)

/** a measure whose one value every saved or computed row takes */
class FixedMeasureItem(val name: String, val value: Any?)

enum class AggOperators {
    PLUS,
    MINUS
}

/** what a computing command computes */
@JsonDeserialize(`as` = ExpressionItem::class)
interface IExpressionItem

/** sets the member target of the main dimension to the expression over other members, e.g. "Revenue - Cost" */
class ExpressionItem(val target: String, val expression: String) : IExpressionItem

/** a measure value of a V2 save */
class ValuePair(val currentValue: Any?) {
    companion object {
        /** the number's decimal text without an exponent */
        fun toPlainString(value: Float): String = BigDecimal(value.toString()).toPlainString()

        fun toPlainString(value: Double): String = BigDecimal(value.toString()).toPlainString()
    }
}

/** the error body the server sends */
class ExceptionInfo(val errorCode: String = "", val errorMsg: String = "", val stackTrace: String = "")

/** an error that the server reported */
class OlapServerRuntimeException(message: String, cause: Throwable?) : RuntimeException(message, cause) {
    companion object {
        fun create(exInfo: ExceptionInfo): Throwable =
            RuntimeException("[${exInfo.errorCode}] ${exInfo.errorMsg}${if (exInfo.stackTrace.isEmpty()) "" else "\n" + exInfo.stackTrace}")
    }
}
