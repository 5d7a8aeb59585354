/*
 * Runs one Netty TCP client whose static state is shared with the inbound handler and with callers
 * on other threads. init connects once and sends objects through Java serialization codecs. It can
 * queue a login-start packet, runs the callback, then loops on the calling thread, writing queued
 * packets to the channel until shutdown() is called. Other code queues outgoing packets with
 * sendPacket and registers handlers that the inbound handler calls for each packet. Callers can
 * poll isReady, which the handler sets after a login success.
 */
package me.torravio.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.torravio.netty.Constants;
import me.torravio.netty.client.handler.AbstractPacketHandler;
import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.client.CPacketLoginStart;
import me.torravio.netty.util.NettyUtil;

public class NettyClient {

    /**
     * Outgoing packets. A concurrent queue lets sendPacket be called from any thread while init's
     * loop polls it.
     */
    private static volatile Queue<AbstractPacket> packetQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by shutdown() and read by the send loop on every pass to decide when to close the
     * channel.
     */
    private static volatile boolean shouldShutdown = false;
    private static volatile MinecraftSettings minecraftSettings;
    private static volatile List<AbstractPacketHandler> packetHandlers = new ArrayList<>();
    private static volatile boolean ready = false;
    /**
     * Set before connecting and never reset, so any later init call returns at once, even if the
     * first one failed or has finished.
     */
    private static volatile boolean alreadyLoading = false;

    public static void main(String[] args) {

        try {
            NettyClient.init(Constants.SERVER_IP, Constants.SERVER_PORT, new MinecraftSettings("", "ExamplePlayer", UUID.randomUUID()), true, () -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks the calling thread for the life of the connection: connect, send loop, close. If
     * connecting fails it throws, and the finally block still shuts down the event loop group.
     */
    public static void init(String host, int port, MinecraftSettings minecraftSettings, boolean sendConnectingPacket, Runnable callback) throws Exception {
        if (alreadyLoading) {
            System.out.println("Not starting netty, already initialized.");
            return;
        }

        alreadyLoading = true;

        NettyClient.minecraftSettings = minecraftSettings;

        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            // ObjectEncoder serializes outgoing objects. Incoming bytes are
                            // decoded, with class lookup delegated to NettyUtil, then passed to
                            // NettyClientHandler.
                            p.addLast(new ObjectEncoder(),
                                    new ObjectDecoder(NettyUtil::resolvePacketClass),
                                    new NettyClientHandler());
                        }
                    });

            // sync() waits for the connection to finish, so the send loop below only runs on a
            // connected channel.
            Channel channel = b.connect(host, port).sync().channel();

            // Queued rather than written directly, so it goes out through the same loop ahead of
            // anything the callback queues.
            if (sendConnectingPacket)
                packetQueue.add(new CPacketLoginStart(minecraftSettings.getUuid()));

            callback.run();

            // Drains queued packets onto the channel until shutdown is requested
            while (!shouldShutdown) {
                AbstractPacket packet = packetQueue.poll();
                if (packet == null)
                    continue;

                channel.writeAndFlush(packet);
            }

            channel.close();
            // Waits until the channel is fully closed before the finally block shuts the group
            // down.
            channel.closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
    }

    public static void registerPacketHandler(AbstractPacketHandler packetHandler) {
        packetHandlers.add(packetHandler);
    }

    public static MinecraftSettings getMinecraftSettings() {
        return minecraftSettings;
    }

    public static void shutdown() {
        shouldShutdown = true;
    }

    public static void sendPacket(AbstractPacket packet) {
        packetQueue.add(packet);
    }

    public static List<AbstractPacketHandler> getPacketHandlers() {
        return packetHandlers;
    }

    public static void setReady() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isAlreadyLoading() {
        return alreadyLoading;
    }
}
