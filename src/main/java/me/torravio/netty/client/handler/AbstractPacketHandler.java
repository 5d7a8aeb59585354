/*
 * Callback contract for code registered with NettyClient. For each packet the inbound handler
 * calls exactly one method chosen by packet type, with onOtherPacket for unlisted types. It also
 * calls onLoginFailure itself when the session handshake fails.
 */
package me.torravio.netty.client.handler;

import io.netty.channel.ChannelHandlerContext;

import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.server.SPacketEncryptRequest;
import me.torravio.netty.packet.impl.server.SPacketLoginFailure;
import me.torravio.netty.packet.impl.server.SPacketLoginSuccess;

public abstract class AbstractPacketHandler {

    public abstract void onEncryptRequest(ChannelHandlerContext ctx, SPacketEncryptRequest packet);

    public abstract void onLoginSuccess(ChannelHandlerContext ctx, SPacketLoginSuccess packet);

    public abstract void onLoginFailure(ChannelHandlerContext ctx, SPacketLoginFailure packet);

    public abstract void onOtherPacket(ChannelHandlerContext ctx, AbstractPacket packet);
}
