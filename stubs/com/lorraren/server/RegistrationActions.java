// Stands in for the server's sign-up answers (part registration): an OTP sent to a number
// ("setotp", "setotpforsecondarynumber"), kept in the "otps" table, and its check ("verifyotp"),
// which for a sign-up gives the device an app id and a token kept in the "users" table.
package com.lorraren.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

public class RegistrationActions {

    private static final SecureRandom random = new SecureRandom();

    static void register(ApiServer server) {
        server.register("setotp", request -> sendOtp(server, request));
        server.register("setotpforsecondarynumber", request -> sendOtp(server, request));
        server.register("verifyotp", request -> verifyOtp(server, request));
    }

    /** Makes a 4-digit OTP for the number and keeps it under a new id; the id is the answer. */
    private static JsonObject sendOtp(ApiServer server, ApiServer.Request request) {
        String number = request.string("number");
        if (number.replaceAll("[^0-9]", "").length() < 10)
            return ApiServer.fail("Enter a valid mobile number.");
        JsonObject otp = new JsonObject();
        String otpId = server.store.newId();
        otp.addProperty("otpid", otpId);
        otp.addProperty("number", number);
        otp.addProperty("otp", String.format("%04d", random.nextInt(10000)));
        otp.addProperty("purpose", request.string("purpose"));
        otp.addProperty("deviceid", request.deviceId());
        otp.addProperty("sentOn", ApiServer.now());
        server.store.table("otps").put(otpId, otp);

        JsonObject data = new JsonObject();
        data.addProperty("otpid", otpId);
        data.addProperty("message", "OTP sent to " + number);
        return ApiServer.ok(data);
    }

    /**
     * Every entry of "otps" must name a stored OTP id, its number and its code; a used OTP is
     * removed. A verified number is added to the device's numbers; a sign-up (any purpose but a
     * secondary number) gets the user's app id and a new token.
     */
    private static JsonObject verifyOtp(ApiServer server, ApiServer.Request request) {
        JsonObject body = request.json();
        if (!body.has("otps") || !body.get("otps").isJsonArray() || body.getAsJsonArray("otps").size() == 0)
            return ApiServer.fail("No OTP sent.");
        String number = "";
        for (JsonElement element : body.getAsJsonArray("otps")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject stored = server.store.table("otps").get(ApiServer.text(entry, "otpid"));
            if (stored == null || !ApiServer.text(stored, "otp").equals(ApiServer.text(entry, "otp"))
                    || !ApiServer.text(stored, "number").equals(ApiServer.text(entry, "otpagainst")))
                return ApiServer.fail("The OTP you entered is not valid.");
            number = ApiServer.text(stored, "number");
        }
        for (JsonElement element : body.getAsJsonArray("otps"))
            server.store.table("otps").remove(ApiServer.text(element.getAsJsonObject(), "otpid"));

        JsonObject device = server.store.device(request.deviceId());
        if (!device.getAsJsonArray("numbers").toString().contains("\"" + number + "\""))
            device.getAsJsonArray("numbers").add(number);

        JsonObject data = new JsonObject();
        data.addProperty("message", "Number verified.");
        if (!"secondarynumber".equals(ApiServer.text(body, "purpose"))) {
            JsonObject user = server.store.table("users").get(number);
            boolean exists = user != null;
            if (!exists) {
                user = new JsonObject();
                user.addProperty("appid", server.store.newId());
                user.addProperty("number", number);
                user.addProperty("createdOn", ApiServer.now());
                server.store.table("users").put(number, user);
            }
            int token = 100000 + random.nextInt(900000);
            user.addProperty("token", token);
            user.addProperty("deviceid", request.deviceId());
            data.addProperty("appid", ApiServer.text(user, "appid"));
            data.addProperty("token", token);
            data.addProperty("appalreadyexists", exists);
        }
        return ApiServer.ok(data);
    }

    /** The OTP last sent to a number, as the phone would receive it by SMS; null when none. */
    public static String sentOtp(ApiServer server, String number) {
        String otp = null;
        for (JsonObject stored : server.store.records("otps")) {
            if (ApiServer.text(stored, "number").equals(number))
                otp = ApiServer.text(stored, "otp");
        }
        return otp;
    }
}
