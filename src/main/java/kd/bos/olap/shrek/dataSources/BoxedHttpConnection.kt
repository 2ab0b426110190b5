/*
 * One HTTP request to the OLAP server and its reply. The request body is written through
 * outputStream; validateResult turns an error reply into OlapServerRuntimeException, and
 * formatAndStream gives the reply's Content-Encoding and its body decoded as the TCP path decodes it.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.util.JsonHelper
import net.jpountz.lz4.LZ4BlockInputStream

class BoxedHttpConnection internal constructor(private val conn: HttpURLConnection) : Closeable {
    fun setRequestProperty(key: String, value: String) = conn.setRequestProperty(key, value)

    fun setChunkedStreamingMode(chunkLength: Int) = conn.setChunkedStreamingMode(chunkLength)

    val outputStream: OutputStream by lazy { conn.outputStream }

    fun validateResult() {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            val body = (conn.errorStream ?: conn.inputStream).use { String(it.readBytes(), Charsets.UTF_8) }
            val exInfo = JsonHelper.jsonToObject(body, ExceptionInfo::class.java)
            throw OlapServerRuntimeException(exInfo.errorMsg, OlapServerRuntimeException.create(exInfo))
        }
    }

    val formatAndStream: Pair<String, InputStream> by lazy {
        val format = conn.getHeaderField("Content-Encoding") ?: ""
        val stream = conn.inputStream
        format to when (format) {
            "" -> stream
            "lz4", "kdjl" -> LZ4BlockInputStream(stream)
            "gzip" -> GZIPInputStream(stream)
            "deflate" -> InflaterInputStream(stream)
            else -> throw RuntimeException("Not Support Content-Encoding : $format")
        }
    }

    fun createReader(stream: InputStream): BufferedReader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))

    override fun close() = conn.disconnect()
}
