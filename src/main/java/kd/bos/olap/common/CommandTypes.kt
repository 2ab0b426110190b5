package kd.bos.olap.common

/** the action of a metadata command */
enum class CommandTypes {
    create,
    drop
}
