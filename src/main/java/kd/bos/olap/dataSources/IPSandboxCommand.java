/*
 * A command that a persistent sandbox runs as a copy converted to the sandbox's names. It is a
 * Java interface so that the adapters can test a command against it without a type argument.
 */
package kd.bos.olap.dataSources;

public interface IPSandboxCommand<T extends CommandInfo> {
    T copyAndConvert(String sandboxName);
}
