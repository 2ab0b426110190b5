/*
 * The HTTP adapter of a connection. open logs in at /login with HTTP Basic auth and learns the
 * server's version; each command then opens one POST to its path, after the version check that
 * OlapTcpCommand also makes. The cube goes in the query string.
 */
package kd.bos.olap.shrek.dataSources

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import kd.bos.olap.common.Version
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.IOlapConnectionAdapter
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.util.Res
import kd.bos.olap.util.ShiroHelper

internal class Shrek_OlapConnection(private val conBuilder: OlapConnectionStringBuilder, private val connection: IOlapConnection) : IOlapConnectionAdapter {
    /**
     * Only open sets this and close clears it, so createConnection throws until open has run and
     * again after close.
     */
    private var serverVersion: Version? = null
    /**
     * A null value means no sandbox. isSandboxEnv reads it, and only setSandBoxIdentity changes
     * it.
     */
    private var sandBoxIdentity: String? = null

    val persistentSandboxName: String
        get() = conBuilder.persistentSandboxName

    override val isSandboxEnv: Boolean
        get() = sandBoxIdentity != null

    fun setSandBoxIdentity(name: String?) {
        sandBoxIdentity = name
    }

    override fun open() {
        connect("/login").use { conn ->
            conn.validateResult()
            // The login reply is read as a bag, and its serverVersion entry is parsed. If the
            // parse yields null, open fails with a message naming the data source.
            serverVersion = Version.createVersion(ShrekOlapCommand.readBagFrom(conn)["serverVersion"])
                ?: throw Res.getRuntimeException(Res.shrek_OlapConnectionException_2, conBuilder.dataSource)
        }
    }

    fun createConnection(path: String, commandInfo: CommandInfo): BoxedHttpConnection {
        val server = serverVersion ?: throw RuntimeException(Res.shrek_OlapConnectionException_1)
        // The provider is lowercased before the comparison, so any casing of kingdee.olap-x.shrek
        // uses the X minimum. Any other provider uses the plain minimum.
        val minServerVersion = if (connection.provider.lowercase(Locale.getDefault()) == "kingdee.olap-x.shrek")
            commandInfo.getMinServerXVersion(connection) else commandInfo.getMinServerVersion(connection)
        // A null minimum means the command needs no particular version. Only a strictly higher
        // minimum is refused, so a 10.6 server passes a 10.6 minimum but fails a 10.7 one.
        if (minServerVersion != null && minServerVersion > server) {
            throw Res.getRuntimeException(Res.versionException_2, server, minServerVersion)
        }
        return connect(path)
    }

    private fun connect(path: String): BoxedHttpConnection {
        val url = URI("http://${conBuilder.dataSource}$path?cube=${URLEncoder.encode(conBuilder.cube, Charsets.UTF_8)}").toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", ShiroHelper.getBasicAuthorizationHeaderValue(conBuilder.user, conBuilder.password))
        // The connection-string entry is cast to String, and an empty value falls back to lz4.
        conn.setRequestProperty("Accept-Encoding", (conBuilder["acceptEncoding"] as String).ifEmpty { "lz4" })
        // An empty language sends the default locale's toString, for example en_US.
        conn.setRequestProperty("Accept-Language", conBuilder.language.ifEmpty { Locale.getDefault().toString() })
        return BoxedHttpConnection(conn)
    }

    override fun CreateCommand(command: CommandInfo): IOlapCommand = ShrekOlapCommand(command, this)

    override fun close() {
        // Only the version is cleared, which is enough to make later command calls fail until open
        // runs again.
        serverVersion = null
    }
}
