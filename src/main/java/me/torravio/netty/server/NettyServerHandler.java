/*
 * Receives decoded packets on each channel and dispatches them by runtime type to static handlers,
 * passing itself so they can reach the per-channel verify tokens and the group of channels.
 */
package me.torravio.netty.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.HashMap;
import java.util.Map;

import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.client.CPacketEncryptionResponse;
import me.torravio.netty.packet.impl.client.CPacketLocation;
import me.torravio.netty.packet.impl.client.CPacketLoginStart;

public class NettyServerHandler extends SimpleChannelInboundHandler<AbstractPacket> {

    /**
     * Keyed by a channel's long id text; the handlers read and write it through this instance.
     */
    final Map<String, byte[]> verifyTokens = new HashMap<>();
    final ChannelGroup connectedChannelsGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    @Override
    public void channelRead0(ChannelHandlerContext ctx, AbstractPacket packet) {
        if (packet instanceof CPacketLoginStart) {
            ServerPacketHandler.handleLoginStart(this, ctx, (CPacketLoginStart) packet);
        } else if (packet instanceof CPacketEncryptionResponse) {
            ServerPacketHandler.handleEncryptionResponse(this, ctx, (CPacketEncryptionResponse) packet);
        } else if (packet instanceof CPacketLocation) {
            ServerPacketHandler.handleLocation(this, ctx, (CPacketLocation) packet);
        } else {
            // Every packet type not matched above falls through to here.
            ServerPacketHandler.handleOtherPacket(this, ctx, packet);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closing the context ends this connection after any unhandled error in the pipeline.
        ctx.close();
    }
}
