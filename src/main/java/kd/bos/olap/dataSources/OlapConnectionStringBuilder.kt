/*
 * Reads a connection string of "key=value" pairs separated by ';', such as
 * "provider=kingdee.olap.shrek;dataSource=127.0.0.1:9070;user=admin;password=secret;cube=Sales".
 * Keys are matched without regard to case; an absent key reads as "".
 */
package kd.bos.olap.dataSources

class OlapConnectionStringBuilder(connectionString: String) {
    private val values: Map<String, String> = connectionString.split(';')
        .filter { it.contains('=') }
        .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim() }

    operator fun get(key: String): Any = values[key.lowercase()] ?: ""

    val provider: String get() = this["provider"] as String
    val dataSource: String get() = this["dataSource"] as String
    val user: String get() = this["user"] as String
    val password: String get() = this["password"] as String
    val cube: String get() = this["cube"] as String
    val persistentSandboxName: String get() = this["persistentSandboxName"] as String
    val clientVersion: String get() = this["clientVersion"] as String
    val language: String get() = this["language"] as String
}
