package kd.bos.olap.shrek.dataSources

import java.nio.file.Files
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.util.JsonHelper

/** sends the recovery command as a line of JSON, then the source file, and checks the reply */
internal class Shrek_OlapRecovery(private val conn: BoxedHttpConnection, private val info: RecoveryCommandInfo) {
    fun recovery() {
        val path = info.source.toPath()
        conn.setRequestProperty("Content-Type", "text/plain")
        conn.setChunkedStreamingMode(256 * 1024)
        val out = conn.outputStream
        out.write((JsonHelper.objectToJson(info) + System.lineSeparator()).toByteArray(Charsets.UTF_8))
        Files.newInputStream(path).use { it.copyTo(out) }
        out.flush()
        conn.validateResult()
    }
}
