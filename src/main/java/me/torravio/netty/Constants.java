package me.torravio.netty;

public class Constants {

    public static final String SERVER_IP = System.getProperty("server.ip", "203.0.113.10");
    public static final int SERVER_PORT  = 8579;

}
