package com.lorraren.server;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Lets tests of other packages put records into, and read them from, a running replacement
 * server, as the other parts' actions would have stored them.
 */
public class ServerRecords {

    public static Map<String, JsonObject> table(ApiServer server, String name) {
        return server.store.table(name);
    }

    public static JsonObject device(ApiServer server, String deviceId) {
        return server.store.device(deviceId);
    }
}
