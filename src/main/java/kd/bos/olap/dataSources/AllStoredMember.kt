/*
 * Custom function allStoredMember() that takes no parameters and reports Version 10.10 and
 * XVersion 10.13 as the versions it needs; the constructor is private, so instances come only from
 * create.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion

import kotlin.jvm.JvmStatic

/**
 * 表示自定义函数 allStoredMember()
 */
class AllStoredMember private constructor(): CustomFunction() {
    override val name: String = "allStoredMember"
    private val ver10_10 = Version(10, 10)
    private val ver10_13X = XVersion(10, 13)

    override val params: Array<Any>
        get() = arrayOf<Any>()

    override val funVersion get() = ver10_10
    override val funXVersion get() = ver10_13X

    override fun build(): String {
        // With getParams empty, this always yields the text allStoredMember().
        return "$name()"
    }

    companion object {
        @JvmStatic
        fun create(): AllStoredMember {
            return AllStoredMember()
        }
    }
}
