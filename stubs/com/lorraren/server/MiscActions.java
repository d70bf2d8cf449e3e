// Part of the stand-in API server (see ApiServer): the answers to the actions the home and list
// screens call: the LorraRen id claim ("checkuniqueid", "setsharkid") and the feature usage pings
// ("usedfeature"), computed from what the server stores.
package com.lorraren.server;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

class MiscActions {

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;

        // {"lorraren": id}: available when no other device holds the id (ids match without regard
        // to case) and it has 6 to 10 characters.
        server.register("checkuniqueid", request -> {
            String id = request.string("lorraren").trim();
            JsonObject data = new JsonObject();
            boolean available = id.length() >= 6 && id.length() <= 10 && isFree(store, id, request.deviceId());
            data.addProperty("sharkidavailable", available);
            data.addProperty("message", available ? id + " is available" : id + " is not available");
            return ApiServer.ok(data);
        });

        // {"lorraren": id[, "amount": points]}: gives the id to the device, freeing the one it
        // held before; an id another device holds is refused.
        server.register("setsharkid", request -> {
            String id = request.string("lorraren").trim();
            if (id.length() < 6 || id.length() > 10 || !isFree(store, id, request.deviceId()))
                return ApiServer.fail(id + " is not available");
            Map<String, JsonObject> ids = store.table("lorrarenids");
            JsonObject device = store.device(request.deviceId());
            String previous = ApiServer.text(device, "lorraren");
            if (!previous.isEmpty())
                ids.remove(previous.toLowerCase(Locale.US));
            JsonObject record = new JsonObject();
            record.addProperty("lorraren", id);
            record.addProperty("deviceid", request.deviceId());
            record.addProperty("claimedon", ApiServer.now());
            ids.put(id.toLowerCase(Locale.US), record);
            device.addProperty("lorraren", id);
            JsonObject data = new JsonObject();
            data.addProperty("message", "Your LorraRen is now ~" + id);
            return ApiServer.ok(data);
        });

        // {"functionality": name}: counts the uses of each feature per device.
        server.register("usedfeature", request -> {
            String feature = request.string("functionality");
            if (feature.isEmpty())
                return ApiServer.fail("No functionality given");
            JsonObject usage = store.table("featureusage").computeIfAbsent(request.deviceId() + "/" + feature, key -> {
                JsonObject record = new JsonObject();
                record.addProperty("deviceid", request.deviceId());
                record.addProperty("functionality", feature);
                record.addProperty("count", 0);
                return record;
            });
            synchronized (usage) {
                usage.addProperty("count", usage.get("count").getAsInt() + 1);
                usage.addProperty("lastusedon", ApiServer.now());
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", usage.get("count").getAsInt());
            return ApiServer.ok(data);
        });
    }

    /** True when no device other than deviceId holds the id. */
    private static boolean isFree(ApiServer.Store store, String id, String deviceId) {
        JsonObject holder = store.table("lorrarenids").get(id.toLowerCase(Locale.US));
        return holder == null || deviceId.equals(ApiServer.text(holder, "deviceid"));
    }
}
