/*
 * The one Jackson mapper of the client, with the Kotlin module, and the calls built on it.
 */
package kd.bos.olap.util

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JsonHelper {
    val mapper: ObjectMapper = jacksonObjectMapper()

    val defaultFactory: JsonFactory
        get() = mapper.factory

    fun objectToJson(o: Any?): String = mapper.writeValueAsString(o)

    fun <T> jsonToObject(json: String, clazz: Class<T>): T = mapper.readValue(json, clazz)

    /** reads a command; its "type" property picks the command class */
    fun <T> jsonToObjectForCommand(text: String, clazz: Class<T>): T = mapper.readValue(text, clazz)
}
