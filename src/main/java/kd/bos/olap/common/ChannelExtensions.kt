/*
 * Writes to a Netty channel so that a failed write is not lost: the failure is fired down the
 * pipeline, where the client's ExceptionHandler hands it to the thread waiting for a reply.
 */
package kd.bos.olap.common

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener

fun Channel.safeWrite(msg: Any) {
    write(msg).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
}

fun Channel.safeWriteAndFlush(msg: Any) {
    writeAndFlush(msg).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
}
