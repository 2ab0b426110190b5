/*
 * Abstract base for every command, serialized by Jackson with a type property whose name selects
 * the concrete subclass. It tracks the lowest server Version and XVersion a command needs. Feature
 * code raises newInterfaceMinVersion and newInterfaceMinXVersion. getMinServerVersion and
 * getMinServerXVersion combine those with a fixed base, and subclasses add their own conditions on
 * top through super. The overloads taking a connection only defer to the parameterless ones.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.max
import kd.bos.olap.common.XVersion
import kd.bos.olap.util.JsonHelper

/**
 * 所有命令的基类，不支持直接执行
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = [JsonSubTypes.Type(SelectCommandInfoV1::class, name = "select.v1"), JsonSubTypes.Type(
    SelectCommandInfo::class, name = "select.v3"), JsonSubTypes.Type(DistinctSelectCommandInfo::class, name = "distinctSelect.v1"), JsonSubTypes.Type(
    StandardDistinctSelectCommandInfo::class,
    name = "distinctSelect.v2"
), JsonSubTypes.Type(SaveCommandInfoV1::class, name = "save.v1"), JsonSubTypes.Type(SaveCommandInfoV2::class, name = "save.v2"), JsonSubTypes.Type(SaveCommandInfo::class, name = "save.v3"), JsonSubTypes.Type(
    MetadataCommandInfo::class, name = "updateMetadata.v1"
), JsonSubTypes.Type(ComputingCommandInfo::class, name = "computing.v1"), JsonSubTypes.Type(
    BackupCommandInfo::class,
    name = "backup.v1"
), JsonSubTypes.Type(RecoveryCommandInfo::class, name = "recovery.v1"), JsonSubTypes.Type(
    FunctionCommandInfo::class, name = "function.v1"
), JsonSubTypes.Type(BatchCommandInfo::class, name = "batch.v1"), JsonSubTypes.Type(
    TidTraceCommandInfo::class,
    name = "tidTrace.v1"
)])
abstract class CommandInfo() : Serializable {
    private companion object {
        private val ver6_2: Version = Version(6, 2)

        private val ver_fixed: Version = Version(5, 0)

        private val x_ver_fixed: XVersion = XVersion(10, 5)
    }

    override fun toString(): String {
        // Renders the command as JSON; if serialization throws, it falls back to the default
        // Object text, so a serialization error does not escape toString.
        return try {
            JsonHelper.objectToJson(this)
        } catch (ex: Exception) {
            super.toString()
        }
    }

    @JsonIgnore
    var extProperties: Map<String, String>? = null
    private var _newInterfaceMinVersion: Version? = null

    /**
     * 用于做版本判断时，记录当前使用的keynode2.0或其它新功能特性的最低版本
     */
    @get:JsonIgnore
    @set:JsonIgnore
    internal var newInterfaceMinVersion: Version?
        get() = _newInterfaceMinVersion
        set(value) {
            // The setter merges with max instead of overwriting, so repeated assignments keep the
            // highest version recorded rather than the last one.
            _newInterfaceMinVersion = _newInterfaceMinVersion.max(value)
        }

    private var _newInterfaceMinXVersion: XVersion? = null

    /**
     * 用于做版本判断时，记录当前使用的keynode2.0或其它新功能特性的最低版本
     */
    @get:JsonIgnore
    @set:JsonIgnore
    internal var newInterfaceMinXVersion: XVersion?
        get() = _newInterfaceMinXVersion
        set(value) {
            _newInterfaceMinXVersion = _newInterfaceMinXVersion.max(value)
        }

    /**
     * 获取最小执行版本,不得修改此方法去掉virtual
     */
    @JsonIgnore
    internal open fun getMinServerVersion(connection: IOlapConnection): Version? {
        return getMinServerVersion()
    }

    @JsonIgnore
    internal open fun getMinServerVersion(): Version? {
        // Without extProperties the base is ver_fixed; with any entry it is whichever of ver6_2
        // and ver_fixed compares higher. That base is then raised by max with any recorded
        // newInterfaceMinVersion.
        val baseV = if (extProperties.isNullOrEmpty()) ver_fixed else (if (ver6_2 >= ver_fixed) ver6_2 else ver_fixed)
        return baseV.max(newInterfaceMinVersion)
    }

    @JsonIgnore
    internal open fun getMinServerXVersion(connection: IOlapConnection): XVersion? {
        return getMinServerXVersion()
    }

    @JsonIgnore
    internal open fun getMinServerXVersion(): XVersion? {
        // XVersion has no extProperties rule: the base is always x_ver_fixed, raised by max with
        // any recorded newInterfaceMinXVersion.
        return x_ver_fixed.max(newInterfaceMinXVersion)
    }
}
