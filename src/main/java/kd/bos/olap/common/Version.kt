/*
 * A server or client version, major.minor. The companion holds the helpers that the command infos
 * use to build and check the lowest server version a command needs.
 */
package kd.bos.olap.common

import java.io.Serializable
import kd.bos.olap.util.Res

open class Version(val major: Int, val minor: Int) : Comparable<Version>, Serializable {
    val stringValue: String
        get() = "$major.$minor"

    override fun compareTo(other: Version): Int =
        if (major != other.major) major.compareTo(other.major) else minor.compareTo(other.minor)

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    override fun hashCode(): Int = major * 31 + minor

    override fun toString(): String = stringValue

    companion object {
        /** the version of this client, read from the jar's manifest; null when it has none */
        val currentVersion: Version? by lazy { createVersion(Version::class.java.`package`?.implementationVersion) }

        /** the higher of the two; null only when both are null */
        fun max(a: Version?, b: Version?): Version? = when {
            a == null -> b
            b == null -> a
            a >= b -> a
            else -> b
        }

        @Suppress("UNCHECKED_CAST")
        @JvmName("maxOf")
        fun <T : Version> T?.max(other: T?): T? = max(this, other) as T?

        fun Version?.ifThen(condition: Boolean, version: Version): Version? = if (condition) max(this, version) else this

        fun Version?.ifThrow(condition: Boolean, ex: Throwable): Version? = if (condition) throw ex else this

        /** parses "major.minor" such as "10.6"; null or blank text gives null */
        fun createVersion(text: String?): Version? {
            if (text.isNullOrBlank()) return null
            val parts = text.trim().split('.')
            if (parts.size < 2) throw Res.getRuntimeException(Res.versionException_1, text)
            val major = parts[0].toIntOrNull()
            val minor = parts[1].toIntOrNull()
            if (major == null || minor == null) throw Res.getRuntimeException(Res.versionException_3, text)
            return Version(major, minor)
        }
    }
}
