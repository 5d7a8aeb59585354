package me.torravio.netty.packet.impl.server;

import java.security.PublicKey;

import me.torravio.netty.packet.AbstractPacket;

/**
 * Asks the client to start the encryption, carrying the server's public key and a verify token.
 */
public class SPacketEncryptRequest extends AbstractPacket {

    private PublicKey publicKey;
    private byte[] verifyToken;

    public SPacketEncryptRequest(PublicKey publicKey, byte[] verifyToken) {
        this.publicKey = publicKey;
        this.verifyToken = verifyToken;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getVerifyToken() {
        return verifyToken;
    }
}
