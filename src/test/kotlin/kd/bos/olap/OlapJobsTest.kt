/*
 * Defines the jobs that each provider must pass, as an abstract JUnit class that a subclass binds
 * to one provider name. With the PER_CLASS lifecycle, one StubOlapServer belongs to the class
 * instance and is closed once after all tests. Before each test a new cube SalesN is defined with
 * Month, Org and Amount, so no test sees data from another. The helpers open connections, define
 * metadata, seed three rows and turn a select's CellSet into lists of values.
 */
package kd.bos.olap

import java.nio.file.Files
import kd.bos.olap.backup.BackupFile
import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.AllStoredMember
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.ExpressionItem
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.dataSources.OrderByItem
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.MemberStorageTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import olapstub.StubOlapServer
import olapstub.StubSettings
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** the jobs that both adapters offer, run through OlapConnection and OlapCommand against the stand-in */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class OlapJobsTest(private val provider: String) {
    /**
     * Port 0 is given for both protocols; connect reads the ports actually used from httpPort and
     * tcpPort.
     */
    private val server = StubOlapServer(StubSettings(httpPort = 0, tcpPort = 0))
    /**
     * Counts cubes so that each test gets a new name: Sales1, Sales2 and so on.
     */
    private var cubeCount = 0
    /**
     * Set by defineCube before each test; one test sets it to a cube that does not exist.
     */
    protected lateinit var cube: String

    /**
     * A non-static AfterAll is allowed only because of the PER_CLASS lifecycle.
     */
    @AfterAll
    fun stop() = server.close()

    protected fun connect(options: String = "", password: String = "admin", to: StubOlapServer = server, provider: String = this.provider): OlapConnection {
        // A provider name ending in ".tcp" selects the TCP port; every other name uses HTTP.
        val port = if (provider.endsWith(".tcp")) to.tcpPort else to.httpPort
        // Extra options come last in the connection string; the connection is already open, and
        // the caller closes it.
        return OlapConnection("provider=$provider;dataSource=127.0.0.1:$port;user=admin;password=$password;cube=$cube;$options").apply { open() }
    }

    /**
     * The vararg follows owner, so a call that lists members must pass owner by position, as ""
     * for members defined by owner.
     */
    protected fun define(conn: OlapConnection, type: MetadataTypes, name: String, owner: String = "", vararg members: String,
                         action: CommandTypes = CommandTypes.create, storage: MemberStorageTypes = MemberStorageTypes.Stored) =
        OlapCommand(conn, MetadataCommandInfo().apply {
            MetadataType = type; Action = action; Name = name; OwnerUniqueName = owner; addMembers(*members)
            // The storage type is set only on member commands.
            if (type == MetadataTypes.Member) storageType = storage
        }).updateMetadata()

    /** a new cube with Month (Jan, Feb, Q1; Avg calculated), Org (East, West) and Amount */
    @BeforeEach
    fun defineCube() {
        cube = "Sales${++cubeCount}"
        connect().use { conn ->
            define(conn, MetadataTypes.Cube, cube)
            define(conn, MetadataTypes.Dimension, "Month")
            define(conn, MetadataTypes.Dimension, "Org")
            define(conn, MetadataTypes.Member, "", "Month", "Jan", "Feb", "Q1")
            // Avg is dynamically calculated and is never written to.
            define(conn, MetadataTypes.Member, "", "Month", "Avg", storage = MemberStorageTypes.DynamicCalc)
            define(conn, MetadataTypes.Member, "", "Org", "East", "West")
            define(conn, MetadataTypes.Measure, "Amount")
        }
    }

    /**
     * Each row gives the measure value first, then the dimension members in the order of
     * setDimensions; the result is flush's.
     */
    protected fun seed(conn: OlapConnection) =
        OlapCommand(conn, SaveCommandInfo().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
            setValues(arrayOf(100, "Jan", "East"))
            setValues(arrayOf(120, "Feb", "East"))
            setValues(arrayOf(80, "Jan", "West"))
            flush()
        }

    protected fun rows(conn: OlapConnection, select: SelectCommandInfo = SelectCommandInfo().addDims("Month", "Org").addMeasures("Amount")): List<List<Any?>> {
        // The CellSet is read by row and field, in the order in which the select names dimensions
        // and measures.
        val cells: CellSet = OlapCommand(conn, select).executeCellSet(StringMetadataBuilder)
        return (0 until cells.rowCount).map { r -> (0 until cells.fieldCount).map { cells.getValue(r, it) } }
    }

    /**
     * Computed values may come back as doubles and seeded ones as longs; converting both lets one
     * assert compare them.
     */
    protected fun amount(value: Any?) = (value as Number).toDouble()

    @Test
    fun `login refuses a wrong password`() {
        // The server refuses the login inside open, so no command is needed to see the error.
        val ex = assertThrows<OlapServerRuntimeException> { connect(password = "wrong") }
        assertTrue(ex.message!!.contains("password"))
    }

    @Test
    fun `metadata adds and drops members, and an unknown cube is refused`() {
        connect().use { conn ->
            define(conn, MetadataTypes.Member, "", "Month", "Mar")
            OlapCommand(conn, SaveCommandInfo().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
                setValues(arrayOf(5, "Mar", "East")); flush()
            }
            // This test seeds nothing, so the Mar row is the only one.
            assertEquals(listOf(listOf("Mar", "East", 5L)), rows(conn))
            define(conn, MetadataTypes.Member, "", "Month", "Mar", action = CommandTypes.drop)
            // A second drop of Mar fails on the server, and its message names the member.
            val ex = assertThrows<OlapServerRuntimeException> {
                OlapCommand(conn, MetadataCommandInfo().apply { MetadataType = MetadataTypes.Member; OwnerUniqueName = "Month"; Action = CommandTypes.drop; addMembers("Mar") }).updateMetadata()
            }
            assertTrue(ex.message!!.contains("Mar"))
        }
        // Login still succeeds for an unknown cube; the select is what fails. The next defineCube
        // sets a new name.
        cube = "NoSuchCube"
        connect().use { conn -> assertThrows<OlapServerRuntimeException> { rows(conn) } }
    }

    @Test
    fun `createWriter saves rows, V1 and V3, that a select reads back`() {
        connect().use { conn ->
            seed(conn)
            OlapCommand(conn, SaveCommandInfoV1().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
                setValues(arrayOf(10, "Feb", "West")); flush()
            }
            // The V1 writer adds Feb/West 10 to the three seeded rows, and the select returns them
            // in the order written.
            assertEquals(listOf(listOf("Jan", "East", 100L), listOf("Feb", "East", 120L), listOf("Jan", "West", 80L), listOf("Feb", "West", 10L)), rows(conn))
        }
    }

    @Test
    fun `createWriterV2 saves and answers the save's bag`() {
        connect().use { conn ->
            val bag = OlapCommand(conn, SaveCommandInfoV2().setDimensions("Month", "Org").setMeasures("Amount")).createWriterV2(StringMetadataBuilder).run {
                setValues(arrayOf(ValuePair(1.5), "Jan", "East"))
                // A null value is written as a null cell, and validWriteCount still counts it: 2.
                setValues(arrayOf(ValuePair(null), "Feb", "West"))
                flushV2()
            }
            assertEquals("2", bag["validWriteCount"])
            // The safe call keeps the null cell as null while converting the number 1.5.
            assertEquals(listOf(listOf("Jan", "East", 1.5), listOf("Feb", "West", null)), rows(conn).map { listOf(it[0], it[1], it[2]?.let(::amount)) })
        }
    }

    @Test
    fun `selects answer in every encoding`() {
        connect().use { seed(it) }
        // Each encoding gets its own connection; over HTTP the option becomes the Accept-Encoding
        // header. The encoding is the failure message.
        for (encoding in listOf("lz4", "gzip", "deflate", "kdjl", "identity")) connect("acceptEncoding=$encoding").use { conn ->
            val select = SelectCommandInfo().addDims("Month", "Org").addMeasures("Amount").addFilter("Org", "East").addOrderByItem(OrderByItem("Amount", "desc"))
            assertEquals(listOf(listOf("Feb", "East", 120L), listOf("Jan", "East", 100L)), rows(conn, select), encoding)
        }
    }

    @Test
    fun `compute sets a member from an expression`() {
        connect().use { conn ->
            seed(conn)
            // The first compute sets Q1 for East only: 100 + 120 = 220.
            OlapCommand(conn, ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Q1", "[Jan] + [Feb]")).addFilter("Org", "East")).executeCompute()
            // The second covers both Orgs, so computedCount is 2, and it replaces East's 220 with
            // (100 + 120) × 2 = 440 and West's with (80 + 0) × 2 = 160.
            val bag = OlapCommand(conn, ComputingCommandInfo("Month", "Amount").addExpression(ExpressionItem("Q1", "([Jan] + [Feb]) * 2"))).executeComputeV2()
            assertEquals("2", bag["computedCount"])
            val q1 = rows(conn, SelectCommandInfo().addDims("Org").addMeasures("Amount").addFilter("Month", "Q1"))
            assertEquals(listOf(listOf("East", 440.0), listOf("West", 160.0)), q1.map { listOf(it[0], amount(it[1])) })
        }
    }

    @Test
    fun `function counts the stored rows`() {
        connect().use { conn ->
            seed(conn)
            // Two seeded rows have Org East, so rowCount is "2".
            val bag = OlapCommand(conn, FunctionCommandInfo("rowCount", hashMapOf("Org" to "East"))).executeFunction()
            assertEquals("2", bag["rowCount"])
            assertThrows<OlapServerRuntimeException> { OlapCommand(conn, FunctionCommandInfo("noSuchFunction")).executeFunction() }
        }
    }

    @Test
    fun `backup writes a local file that recovery restores`() {
        // The backup goes to a temporary file, which the finally deletes whether or not the test
        // passes.
        val file = Files.createTempFile("olap", ".bak")
        try {
            connect().use { conn ->
                seed(conn)
                OlapCommand(conn, BackupCommandInfo(BackupFile(file.toString()))).executeBackup()
                // Dropping the cube and seeing the select fail shows that the rows after recovery
                // come from the file.
                define(conn, MetadataTypes.Cube, cube, action = CommandTypes.drop)
                assertThrows<OlapServerRuntimeException> { rows(conn) }
                OlapCommand(conn, RecoveryCommandInfo(BackupFile(file.toString()))).executeRecovery()
                assertEquals(3, rows(conn).size)
            }
        } finally {
            Files.deleteIfExists(file)
        }
    }

    @Test
    fun `a persistent sandbox works on its own copy`() {
        // The plain cube is seeded first, so that later checks can show it stays unchanged.
        connect().use { seed(it) }
        connect("persistentSandboxName=sb").use { conn ->
            val ex = assertThrows<RuntimeException> { define(conn, MetadataTypes.Dimension, "Year") }
            assertTrue(ex.message!!.contains("persistent sandbox"))
            // Defining the sandbox turns this connection into a sandbox connection.
            define(conn, MetadataTypes.Sandbox, "sb")
            assertTrue(conn.isSandboxEnv)
            OlapCommand(conn, SaveCommandInfo().setDimensions("Month", "Org").setMeasures("Amount")).createWriter(StringMetadataBuilder).run {
                setValues(arrayOf(999, "Jan", "East")); flush()
            }
            // The first row, Jan/East, reads 999 in the sandbox, while a plain connection still
            // reads 100.
            assertEquals(999L, rows(conn)[0][2])
            // Ordering by a dimension works in the sandbox too: West before East in descending
            // order.
            assertEquals(listOf(listOf("West"), listOf("East")), rows(conn, SelectCommandInfo().addDims("Org").addOrderByItem(OrderByItem("Org", "desc"))))
            connect().use { plain -> assertEquals(100L, rows(plain)[0][2]) }
            // Dropping the sandbox takes the connection out of sandbox mode.
            define(conn, MetadataTypes.Sandbox, "sb", action = CommandTypes.drop)
            assertTrue(!conn.isSandboxEnv)
        }
    }

    @Test
    fun `commands that need a newer server are refused before they are sent`() {
        // A second server that reports version 10.6; use closes it when the test ends.
        StubOlapServer(StubSettings(httpPort = 0, tcpPort = 0, serverVersion = "10.6")).use { old ->
            val xProvider = provider.replace("olap.shrek", "olap-x.shrek")
            val save = SaveCommandInfoV2().setDimensions("Month", "Org").setMeasures("Amount")
            connect(to = old, provider = xProvider).use { conn ->
                val ex = assertThrows<RuntimeException> { OlapCommand(conn, save).createWriterV2(StringMetadataBuilder) }
                // On the X provider, SaveCommandInfoV2 needs 10.7, so creating the writer already
                // fails.
                assertTrue(ex.message!!.contains("10.7"), ex.message)
            }
            connect(to = old).use { conn ->
                define(conn, MetadataTypes.Cube, cube)
                define(conn, MetadataTypes.Dimension, "Month")
                // A plain select needs only 5.0 and passes on 10.6.
                OlapCommand(conn, SelectCommandInfo().addDims("Month")).executeCellSet(StringMetadataBuilder)
                val select = SelectCommandInfo().addDims("Month").addCustomFunction("Month", AllStoredMember.create())
                // AllStoredMember needs 10.10 > 10.6, so the client refuses the select when it
                // builds the request, before sending it.
                val ex = assertThrows<RuntimeException> { OlapCommand(conn, select).executeCellSet(StringMetadataBuilder) }
                assertTrue(ex.message!!.contains("10.10"), ex.message)
            }
        }
    }
}
