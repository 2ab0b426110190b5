/*
 * Backup command naming a target BackupFile, with an optional time point, an ignored-entity list
 * and data exclusion. Each option is held in a nullable JSON field behind a non-null property.
 * This lets the version checks tell a set option from one left at its default. The minimum server
 * version is raised only for options actually used.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.backup.BackupFile
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.XVersion.Companion.ifThen

class BackupCommandInfo @JsonCreator constructor (
    @JsonProperty("target") var target: BackupFile
) : CommandInfo() {
    private companion object {
        private val ver8_7 = Version(8, 7)
        private val ver10_11 = Version(10, 11)
        private val ver10_13X = XVersion(10, 13)
    }

    @JsonProperty("time")
    private var _time: Long? = null

    /**
     * 只对时间点有效
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var time: Long
        get() = _time ?: -1L
        set(value) {
            _time = value
        }

    @JsonProperty("ignoreIds")
    private var _ignoreIds: String? = null

    /**
     * 忽略不需输出的实体名称,以逗号分隔，可以为空
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var ignoreIds: String
        get() = _ignoreIds ?: ""
        set(value) {
            _ignoreIds = value
        }

    @JsonProperty("excludeData")
    private var _excludeData: Boolean? = null

    /**
     * 是否排除数据，未设置时为false
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var excludeData: Boolean
        get() = _excludeData ?: false
        set(value) {
            // Assigning false still counts as set: _excludeData becomes non-null, so the ver10_11
            // and ver10_13X checks apply.
            _excludeData = value
        }

    /**
     * 创建备份命令信息
     * @param target 目标备份文件信息
     * @param time 备份时间点
     */
    constructor(target: BackupFile, time: Long) : this(target) {
        // Setting time here, even to -1, makes _time non-null, so getMinServerVersion applies
        // ver8_7.
        _time = time
    }

    /**
     * 创建备份命令信息
     * @param target 目标备份文件信息
     * @param time 备份时间点
     * @param ignoreIds 忽略不需输出的实体名称,以逗号分隔，可以为空
     */
    constructor(target: BackupFile, time: Long, ignoreIds: String) : this(target) {
        _time = time
        _ignoreIds = ignoreIds
    }

    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion().ifThen(_time != null || _ignoreIds != null, ver8_7)
            .ifThen(_excludeData != null, ver10_11)
    }

    override fun getMinServerXVersion(): XVersion? {
        // Only excludeData adds an XVersion requirement; time and ignoreIds affect only the
        // Version check.
        return super.getMinServerXVersion().ifThen(_excludeData != null, ver10_13X)
    }
}
