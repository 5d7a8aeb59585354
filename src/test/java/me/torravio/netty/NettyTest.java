package me.torravio.netty;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.torravio.netty.client.MinecraftSettings;
import me.torravio.netty.client.NettyClient;
import me.torravio.netty.server.NettyServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in (stubs/SessionStub.java) and the server on loopback, then logs clients in through them.
 * The tests run in order: NettyClient holds one connection per JVM, which the first test opens and the last one shuts down.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NettyTest {

    static final UUID ADMIN = UUID.fromString("0f2b8c1e-3d4a-4b5c-9d6e-7f8091a2b3c4");
    static final List<String> PROPERTIES = Arrays.asList("-Djavax.net.ssl.trustStore=target/stub-keystore.p12",
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Dsession.server=https://127.0.0.1:8443", "-Dbackend.url=https://127.0.0.1:8443");
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    static final List<Process> processes = new ArrayList<>();
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    static Thread clientThread;

    @BeforeAll
    static void startStubAndServer() throws Exception {
        for (String property : PROPERTIES) {
            String[] kv = property.substring(2).split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
        processes.add(new ProcessBuilder(JAVA, "stubs/SessionStub.java", ADMIN.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start());
        awaitPort(8443);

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
        processes.forEach(Process::destroy);
    }

    @Test
    @Order(1)
    void adminLogsIn() throws Exception {
        NettyClient.registerPacketHandler(new TestClient(events));
        clientThread = new Thread(() -> {
            try {
                NettyClient.init("127.0.0.1", Constants.SERVER_PORT, new MinecraftSettings("", "Admin", ADMIN), true, () -> {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        clientThread.start();

        assertEquals("encryptRequest", next(events));
        assertEquals("loginSuccess " + ADMIN + " Admin true", next(events));
        await(NettyClient::isReady);
    }

    @Test
    @Order(2)
    void blankUsernameFailsToLogIn() throws Exception {
        UUID uuid = UUID.randomUUID();
        BlockingQueue<String> child = startClient(uuid, "");

        assertEquals("encryptRequest", next(child));
        assertEquals("loginFailure", next(child));
        assertTrue(NettyServer.getConnectedClients().stream().noneMatch(client -> client.getPlayerUuid().equals(uuid)));
    }

    static BlockingQueue<String> startClient(UUID uuid, String username) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path")));
        command.addAll(PROPERTIES);
        command.addAll(Arrays.asList(TestClient.class.getName(), uuid.toString(), username));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);

        BlockingQueue<String> childEvents = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("handler: ")) childEvents.add(line.substring(9));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return childEvents;
    }

    static String next(BlockingQueue<String> queue) throws InterruptedException {
        String event = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(event, "no event within 20 seconds");
        return event;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "condition not met within 20 seconds");
    }

    static void awaitPort(int port) throws InterruptedException {
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
