/*
 * Connection settings for the client. Each address reads a JVM system property and falls back to a
 * built-in default; the port is fixed.
 */
package me.torravio.netty;

public class Constants {

    public static final String SERVER_IP = System.getProperty("server.ip", "203.0.113.10");
    public static final int SERVER_PORT  = 8579;
    public static final String SESSION_SERVER = System.getProperty("session.server", "https://sessionserver.mojang.com");
    public static final String BACKEND_URL = System.getProperty("backend.url", "https://api.backend.example");

}
