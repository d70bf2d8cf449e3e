// Part of the stand-in API server (see ApiServer): the actions of the settings and QR screens.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class MycardsActions {

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;

        // A deal's QR code, scanned once per device and code; the scheme code and rating sent
        // with it are kept with the scan.
        server.register("promocodescan", request -> {
            String code = request.string("data");
            if (code.isEmpty())
                return ApiServer.fail("No code was scanned");
            String key = request.deviceId() + "|" + code;
            Map<String, JsonObject> scans = store.table("promoscans");
            if (scans.containsKey(key))
                return ApiServer.fail("This code was already scanned");
            JsonObject scan = request.json().deepCopy();
            scan.addProperty("deviceid", request.deviceId());
            scan.addProperty("scannedon", ApiServer.now());
            scans.put(key, scan);
            return message("Scan of " + code + " recorded");
        });

        // Phonebook backups of a device: saved as sent, listed newest first, read back, deleted.
        server.register("savenativecontactbackup", request -> {
            if (request.string("vcfdata").isEmpty())
                return ApiServer.fail("The backup is empty");
            JsonObject backup = new JsonObject();
            String id = store.newId();
            backup.addProperty("_id", id);
            backup.addProperty("deviceid", request.deviceId());
            backup.addProperty("backupdate", ApiServer.now());
            backup.add("totalcontact", request.json().get("totalcontact"));
            backup.addProperty("vcfdata", request.string("vcfdata"));
            store.table("phonebookbackups").put(id, backup);
            return message("Phonebook backed up: " + request.string("totalcontact") + " contacts");
        });
        server.register("getnativecontactbackuplist", request -> {
            JsonArray list = new JsonArray();
            for (JsonObject backup : store.records("phonebookbackups")) {
                if (request.deviceId().equals(ApiServer.text(backup, "deviceid"))) {
                    JsonObject item = new JsonObject();
                    item.add("_id", backup.get("_id"));
                    item.add("backupdate", backup.get("backupdate"));
                    item.add("totalcontact", backup.get("totalcontact"));
                    list.add(item);
                }
            }
            if (list.size() == 0)
                return ApiServer.fail("No backups yet");
            JsonArray newestFirst = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--)
                newestFirst.add(list.get(i));
            JsonObject data = new JsonObject();
            data.add("backuplist", newestFirst);
            return ApiServer.ok(data);
        });
        server.register("getnativecontactbackup", request -> {
            JsonObject backup = store.table("phonebookbackups").get(request.string("backupid"));
            if (backup == null || !request.deviceId().equals(ApiServer.text(backup, "deviceid")))
                return ApiServer.fail("No such backup");
            JsonObject data = new JsonObject();
            data.add("vcfdata", backup.get("vcfdata"));
            return ApiServer.ok(data);
        });
        server.register("deletenativecontactbackup", request -> {
            JsonElement ids = request.json().get("nativecontactbackupid");
            int deleted = 0;
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject backup = store.table("phonebookbackups").get(id.getAsString());
                    if (backup != null && request.deviceId().equals(ApiServer.text(backup, "deviceid"))) {
                        store.table("phonebookbackups").remove(id.getAsString());
                        deleted++;
                    }
                }
            }
            return deleted == 0 ? ApiServer.fail("No such backup") : message(deleted + " backup(s) deleted");
        });
    }

    private static JsonObject message(String text) {
        JsonObject data = new JsonObject();
        data.addProperty("message", text);
        return ApiServer.ok(data);
    }
}
