/*
 * Saves 10001 rows over the TCP connection, two Month members and one Org, and checks that each
 * Month/Org cell keeps only its last written Amount.
 */
package kd.bos.olap

import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.StringMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TcpJobsTest : OlapJobsTest("kingdee.olap.shrek.tcp") {
    @Test
    fun `a save of more than one batch sends whole rows in each`() {
        connect().use { conn ->
            OlapCommand(conn, SaveCommandInfo().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
                for (amount in 1..10001) setValues(arrayOf(amount, if (amount % 2 == 0) "Jan" else "Feb", "East"))
                flush()
            }
            // Odd amounts go to Feb and even ones to Jan, so the last write for each is 10001 and
            // 10000; summed values would be far larger.
            assertEquals(listOf(listOf("Feb", "East", 10001L), listOf("Jan", "East", 10000L)), rows(conn))
        }
    }
}
