package kd.bos.olap.dataSources

/** a command that a persistent sandbox runs as a copy converted to the sandbox's names */
interface IPSandboxCommand<T : CommandInfo> {
    fun copyAndConvert(sandboxName: String): T
}
