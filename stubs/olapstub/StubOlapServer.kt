/*
 * STAND-IN: a small in-memory OLAP server for this project's runs and tests, since the real server
 * can't be had. It answers the HTTP paths of ShrekOlapCommand (JDK HttpServer) and the
 * length-prefixed RequestMessageInfo protocol of OlapTcpClient (Netty) on loopback ports, and
 * leaves the work to StubOlapEngine. Settings are system properties: olap.stub.host (127.0.0.1),
 * olap.stub.httpPort (9070), olap.stub.tcpPort (9071), olap.stub.user and olap.stub.password
 * (admin), olap.stub.serverVersion (10.16); a port of 0 takes a free one.
 */
package olapstub

import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.ByteString
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import net.jpountz.lz4.LZ4BlockOutputStream

class StubSettings(
    val host: String = System.getProperty("olap.stub.host", "127.0.0.1"),
    val httpPort: Int = Integer.getInteger("olap.stub.httpPort", 9070),
    val tcpPort: Int = Integer.getInteger("olap.stub.tcpPort", 9071),
    val user: String = System.getProperty("olap.stub.user", "admin"),
    val password: String = System.getProperty("olap.stub.password", "admin"),
    val serverVersion: String = System.getProperty("olap.stub.serverVersion", "10.16")
)

class StubOlapServer(val settings: StubSettings = StubSettings()) : AutoCloseable {
    val engine = StubOlapEngine(settings)
    private val http = HttpServer.create(InetSocketAddress(settings.host, settings.httpPort), 0)
    private val group = NioEventLoopGroup(2)
    private val tcp = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(ch: SocketChannel) {
                ch.pipeline().addLast(ProtobufVarint32FrameDecoder(), ProtobufDecoder(MessageInfo.getDefaultInstance()),
                    ProtobufVarint32LengthFieldPrepender(), ProtobufEncoder(), TcpSession())
            }
        }).bind(settings.host, settings.tcpPort).sync().channel()

    val httpPort: Int get() = http.address.port
    val tcpPort: Int get() = (tcp.localAddress() as InetSocketAddress).port

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    override fun close() {
        http.stop(0)
        tcp.close().sync()
        group.shutdownGracefully().sync()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            engine.checkAuthorization(exchange.requestHeaders.getFirst("Authorization"))
            val cube = URLDecoder.decode((exchange.requestURI.rawQuery ?: "").substringAfter("cube=", "").substringBefore('&'), Charsets.UTF_8)
            val values = engine.mapper.readValues(engine.mapper.factory.createParser(exchange.requestBody), JsonNode::class.java)
            val command: JsonNode by lazy { if (values.hasNext()) values.next() else throw StubOlapException("no command.") }
            val body = when (exchange.requestURI.path) {
                "/login" -> json(engine.loginBag())
                "/query", "/tid_trace" -> tableBytes(engine.query(cube, command), exchange.requestHeaders.getFirst("Accept-Encoding") == "kdjl")
                "/backup.v2" -> engine.backup(cube, command)
                "/updateMetadata", "/batch", "/write", "/computing", "/function", "/recovery.v2" -> json(engine.execute(cube, command, values))
                else -> throw StubOlapException("no path ${exchange.requestURI.path}.", "OLAP-404")
            }
            val (encoding, bytes) = encode(body, exchange.requestHeaders.getFirst("Accept-Encoding") ?: "")
            if (encoding.isNotEmpty()) exchange.responseHeaders.add("Content-Encoding", encoding)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Exception) {
            exchange.requestBody.readAllBytes()
            val bytes = errorJson(e).toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(if (e is StubOlapException && e.errorCode == "OLAP-401") 401 else 500, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun json(bag: Map<String, String>) = engine.mapper.writeValueAsBytes(bag)

    private fun errorJson(e: Exception) = engine.mapper.writeValueAsString(mapOf(
        "errorCode" to ((e as? StubOlapException)?.errorCode ?: "OLAP-500"), "errorMsg" to (e.message ?: e.toString()), "stackTrace" to ""))

    /** text: a JSON array of the field names, then one per row; kdjl: the binary rows */
    private fun tableBytes(table: StubTable, binary: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        if (!binary) {
            (listOf(table.fields) + table.rows).forEach { out.write(engine.mapper.writeValueAsBytes(it)); out.write('\n'.code) }
            return out.toByteArray()
        }
        DataOutputStream(out).use { data ->
            data.writeInt(table.fields.size)
            table.fields.forEach { data.writeUTF(it) }
            for (row in table.rows) {
                data.writeByte(1)
                for (v in row) when (v) {
                    null -> data.writeByte(0)
                    is Boolean -> { data.writeByte(4); data.writeBoolean(v) }
                    is Long, is Int -> { data.writeByte(2); data.writeLong((v as Number).toLong()) }
                    is Number -> { data.writeByte(3); data.writeDouble(v.toDouble()) }
                    else -> { data.writeByte(1); data.writeUTF(v.toString()) }
                }
            }
            data.writeByte(0)
        }
        return out.toByteArray()
    }

    /** the Content-Encoding that answers an accepted one, and the bytes in it; others go plain */
    private fun encode(bytes: ByteArray, accepted: String): Pair<String, ByteArray> {
        val out = ByteArrayOutputStream()
        val stream: OutputStream = when (accepted) {
            "lz4", "kdjl" -> LZ4BlockOutputStream(out)
            "gzip" -> GZIPOutputStream(out)
            "deflate" -> DeflaterOutputStream(out)
            else -> return "" to bytes
        }
        stream.use { it.write(bytes) }
        return accepted to out.toByteArray()
    }

    /** one TCP connection: it logs in first; a save (each DATA whole rows) or recovery gathers its DATA until EOF */
    private inner class TcpSession : SimpleChannelInboundHandler<MessageInfo>() {
        private var encoding: String? = null
        private var pending: MessageInfo? = null
        private val buffer = ByteArrayOutputStream()
        private val rows = ArrayList<JsonNode>()

        override fun channelRead0(ctx: ChannelHandlerContext, msg: MessageInfo) {
            try {
                read(ctx, msg)
            } catch (e: Exception) {
                ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.ERROR)
                    .setError(RequestMessageInfo.Error.newBuilder().setMessage(errorJson(e))).build())
            }
        }

        private fun reply(ctx: ChannelHandlerContext, type: Type, bytes: ByteArray? = null, vararg properties: Pair<String, String>) {
            val msg = MessageInfo.newBuilder().setType(type)
            if (bytes != null) msg.setData(RequestMessageInfo.Data.newBuilder().setBytes(ByteString.copyFrom(bytes)))
            properties.forEach { (k, v) -> msg.addExtProperties(RequestMessageInfo.Property.newBuilder().setKey(k).setValue(v)) }
            ctx.write(msg.build())
        }

        private fun stream(ctx: ChannelHandlerContext, bytes: ByteArray) {
            for (start in bytes.indices step 64 * 1024) reply(ctx, Type.DATA, bytes.copyOfRange(start, minOf(bytes.size, start + 64 * 1024)))
            reply(ctx, Type.EOF)
            ctx.flush()
        }

        private fun tree(text: String): JsonNode = engine.mapper.readTree(text)

        private fun read(ctx: ChannelHandlerContext, msg: MessageInfo) {
            when (msg.type) {
                Type.PING -> return ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.PONG).build()).let { }
                Type.PONG -> return
                Type.AUTHORIZATION -> {
                    engine.checkAuthorization(msg.authorization.aut)
                    encoding = msg.authorization.acceptEncoding
                    reply(ctx, Type.EOF, null, *engine.loginBag().toList().toTypedArray())
                    return ctx.flush().let { }
                }
                else -> if (encoding == null) throw StubOlapException("not logged in.", "OLAP-401")
            }
            when (msg.type) {
                Type.SAVE, Type.RECOVERY -> { pending = msg; buffer.reset(); rows.clear() }
                Type.DATA -> when (pending?.type ?: throw StubOlapException("DATA without a command.")) {
                    Type.SAVE -> rows += engine.mapper.readValues(engine.mapper.factory.createParser(msg.data.bytes.toByteArray()), JsonNode::class.java).readAll()
                    else -> buffer.write(msg.data.bytes.toByteArray())
                }
                Type.EOF -> {
                    val command = pending ?: throw StubOlapException("EOF without a command.")
                    pending = null
                    if (command.type == Type.SAVE) stream(ctx, json(engine.execute(command.save.cubeName, tree(command.save.command), rows.iterator())))
                    else {
                        engine.execute("", tree(command.recovery.command), engine.mapper.readValues(engine.mapper.factory.createParser(buffer.toByteArray()), JsonNode::class.java))
                        ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.EOF).build())
                    }
                }
                Type.QUERY -> {
                    val table = engine.query(msg.query.cubeName, tree(msg.query.command))
                    val (header, bytes) = encode(tableBytes(table, encoding == "kdjl"), encoding!!)
                    reply(ctx, Type.DATA, null, "Content-Encoding" to header)
                    stream(ctx, bytes)
                }
                Type.COMPUTE -> stream(ctx, json(engine.execute(msg.compute.cubeName, tree(msg.compute.command))))
                Type.FUNCTION -> stream(ctx, json(engine.execute(msg.function.cubeName, tree(msg.function.command))))
                Type.METADATA -> { engine.execute(msg.metadata.cubeName, tree(msg.metadata.command)); ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.EOF).build()) }
                Type.BACKUP -> stream(ctx, engine.backup(msg.backup.cubeName, tree(msg.backup.command)))
                else -> throw StubOlapException("unsupported message ${msg.type}.")
            }
        }
    }
}

/** starts the stand-in; with a class name, runs that class's main against it and stops */
fun main(args: Array<String>) {
    val server = StubOlapServer()
    System.setProperty("olap.stub.httpPort", server.httpPort.toString())
    System.setProperty("olap.stub.tcpPort", server.tcpPort.toString())
    println("stand-in OLAP server: http ${server.settings.host}:${server.httpPort}, tcp ${server.settings.host}:${server.tcpPort}")
    if (args.isEmpty()) return Thread.currentThread().join()
    server.use { Class.forName(args[0]).getMethod("main", Array<String>::class.java).invoke(null, args.copyOfRange(1, args.size)) }
}
