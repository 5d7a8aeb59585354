/*
 * Carries a JSON object as packet content: text on construction, parsed back on read.
 */
package me.torravio.netty.packet.impl.universal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.torravio.netty.packet.AbstractPacket;

public class UPacketCustomPayload extends AbstractPacket {

    // Kept as JSON text: JsonObject is not Serializable
    private String payload;

    public UPacketCustomPayload(JsonObject payload) {
        this.payload = payload.toString();
    }

    public JsonObject getPayload() {
        // Each call parses afresh, so changes to the returned object are not stored.
        return JsonParser.parseString(payload).getAsJsonObject();
    }
}
