/*
 * A connection that a caller opens from a connection string and hands to OlapCommand. The provider
 * picks the adapter: "kingdee.olap.shrek" and "kingdee.olap-x.shrek" speak HTTP, the same names
 * ending in ".tcp" speak the TCP protocol. The "-x" providers check XVersion rules.
 */
package kd.bos.olap.dataSources

import java.io.Closeable
import java.util.Locale
import kd.bos.olap.shrek.dataSources.Shrek_OlapConnection
import kd.bos.olap.shrek.dataSources.tcp.OlapTcpClient
import kd.bos.olap.shrek.dataSources.tcp.OlapTcpCommand
import kd.bos.olap.util.Res

/** what OlapConnection needs of an adapter */
internal interface IOlapConnectionAdapter : Closeable {
    val isSandboxEnv: Boolean
    fun open()
    fun CreateCommand(command: CommandInfo): IOlapCommand
}

class OlapConnection(connectionString: String) : IOlapConnection, Closeable {
    private val builder = OlapConnectionStringBuilder(connectionString)

    override val provider: String = builder.provider

    internal val adapter: IOlapConnectionAdapter = when (provider.lowercase(Locale.getDefault())) {
        "kingdee.olap.shrek", "kingdee.olap-x.shrek" -> Shrek_OlapConnection(builder, this)
        "kingdee.olap.shrek.tcp", "kingdee.olap-x.shrek.tcp" -> TcpAdapter(OlapTcpClient(builder, builder.user, builder.password))
        else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
    }

    override val isSandboxEnv: Boolean
        get() = adapter.isSandboxEnv

    /** connects and logs in */
    fun open() = adapter.open()

    override fun close() = adapter.close()

    private inner class TcpAdapter(private val client: OlapTcpClient) : IOlapConnectionAdapter {
        override val isSandboxEnv: Boolean
            get() = client.sandBoxIdentity != null

        override fun open() = client.start()

        override fun CreateCommand(command: CommandInfo): IOlapCommand = OlapTcpCommand(builder.cube, command, client, this@OlapConnection)

        override fun close() = client.close()
    }
}
