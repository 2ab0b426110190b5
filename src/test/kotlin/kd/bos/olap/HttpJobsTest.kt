/*
 * Runs the shared jobs of OlapJobsTest over the HTTP provider and adds three HTTP-only jobs: a
 * batch, a tid trace and the select options. Each test opens a connection to the class's server,
 * seeds the cube with Jan/East 100, Feb/East 120 and Jan/West 80, and checks the rows that a
 * select or reader returns.
 */
package kd.bos.olap

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.AllStoredMember
import kd.bos.olap.dataSources.AndDimensionFilterItemCollection
import kd.bos.olap.dataSources.AggOperators
import kd.bos.olap.dataSources.AggPairParam
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.ExpressionItem
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OrderByItem
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.dataSources.TidTraceCommandInfo
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.dataSources.VirtualMember
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The provider name does not end with ".tcp", so connect uses the server's HTTP port.
 */
class HttpJobsTest : OlapJobsTest("kingdee.olap.shrek") {
    @Test
    fun `a batch runs its commands in order`() {
        connect().use { conn ->
            seed(conn)
            val member = MetadataCommandInfo().apply { MetadataType = MetadataTypes.Member; OwnerUniqueName = "Month"; addMembers("Half") }
            val compute = ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Half", "[Jan] / 2"))
            // The batch keeps its order: the member Half must exist before the compute that writes
            // into it runs.
            OlapCommand(conn, BatchCommandInfo(mutableListOf(member, compute))).executeNonQuery()
            val half = rows(conn, SelectCommandInfo().addDims("Org").addMeasures("Amount").addFilter("Month", "Half"))
            // Half is Jan / 2 per Org: East 100 / 2 = 50, West 80 / 2 = 40, read back as doubles.
            assertEquals(listOf(listOf("East", 50.0), listOf("West", 40.0)), half.map { listOf(it[0], amount(it[1])) })
        }
    }

    @Test
    fun `a tid trace reads back what one save wrote`() {
        connect().use { conn ->
            seed(conn)
            // run returns flushV2's bag, which carries the tid, the LSN range and the count of the
            // save.
            val bag = OlapCommand(conn, SaveCommandInfoV2().setDimensions("Month", "Org").setMeasures("Amount")).createWriterV2(StringMetadataBuilder).run {
                setValues(arrayOf(ValuePair(7L), "Feb", "West"))
                flushV2()
            }
            // The trace is built from the four bag values of that one save only.
            val trace = TidTraceCommandInfo(PropertyBag(hashMapOf("tid" to bag["tid"], "startLsn" to bag["startLsn"], "endLsn" to bag["endLsn"], "validWriteCount" to bag["validWriteCount"])))
            trace.addDims("Month", "Org")
            OlapCommand(conn, trace).executeTidTraceReader(StringMetadataBuilder).use { reader ->
                val read = ArrayList<List<Any?>>()
                while (reader.next()) read.add((0 until reader.fieldCount).map { reader.getValue(it) })
                // Only the row of this save comes back, not the seeded rows; the measure follows
                // the dimensions.
                assertEquals(listOf(listOf("Feb", "West", 7L)), read)
                assertEquals(MetadataTypes.Dimension, reader.getMetadataType(0))
                assertEquals(MetadataTypes.Measure, reader.getMetadataType(2))
            }
        }
    }

    @Test
    fun `select options narrow, combine and order the rows`() {
        connect().use { conn ->
            seed(conn)
            assertEquals(3, rows(conn, SelectCommandInfoV1().addDims("Month", "Org").addMeasures("Amount")).size)
            assertEquals(listOf(listOf("Jan"), listOf("Feb")), rows(conn, DistinctSelectCommandInfo().addDims("Month")))
            // Month = Feb or Org = West keeps Feb/East 120 and Jan/West 80 and drops Jan/East.
            val or = SelectCommandInfo().addDims("Month", "Org").addMeasures("Amount")
                .addOrFilter(AndDimensionFilterItemCollection.create().addFilter("Month", "Feb"))
                .addOrFilter(AndDimensionFilterItemCollection.create().addFilter("Org", "West"))
            assertEquals(listOf(listOf("Feb", "East", 120L), listOf("Jan", "West", 80L)), rows(conn, or))
            // Totals per month are Jan 180 and Feb 120; the default order is ascending, so Top = 1
            // keeps Feb 120.
            val top = SelectCommandInfo().addDims("Month").addMeasures("Amount").addOrderByItem(OrderByItem("Amount")).apply { Top = 1 }
            assertEquals(listOf(listOf("Feb", 120L)), rows(conn, top))
            // Each month's Amount is summed over Org: Jan 100 + 80 = 180.
            val stored = SelectCommandInfo().addDims("Month").addMeasures("Amount").addCustomFunction("Month", AllStoredMember.create())
            assertEquals(listOf(listOf("Jan", 180L), listOf("Feb", 120L)), rows(conn, stored))
            // JanLessFeb is Jan plus, Feb minus, for East: 100 − 120 = −20.
            val virtual = SelectCommandInfo().addDims("Month", "Org").addMeasures("Amount").addFilter("Org", "East")
                .addCustomFunction("Month", VirtualMember.create("JanLessFeb").appendParam(AggPairParam("Jan", AggOperators.PLUS), AggPairParam("Feb", AggOperators.MINUS)))
            assertEquals(listOf(listOf("JanLessFeb", "East", -20L)), rows(conn, virtual))
        }
    }
}
