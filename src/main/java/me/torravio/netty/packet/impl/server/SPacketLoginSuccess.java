/*
 * Server packet for a successful login. NettyClientHandler marks the client ready once registered
 * handlers have seen it. All fields are fixed at construction.
 */
package me.torravio.netty.packet.impl.server;

import java.util.UUID;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Signals a successful login, carrying the user's UUID, name and admin flag.
 */
public class SPacketLoginSuccess extends AbstractPacket {

    private UUID uuid;
    private String username;
    /**
     * This user's admin status, separate from the admin-only flag inherited from the base packet.
     */
    private boolean admin;

    public SPacketLoginSuccess(UUID uuid, String username, boolean admin) {
        this.uuid = uuid;
        this.username = username;
        this.admin = admin;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }
}
