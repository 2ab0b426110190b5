package kd.bos.olap.shrek.dataSources

import java.nio.file.Files
import kd.bos.olap.dataSources.BackupCommandInfo

/** writes the server's backup reply into the command's target file */
internal class Shrek_OlapBackup(private val conn: BoxedHttpConnection, private val info: BackupCommandInfo) {
    fun backup() {
        val path = info.target.toPath()
        Files.newOutputStream(path).use { out -> conn.formatAndStream.second.use { it.copyTo(out) } }
    }
}
