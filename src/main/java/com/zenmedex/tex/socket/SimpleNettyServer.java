/*
 * Runs a small Netty HTTP server on one port whose sole handler replies to every request with the
 * executor's id from the global context. For each accepted connection run() builds a pipeline: the
 * codec parses bytes into HTTP parts, the aggregator joins them into one FullHttpRequest, and
 * HealthHandler writes the reply and closes the connection. The calling thread stays inside run()
 * for the server's whole life.
 */
package com.zenmedex.tex.socket;

import com.zenmedex.tex.context.GlobalContext;

import java.nio.charset.StandardCharsets;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health check of this executor: answers every HTTP request with 200 and a line saying it runs.
 */
public class SimpleNettyServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleNettyServer.class);

    private final int port;

    public SimpleNettyServer(int port) {
        this.port = port;
    }

    /**
     * Binds the port and blocks until the server channel closes.
     */
    public void run() throws InterruptedException {
        // One event loop group serves both accepting and the accepted connections; it is shut down
        // in finally whether binding fails or the channel closes.
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        try {
            Channel channel = new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            // Order matters: the aggregator must follow the codec so HealthHandler
                            // only sees whole requests, and bodies over 65536 bytes are not passed
                            // on to it.
                            socketChannel.pipeline()
                                    .addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(65536))
                                    .addLast(new HealthHandler());
                        }
                    })
                    .bind(port).sync().channel();
            LOGGER.info("Health check server listening on port {}", port);
            channel.closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
    }

    private static class HealthHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            // The id is read on each request, so the reply reflects the global context at that
            // moment.
            String body = "TEX executor " + GlobalContext.globalContext().getTexId() + " is running\n";
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
            // Content length is the UTF-8 byte count, which can exceed the character count of the
            // body.
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // Closing after the write means each connection serves a single request.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
