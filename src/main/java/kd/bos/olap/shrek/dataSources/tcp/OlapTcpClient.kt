/*
 * Connects to an OLAP server over TCP with Netty, logs in, and exchanges protobuf MessageInfo
 * frames. A bootstrap shared by all clients builds every channel's pipeline with varint length
 * framing, protobuf codecs and idle/keepalive handlers. Each client then appends its own exception
 * and response handlers, both built on one response queue that the calling thread reads. start()
 * must run first, since it connects, logs in and records the server version. After that, execute,
 * executeStream, getMessageInfo and the input stream all consume replies from that same queue.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.Locale
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.safeWrite
import kd.bos.olap.common.safeWriteAndFlush
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.shrek.dataSources.ShrekOlapCommand
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Property
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import kd.bos.olap.util.ShiroHelper

/**
 * One instance owns one channel and one response queue, so requests on it are sent and answered
 * one after another.
 */
internal class OlapTcpClient(private val conBuilder: OlapConnectionStringBuilder, private val userName: String, private val password: String) : Closeable {
    companion object {
        private val group = NioEventLoopGroup()
        /**
         * This single handler instance is added to the pipeline of every channel the bootstrap
         * creates.
         */
        private val keepaliveHandler = KeepaliveHandler();
        /**
         * TCP_NODELAY turns off Nagle's algorithm, so small request frames are sent at once
         * instead of being batched.
         */
        val bootstrap = Bootstrap()
                .group(group)
                .channel(NioSocketChannel::class.java)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(object : ChannelInitializer<SocketChannel>() {
                    // Inbound frames pass the idle check, are split by their varint length prefix,
                    // and are then parsed as MessageInfo. Outbound messages are serialized and
                    // then get a length prefix added.
                    override fun initChannel(ch: SocketChannel?) {
                        requireNotNull(ch)
                        ch.pipeline().addLast(ClientIdleCheckHandler())
                        //解析Message
                        ch.pipeline().addLast(ProtobufVarint32FrameDecoder())
                        ch.pipeline().addLast(ProtobufDecoder(RequestMessageInfo.MessageInfo.getDefaultInstance()))
                        //编码返回的消息
                        ch.pipeline().addLast(ProtobufVarint32LengthFieldPrepender())
                        ch.pipeline().addLast(ProtobufEncoder())
                        //返回心跳消息
                        ch.pipeline().addLast(keepaliveHandler)
                    }
                })

        /**
         * Copies each property's key and value into a new bag, in list order.
         */
        fun List<RequestMessageInfo.Property>.toPropertyBag(): PropertyBag {
            val bag = PropertyBag()
            this.forEach {
                bag[it.key] = it.value
            }

            return bag
        }

        /**
         * The error message carries an ExceptionInfo as JSON. Its errorMsg becomes the message,
         * and the rebuilt server exception becomes the cause.
         */
        fun dealException(err: RequestMessageInfo.MessageInfo): Throwable {
            val exInfo = JsonHelper.jsonToObject(err.error.message, ExceptionInfo::class.java)
            return OlapServerRuntimeException(exInfo.errorMsg, OlapServerRuntimeException.create(exInfo))
        }
    }

    /**
     * The handlers below are given this queue, and the calling thread takes replies from it.
     */
    private val responseQueue = OneToOneQueue<MessageInfo>()
    private var _channel: Channel? = null
    private val handle = OlapClientHandle(responseQueue)
    private val exceptionHandle = ExceptionHandler(responseQueue)
    /**
     * Stays null until login has read the reply, so serverVersion throws before a successful
     * start().
     */
    private var _serverVersion: Version? = null
    val serverVersion: Version
        get() = _serverVersion ?: throw Res.getRuntimeException(Res.olapTcpClientException_1)

    val persistentSandboxName: String
        get() = conBuilder.persistentSandboxName

    var sandBoxIdentity: String? = null

    /**
     * The client handlers are added after connect, so they sit behind the keepalive handler. They
     * must be in place before login(), which waits on the queue. Any failure closes the client and
     * rethrows the original exception.
     */
    fun start() {
        try {
            val socketAddress = getSocketAddressFromDatasource(conBuilder.dataSource)
            val channel = bootstrap.connect(socketAddress).sync().channel()
            _channel = channel
            channel.pipeline().addLast(this.exceptionHandle)
            channel.pipeline().addLast(this.handle)
            login()
        } catch (ex: Exception) {
            this.close();
            throw ex;
        }
    }

    /**
     * Examples: "host" gives host:80, "host:9000" gives host:9000, "[::1]" gives "[::1]":80, and
     * "[::1]:9000" gives "[::1]":9000. An unbracketed "::1" is rejected. A bad port such as
     * "host:" fails toInt and is rethrown as commonException_1. Addresses are created unresolved,
     * so no lookup happens here.
     */
    private fun getSocketAddressFromDatasource(dataSource: String): SocketAddress {
        if (dataSource.isBlank()) {
            throw Res.getRuntimeException(Res.commonException_1, dataSource);
        }

        try {
            val colonCount = dataSource.count { f -> f == ':' }
            when (colonCount) {
                0 ->
                    return InetSocketAddress.createUnresolved(dataSource, 80)
                1 -> {
                    val hostAndPort = dataSource.split(":");
                    return InetSocketAddress.createUnresolved(hostAndPort[0], hostAndPort[1].toInt());
                }
                else -> {
                    val closingBracket = dataSource.indexOf("]");
                    val lastColon = dataSource.lastIndexOf(":");
                    if (dataSource.startsWith("[") && closingBracket >= 0) {
                        return if (closingBracket == dataSource.lastIndex) InetSocketAddress.createUnresolved(dataSource, 80)
                        else InetSocketAddress.createUnresolved(dataSource.substring(0, lastColon), dataSource.substring(lastColon + 1).toInt());
                    } else {
                        throw Res.getRuntimeException(Res.commonException_1, dataSource);
                    }
                }
            }
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.commonException_1, dataSource);
        }
    }

    /**
     * Sends an AUTHORIZATION request with a basic auth header and autoCommit on, then reads
     * serverVersion from the reply's properties.
     */
    private fun login() {
        val builder = RequestMessageInfo.MessageInfo.newBuilder();
        builder.type = RequestMessageInfo.Type.AUTHORIZATION;
        val authorization = RequestMessageInfo.Authorization.newBuilder()
        authorization.clientVersion = getClientVersion();
        authorization.aut = ShiroHelper.getBasicAuthorizationHeaderValue(userName, password);
        authorization.autoCommit = true;
        authorization.acceptLanguage = getLanguage();
        authorization.acceptEncoding = getEncoding();
        builder.authorization = authorization.build();
        val messageInfo = builder.build()

        val result = execute(messageInfo);

        _serverVersion = Version.createVersion(result.toPropertyBag()["serverVersion"] as String?)
    }

    private fun getEncoding(): String {
        // An empty value falls back to "lz4".
        var acceptEncoding = conBuilder["acceptEncoding"] as String
        if (acceptEncoding.isEmpty()) acceptEncoding = "lz4"

        return acceptEncoding
    }

    private fun getClientVersion(): String {
        var version = conBuilder.clientVersion;
        // The fallback order is the connection string, then the current library version, then "2".
        if (version.isEmpty()) version = Version.currentVersion?.stringValue ?: "2";
        return version;
    }

    private fun getLanguage(): String {
        var language = conBuilder.language;
        if (language.isEmpty()) language = Locale.getDefault().toString();
        return language;
    }

    /**
     * A message already waiting before a new request is unexpected. A waiting ERROR is raised as
     * the server exception; any other type raises olapTcpClientException_2.
     */
    fun beforeExecute() {
        val item = responseQueue.tryTake();
        if (item != null) {
            if (item.type == Type.ERROR) {
                throw OlapTcpClient.dealException(item)
            }

            throw Res.getRuntimeException(Res.olapTcpClientException_2, item.type);
        }
    }

    fun writeAndFlush(messageInfo: MessageInfo) {
        // The !! throws if start() has not connected or close() has already run.
        _channel!!.safeWriteAndFlush(messageInfo);
    }

    fun write(messageInfo: MessageInfo) {
        _channel!!.safeWrite(messageInfo);
    }

    /**
     * Accepted reply shapes are a lone EOF, or DATA followed by EOF; in both cases the properties
     * come from the first message. ERROR is thrown, and any other type raises
     * olapTcpClientException_3. require fails if DATA is not followed by EOF.
     */
    fun execute(messageInfo: MessageInfo): List<Property> {
        beforeExecute()
        writeAndFlush(messageInfo);

        val item = responseQueue.take();
        when (item.type) {
            Type.ERROR -> throw dealException(item)
            Type.EOF -> {
                return item.extPropertiesList
            }
            Type.DATA -> {
                val eof = responseQueue.take()
                require(eof.type == Type.EOF);
                return item.extPropertiesList
            }
            else -> throw Res.getRuntimeException(Res.olapTcpClientException_3, item.type);
        }
    }

    /**
     * The reply is read as streamed text from the queue instead of as one message.
     */
    fun executeStream(messageInfo: MessageInfo): PropertyBag {
        beforeExecute()
        writeAndFlush(messageInfo);

        return readPropertyBag();
    }

    private fun readPropertyBag(): PropertyBag {
        val stream = createInputStream();
        // The streamed bytes are decoded as UTF-8 before the bag is parsed.
        val reader = BufferedReader(InputStreamReader(stream, "UTF-8"));
        return ShrekOlapCommand.readBagFrom(reader);
    }

    fun createOutputStream(): OutputStream {
        // Writes from this stream go straight to the live channel, so the client must be started.
        return TcpDataWriter(_channel!!);
    }

    fun createInputStream(): InputStream {
        return OlapTcpDataInputStream(responseQueue);
    }

    /**
     * A null requireType accepts any type. An ERROR is thrown unless ERROR was asked for, and any
     * other mismatch fails require.
     */
    @Throws(Throwable::class)
    fun getMessageInfo(requireType: Type?): MessageInfo {
        val messageInfo = responseQueue.take();
        if (messageInfo.type == Type.ERROR && requireType != Type.ERROR) {
            throw OlapTcpClient.dealException(messageInfo)
        }
        if (requireType != null) {
            require(messageInfo.type == requireType);
        }

        return messageInfo;
    }

    override fun close() {
        // Only acts while a channel exists, so a second call does nothing. The queue is ended
        // before the channel is closed.
        _channel?.let {
            responseQueue.endPut();
            it.close();
            _channel = null
        }
    }

    /**
     * Reading this property has a side effect: an inactive channel is closed and reported as
     * closed. A client with no channel is reported as closed.
     */
    val isClosed: Boolean get() = _channel?.let {
        if (it.isActive) false
        else {
            this.close();
            true
        }
    } ?: true
}
