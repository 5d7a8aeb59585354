// Stand-in for the game's session server and the user backend, which this machine cannot reach; not the real services.
// Start from the project's root: java stubs/SessionStub.java [admin-uuid ...]  (HTTPS on 127.0.0.1:8443)
// It makes its own self-signed key store at target/stub-keystore.p12 (password changeit); the server and the client take it as their trust store.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SessionStub {

    static final String KEYSTORE = "target/stub-keystore.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    // serverId -> profile (UUID without dashes) that joined with it
    static final Map<String, String> joins = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        List<String> admins = Arrays.asList(args);
        File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));

        server.createContext("/session/minecraft/join", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String profile = field(body, "selectedProfile");
            String serverId = field(body, "serverId");
            if (profile == null || serverId == null) {
                answer(exchange, 400, "{}");
                return;
            }
            // Any profile and server id are accepted and the body's accessToken is never read,
            // unlike the Minecraft session service, which rejects a join with an invalid access
            // token.
            joins.put(serverId, profile);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });

        server.createContext("/session/minecraft/hasJoined", exchange -> {
            Map<String, String> query = query(exchange);
            String username = query.getOrDefault("username", "");
            String profile = joins.get(query.getOrDefault("serverId", ""));
            // This stub answers 200 with {} when nothing matches, where the real service answers
            // 204 with no body. A match here gives only id and name, echoing the queried username,
            // whereas the real service returns the profile's own name and a properties list.
            if (profile == null || username.isBlank()) answer(exchange, 200, "{}");
            else answer(exchange, 200, "{\"id\": \"" + profile + "\", \"name\": \"" + username.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        });

        server.createContext("/kodax/endpoints/user.php", exchange ->
                answer(exchange, 200, "{\"admin\":" + (admins.contains(query(exchange).get("UUID")) ? 1 : 0) + "}"));

        server.start();
        System.out.println("Session stand-in listening on https://127.0.0.1:8443, admins: " + admins);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
