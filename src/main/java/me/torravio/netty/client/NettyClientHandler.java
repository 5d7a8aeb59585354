/*
 * Handles every decoded incoming packet for the client. Each packet is first passed by type to all
 * registered handlers. Two types then get built-in handling: an encryption request starts the
 * session-join handshake and the encryption response, and a login success marks the client ready.
 * Any failure during the handshake, including a reply other than 204 from the session server, is
 * reported to every handler as a login failure. An exception reaching exceptionCaught closes the
 * channel.
 */
package me.torravio.netty.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import me.torravio.netty.Constants;
import me.torravio.netty.client.handler.AbstractPacketHandler;
import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.client.CPacketEncryptionResponse;
import me.torravio.netty.packet.impl.server.SPacketEncryptRequest;
import me.torravio.netty.packet.impl.server.SPacketLoginFailure;
import me.torravio.netty.packet.impl.server.SPacketLoginSuccess;
import me.torravio.netty.util.MathUtil;
import me.torravio.netty.util.NettyUtil;

public class NettyClientHandler extends SimpleChannelInboundHandler<AbstractPacket> {

    @Override
    public void channelRead0(ChannelHandlerContext ctx, AbstractPacket packet) {

        System.out.println("Received packet: " + packet.getClass().getSimpleName());

        // Handlers see each packet before the built-in handling below, so onLoginSuccess runs
        // before NettyClient is marked ready.
        for (AbstractPacketHandler packetHandler : NettyClient.getPacketHandlers()) {
            if (packet instanceof SPacketEncryptRequest)
                packetHandler.onEncryptRequest(ctx, (SPacketEncryptRequest) packet);
            else if (packet instanceof SPacketLoginFailure)
                packetHandler.onLoginFailure(ctx, (SPacketLoginFailure) packet);
            else if (packet instanceof SPacketLoginSuccess)
                packetHandler.onLoginSuccess(ctx, (SPacketLoginSuccess) packet);
            else packetHandler.onOtherPacket(ctx, packet);
        }

        if (packet instanceof SPacketEncryptRequest) {
            System.out.println("Received encryption request");
            try {
                SPacketEncryptRequest newPacket = (SPacketEncryptRequest) packet;

                // A new 16-byte secret is made for each request; it is used in both the encrypted
                // response and the session hash.
                Random random = new SecureRandom();
                byte[] sharedSecret = new byte[16];

                random.nextBytes(sharedSecret);

                // One RSA cipher, set up with the server's public key, encrypts both the secret
                // and the verify token; doFinal resets it to its initialized state between the two
                // calls.
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, newPacket.getPublicKey());
                byte[] encryptedSecret = cipher.doFinal(sharedSecret);
                byte[] encryptedVerifyToken = cipher.doFinal(newPacket.getVerifyToken());

                // The SHA-1 digest covers the shared secret and the server's encoded public key,
                // and becomes the server id sent to the session server and back to the server.
                MessageDigest digest = MessageDigest.getInstance("SHA-1");

                digest.update("".getBytes());
                digest.update(sharedSecret);
                digest.update(newPacket.getPublicKey().getEncoded());

                // The digest is read as a signed BigInteger, passed through
                // MathUtil.twosCompliment, then parsed and printed in base 16 to give the hash
                // string.
                BigInteger hashBigInt = new BigInteger(digest.digest());
                String hash = (new BigInteger(MathUtil.twosCompliment(hashBigInt.toString()), 16)).toString(16);

                System.out.println("Connecting to mojang");

                // If the configured session server URL is not https, this cast throws; the catch
                // below turns that into a login failure.
                HttpsURLConnection conn = (HttpsURLConnection) (new URL(Constants.SESSION_SERVER + "/session/minecraft/join")).openConnection();
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JsonObject sendObj = new JsonObject();
                sendObj.add("accessToken", new JsonPrimitive(NettyClient.getMinecraftSettings().getAccessToken()));
                // The profile id is the player's UUID with its hyphens removed.
                sendObj.add("selectedProfile", new JsonPrimitive(NettyClient.getMinecraftSettings().getUuid().toString().replace("-", "")));
                sendObj.add("serverId", new JsonPrimitive(hash));

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(sendObj.toString());
                writer.flush();

                conn.connect();

                // Only 204 counts as success. Any other code reports a login failure to the
                // handlers and sends nothing to the server.
                if (conn.getResponseCode() != 204) {
                    System.out.println("Incorrect response code: " + conn.getResponseCode());
                    for (AbstractPacketHandler packetHandler : NettyClient.getPacketHandlers()) {
                        packetHandler.onLoginFailure(ctx, new SPacketLoginFailure());
                    }
                } else {
                    // Sends the encrypted secret, encrypted token, hash and username back on this
                    // same channel.
                    NettyUtil.write(ctx, new CPacketEncryptionResponse(encryptedSecret, encryptedVerifyToken, hash, NettyClient.getMinecraftSettings().getUsername()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the handshake, whether from the cipher, the digest or HTTP,
                // becomes a synthetic login failure for every handler.
                for (AbstractPacketHandler packetHandler : NettyClient.getPacketHandlers()) {
                    packetHandler.onLoginFailure(ctx, new SPacketLoginFailure());
                }
            }
        } else if (packet instanceof SPacketLoginSuccess) {
            // Lets callers polling NettyClient.isReady go ahead.
            NettyClient.setReady();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closing ends only this connection; the send loop in NettyClient keeps running until
        // shutdown is called.
        ctx.close();
    }
}
