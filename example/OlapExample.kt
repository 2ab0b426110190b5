/*
 * The short example: against a running OLAP server (the stand-in in stubs/ by default) it defines a
 * cube, writes rows, reads them back, computes a member and reads the result.
 */
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.ExpressionItem
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder

/**
 * The port comes from the system property olap.stub.httpPort and is 9070 when that property is
 * unset. It is then placed into the dataSource part of the connection string.
 */
fun main() {
    val port = System.getProperty("olap.stub.httpPort", "9070")
    // The provider "kingdee.olap.shrek" selects the HTTP adapter. The use block closes the
    // connection at the end, even when a later step throws.
    OlapConnection("provider=kingdee.olap.shrek;dataSource=127.0.0.1:$port;user=admin;password=admin;cube=Sales").use { conn ->
        conn.open()
        // Builds and sends one create command of the given metadata type. For members, name is
        // empty, owner is the dimension, and the vararg members are added.
        fun define(type: MetadataTypes, name: String, owner: String = "", vararg members: String) =
            OlapCommand(conn, MetadataCommandInfo().apply { MetadataType = type; Action = CommandTypes.create; Name = name; OwnerUniqueName = owner; addMembers(*members) }).updateMetadata()
        define(MetadataTypes.Cube, "Sales")
        define(MetadataTypes.Dimension, "Month")
        define(MetadataTypes.Dimension, "Org")
        // Q1 is defined here as an ordinary member and is given a value only by the compute
        // further down.
        define(MetadataTypes.Member, "", "Month", "Jan", "Feb", "Q1")
        define(MetadataTypes.Member, "", "Org", "East", "West")
        define(MetadataTypes.Measure, "Amount")

        // Each row gives the measure first and the dimensions last: with two dimensions, in [100,
        // "Jan", "East"] the value 100 is Amount. StringMetadataBuilder writes the members as
        // their text.
        OlapCommand(conn, SaveCommandInfo().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
            setValues(arrayOf(100, "Jan", "East"))
            setValues(arrayOf(120, "Feb", "East"))
            setValues(arrayOf(80, "Jan", "West"))
            flush()
        }
        // Along the Month dimension, this computes Amount for Q1 as [Jan]+[Feb]. With the rows
        // above, East would get 100+120 = 220 and West 80.
        val bag = OlapCommand(conn, ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Q1", "[Jan]+[Feb]"))).executeComputeV2()
        println("compute: $bag")

        val select = SelectCommandInfo().addDims("Month", "Org").addMeasures("Amount")
        // Prints a header line of field names, then one tab-separated line per row. The reader is
        // closed when the block ends.
        OlapCommand(conn, select).executeReader(StringMetadataBuilder).use { reader ->
            println((0 until reader.fieldCount).joinToString("\t") { reader.getFieldName(it) })
            while (reader.next()) println((0 until reader.fieldCount).joinToString("\t") { reader.getValue(it).toString() })
        }
    }
}
