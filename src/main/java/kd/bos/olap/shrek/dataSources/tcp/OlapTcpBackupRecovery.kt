/*
 * Backup and recovery over TCP: a BACKUP message is answered by the backup as DATA until EOF; a
 * RECOVERY message is followed by the file as DATA and an EOF, which the server answers.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.nio.file.Files
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper

internal class OlapTcpBackup(private val cubeName: String, private val info: BackupCommandInfo, private val client: OlapTcpClient) {
    fun backup() {
        val path = info.target.toPath()
        client.beforeExecute()
        val backup = RequestMessageInfo.Backup.newBuilder().setCubeName(cubeName).setCommand(JsonHelper.objectToJson(info))
        client.writeAndFlush(MessageInfo.newBuilder().setType(Type.BACKUP).setBackup(backup).build())
        Files.newOutputStream(path).use { out -> client.createInputStream().use { it.copyTo(out) } }
    }
}

internal class OlapTcpRecovery(private val info: RecoveryCommandInfo, private val client: OlapTcpClient) {
    fun recovery() {
        val path = info.source.toPath()
        client.beforeExecute()
        val recovery = RequestMessageInfo.Recovery.newBuilder().setCommand(JsonHelper.objectToJson(info))
        client.write(MessageInfo.newBuilder().setType(Type.RECOVERY).setRecovery(recovery).build())
        client.createOutputStream().use { out -> Files.newInputStream(path).use { it.copyTo(out) } }
        client.execute(MessageInfo.newBuilder().setType(Type.EOF).build())
    }
}
