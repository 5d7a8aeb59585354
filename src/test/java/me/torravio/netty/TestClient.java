package me.torravio.netty;

import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.torravio.netty.client.MinecraftSettings;
import me.torravio.netty.client.NettyClient;
import me.torravio.netty.client.handler.AbstractPacketHandler;
import me.torravio.netty.packet.AbstractPacket;
import me.torravio.netty.packet.impl.client.CPacketLocation;
import me.torravio.netty.packet.impl.projects.kodax.CPacketAnnounce;
import me.torravio.netty.packet.impl.server.SPacketEncryptRequest;
import me.torravio.netty.packet.impl.server.SPacketLoginFailure;
import me.torravio.netty.packet.impl.server.SPacketLoginSuccess;
import me.torravio.netty.packet.impl.universal.UPacketCustomPayload;

/**
 * The tests' packet handler, which records what it sees; run as a program, it is a further client in its own JVM
 * (NettyClient holds one connection per JVM): it logs in as args[0] (UUID) and args[1] (name), prints what it sees,
 * and sends the packets that its input names, a line each: "location X", "payload {json}" or "announce message".
 */
public class TestClient extends AbstractPacketHandler {

    private final Queue<String> events;

    TestClient(Queue<String> events) {
        this.events = events;
    }

    private void record(String event) {
        System.out.println("handler: " + event);
        events.add(event);
    }

    @Override
    public void onEncryptRequest(ChannelHandlerContext ctx, SPacketEncryptRequest packet) {
        record("encryptRequest");
    }

    @Override
    public void onLoginSuccess(ChannelHandlerContext ctx, SPacketLoginSuccess packet) {
        record("loginSuccess " + packet.getUuid() + " " + packet.getUsername() + " " + packet.isAdmin());
    }

    @Override
    public void onLoginFailure(ChannelHandlerContext ctx, SPacketLoginFailure packet) {
        record("loginFailure");
    }

    @Override
    public void onOtherPacket(ChannelHandlerContext ctx, AbstractPacket packet) {
        if (packet instanceof UPacketCustomPayload)
            record("payload " + ((UPacketCustomPayload) packet).getPayload());
        else if (packet instanceof CPacketAnnounce)
            record("announce " + ((CPacketAnnounce) packet).getMessage());
    }

    // Runs NettyClient.init on a thread of its own, as a game would, logged in as uuid and username
    static Thread start(UUID uuid, String username) {
        Thread client = new Thread(() -> {
            try {
                NettyClient.init("127.0.0.1", Constants.SERVER_PORT, new MinecraftSettings("", username, uuid), true, () -> {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        client.setDaemon(true);
        client.start();
        return client;
    }

    static UPacketCustomPayload payload(String json) {
        return new UPacketCustomPayload(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void main(String[] args) throws Exception {
        NettyClient.registerPacketHandler(new TestClient(new ConcurrentLinkedQueue<>()));
        start(UUID.fromString(args[0]), args[1]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.split(" ", 2);
            if (command[0].equals("location"))
                NettyClient.sendPacket(new CPacketLocation(command[1]));
            else if (command[0].equals("payload"))
                NettyClient.sendPacket(payload(command[1]));
            else NettyClient.sendPacket(new CPacketAnnounce(command[1]));
        }
        System.exit(0);
    }
}
