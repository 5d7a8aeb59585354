package me.torravio.netty.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;

import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import me.torravio.netty.Constants;
import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.client.CPacketEncryptionResponse;
import me.torravio.netty.packet.impl.client.CPacketLocation;
import me.torravio.netty.packet.impl.client.CPacketLoginStart;
import me.torravio.netty.packet.impl.server.SPacketEncryptRequest;
import me.torravio.netty.packet.impl.server.SPacketLoginFailure;
import me.torravio.netty.packet.impl.server.SPacketLoginSuccess;
import me.torravio.netty.util.MathUtil;
import me.torravio.netty.util.NettyUtil;

import org.apache.commons.io.IOUtils;

public class ServerPacketHandler {

    public static void handleLoginStart(NettyServerHandler serverHandler, ChannelHandlerContext ctx, CPacketLoginStart packet) {

        System.out.println("Starting to login client: " + packet.getClientUuid());

        // Generate a random verify token.
        Random random = new SecureRandom();
        byte[] verifyToken = new byte[16];
        random.nextBytes(verifyToken);

        // Store it for later
        serverHandler.verifyTokens.remove(ctx.channel().id().asLongText());
        serverHandler.verifyTokens.put(ctx.channel().id().asLongText(), verifyToken);

        // Now we've stored the verify token, let's tell the client to start the encryption!
        NettyUtil.write(ctx, new SPacketEncryptRequest(NettyServer.getPublicKey(), verifyToken));
    }

    public static void handleEncryptionResponse(NettyServerHandler serverHandler, ChannelHandlerContext ctx, CPacketEncryptionResponse packet) {
        try {
            // Let's fetch those encrypted bits
            byte[] encryptedVerifyToken = packet.getEncryptedVerifyToken();
            byte[] encryptedSecret = packet.getEncryptedSecret();

            // Now to decrypt them!
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, NettyServer.getPrivateKey());

            byte[] verifyToken = cipher.doFinal(encryptedVerifyToken);
            byte[] sharedSecret = cipher.doFinal(encryptedSecret);

            // The server id that the client must have joined with, made from the shared secret as the client makes it
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update("".getBytes());
            digest.update(sharedSecret);
            digest.update(NettyServer.getPublicKey().getEncoded());
            String serverId = (new BigInteger(MathUtil.twosCompliment(new BigInteger(digest.digest()).toString()), 16)).toString(16);

            // And verify the verify token against the one we sent.
            if (!serverHandler.verifyTokens.containsKey(ctx.channel().id().asLongText())) return;

            if (Arrays.equals(verifyToken, serverHandler.verifyTokens.get(ctx.channel().id().asLongText()))) {
                // Let's verify the login with Mojang's own session servers
                HttpsURLConnection conn = (HttpsURLConnection) (new URL(Constants.SESSION_SERVER + "/session/minecraft/hasJoined?username=" + URLEncoder.encode(String.valueOf(packet.getUsername()), "UTF-8") + "&serverId=" + URLEncoder.encode(serverId, "UTF-8"))).openConnection();
                conn.connect();

                JsonObject response = new JsonParser().parse(IOUtils.toString(conn.getInputStream(), "UTF-8")).getAsJsonObject();

                // If all has gone well and the user supplied an actual Mojang authenticated Minecraft username, all is good!
                if (response.has("name") && response.get("name").getAsString().equals(packet.getUsername())) {
                    System.out.println("Successfully logged in client: " + response.get("name").getAsString());

                    // Let's now fetch the UUID of the Minecraft username.
                    UUID playerUuid = UUID.fromString(response.get("id").getAsString().replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"));
                    String username = response.get("name").getAsString();

                    // Now we use the verified UUID to look up the account and fetch some other information
                    // such as if they're staff from it.
                    URLConnection userConn = (new URL(Constants.BACKEND_URL + "/kodax/endpoints/user.php?UUID=" + playerUuid)).openConnection();
                    userConn.connect();

                    JsonObject userObject = new JsonParser().parse(IOUtils.toString(userConn.getInputStream(), "UTF-8")).getAsJsonObject();

                    // This allows us to make sure that only staff can send admin-only packets.
                    boolean isAdmin = userObject.has("admin") && userObject.get("admin").getAsInt() == 1;

                    NettyServer.getConnectedClients().add(new ConnectedClient(playerUuid, isAdmin, ctx, null));
                    serverHandler.connectedChannelsGroup.add(ctx.channel());

                    NettyUtil.write(ctx, new SPacketLoginSuccess(playerUuid, username, isAdmin));
                } else {
                    System.out.println("Incorrect username supplied: " + packet.getUsername());

                    // We couldn't verify their login with Mojang's servers, so tell the client the login failed.
                    NettyUtil.write(ctx, new SPacketLoginFailure());
                }
            } else {
                System.out.println("Received invalid verify token");
            }
        } catch (Exception e) {
            e.printStackTrace();
            NettyUtil.write(ctx, new SPacketLoginFailure());
        }
    }

    public static void handleLocation(NettyServerHandler serverHandler, ChannelHandlerContext ctx, CPacketLocation location) {
        Predicate<ConnectedClient> predicate = connectedClient -> {
            return connectedClient.getChannel().channel().id().asLongText().equalsIgnoreCase(ctx.channel().id().asLongText());
        };

        if (NettyServer.getConnectedClients().stream().noneMatch(predicate)) return;

        ConnectedClient connectedClient = NettyServer.getConnectedClients().stream().filter(predicate).findFirst().get();
        connectedClient.setServerId(location.getLocation());
    }

    public static void handleOtherPacket(NettyServerHandler serverHandler, ChannelHandlerContext ctx, AbstractPacket packet) {
        Predicate<ConnectedClient> predicate = connectedClient -> {
            return connectedClient.getChannel().channel().id().asLongText().equalsIgnoreCase(ctx.channel().id().asLongText());
        };

        if (NettyServer.getConnectedClients().stream().noneMatch(predicate)) return;

        ConnectedClient connectedClient = NettyServer.getConnectedClients().stream().filter(predicate).findFirst().get();

        if (!connectedClient.isAdmin() && packet.isAdminOnly()) {
            System.out.println("User without admin sent admin packet: " + connectedClient.getPlayerUuid());
            return;
        }

        for (ConnectedClient client : NettyServer.getConnectedClients()) {
            if ((client.getServerId() != null && client.getServerId().equalsIgnoreCase(connectedClient.getServerId())) || packet.isAdminOnly()) {
                NettyUtil.write(client.getChannel(), packet);
            }
        }
    }
}
