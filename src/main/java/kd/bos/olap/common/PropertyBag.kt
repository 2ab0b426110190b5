/*
 * String properties sent back by the server (results of saves, computes and functions) or set by a
 * caller. An absent key reads as "". Jackson reads a bag from a JSON object.
 */
package kd.bos.olap.common

import com.fasterxml.jackson.annotation.JsonCreator
import java.io.Serializable

class PropertyBag @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(private val values: HashMap<String, String>) : Serializable {
    constructor() : this(HashMap())

    // a value that the JSON gave as a number or boolean is read as its text
    operator fun get(key: String): String = (values as Map<String, Any?>)[key]?.toString() ?: ""

    operator fun set(key: String, value: String) {
        values[key] = value
    }

    fun containsKey(key: String): Boolean = values.containsKey(key)

    override fun toString(): String = values.toString()
}
