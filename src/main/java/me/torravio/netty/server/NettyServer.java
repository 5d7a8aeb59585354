/*
 * Runs the packet server. main creates an RSA key pair, then binds a Netty server on
 * Constants.SERVER_PORT. Each accepted channel gets an ObjectEncoder, an ObjectDecoder limited by
 * NettyUtil.resolvePacketClass, and its own NettyServerHandler. main blocks until the listening
 * channel closes, then shuts down both event loop groups. The key pair and the client list are
 * static and shared by all channels, so the key getters need main to have set keyPair first.
 */
package me.torravio.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.torravio.netty.Constants;
import me.torravio.netty.util.NettyUtil;

public class NettyServer {

    /**
     * A copy-on-write list lets threads iterate over it while others add or remove clients,
     * without a ConcurrentModificationException.
     */
    private static final List<ConnectedClient> connectedClients = new CopyOnWriteArrayList<>();
    private static volatile KeyPair keyPair;

    public static void main(String[] args) throws Exception {
        // Set before bind, so no channel can ask for a key while keyPair is still null.
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            p.addLast(new ObjectEncoder(),
                                    new ObjectDecoder(NettyUtil::resolvePacketClass),
                                    new NettyServerHandler());
                        }
                    });

            ChannelFuture f = b.bind(Constants.SERVER_PORT).sync();
            System.out.println("Listening on port " + Constants.SERVER_PORT);

            // Blocks the caller until the server channel closes.
            f.channel().closeFuture().sync();
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    public static PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public static PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public static List<ConnectedClient> getConnectedClients() {
        return connectedClients;
    }
}
