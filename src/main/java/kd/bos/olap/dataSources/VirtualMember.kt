/*
 * Builds the text of a virtualMember function call: the virtual member name followed by one
 * aggregation operator and measure name pair per parameter. Callers get an instance from create,
 * add measures through either appendParam overload, and then call build once at least one measure
 * has been added.
 */
package kd.bos.olap.dataSources

import java.util.ArrayList

import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.util.Res

/**
 * 虚拟成员。
 * @param vmName　 虚拟成员编码。
 */
class VirtualMember private constructor(
    /**
     * 虚拟成员编码。
     */
    private val vmName: String
) : CustomFunction() {
    /**
     * Keeps parameters in the order they were added. The params getter returns a new array copy on
     * each call.
     */
    private val _params: MutableList<Any> = ArrayList()
    override val params: Array<Any>
        get() = _params.toTypedArray()

    override val name: String
        get() = "virtualMember"

    /**
     * 加入参数（度量）。参数为调用虚拟成员时需要使用哪些度量的聚合结果参加计算。
     * @param params 参数数组
     */
    fun appendParam(vararg params: AggPairParam): VirtualMember {
        for (param in params) {
            _params.add(param)
        }
        return this
    }

    /**
     * 增加度量作为虚拟成员参数，聚合方式为 PLUS
     * @param params 参数数组
     */
    fun appendParam(vararg params: String): VirtualMember {
        for (param in params) {
            // A plain measure name is wrapped as a pair that uses PLUS.
            _params.add(AggPairParam.create(param, AggOperators.PLUS))
        }
        return this
    }

    override fun build(): String {
        val funBuilder = StringBuilder(name + "(")
        funBuilder.append(formatSpecialParam(vmName)).append(",")
        // A member with no measures throws here, before anything is appended for the pairs.
        if (params.isEmpty()) {
            throw Res.getRuntimeException(Res.virtualMemberException_1)
        }
        // For name v and measures a and b, the output is virtualMember(v,op,a,op,b), with each
        // part passed through formatSpecialParam. The comma is added only between pairs, never
        // after the last one.
        for ((index, v) in params.withIndex()) {
            // Throws IllegalArgumentException for any other type. Both appendParam overloads only
            // ever add AggPairParam.
            require(v is AggPairParam)

            funBuilder
                .append(formatSpecialParam(v.aggOperator.toString()))
                .append(",")
                .append(formatSpecialParam(v.name))

            if (index != params.size - 1) {
                funBuilder.append(",")
            }
        }
        funBuilder.append(")")
        return funBuilder.toString()
    }

    /**
     * Both version getters return shared companion constants rather than new objects.
     */
    override val funVersion: Version
        get() = ver10_8

    override val funXVersion: XVersion
        get() = x_v10_9

    companion object {
        private val ver10_8 = Version(10, 8)
        private val x_v10_9 = XVersion(10, 9)

        /**
         * Returns the instance of VirtualMember with a specified virtualMember name.
         * @param vmName
         * The virtual member name.
         * @return The instance of VirtualMember.
         */
        @JvmStatic
        fun create(vmName: String): VirtualMember {
            return VirtualMember(vmName)
        }
    }
}
