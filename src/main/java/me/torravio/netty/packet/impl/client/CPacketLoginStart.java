package me.torravio.netty.packet.impl.client;

import java.util.UUID;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Sent by the client as soon as the client has connected to the server.
 */
public class CPacketLoginStart extends AbstractPacket {

    private UUID clientUuid;

    public CPacketLoginStart(UUID clientUuid) {
        this.clientUuid = clientUuid;
    }

    public UUID getClientUuid() {
        return clientUuid;
    }
}
