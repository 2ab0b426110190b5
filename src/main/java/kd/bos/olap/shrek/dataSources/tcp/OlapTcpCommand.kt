/*
 * Turns one OLAP command object into typed request messages for a TCP client and turns the replies
 * into readers, writers, property bags or changes to the client's state. The constructor rejects
 * the command if the server version is lower than the minimum the command needs, and the V2 entry
 * points raise that minimum and check it again. Every request sends the command as JSON taken from
 * sendCommandInfo, which rewrites sandbox-capable commands to the client's persistent sandbox
 * name. Sandbox create and drop metadata commands set or clear the client's sandBoxIdentity, which
 * sendCommandInfo reads, so on a persistent-sandbox client the sandbox must be created before
 * other commands are accepted.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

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
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IOlapDataWriterV2
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.ShrekOlapBinaryDataReader
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

import net.jpountz.lz4.LZ4BlockInputStream

/**
 * Binds one command to one cube name, client and connection; each public entry point accepts only
 * its own command subtype and throws the unsupported-command error for any other.
 */
internal class OlapTcpCommand(private val cubeName: String,private val commandInfo: CommandInfo,private val tcpClient: OlapTcpClient,private val connection: IOlapConnection):IOlapCommand {

    init {
        // The provider string is compared after lowercasing with the default locale, so only the
        // two TCP provider names are accepted and any other provider fails construction.
        val minServerVersion = when(connection.provider.toLowerCase(Locale.getDefault())){
            "kingdee.olap.shrek.tcp"->commandInfo.getMinServerVersion(connection)
            "kingdee.olap-x.shrek.tcp"->commandInfo.getMinServerXVersion(connection)
            else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
        }
        //校验服务端版本是否满足命令要求的最低版本.
        if(minServerVersion!=null&&minServerVersion.compareTo(tcpClient.serverVersion)>0){
            // A null minimum means the command sets no requirement; compareTo above zero means the
            // command needs a newer server than the one the client reported.
            throw Res.getRuntimeException(Res.versionException_2,tcpClient.serverVersion,minServerVersion)
        }
    }
    /**
     * Computed again on every read. With a persistent sandbox name set and no sandBoxIdentity yet,
     * only sandbox metadata commands and IPSandboxCommand instances are allowed. IPSandboxCommand
     * instances are sent as a converted copy carrying the sandbox name; everything else is sent
     * unchanged.
     */
    private val sendCommandInfo: CommandInfo
        get() {
            return if (tcpClient.persistentSandboxName.isNotEmpty()) {
                // Sandbox metadata commands pass this guard because they are the commands that
                // create the sandbox and set sandBoxIdentity.
                if (tcpClient.sandBoxIdentity == null &&
                        !(commandInfo is MetadataCommandInfo && commandInfo.MetadataType == MetadataTypes.Sandbox) && commandInfo !is IPSandboxCommand<*>) {
                    throw Res.getRuntimeException(Res.unsupportedPSandboxCommandInfoException,commandInfo)
                }
                if (commandInfo is IPSandboxCommand<*>) {
                    commandInfo.copyAndConvert(tcpClient.persistentSandboxName)
                }
                else {
                    commandInfo
                }
            } else {
                commandInfo
            }
        }

    override fun executeNonQuery() {
        // Batch, compute and metadata commands share this entry point; every other subtype is
        // rejected before anything is sent.
        when (commandInfo) {
            is BatchCommandInfo -> executeBatch()
            is ComputingCommandInfo -> executeCompute()
            is MetadataCommandInfo -> updateMetadata()
            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException,commandInfo.toString())
        }
    }

    private fun executeBatch() {
        throw NotImplementedError()
    }

    /**
     * Sends a QUERY message, waits for the DATA reply and wraps the client's input stream in a
     * reader chosen by the reply's encoding. The rows are read later through the returned reader
     * rather than being read here.
     */
    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        tcpClient.beforeExecute()
        when (commandInfo) {
            is SelectCommandInfo -> {
                val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
                msgBuild.type = RequestMessageInfo.Type.QUERY
                val query = RequestMessageInfo.Query.newBuilder()
                query.cubeName = cubeName
                query.command = JsonHelper.objectToJson(sendCommandInfo)
                msgBuild.setQuery(query.build())
                val messageInfo = msgBuild.build()
                tcpClient.writeAndFlush(messageInfo)
                //decompress
               val msgInfo = tcpClient.getMessageInfo(RequestMessageInfo.Type.DATA)
                // The first extended property must be the Content-Encoding pair: require throws
                // IllegalArgumentException for any other key, and an empty list fails on the
                // index.
                val compressionType  = msgInfo.extPropertiesList[0]
                require(compressionType.key=="Content-Encoding")
                val compressType = compressionType.value
                val tcpStream = tcpClient.createInputStream()
                // An empty value means the stream is not compressed, "lz4" and "kdjl" both use LZ4
                // block framing, and any unlisted value aborts the query.
                val dataStream =
                when(compressType){
                    "" -> tcpStream
                    "lz4","kdjl"-> LZ4BlockInputStream(tcpStream)
                    "gzip" -> GZIPInputStream(tcpStream)
                    "deflate" -> InflaterInputStream(tcpStream)
                    else -> throw RuntimeException("Not Support Content-Encoding : $compressType")
                    }
                // For example, "kdjl" selects the binary reader over the LZ4 stream, while "gzip"
                // goes through GZIP and is read as UTF-8 text lines by OlapTcpDataReader.
                val dataReader = if(compressType=="kdjl"){
                    ShrekOlapBinaryDataReader({ }, dataStream, commandInfo, metadataBuilder)
                }else{
                    val inputStreamReader = BufferedReader(InputStreamReader(dataStream, "UTF-8"))
                    OlapTcpDataReader(inputStreamReader,commandInfo,metadataBuilder)
                }
                return dataReader
            }

            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException,commandInfo.toString())
        }
    }

    /**
     * Builds the whole CellSet from the reader and then closes the reader in finally, whether
     * building succeeded or threw. If executeReader itself throws, reader stays null and there is
     * nothing to close.
     */
    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        var reader: OlapDataReader? = null
        return try {
            reader = OlapDataReader(executeReader(metadataBuilder))
            CellSet(reader)
        } finally {
            reader?.close()
        }
    }

    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter  = createWriterCore(metadataBuilder)

    override fun createWriterV2(metadataBuilder: IMetadataBuilder): IOlapDataWriterV2 {
        // Raises the minimum versions to 10.6 and X 10.7 on the shared command object. The check
        // has to run again because the constructor's check used the earlier minimum.
        commandInfo.newInterfaceMinVersion  = Version(10,6)
        commandInfo.newInterfaceMinXVersion = XVersion(10,7)
        checkServerVersion()
        return createWriterCore(metadataBuilder)
    }

    /**
     * Only SaveCommandInfo is accepted. The method sends a SAVE header carrying the JSON command
     * and then passes the same client to OlapTcpDataWriter.
     */
    private fun createWriterCore(metadataBuilder: IMetadataBuilder):IOlapDataWriterV2 {
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }
        when (val info = commandInfo) {
            is SaveCommandInfo -> {
                tcpClient.beforeExecute()
                val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
                msgBuild.type = RequestMessageInfo.Type.SAVE
                val cmd = JsonHelper.objectToJson(sendCommandInfo)
                val save = RequestMessageInfo.Save.newBuilder()
                save.cubeName = cubeName
                save.command = cmd
                msgBuild.setSave(save.build())
                val messageInfo = msgBuild.build()
                tcpClient.write(messageInfo)
                return OlapTcpDataWriter(info, metadataBuilder, tcpClient)
            }
            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException,commandInfo.toString())
        }
    }

    /**
     * Sends a COMPUTE message and waits through execute without returning a result. Unlike the
     * other entry points it does not check the command subtype or call beforeExecute.
     */
    override fun executeCompute() {
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
        msgBuild.type = RequestMessageInfo.Type.COMPUTE
        val cmd = JsonHelper.objectToJson(sendCommandInfo)
        val compute = RequestMessageInfo.Compute.newBuilder()
        compute.cubeName = cubeName
        compute.command = cmd
        msgBuild.setCompute(compute.build())
        val messageInfo = msgBuild.build()

        tcpClient.execute(messageInfo)

    }

    /**
     * The version check runs before the closed-connection check, so a too-old server is reported
     * even when the connection is closed. The reply comes back as a PropertyBag from
     * executeStream.
     */
    override fun executeComputeV2(): PropertyBag {
        commandInfo.newInterfaceMinVersion  = Version(10,6)
        commandInfo.newInterfaceMinXVersion = XVersion(10,7)
        checkServerVersion()
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }
        when (commandInfo) {
            is ComputingCommandInfo -> {
                val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
                msgBuild.type = RequestMessageInfo.Type.COMPUTE
                val cmd = JsonHelper.objectToJson(sendCommandInfo)
                val compute = RequestMessageInfo.Compute.newBuilder()
                compute.cubeName = cubeName
                compute.command = cmd
                msgBuild.setCompute(compute.build())
                val messageInfo = msgBuild.build()
                return tcpClient.executeStream(messageInfo)
            }
            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException,commandInfo.toString())
        }
    }


    /**
     * Repeats the constructor's provider-based check against whatever minimum versions the command
     * holds at the time it is called.
     */
    private fun checkServerVersion(){
        val minServerVersion = when(connection.provider.toLowerCase(Locale.getDefault())){
            "kingdee.olap.shrek.tcp"->commandInfo.getMinServerVersion(connection)
            "kingdee.olap-x.shrek.tcp"->commandInfo.getMinServerXVersion(connection)
            else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
        }
        //校验服务端版本是否满足命令要求的最低版本.
        if(minServerVersion!=null&&minServerVersion.compareTo(tcpClient.serverVersion)>0){
            throw Res.getRuntimeException(Res.versionException_2,tcpClient.serverVersion,minServerVersion)
        }
    }

    /**
     * Sends a METADATA message and then keeps the client's sandBoxIdentity in step with sandbox
     * create and drop.
     */
    override fun updateMetadata() {
        if(tcpClient.isClosed){
            throw IllegalArgumentException("the connection is unavailable.")
        }

        // A sandbox create is refused locally if a sandbox is already active on this client or if
        // the name is blank, so no request is sent in those cases.
        if(commandInfo is MetadataCommandInfo && commandInfo.MetadataType == MetadataTypes.Sandbox && commandInfo.Action == CommandTypes.create){
            if(tcpClient.sandBoxIdentity != null){
                throw RuntimeException("sandbox has started.")
            }
            if(commandInfo.Name.isBlank()){
                throw RuntimeException("sandbox name must be set.")
            }
        }

        val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
        msgBuild.type = RequestMessageInfo.Type.METADATA
        val cmd = JsonHelper.objectToJson(sendCommandInfo)
        val metadata = RequestMessageInfo.Metadata.newBuilder()
        metadata.cubeName = cubeName
        metadata.command = cmd
        msgBuild.setMetadata(metadata.build())
        val messageInfo = msgBuild.build()
        // The identity is updated only after execute returns, so if the request throws,
        // sandBoxIdentity keeps its old value.
        tcpClient.execute(messageInfo)

        if (commandInfo is MetadataCommandInfo) {
            when (commandInfo.MetadataType) {
                MetadataTypes.Sandbox -> {
                    // Any other sandbox action throws here, after the server has already received
                    // the request.
                    when (commandInfo.Action) {
                        // For example, creating sandbox "s1" sets the identity to "s1", and from
                        // then on sendCommandInfo stops rejecting non-sandbox commands.
                        CommandTypes.create -> tcpClient.sandBoxIdentity = commandInfo.Name
                        CommandTypes.drop -> tcpClient.sandBoxIdentity = null
                        else -> throw RuntimeException("sandbox not support action ${commandInfo.Action}")
                    }
                }
                else -> {}
            }
        }

    }
    override fun executeRecovery() {
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        // The cast throws ClassCastException if the command is not a RecoveryCommandInfo. The work
        // is handed to OlapTcpRecovery without calling beforeExecute.
        OlapTcpRecovery(commandInfo as RecoveryCommandInfo, tcpClient).recovery()
    }

    override fun executeBackup() {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }
        // Like recovery, this casts the command and delegates to OlapTcpBackup, which also
        // receives the cube name.
        OlapTcpBackup(cubeName, commandInfo as BackupCommandInfo, tcpClient).backup()
    }

    /**
     * Sends a FUNCTION message and reads the whole response stream as a single JSON object, which
     * is returned wrapped in a PropertyBag.
     */
    override fun executeFunction(): PropertyBag{
        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }
        tcpClient.beforeExecute()
        when (commandInfo) {
            is FunctionCommandInfo -> {
                val msgBuild = RequestMessageInfo.MessageInfo.newBuilder()
                msgBuild.type = RequestMessageInfo.Type.FUNCTION
                val cmd = JsonHelper.objectToJson(sendCommandInfo)
                val functionBuild = RequestMessageInfo.Function.newBuilder()
                functionBuild.cubeName = cubeName
                functionBuild.command = cmd
                msgBuild.setFunction(functionBuild.build())
                val messageInfo = msgBuild.build()
                tcpClient.writeAndFlush(messageInfo)
                val stream =  tcpClient.createInputStream()
                val streamReader = BufferedReader(InputStreamReader(stream, "UTF-8"))
                // The cast to HashMap<String, String> is unchecked, so JSON values that are not
                // strings are kept as the objects the mapper produced.
                val jsonMap =  JsonHelper.mapper.readValue(streamReader, java.util.HashMap::class.java) as HashMap<String, String>
                return PropertyBag(jsonMap)
            }
            else -> throw Res.getRuntimeException(Res.unsupportedCommandInfoException,commandInfo.toString())
        }
    }
    override fun executeTidTrace(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        TODO("Not yet implemented")
    }
}
