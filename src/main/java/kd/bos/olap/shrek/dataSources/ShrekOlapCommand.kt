/*
 * Turns a CommandInfo into HTTP requests to the server, with one path per kind of operation, and
 * wraps the reply connection in a reader, writer or property bag. Most requests go through
 * execute, which opens a connection from dbConn, writes sendCommandInfo as JSON and validates the
 * reply. The caller decides whether that connection closes at once or stays open for streaming.
 * sendCommandInfo rewrites or rejects the command when the connection carries a persistent sandbox
 * name. Some entry points raise the minimum interface versions on commandInfo before any
 * connection is created, and updateMetadata keeps dbConn's sandbox identity in step with sandbox
 * create and drop commands.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IOlapDataWriterV2
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.dataSources.TidTraceCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * Olap command sent to the Shrek server over an http connection.
 */
internal open class ShrekOlapCommand(private val commandInfo: CommandInfo, private val dbConn: Shrek_OlapConnection) : IOlapCommand {
    /**
     * This is recomputed on every read. With no persistent sandbox name the command is sent
     * unchanged. With one, the command is allowed only in a sandbox environment, as sandbox
     * metadata, or as an IPSandboxCommand; anything else throws. An IPSandboxCommand is sent as a
     * copy converted with the sandbox name.
     */
    private val sendCommandInfo: CommandInfo
        get() = if (!dbConn.persistentSandboxName.isEmpty()) {
            if (dbConn.isSandboxEnv || commandInfo is MetadataCommandInfo && commandInfo.MetadataType == MetadataTypes.Sandbox || commandInfo is IPSandboxCommand<*>) {
                if (commandInfo is IPSandboxCommand<*>) {
                    commandInfo.copyAndConvert(dbConn.persistentSandboxName)
                } else commandInfo
            } else
                throw Res.getRuntimeException(Res.unsupportedPSandboxCommandInfoException, commandInfo)
        } else commandInfo

    override fun executeBackup() {
        // execute leaves the connection open so the backup can use it; use closes it when backup
        // returns or throws.
        execute("/backup.v2", autoCloseConnection = false).use { conn -> Shrek_OlapBackup(conn, commandInfo as BackupCommandInfo).backup() }
    }

    override fun executeRecovery() {
        // Unlike backup, this opens the connection directly, so no JSON body is written and
        // validateResult is not called here; Shrek_OlapRecovery drives the exchange.
        dbConn.createConnection("/recovery.v2", commandInfo).use { conn ->
            Shrek_OlapRecovery(conn, commandInfo as RecoveryCommandInfo).recovery()
        }
    }

    /**
     * Dispatch is by runtime type, and only these three kinds are accepted; select, save and
     * function commands have their own entry points.
     */
    override fun executeNonQuery() {
        if (commandInfo is BatchCommandInfo)
            executeBatch()
        else if (commandInfo is ComputingCommandInfo)
            executeCompute()
        else if (commandInfo is MetadataCommandInfo) {
            updateMetadata()
        } else
            throw Res.getRuntimeException(Res.unsupportedCommandInfoException, commandInfo.toString())
    }

    /**
     * 执行批处理命令
     */
    private fun executeBatch() {
        // Nothing is read back, so execute closes the connection in its finally block once the
        // reply is validated.
        execute("/batch", autoCloseConnection = true)
    }

    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        // The connection stays open because the returned reader streams from it. It is closed here
        // only if building the reader throws; otherwise the reader owns it.
        val conn = execute("/query", false)

        try {
            return executeReaderCore(conn, metadataBuilder)
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }

    }


    /**
     * The when branches are tested in order, so a SelectCommandInfoV1 always gets the V1 text
     * reader and never reaches the format check. For other select commands, a format of "kdjl"
     * selects the binary reader over the raw stream, and any other format gets a text reader.
     */
    internal fun executeReaderCore(conn: BoxedHttpConnection, metadataBuilder: IMetadataBuilder): IOlapDataReader {
        val (format, stream) = conn.formatAndStream

        return when (commandInfo) {
            is SelectCommandInfoV1 -> {
                val reader = conn.createReader(stream)
                ShrekOlapDataReaderV1(conn, reader, commandInfo, metadataBuilder)
            }
            is SelectCommandInfo -> {
                if (format == "kdjl")
                    ShrekOlapBinaryDataReader(conn, stream, commandInfo, metadataBuilder)
                else {
                    val reader = conn.createReader(stream)
                    ShrekOlapDataReader(conn, reader, commandInfo, metadataBuilder)
                }
            }
            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException, commandInfo.toString())
        }
    }

    override fun executeFunction(): PropertyBag {
        // use closes the connection on both the success and the throwing path. The reply body is
        // parsed as one JSON object into a string map.
        execute("/function", autoCloseConnection = false).use { conn ->
            val reader = conn.createReader(conn.formatAndStream.second)
            if (commandInfo is FunctionCommandInfo) {
                val result = JsonHelper.mapper.readValue(reader, HashMap::class.java) as HashMap<String, String>
                return PropertyBag(result)
            } else
                throw Res.getRuntimeException(Res.unsupportedCommandInfoException, commandInfo.toString())
        }
    }


    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        // The reader is closed as soon as the CellSet constructor returns.
        OlapDataReader(executeReader(metadataBuilder)).use { reader -> return CellSet(reader) }
    }

    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter {
        return createWriterCore(metadataBuilder)
    }

    override fun createWriterV2(metadataBuilder: IMetadataBuilder): IOlapDataWriterV2 {
        // These minimums are set on commandInfo before createWriterCore passes it to
        // createConnection.
        commandInfo.newInterfaceMinVersion = Version(10, 6)
        commandInfo.newInterfaceMinXVersion = XVersion(10, 7)
        return createWriterCore(metadataBuilder)
    }

    private fun createWriterCore(metadataBuilder: IMetadataBuilder): IOlapDataWriterV2 {
        // This does not go through execute, so no command JSON is written here; the chosen writer
        // streams its own data onto this connection.
        val conn = dbConn.createConnection("/write", commandInfo)
        try {
            // sendCommandInfo can throw in a persistent sandbox; the catch then closes the
            // connection. The V1 and V2 branches come before the SaveCommandInfo branch, so they
            // take precedence.
            val si = sendCommandInfo
            return when (si) {
                is SaveCommandInfoV1 -> ShrekOlapDataWriterV1(conn, si, metadataBuilder)
                is SaveCommandInfoV2 -> ShrekOlapDataWriterV2(conn, si, metadataBuilder)
                is SaveCommandInfo -> ShrekOlapDataWriter(conn, si, metadataBuilder)
                else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException, si.toString())
            }
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }
    }

    override fun executeCompute() {
        // executeNonQuery also routes ComputingCommandInfo here. The connection is closed after
        // validation and no result is read.
        execute("/computing", autoCloseConnection = true)
    }

    override fun executeComputeV2(): PropertyBag {
        commandInfo.newInterfaceMinVersion = Version(10, 6)
        commandInfo.newInterfaceMinXVersion = XVersion(10, 7)
        // Unlike executeCompute, the connection is kept long enough to read the reply object as a
        // PropertyBag, then closed by use.
        return execute("/computing", autoCloseConnection = false).use { conn ->
            if (commandInfo is ComputingCommandInfo) {
                readBagFrom(conn)
            } else
                throw Res.getRuntimeException(Res.unsupportedCommandInfoException, commandInfo.toString())
        }
    }

    override fun updateMetadata() {
        // Creating a sandbox is refused before any request is sent if one is already active or the
        // name is blank.
        if (commandInfo is MetadataCommandInfo && commandInfo.MetadataType == MetadataTypes.Sandbox && commandInfo.Action == CommandTypes.create) {
            if (dbConn.isSandboxEnv)
                throw RuntimeException("sandbox has started.")
            if (commandInfo.Name.isBlank()) {
                throw RuntimeException("sandbox name must be set.")
            }
        }

        // validateResult throws on an error reply, so the sandbox identity below changes only
        // after the server accepted the command.
        execute("/updateMetadata", autoCloseConnection = true)

        if (commandInfo is MetadataCommandInfo && commandInfo.MetadataType == MetadataTypes.Sandbox) {
            // create records the new name and drop clears it with null. Any other sandbox action
            // throws after the request has been sent.
            when (commandInfo.Action) {
                CommandTypes.create -> dbConn.setSandBoxIdentity(commandInfo.Name)
                CommandTypes.drop -> dbConn.setSandBoxIdentity(null)
                else -> throw RuntimeException("sandbox not support action ${commandInfo.Action}")
            }
        }
    }

    override fun executeTidTrace(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        commandInfo.newInterfaceMinVersion = Version(10, 6)
        commandInfo.newInterfaceMinXVersion = XVersion(10, 7)
        // This connection stays open because the returned reader streams from it.
        val conn = execute("/tid_trace", autoCloseConnection = false)
        if (commandInfo is TidTraceCommandInfo) {
            val (format, stream) = conn.formatAndStream

            return if (format == "kdjl")
                ShrekOlapBinaryDataReader(conn, stream, commandInfo, metadataBuilder)
            else {
                val reader = conn.createReader(stream)
                ShrekOlapDataReader(conn, reader, commandInfo, metadataBuilder)
            }
        } else
            throw Res.getRuntimeException(Res.unsupportedCommandInfoException, commandInfo.toString())
    }

    /**
     * 执行命令
     *
     * @param accessStr 要访问的地址
     * @param autoCloseConnection 是否自动关闭连接
     * @param olapConn olap连接
     * @return 执行结果连接
     */
    internal fun execute(accessStr: String, autoCloseConnection: Boolean, olapConn: Shrek_OlapConnection = dbConn): BoxedHttpConnection {
        // conn is nullable so the catch and finally blocks close only a connection that was
        // actually created.
        var conn: BoxedHttpConnection? = null
        try {
            conn = olapConn.createConnection(accessStr, commandInfo)
            conn.setRequestProperty("Content-Type", "application/json")

            //serialize command info
            val out = conn.outputStream
            // sendCommandInfo is evaluated here, so a sandbox rejection surfaces after the
            // connection is open and is closed by the catch.
            JsonHelper.mapper.writeValue(out, sendCommandInfo)
            out.flush()

            // Check the reply for errors
            conn.validateResult()
            return conn
        } catch (ex: Throwable) {
            conn?.close()
            throw ex
        } finally {
            // With true, the connection is returned already closed, so callers such as
            // executeBatch ignore the result. With false, as in executeReader, the caller must
            // close it.
            if (autoCloseConnection)
                conn?.close()
        }
    }

    companion object {

        /**
         * Both overloads share the same parsing: the whole body is read as one JSON object into a
         * string map and wrapped in a PropertyBag.
         */
        fun readBagFrom(conn: BoxedHttpConnection): PropertyBag {
            val reader = conn.createReader(conn.formatAndStream.second)
            return readBagFrom(reader)
        }

        fun readBagFrom(reader: BufferedReader): PropertyBag {
            val result = JsonHelper.mapper.readValue(reader, HashMap::class.java) as HashMap<String, String>
            return PropertyBag(result)
        }
    }
}
