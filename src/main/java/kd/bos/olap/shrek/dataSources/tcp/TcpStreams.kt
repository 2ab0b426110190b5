/*
 * Byte streams over the TCP protocol: data goes as DATA messages, and a stream of replies ends
 * with EOF.
 */
package kd.bos.olap.shrek.dataSources.tcp

import com.google.protobuf.ByteString
import io.netty.channel.Channel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kd.bos.olap.common.safeWriteAndFlush
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type

/** sends what is written as DATA messages of up to 256 KiB; flush sends what is buffered */
internal class TcpDataWriter(private val channel: Channel) : OutputStream() {
    private val buffer = RecycledByteArrayOutputStream(ByteArray(256 * 1024), null)

    override fun write(b: Int) {
        buffer.write(b)
        if (buffer.size == buffer.array.size) flush()
    }

    override fun flush() {
        if (buffer.size == 0) return
        val data = RequestMessageInfo.Data.newBuilder().setBytes(ByteString.copyFrom(buffer.array, 0, buffer.size))
        channel.safeWriteAndFlush(MessageInfo.newBuilder().setType(Type.DATA).setData(data).build())
        buffer.reset()
    }

    override fun close() = flush()
}

/** reads the bytes of the DATA replies until EOF; an ERROR reply is thrown */
internal class OlapTcpDataInputStream(private val queue: OneToOneQueue<MessageInfo>) : InputStream() {
    private var current: ByteArray = ByteArray(0)
    private var position = 0
    private var ended = false

    private fun fill(): Boolean {
        while (!ended && position >= current.size) {
            val msg = queue.take()
            when (msg.type) {
                Type.DATA -> {
                    current = msg.data.bytes.toByteArray()
                    position = 0
                }
                Type.EOF -> ended = true
                Type.ERROR -> {
                    ended = true
                    throw OlapTcpClient.dealException(msg)
                }
                else -> throw IllegalStateException("unexpected ${msg.type} in a data stream.")
            }
        }
        return position < current.size
    }

    override fun read(): Int = if (fill()) current[position++].toInt() and 0xff else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        val n = minOf(len, current.size - position)
        System.arraycopy(current, position, b, off, n)
        position += n
        return n
    }

    /** reads the rest of the stream, so that the next command starts on a clean queue */
    override fun close() {
        while (fill()) position = current.size
    }
}

/** a ByteArrayOutputStream over a given buffer that reset keeps; array is the buffer itself */
internal class RecycledByteArrayOutputStream(buffer: ByteArray, @Suppress("UNUSED_PARAMETER") unused: Any?) : ByteArrayOutputStream(0) {
    init {
        buf = buffer
    }

    val array: ByteArray
        get() = buf

    val size: Int
        get() = count
}
