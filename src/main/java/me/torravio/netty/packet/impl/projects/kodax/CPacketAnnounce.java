/*
 * Packet in the kodax package holding one message string, which is fixed when the packet is built.
 */
package me.torravio.netty.packet.impl.projects.kodax;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Announcement message; always marked admin-only.
 */
public class CPacketAnnounce extends AbstractPacket {

    private String message;

    public CPacketAnnounce(String message) {
        this.setAdminOnly(true);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
