/*
 * Immutable pair naming an indicator to aggregate and the AggOperators operation to apply, built
 * directly or through the static create.
 */
package kd.bos.olap.dataSources

import kotlin.jvm.JvmStatic

/**
 * 定义聚合参数
 */
class AggPairParam(
    /**
     * 获取要聚合的指标名称
     */
    val name: String,
    /**
     * 获取要聚合操作
     */
    val aggOperator: AggOperators
) {
    companion object {
        @JvmStatic
        fun create(name: String, aggOperator: AggOperators): AggPairParam {
            return AggPairParam(name, aggOperator)
        }
    }
}
