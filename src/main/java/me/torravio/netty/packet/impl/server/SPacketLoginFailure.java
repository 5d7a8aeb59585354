package me.torravio.netty.packet.impl.server;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Signals a failed login.
 */
public class SPacketLoginFailure extends AbstractPacket {
}
