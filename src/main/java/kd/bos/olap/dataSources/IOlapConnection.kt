package kd.bos.olap.dataSources

/** what a command's version rules read of its connection */
interface IOlapConnection {
    val provider: String
    val isSandboxEnv: Boolean
}
