/*
 * String properties sent back by the server (results of saves, computes and functions) or set by a
 * caller. An absent key reads as "". Jackson reads a bag from a JSON object.
 */
package kd.bos.olap.common

import com.fasterxml.jackson.annotation.JsonCreator
import java.io.Serializable

class PropertyBag(private val values: HashMap<String, String>) : Serializable {
    constructor() : this(HashMap())

    private companion object {
        /** any JSON object, so that a command such as TidTraceCommandInfo can be read through a bag */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        @Suppress("UNCHECKED_CAST")
        fun fromJson(values: HashMap<String, Any?>) = PropertyBag(values as HashMap<String, String>)
    }

    // a value that the JSON gave as a number, boolean or array is read as its text
    operator fun get(key: String): String = (values as Map<String, Any?>)[key]?.toString() ?: ""

    operator fun set(key: String, value: String) {
        values[key] = value
    }

    fun containsKey(key: String): Boolean = values.containsKey(key)

    override fun toString(): String = values.toString()
}
