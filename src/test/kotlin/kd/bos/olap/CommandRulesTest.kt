/*
 * Checks the command model on its own, with no server: version parsing and gating, property bags,
 * storage codes, localized messages, JSON round trips of each listed command type, sandbox
 * conversion, minimum server versions and the messages for invalid input. Each test builds command
 * objects directly and asserts either on their JSON, compared as Jackson trees, or on the message
 * of what they throw. The one connection in the class is never opened and only lets OlapCommand
 * parse JSON back into commands.
 */
package kd.bos.olap

import java.util.Locale
import kd.bos.olap.backup.BackupFile
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.dataSources.AllStoredMember
import kd.bos.olap.dataSources.AndDimensionFilterItemCollection
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.ExpressionItem
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OrderByItem
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo
import kd.bos.olap.dataSources.TidTraceCommandInfo
import kd.bos.olap.dataSources.VirtualMember
import kd.bos.olap.metadata.MemberStorageTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** the rules of the command model that the jobs rest on */
class CommandRulesTest {
    /**
     * Never opened in this class; OlapCommand uses it only to turn command JSON back into a
     * command object.
     */
    private val connection = OlapConnection("provider=kingdee.olap.shrek;dataSource=127.0.0.1:1;cube=Sales")

    /**
     * Comparing trees rather than strings makes the asserts independent of key order and
     * whitespace, because Jackson object nodes compare as maps.
     */
    private fun json(text: String) = JsonHelper.mapper.readTree(text)

    @Test
    fun `versions parse, compare and gate`() {
        assertEquals(Version(10, 6), Version.createVersion("10.6"))
        // The minor parts compare as numbers: 16 > 6, although the text "16" sorts before "6".
        assertTrue(Version.createVersion("10.16")!! > Version(10, 6))
        assertEquals("The version 10 is not in the form major.minor.", assertThrows<RuntimeException> { Version.createVersion("10") }.message)
        assertEquals("The version a.6 holds a part that is not a number.", assertThrows<RuntimeException> { Version.createVersion("a.6") }.message)
        // ignoreZeroValue raises the minimum to 10.10 and has no X-server counterpart, so asking
        // for the X minimum throws instead of answering null.
        val compute = ComputingCommandInfo("Month", "Amount").apply { ignoreZeroValue = true }
        assertEquals(Version(10, 10), compute.getMinServerVersion())
        assertEquals(Res.computingCommandInfoException_1, assertThrows<RuntimeException> { compute.getMinServerXVersion() }.message)
        // A shield rule on a Measure is refused when the version is asked for, before any request
        // could be made.
        val shield = MetadataCommandInfo().apply { MetadataType = MetadataTypes.Measure; measureAggShieldRule = "rule" }
        assertEquals(Res.metadataCommandInfoException_1, assertThrows<RuntimeException> { shield.getMinServerVersion() }.message)
    }

    @Test
    fun `a property bag reads a JSON object and an absent key as empty`() {
        // Numbers in the JSON come back as strings: 3 reads as "3".
        val bag = JsonHelper.mapper.readValue("""{"tid":"7","count":3}""", PropertyBag::class.java)
        assertEquals("7", bag["tid"])
        assertEquals("3", bag["count"])
        // An absent key yields the empty string, not null, so callers need no null check.
        assertEquals("", bag["missing"])
    }

    @Test
    fun `member storage codes map both ways and an unknown one is refused`() {
        // The empty code stands for Stored, so a member without a code is a stored one.
        assertSame(MemberStorageTypes.Stored, MemberStorageTypes.codeToStorageType(""))
        assertSame(MemberStorageTypes.DynamicCalc, MemberStorageTypes.codeToStorageType("D"))
        assertEquals("Unknown member storage type code: X.", assertThrows<RuntimeException> { MemberStorageTypes.codeToStorageType("X") }.message)
        val member = MetadataCommandInfo().apply { storageType = MemberStorageTypes.LabelOnly }
        // toString is the command's JSON; the storage type is written under properties as its
        // one-letter code.
        assertEquals("L", json(member.toString())["properties"]["storageType"].asText())
    }

    @Test
    fun `client messages fill in their values in the chosen locale`() {
        // The expected text shows both values formatted as major.minor.
        val message = Res.getRuntimeException(Res.versionException_2, Version(10, 6), Version(10, 10)).message
        assertEquals("The server version 10.6 is lower than 10.10, the version this command needs.", message)
        // Res.setLocale changes state shared by every test, so the finally puts the default back
        // even when the assert fails.
        Res.setLocale(Locale.CHINA)
        try {
            assertEquals(message, Res.getRuntimeException(Res.versionException_2, Version(10, 6), Version(10, 10)).message)
        } finally {
            Res.setLocale(Locale.getDefault())
        }
        // An unknown provider is refused as the connection object is built, with no open call.
        assertEquals(Res.olapConnectionFactoryException_1, assertThrows<RuntimeException> { OlapConnection("provider=other") }.message)
    }

    @Test
    fun `every command type parses back from its JSON to the same kind and content`() {
        // One instance per command class, each given some content, so the loop checks both the
        // kind and the fields.
        val commands = listOf(
            SelectCommandInfo().addDims("Month").addMeasures("Amount").addFilter("Org", "East"), SelectCommandInfoV1().addDims("Month"),
            DistinctSelectCommandInfo().addDims("Month"), StandardDistinctSelectCommandInfo().addDims("Org"),
            SaveCommandInfo().setDimensions("Month").setMeasures("Amount").addfixedDimension("Org", "East"), SaveCommandInfoV1().setMeasures("Amount"),
            SaveCommandInfoV2().setMeasures("Amount").addFixedMeasure("Price", 2),
            MetadataCommandInfo().apply { MetadataType = MetadataTypes.Member; OwnerUniqueName = "Month"; addMembers("Jan") },
            ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Q1", "[Jan]+[Feb]")),
            BackupCommandInfo(BackupFile("/tmp/a.bak"), 5), RecoveryCommandInfo(BackupFile("/tmp/a.bak")),
            FunctionCommandInfo("rowCount", hashMapOf("Org" to "East")), BatchCommandInfo(mutableListOf(SaveCommandInfo())),
            TidTraceCommandInfo(PropertyBag(hashMapOf("tid" to "1", "startLsn" to "1", "endLsn" to "2", "validWriteCount" to "2"))))
        for (command in commands) {
            // OlapCommand rebuilds the command from its JSON text alone; the "type" property must
            // pick the subclass.
            val parsed = OlapCommand(connection, command.toString()).Command
            // assertSame on the classes fails if parsing falls back to a base class; the command's
            // JSON is the failure message.
            assertSame(command::class.java, parsed::class.java, command.toString())
            // Equal JSON on both sides means no field is lost or changed by the round trip.
            assertEquals(command.toString(), parsed.toString())
        }
    }

    @Test
    fun `a persistent sandbox converts measures and keeps the rest, as the server reads it`() {
        val select = SelectCommandInfo().addDims("Month").addMeasures("Amount").addOrderByItem(OrderByItem("Amount", "desc"))
            .addOrFilter(AndDimensionFilterItemCollection.create().addFilter("Org", "East").addFilter("Month", "Jan"))
        // Converting for sandbox "sb" switches the command to "select.v3" and prefixes measures,
        // while dimension names stay as they are.
        val text = json(select.copyAndConvert("sb").toString())
        assertEquals("select.v3", text["type"].asText())
        assertEquals(json("""["sb_Amount"]"""), text["measures"])
        assertEquals(json("""[{"name":"sb_Amount","type":"desc"}]"""), text["orderBy"])
        // The filters name dimensions, so they come out unprefixed, under the key "OrFilter" with
        // its capital O.
        assertEquals(json("""{"orFilters":[{"andFilters":[{"name":"Org","values":["East"]},{"name":"Month","values":["Jan"]}]}]}"""), text["OrFilter"])
        // Amount is a prefix of AmountTax; the expected "sb_AmountTax > sb_Amount" shows that each
        // name gets exactly one prefix inside the filter expression, and an order item on a
        // measure is prefixed too.
        val nested = SelectCommandInfo().addMeasures("Amount", "AmountTax").addOrderByItem(OrderByItem("AmountTax")).apply { measureFilter = "AmountTax > Amount" }.copyAndConvert("sb")
        assertEquals("sb_AmountTax > sb_Amount", nested.measureFilter)
        assertEquals("sb_AmountTax", nested.orderBy[0].name)
        // A fixed measure is converted with its value kept; the dimension list is not.
        val save = json(SaveCommandInfo().setDimensions("Month").setMeasures("Amount").addFixedMeasure("Price", 2).copyAndConvert("sb").toString())
        assertEquals(json("""[{"name":"sb_Price","value":2}]"""), save["fixedMeasures"])
        assertEquals(json("""["Month"]"""), save["dimensions"])
        // Only the main measure is prefixed; expression targets and bodies name members and stay
        // unchanged.
        val compute = json(ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Q1", "[Jan]")).copyAndConvert("sb").toString())
        assertEquals("sb_Amount", compute["mainMeaName"].asText())
        assertEquals(json("""[{"target":"Q1","expression":"[Jan]"}]"""), compute["expressionItems"])
        // Metadata commands are written without conversion, as items of kind "member".
        val metadata = json(MetadataCommandInfo().apply { MetadataType = MetadataTypes.Member; OwnerUniqueName = "Month"; addMembers("Jan") }.toString())
        assertEquals("member", metadata["items"][0]["kind"].asText())
        assertEquals("Jan", metadata["items"][0]["name"].asText())
    }

    @Test
    fun `the minimum server version rises with what a command uses`() {
        // A plain select needs 5.0; ordering raises it to 9.16, and custom functions raise it to
        // 10.10, or to X 10.13 on an X server.
        assertEquals(Version(5, 0), SelectCommandInfo().addDims("Month").getMinServerVersion())
        assertEquals(Version(9, 16), SelectCommandInfo().addOrderByItem(OrderByItem("Amount")).getMinServerVersion())
        val functions = SelectCommandInfo().addCustomFunction("Month", AllStoredMember.create())
            .addCustomFunction("Org", VirtualMember.create("v").appendParam("East"))
        assertEquals(Version(10, 10), functions.getMinServerVersion())
        assertEquals(XVersion(10, 13), functions.getMinServerXVersion())
        // Conversion keeps the gate: the converted copy asks for the same versions as the
        // original.
        assertEquals(Version(10, 10), functions.copyAndConvert("sb").getMinServerVersion())
        assertEquals(XVersion(10, 13), functions.copyAndConvert("sb").getMinServerXVersion())
        val compute = ComputingCommandInfo("Month", "Amount").addCustomFunction("Month", AllStoredMember.create()).copyAndConvert("sb")
        assertEquals(Version(10, 10), compute.getMinServerVersion())
        assertEquals(XVersion(10, 13), compute.getMinServerXVersion())
        // A fixed measure alone needs 9.5.
        assertEquals(Version(9, 5), SaveCommandInfo().addFixedMeasure("Price", 1).getMinServerVersion())
    }

    @Test
    fun `invalid input gives its message`() {
        // An empty dimension name and a dimension without values are each refused with their own
        // message.
        assertEquals(Res.dimensionFilterItemException_1, assertThrows<RuntimeException> { SelectCommandInfo().addFilter("", "East") }.message)
        assertEquals(Res.dimensionFilterItemException_2, assertThrows<RuntimeException> { SelectCommandInfo().addFilter("Org") }.message)
        // The message quotes the whole value list as JSON, so the empty entry can be seen.
        assertEquals("A dimension filter value must not be empty: [\"East\",\"\"].", assertThrows<RuntimeException> { SelectCommandInfo().addFilter("Org", "East", "") }.message)
        // A dimension may be filtered only once per command.
        assertEquals("The dimension Org is already filtered.", assertThrows<RuntimeException> { SelectCommandInfo().addFilter("Org", "East").addFilter("Org", "West") }.message)
        assertEquals(Res.saveCommandInfoException_1, assertThrows<RuntimeException> { SaveCommandInfo().addfixedDimension("Org") }.message)
        // A virtual member with no parameters is refused as it is added.
        assertEquals(Res.virtualMemberException_1, assertThrows<RuntimeException> { SelectCommandInfo().addCustomFunction("Org", VirtualMember.create("v")) }.message)
    }
}
