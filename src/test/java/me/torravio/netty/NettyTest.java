/*
 * Tests the login and routing flow end to end. startStubAndServer starts SessionStub as a separate
 * process serving HTTPS on port 8443, and NettyServer.main on a daemon thread, waiting until each
 * port accepts connections. The ordered tests log in the admin through the NettyClient in this
 * JVM, and further clients as child JVMs running TestClient, each with its own event queue parsed
 * from its output. next and await bound every wait at 20 seconds. Later tests depend on state left
 * by earlier ones: stranger, bob and carl, the admin's location, and the client thread that the
 * last test stops.
 */
package me.torravio.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import me.torravio.netty.client.MinecraftSettings;
import me.torravio.netty.client.NettyClient;
import me.torravio.netty.packet.impl.client.CPacketEncryptionResponse;
import me.torravio.netty.packet.impl.client.CPacketLocation;
import me.torravio.netty.packet.impl.client.CPacketLoginStart;
import me.torravio.netty.packet.impl.projects.kodax.CPacketAnnounce;
import me.torravio.netty.packet.impl.server.SPacketEncryptRequest;
import me.torravio.netty.packet.impl.server.SPacketLoginFailure;
import me.torravio.netty.server.ConnectedClient;
import me.torravio.netty.server.NettyServer;
import me.torravio.netty.server.NettyServerHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in (stubs/SessionStub.java) and the server on loopback, then logs clients in through them.
 * The tests run in order: NettyClient holds one connection per JVM, which the first test opens and the last one shuts down.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NettyTest {

    /**
     * This is the only UUID passed to SessionStub as an admin, so only it gets admin true; clients
     * logged in with random UUIDs expect false.
     */
    static final UUID ADMIN = UUID.fromString("0f2b8c1e-3d4a-4b5c-9d6e-7f8091a2b3c4");
    /**
     * Kept as JVM options so that the same list goes onto each child client's command line and,
     * with "-D" stripped, into this JVM. The trust store is the key store that SessionStub
     * creates.
     */
    static final List<String> PROPERTIES = Arrays.asList("-Djavax.net.ssl.trustStore=target/stub-keystore.p12",
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Dsession.server=https://127.0.0.1:8443", "-Dbackend.url=https://127.0.0.1:8443");
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Collects every child process, SessionStub included, so that stop can destroy them all.
     */
    static final List<Process> processes = new ArrayList<>();
    /**
     * Receives the events of the TestClient handler registered in this JVM by adminLogsIn.
     */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    static Thread clientThread;
    static Child stranger, bob, carl;

    @BeforeAll
    static void startStubAndServer() throws Exception {
        // substring(2) drops "-D" and the split limit of 2 keeps the rest whole, e.g.
        // "-Djavax.net.ssl.trustStorePassword=changeit" becomes key
        // "javax.net.ssl.trustStorePassword" and value "changeit".
        for (String property : PROPERTIES) {
            String[] kv = property.substring(2).split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
        // The stub's output goes to target/stub.log. On its first run it also builds the key
        // store, and awaitPort covers that time too.
        processes.add(new ProcessBuilder(JAVA, "stubs/SessionStub.java", ADMIN.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start());
        awaitPort(8443);

        // main blocks until the server channel closes, so it runs on its own thread; as a daemon
        // thread it does not keep the JVM alive after the tests.
        Thread server = new Thread(() -> {
            try {
                NettyServer.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        awaitPort(Constants.SERVER_PORT);
    }

    @AfterAll
    static void stop() {
        // Ends the child JVMs and the stub; the server thread is a daemon and ends with the JVM.
        processes.forEach(Process::destroy);
    }

    @Test
    @Order(1)
    void adminLogsIn() throws Exception {
        // Registered before the client starts, so the encrypt request, the first packet expected,
        // is recorded.
        NettyClient.registerPacketHandler(new TestClient(events));
        clientThread = TestClient.start(ADMIN, "Admin");

        assertEquals("encryptRequest", next(events));
        // The format comes from TestClient.onLoginSuccess: uuid, username, isAdmin. The flag is
        // true because the stub lists ADMIN as an admin.
        assertEquals("loginSuccess " + ADMIN + " Admin true", next(events));
        await(NettyClient::isReady);
    }

    @Test
    @Order(2)
    void blankUsernameFailsToLogIn() throws Exception {
        UUID uuid = UUID.randomUUID();
        // SessionStub's hasJoined answers {} for a blank username, and the test expects the server
        // to refuse the login.
        stranger = startClient(uuid, "");

        assertEquals("encryptRequest", next(stranger.events));
        assertEquals("loginFailure", next(stranger.events));
        // Checks that no ConnectedClient holds this UUID after the failure.
        assertEquals(0, connectedClients(uuid).count());
    }

    @Test
    @Order(3)
    void serverIdNotMadeFromTheSentSecretFailsToLogIn() throws Exception {
        UUID uuid = UUID.randomUUID();
        // An EmbeddedChannel drives the handler without a socket: writeInbound delivers a packet,
        // and readOutbound returns what the handler wrote.
        EmbeddedChannel server = new EmbeddedChannel(new NettyServerHandler());
        server.writeInbound(new CPacketLoginStart(uuid));
        SPacketEncryptRequest request = server.readOutbound();

        // The client joined the session with a server id of its own, not one made from the secret that it sends here
        HttpsURLConnection join = (HttpsURLConnection) new URL(Constants.SESSION_SERVER + "/session/minecraft/join").openConnection();
        join.setDoOutput(true);
        // The profile is the UUID without dashes, which the stub stores under the server id
        // "elsewhere".
        join.getOutputStream().write(("{\"selectedProfile\":\"" + uuid.toString().replace("-", "") + "\",\"serverId\":\"elsewhere\"}").getBytes());
        // 204 is the stub's answer to a join whose body has both fields.
        assertEquals(204, join.getResponseCode());

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, request.getPublicKey());
        // The verify token is returned, encrypted with the server's public key, so the login
        // failure that the test expects is meant to come from the server id.
        server.writeInbound(new CPacketEncryptionResponse(cipher.doFinal(new byte[16]), cipher.doFinal(request.getVerifyToken()), "elsewhere", "Eve"));
        assertTrue(server.readOutbound() instanceof SPacketLoginFailure);
    }

    @Test
    @Order(4)
    void nonPacketClosesTheConnection() throws Exception {
        // A bare client with only an ObjectEncoder, so it can send any serializable object.
        EventLoopGroup group = new NioEventLoopGroup(1);
        Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ObjectEncoder())
                .connect("127.0.0.1", Constants.SERVER_PORT).sync().channel();
        // ArrayList is neither an AbstractPacket nor one of NettyUtil's packet field classes, so
        // resolvePacketClass throws a SecurityException on the server; the test expects the server
        // to close the channel.
        channel.writeAndFlush(new ArrayList<>(Arrays.asList("not a packet")));
        // await gives false on timeout rather than throwing, so assertTrue turns a timeout into a
        // failure.
        assertTrue(channel.closeFuture().await(10, TimeUnit.SECONDS));
        group.shutdownGracefully();
    }

    @Test
    @Order(5)
    void locationSetsServerId() throws Exception {
        NettyClient.sendPacket(new CPacketLocation("lobby"));
        // The location is applied on the server asynchronously, so the test polls for it instead
        // of asserting once.
        await(() -> connectedClients(ADMIN).anyMatch(client -> "lobby".equals(client.getServerId())));
    }

    @Test
    @Order(6)
    void payloadReachesLoggedInClientsInSameLocation() throws Exception {
        // The client that failed to log in is dropped: the admin, in the lobby, gets only its own payload first
        stranger.send("location lobby");
        // If the stranger's payload were routed, it would reach the admin in the lobby ahead of n1
        // and break the next assertion.
        stranger.send("payload {\"from\":\"stranger\"}");
        // Bob shares the lobby with the admin; Carl is in the hall.
        bob = login(UUID.randomUUID(), "Bob", "lobby");
        carl = login(UUID.randomUUID(), "Carl", "hall");

        // n1 is sent while the admin is in the lobby, so it reaches the admin and Bob. After the
        // move to the hall, n2 reaches the admin and Carl. Neither Bob nor Carl should see the
        // other payload.
        NettyClient.sendPacket(TestClient.payload("{\"n\":1,\"text\":{\"a\":[1,2]}}"));
        NettyClient.sendPacket(new CPacketLocation("hall"));
        NettyClient.sendPacket(TestClient.payload("{\"n\":2}"));

        assertEquals("payload {\"n\":1,\"text\":{\"a\":[1,2]}}", next(events));
        assertEquals("payload {\"n\":2}", next(events));
        assertEquals("payload {\"n\":1,\"text\":{\"a\":[1,2]}}", next(bob.events));
        assertEquals("payload {\"n\":2}", next(carl.events));
    }

    @Test
    @Order(7)
    void announceReachesEveryLocationOnlyFromAdmin() throws Exception {
        // Bob is not an admin. If his announce were broadcast, Bob would see it before his own
        // payload n3, so getting n3 first shows that it was dropped.
        bob.send("announce from Bob");
        bob.send("payload {\"n\":3}");
        assertEquals("payload {\"n\":3}", next(bob.events));

        // The admin is now in the hall, Bob in the lobby and Carl in the hall, so the announce has
        // to reach every location.
        NettyClient.sendPacket(new CPacketAnnounce("from Admin"));
        assertEquals("announce from Admin", next(events));
        assertEquals("announce from Admin", next(bob.events));
        assertEquals("announce from Admin", next(carl.events));
    }

    @Test
    @Order(8)
    void secondInitReturnsAndShutdownEndsInit() throws Exception {
        // This JVM already holds a connection, so a second init is expected to return within 5
        // seconds; the callback fails the test if it is called.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> NettyClient.init("127.0.0.1", Constants.SERVER_PORT,
                new MinecraftSettings("", "Other", UUID.randomUUID()), true, () -> fail("second init connected")));

        // Shutdown is expected to make the first init return, which ends clientThread.
        NettyClient.shutdown();
        clientThread.join(10000);
        assertFalse(clientThread.isAlive());
    }

    static Stream<ConnectedClient> connectedClients(UUID uuid) {
        return NettyServer.getConnectedClients().stream().filter(client -> client.getPlayerUuid().equals(uuid));
    }

    /**
     * Logs in a child client and waits until the server records its location, so that callers can
     * rely on routing right away.
     */
    static Child login(UUID uuid, String username, String location) throws Exception {
        Child child = startClient(uuid, username);
        assertEquals("encryptRequest", next(child.events));
        assertEquals("loginSuccess " + uuid + " " + username + " false", next(child.events));
        child.send("location " + location);
        await(() -> connectedClients(uuid).anyMatch(client -> location.equals(client.getServerId())));
        return child;
    }

    /**
     * A handle on a child JVM: events is filled by its output reader, and input writes to its
     * standard input.
     */
    static class Child {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Writer input;

        /**
         * The writer buffers, so flush is needed before TestClient's line reader sees the command.
         */
        void send(String line) throws IOException {
            input.write(line + "\n");
            input.flush();
        }
    }

    static Child startClient(UUID uuid, String username) throws Exception {
        // Runs with the same class path, so the child can load TestClient and the program's
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path")));
        command.addAll(PROPERTIES);
        command.addAll(Arrays.asList(TestClient.class.getName(), uuid.toString(), username));
        // Standard error is merged into the output the reader parses; its lines are ignored
        // because they lack the handler prefix.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);

        Child child = new Child();
        child.input = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    // substring(9) removes "handler: ", e.g. "handler: loginFailure" gives
                    // "loginFailure".
                    if (line.startsWith("handler: ")) child.events.add(line.substring(9));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return child;
    }

    static String next(BlockingQueue<String> queue) throws InterruptedException {
        // poll returns null after 20 seconds, which assertNotNull reports as a failure.
        String event = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(event, "no event within 20 seconds");
        return event;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, and if it is false, fails once 20 seconds have passed; otherwise
        // it sleeps 50 ms and checks again.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "condition not met within 20 seconds");
    }

    static void awaitPort(int port) throws InterruptedException {
        await(() -> {
            // A connection succeeds only once the port is bound; try-with-resources closes the
            // probe socket at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
