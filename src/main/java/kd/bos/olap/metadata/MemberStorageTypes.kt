/*
 * How a member holds its data. Stored has no code: it is written as "".
 */
package kd.bos.olap.metadata

import kd.bos.olap.util.Res

enum class MemberStorageTypes(val code: String?) {
    Stored(null),
    DynamicCalc("D"),
    Shared("S"),
    LabelOnly("L");

    companion object {
        fun codeToStorageType(code: String): MemberStorageTypes {
            if (code.isEmpty()) return Stored
            return values().firstOrNull { it.code == code } ?: throw Res.getRuntimeException(Res.memberStorageTypesException_1, code)
        }
    }
}
