package kd.bos.olap.backup

import com.fasterxml.jackson.annotation.JsonIgnore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kd.bos.olap.util.Res

/** a local file that a backup is written into and a recovery reads from */
class BackupFile(val path: String) {
    @JsonIgnore
    fun toPath(): Path {
        if (path.isBlank()) throw Res.getRuntimeException(Res.pathsException_1)
        val p = Paths.get(path)
        if (Files.isDirectory(p)) throw Res.getRuntimeException(Res.directFileException_1, path)
        return p
    }
}
