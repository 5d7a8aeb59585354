/*
 * Record of one logged-in connection, pairing the identity and admin flag fixed at creation with
 * the channel context used to reach it and a mutable server id.
 */
package me.torravio.netty.server;

import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

public class ConnectedClient {

    private UUID playerUuid;
    private boolean admin;
    private ChannelHandlerContext channel;

    /**
     * Only field with a setter; the constructor takes it as given, including null.
     */
    private String serverId;

    public ConnectedClient(final UUID playerUuid, final boolean admin, final ChannelHandlerContext channel, final String serverId) {
        this.playerUuid = playerUuid;
        this.admin = admin;
        this.channel = channel;
        this.serverId = serverId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public boolean isAdmin() {
        return admin;
    }

    public ChannelHandlerContext getChannel() {
        return channel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
