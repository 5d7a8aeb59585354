/*
 * Client packet holding one location string, set in the constructor and only readable afterwards.
 */
package me.torravio.netty.packet.impl.client;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Carries a location string from the client.
 */
public class CPacketLocation extends AbstractPacket {

    private String location;

    public CPacketLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
