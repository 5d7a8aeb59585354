package me.torravio.netty.packet.impl.universal;

import com.google.gson.JsonObject;

import me.torravio.netty.packet.AbstractPacket;

public class UPacketCustomPayload extends AbstractPacket {

    private JsonObject payload;

    public UPacketCustomPayload(JsonObject payload) {
        this.payload = payload;
    }

    public JsonObject getPayload() {
        return payload;
    }
}
