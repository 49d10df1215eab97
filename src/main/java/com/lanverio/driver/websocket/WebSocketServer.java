/*
 * Starts the driver process: logging is set up, the IoC container is built from the core and
 * driver modules, the MQTT gateway starts, and the toolpath engine is prepared and its workers
 * started. A WebSocket server then listens on the first free port in a fixed range. Each accepted
 * connection gets an HTTP-to-WebSocket pipeline that ends in a handler taken from the service
 * registry. The order matters because the gateway and handler lookups need a started container,
 * and main blocks until the server channel closes before its finally block releases everything.
 */
package com.lanverio.driver.websocket;

import com.lanverio.core.ioc.CoreServiceModule;
import com.lanverio.core.ioc.ServiceBootstrap;
import com.lanverio.core.ioc.ServiceRegistry;
import com.lanverio.core.uitils.LoggingConfig;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.driver.websocket.handler.WebSocketServerHandler;
import com.lanverio.driver.websocket.ioc.DriverServiceModule;
import com.lanverio.driver.websocket.mqtt.MqttDeviceGateway;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineManager;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineWorkerManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone WebSocket server
 */
public class WebSocketServer {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

    // Fixed port range
    private static final int START_PORT = 7500;
    /**
     * The range is inclusive at both ends, so at most 50 ports (7500 through 7549) are probed.
     */
    private static final int END_PORT = 7549;

    // Configuration
    private static final int MAX_HTTP_CONTENT_LENGTH = 1024 * 1024 * 1024;   // 1GB
    /**
     * 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int; doubling it would overflow
     * to a negative value.
     */
    private static final int MAX_WEBSOCKET_FRAME_SIZE = 1024 * 1024 * 1024;  // 1GB

    public static void main(String[] args) throws Exception {
        // Initialize logging configuration
        LoggingConfig.setupLogging();
        // Set default locale to English
        LoggingConfig.setLocale(Locale.ENGLISH);

        // Step 1: Initialize IoC Container
        logger.info("========== Initializing IoC Container ==========");
        ServiceBootstrap.builder()
                .addModule(new CoreServiceModule())   // Core utilities
                .addModule(new DriverServiceModule())           // Driver services
                .build()
                .start();
        logger.info("========== IoC Container Initialized ==========");

        // The gateway is looked up from the registry, so this call must come after the container
        // has been started above.
        ServiceRegistry.getInstance().get(MqttDeviceGateway.class).start();

        // Step 2: Prepare Toolpath Engine
        logger.info("========== Preparing Toolpath Engine ==========");
        // The engine is prepared before any port is chosen, so a slow preparation delays the point
        // at which the server starts listening.
        Path toolpathEngineExecutable = ToolpathEngineManager.getInstance().prepareEngineBlocking();
        ToolpathEngineWorkerManager.getInstance().startBlocking(toolpathEngineExecutable);
        logger.info("========== Toolpath Engine Ready ==========");

        // Step 3: Find an available port in the range
        int port = findAvailablePort(START_PORT, END_PORT);
        // -1 is the sentinel from findAvailablePort. The workers started in step 2 are stopped
        // here by hand because the try/finally below has not been entered yet.
        if (port == -1) {
            logger.error("No available ports found in range {}-{}", START_PORT, END_PORT);
            ToolpathEngineWorkerManager.getInstance().stop();
            return;
        }

        // Step 4: Start WebSocket Server
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        // The single boss thread only accepts connections; the worker group, using Netty's default
        // thread count, does all channel I/O.
        EventLoopGroup workerGroup = new NioEventLoopGroup();

        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // Runs once for every accepted connection, so each connection gets its
                            // own codec, aggregator and idle handler instances.
                            ChannelPipeline pipeline = ch.pipeline();

                            // Configure WebSocket protocol using builder pattern
                            WebSocketServerProtocolConfig webSocketConfig = WebSocketServerProtocolConfig.newBuilder()
                                    .websocketPath("/ws")
                                    .maxFramePayloadLength(MAX_WEBSOCKET_FRAME_SIZE)
                                    .allowExtensions(true)
                                    .allowMaskMismatch(true)
                                    .checkStartsWith(true)
                                    .dropPongFrames(false)
                                    .build();

                            // Add HTTP codec for WebSocket handshake
                            pipeline.addLast(new HttpServerCodec());
                            // Merges the handshake request into one full HTTP message, which the
                            // WebSocket protocol handler needs, up to the 1 GB limit.
                            pipeline.addLast(new HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH));
                            pipeline.addLast(new ChunkedWriteHandler());

                            // Add WebSocket compression support
                            pipeline.addLast(new WebSocketServerCompressionHandler());

                            // Add WebSocket protocol handler
                            pipeline.addLast(new WebSocketServerProtocolHandler(webSocketConfig));

                            // Add idle state handler for connection management (10 seconds timeout)
                            pipeline.addLast(new IdleStateHandler(0, 0, 10));

                            // Add our custom WebSocket handler from IoC container
                            WebSocketServerHandler handler = ServiceRegistry.getInstance().get(WebSocketServerHandler.class);
                            // The handler comes from the registry for every connection. If the
                            // registry hands back the same instance each time, Netty only accepts
                            // it in several pipelines when the handler class is marked @Sharable.
                            pipeline.addLast(handler);

                            logger.debug("WebSocket server configured with maxHttpContentLength={}, maxWebSocketFrameSize={}",
                                    MAX_HTTP_CONTENT_LENGTH, MAX_WEBSOCKET_FRAME_SIZE);
                        }
                    });

            // Start the server
            ChannelFuture f = b.bind(port).sync();
            // If the probed port was taken between the probe and the bind, the bind throws and the
            // finally block still runs the cleanup.
            logger.info("WebSocket server started on port {}", port);

            // Wait until the server socket is closed
            f.channel().closeFuture().sync();
        } finally {
            // Stop services on shutdown
            ToolpathEngineWorkerManager.getInstance().stop();
            // Workers are stopped before the event loops and registry are torn down, so they
            // finish while registry services are still available.
            shutdown(bossGroup, workerGroup);
        }
    }

    /**
     * Shutdown server gracefully
     */
    private static void shutdown(EventLoopGroup bossGroup, EventLoopGroup workerGroup) {
        logger.info("Shutting down WebSocket server...");
        // shutdownGracefully returns a future that is not awaited here, so loop threads may still
        // be closing when this method returns.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        ThreadPoolManager.shutdownAll();
        // Clearing the registry comes last, after the thread pools are shut down, so no task still
        // running in a pool loses its services first.
        ServiceRegistry.getInstance().clear();
        logger.info("All resources have been shut down");
    }

    /**
     * Find an available port in the given range
     *
     * @param startPort starting port to check
     * @param endPort ending port to check
     * @return available port number, or -1 if none found
     */
    private static int findAvailablePort(int startPort, int endPort) {
        for (int port = startPort; port <= endPort; port++) {
            // Binding a throwaway ServerSocket tests whether the port is free, and
            // try-with-resources closes it right away so the real bind can reuse the port. For
            // example, if 7500 and 7501 are busy, the loop returns 7502.
            try (ServerSocket serverSocket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // Port in use, try next
            }
        }
        // Reached only when every port in the range failed to bind.
        return -1; // No available port found
    }
}
