/*
 * Base for custom functions placed into computing-command dimension filters. A subclass supplies
 * its name, parameters, text via build and the server versions it needs. create wraps that text in
 * backticks, and maxVersion and maxXVersion fold in nested function parameters for
 * ComputingCommandInfo.addCustomFunction.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion

abstract class CustomFunction {
    /**
     * Defaults to 10.5 unless a subclass overrides it.
     */
    internal open val funXVersion: XVersion = XVersion(10, 5)

    internal abstract val funVersion: Version

    internal abstract val name: String

    internal abstract val params: Array<out Any>

    internal abstract fun build(): String

    internal fun create() = "`${build()}`"

    // highest version of this function and its direct function parameters
    internal val maxVersion: Version?
        get() {
            var maxVersion: Version? = funVersion
            params.filterIsInstance<CustomFunction>().forEach {
                maxVersion = Version.max(maxVersion, it.funVersion)
            }
            return maxVersion
        }

    internal val maxXVersion: XVersion?
        get() {
            var maxVersion: Version? = funXVersion
            params.filterIsInstance<CustomFunction>().forEach {
                maxVersion = Version.max(maxVersion, it.funXVersion)
            }
            return maxVersion as XVersion?
        }

    companion object {
        internal fun formatSpecialParam(value: String) = "`$value`"
    }
}
