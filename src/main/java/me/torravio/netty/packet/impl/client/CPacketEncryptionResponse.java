/*
 * Client reply to an encryption request: the RSA-encrypted secret and verify token, the hex server
 * id and the username.
 */
package me.torravio.netty.packet.impl.client;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Sent by the client after receiving a {@link me.torravio.netty.packet.impl.server.SPacketEncryptRequest}.
 */
public class CPacketEncryptionResponse extends AbstractPacket {

    /**
     * Both ciphertexts were made with the server's public key; the arrays are stored and returned
     * as passed in, not copied.
     */
    private byte[] encryptedSecret;
    private byte[] encryptedVerifyToken;
    private String username, serverId;

    /**
     * The parameters take serverId before username, the reverse of the field declaration order.
     */
    public CPacketEncryptionResponse(byte[] encryptedSecret, byte[] encryptedVerifyToken, String serverId, String username) {
        this.encryptedSecret = encryptedSecret;
        this.encryptedVerifyToken = encryptedVerifyToken;
        this.serverId = serverId;
        this.username = username;
    }

    public byte[] getEncryptedSecret() {
        return encryptedSecret;
    }

    public byte[] getEncryptedVerifyToken() {
        return encryptedVerifyToken;
    }

    public String getServerId() {
        return serverId;
    }

    public String getUsername() {
        return username;
    }
}
