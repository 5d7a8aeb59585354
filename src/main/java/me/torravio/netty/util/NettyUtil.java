package me.torravio.netty.util;

import io.netty.channel.ChannelHandlerContext;

import me.torravio.netty.packet.AbstractPacket;

public class NettyUtil {

    public static void write(ChannelHandlerContext ctx, AbstractPacket packet) {
        ctx.writeAndFlush(packet);
    }
}
