/*
 * The Netty handlers of OlapTcpClient's pipeline.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.timeout.IdleStateEvent
import io.netty.handler.timeout.IdleStateHandler
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper

/** hands every reply to the waiting thread */
internal class OlapClientHandle(private val queue: OneToOneQueue<MessageInfo>) : SimpleChannelInboundHandler<MessageInfo>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: MessageInfo) {
        queue.put(msg)
    }
}

/** hands a failure, or the end of the connection, to the waiting thread as an ERROR reply */
internal class ExceptionHandler(private val queue: OneToOneQueue<MessageInfo>) : ChannelInboundHandlerAdapter() {
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        queue.put(error(cause.toString()))
        ctx.close()
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        queue.put(error("the connection is closed by the server."))
        ctx.fireChannelInactive()
    }

    private fun error(message: String): MessageInfo = MessageInfo.newBuilder()
        .setType(Type.ERROR)
        .setError(RequestMessageInfo.Error.newBuilder().setMessage(JsonHelper.objectToJson(ExceptionInfo(errorMsg = message))))
        .build()
}

/** answers the server's PING with a PONG and drops the PONG that answers the client's own */
@ChannelHandler.Sharable
internal class KeepaliveHandler : SimpleChannelInboundHandler<MessageInfo>(false) {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: MessageInfo) {
        when (msg.type) {
            Type.PING -> ctx.channel().writeAndFlush(MessageInfo.newBuilder().setType(Type.PONG).build())
            Type.PONG -> {}
            else -> ctx.fireChannelRead(msg)
        }
    }
}

/** sends a PING when nothing was written for a while, so that the server keeps the connection */
internal class ClientIdleCheckHandler : IdleStateHandler(0, 30, 0) {
    override fun channelIdle(ctx: ChannelHandlerContext, evt: IdleStateEvent) {
        ctx.channel().writeAndFlush(MessageInfo.newBuilder().setType(Type.PING).build())
    }
}
