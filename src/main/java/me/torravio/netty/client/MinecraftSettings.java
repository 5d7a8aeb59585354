/*
 * Holds the access token, username and UUID that a client logs in with; they are set once by the
 * constructor and only read back through getters.
 */
package me.torravio.netty.client;

import java.util.UUID;

public class MinecraftSettings {

    private String accessToken;
    private String username;
    private UUID uuid;

    public MinecraftSettings(String accessToken, String username, UUID uuid) {
        this.accessToken = accessToken;
        this.username = username;
        this.uuid = uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }
}
