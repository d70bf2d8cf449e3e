// Stands in for the server's sign-up answers (part registration): an OTP sent to a number
// ("setotp", "setotpforsecondarynumber"), kept in the "otps" table, and its check ("verifyotp"),
// which for a sign-up gives the device an app id and a token kept in the "users" table; the
// missed-call check ("checkcall"); the name check ("validatename"); the first personal card
// ("addpersonalcardwithsharko") kept in "cards"; the profile picture ("uploadprofilepicture");
// the screens of activities/ and followingsfollowers/: the contacts-permission text
// ("singletimecall"), a junk-marked card's notice ("getjunkdetail"), unfollowing all the cards of
// people ("unsetfollowingallcards", "follows" table).
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

public class RegistrationActions {

    private static final SecureRandom random = new SecureRandom();

    static void register(ApiServer server) {
        server.register("setotp", request -> sendOtp(server, request));
        server.register("setotpforsecondarynumber", request -> sendOtp(server, request));
        server.register("verifyotp", request -> verifyOtp(server, request));
        server.register("checkcall", request -> checkCall(server, request));
        server.register("validatename", request -> validateName(server, request));
        server.register("addpersonalcardwithsharko", request -> addPersonalCard(server, request));
        server.register("uploadprofilepicture", request -> uploadPicture(server, request));
        server.register("singletimecall", request -> permissionMessage(server));
        server.register("getjunkdetail", request -> junkDetail(server, request));
        server.register("unsetfollowingallcards", request -> unfollowAll(server, request));
        JsonObject permission = new JsonObject();
        permission.addProperty("title", "Allow access to your contacts");
        permission.addProperty("description", "Your contacts are needed to show which of them already have a card.");
        server.store.table("messages").put("singletimecall", permission);
        for (String word : new String[]{"idiot", "stupid", "fool", "dummy", "test"})
            server.store.table("blockednames").put(word, new JsonObject());
    }

    /** Makes a 4-digit OTP for the number and keeps it under a new id; the id is the answer. */
    private static JsonObject sendOtp(ApiServer server, ApiServer.Request request) {
        String number = request.string("number");
        if (number.replaceAll("[^0-9]", "").length() < 10)
            return ApiServer.fail("Enter a valid mobile number.");
        String otpId = keepOtp(server, request, number);

        JsonObject data = new JsonObject();
        data.addProperty("otpid", otpId);
        data.addProperty("message", "OTP sent to " + number);
        return ApiServer.ok(data);
    }

    /** Keeps a new 4-digit OTP sent to a number or an email ("otps") and answers its id. */
    static String keepOtp(ApiServer server, ApiServer.Request request, String sentTo) {
        JsonObject otp = new JsonObject();
        String otpId = server.store.newId();
        otp.addProperty("otpid", otpId);
        otp.addProperty("number", sentTo);
        otp.addProperty("otpagainst", sentTo);
        otp.addProperty("otp", String.format("%04d", random.nextInt(10000)));
        otp.addProperty("purpose", request.string("purpose"));
        otp.addProperty("deviceid", request.deviceId());
        otp.addProperty("sentOn", ApiServer.now());
        server.store.table("otps").put(otpId, otp);
        return otpId;
    }

    /**
     * A recovery is checked by DialerActions. Otherwise every entry of "otps" must name a stored
     * OTP id, what it was sent to (otpagainst) and its code; a used OTP is
     * removed. A verified number (purpose registration, changenumber or secondarynumber) is added to
     * the device's numbers; a sign-up or a new primary number gets the user's app id and a new token;
     * a corporate email (verifyemail) is answered by SharedActions.
     */
    private static JsonObject verifyOtp(ApiServer server, ApiServer.Request request) {
        JsonObject body = request.json();
        if ("recovery".equals(ApiServer.text(body, "purpose")))
            return DialerActions.verifyRecovery(server.store, request);
        if (!body.has("otps") || !body.get("otps").isJsonArray() || body.getAsJsonArray("otps").size() == 0)
            return ApiServer.fail("No OTP sent.");
        String number = "";
        for (JsonElement element : body.getAsJsonArray("otps")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject stored = server.store.table("otps").get(ApiServer.text(entry, "otpid"));
            if (stored == null || !ApiServer.text(stored, "otp").equals(ApiServer.text(entry, "otp"))
                    || !ApiServer.text(stored, "otpagainst").equals(ApiServer.text(entry, "otpagainst")))
                return ApiServer.fail("The OTP you entered is not valid.");
            number = ApiServer.text(stored, "otpagainst");
        }
        for (JsonElement element : body.getAsJsonArray("otps"))
            server.store.table("otps").remove(ApiServer.text(element.getAsJsonObject(), "otpid"));

        String purpose = ApiServer.text(body, "purpose");
        if (purpose.equals("verifyemail"))
            return SharedActions.emailVerified(server, request, number);
        JsonObject data = new JsonObject();
        data.addProperty("message", "Verified.");
        if (!purpose.equals("registration") && !purpose.equals("changenumber") && !purpose.equals("secondarynumber"))
            return ApiServer.ok(data);
        JsonObject device = server.store.device(request.deviceId());
        if (!device.getAsJsonArray("numbers").toString().contains("\"" + number + "\""))
            device.getAsJsonArray("numbers").add(number);
        if (!purpose.equals("secondarynumber")) {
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

    /**
     * A number is verified by a missed call once the server was asked for the OTP call to that
     * number from the same device ("otps", kept by keepOtp).
     */
    private static JsonObject checkCall(ApiServer server, ApiServer.Request request) {
        String number = request.string("number");
        boolean asked = false;
        for (JsonObject otp : server.store.records("otps"))
            asked |= ApiServer.text(otp, "otpagainst").equals(number) && ApiServer.text(otp, "deviceid").equals(request.deviceId());
        if (!asked)
            return ApiServer.fail("No missed call received from " + number + ".");
        JsonObject data = new JsonObject();
        data.addProperty("message", "Number verified.");
        return ApiServer.ok(data);
    }

    /** A name fails when it has no letter or holds a word of the "blockednames" table. */
    private static JsonObject validateName(ApiServer server, ApiServer.Request request) {
        String name = request.string("name").toLowerCase();
        if (!name.matches(".*[a-z].*"))
            return ApiServer.fail("Enter a name.");
        for (String word : name.split("[^a-z]+")) {
            if (server.store.table("blockednames").containsKey(word))
                return ApiServer.fail("This name seems inappropriate.");
        }
        return ApiServer.ok(null);
    }

    /** The user the app id names, when the token sent is the one the user was given; else null. */
    private static JsonObject signedInUser(ApiServer server, ApiServer.Request request) {
        for (JsonObject user : server.store.records("users")) {
            if (ApiServer.text(user, "appid").equals(request.appId()))
                return ApiServer.text(user, "token").equals(request.token()) ? user : null;
        }
        return null;
    }

    /**
     * Keeps the first personal card of a signed-in user in "cards" (a second call answers the
     * stored one) and answers it with the user's app id and token.
     */
    private static JsonObject addPersonalCard(ApiServer server, ApiServer.Request request) {
        JsonObject user = signedInUser(server, request);
        if (user == null)
            return ApiServer.fail("Please verify your number first.");
        JsonObject body = request.json();
        if (ApiServer.text(body, "name").trim().isEmpty())
            return ApiServer.fail("Enter your name.");

        JsonObject card = user.has("cardid") ? server.store.table("cards").get(ApiServer.text(user, "cardid")) : null;
        if (card == null) {
            card = new JsonObject();
            String cardId = server.store.newId();
            card.addProperty("cardid", cardId);
            card.addProperty("parentcardid", cardId);
            card.addProperty("cardtype", "personal");
            for (String key : new String[]{"name", "middlename", "lastname", "suffix", "salutation", "emergencyno", "emergencyname", "bloodgroup", "referralby"})
                card.addProperty(key, ApiServer.text(body, key));
            card.addProperty("birthdate", ApiServer.text(body, "dateofbirth"));
            card.addProperty("lorraren", ApiServer.text(body, "lorraren"));
            card.addProperty("pictureurl", user.has("pictureurl") ? ApiServer.text(user, "pictureurl") : "");
            card.add("hastags", body.has("hastags") && body.get("hastags").isJsonArray() ? body.get("hastags").deepCopy() : new JsonArray());
            card.add("cardnumbers", body.has("phones") ? body.get("phones").deepCopy() : new JsonArray());
            JsonArray emails = new JsonArray();
            if (body.has("emails") && body.get("emails").isJsonArray()) {
                for (JsonElement element : body.getAsJsonArray("emails")) {
                    JsonObject email = element.getAsJsonObject().deepCopy();
                    email.addProperty("email", ApiServer.text(email, "emails"));
                    email.remove("emails");
                    emails.add(email);
                }
            }
            card.add("cardemails", emails);
            card.add("address", body.has("address") ? body.get("address").deepCopy() : new JsonArray());
            card.add("sociallinks", body.has("sociallinks") ? body.get("sociallinks").deepCopy() : new JsonArray());
            card.addProperty("visibility", true);
            card.addProperty("ismycard", "true");
            card.addProperty("isactive", true);
            card.addProperty("appid", ApiServer.text(user, "appid"));
            card.addProperty("createddate", ApiServer.now());
            card.addProperty("lmd", ApiServer.now());
            server.store.table("cards").put(cardId, card);
            user.addProperty("cardid", cardId);
            user.addProperty("parentcardid", cardId);
        }

        JsonObject data = new JsonObject();
        JsonArray personal = new JsonArray();
        personal.add(card.deepCopy());
        data.add("ContactCards", personal);
        data.add("carddata", new JsonArray());
        data.addProperty("appid", ApiServer.text(user, "appid"));
        data.addProperty("token", user.get("token").getAsInt());
        data.addProperty("message", "Your card is created.");
        return ApiServer.ok(data);
    }

    /**
     * Keeps the picture sent for a signed-in user ("pictures" table) and answers its file name;
     * the user's personal card, when there is one, shows it.
     */
    private static JsonObject uploadPicture(ApiServer server, ApiServer.Request request) {
        JsonObject user = signedInUser(server, request);
        if (user == null)
            return ApiServer.fail("Please verify your number first.");
        ApiServer.UploadedFile file = request.file("picture");
        if (file == null || file.content.length == 0)
            return ApiServer.fail("No picture sent.");
        String pictureUrl = server.store.newId() + request.field("pictureext");
        JsonObject picture = new JsonObject();
        picture.addProperty("pictureurl", pictureUrl);
        picture.addProperty("size", file.content.length);
        picture.addProperty("appid", ApiServer.text(user, "appid"));
        server.store.table("pictures").put(pictureUrl, picture);
        user.addProperty("pictureurl", pictureUrl);
        JsonObject card = server.store.table("cards").get(ApiServer.text(user, "cardid"));
        if (card != null)
            card.addProperty("pictureurl", pictureUrl);

        JsonObject data = new JsonObject();
        data.addProperty("pictureurl", pictureUrl);
        return ApiServer.ok(data);
    }

    /** The text the server holds for the contacts-permission screen. */
    private static JsonObject permissionMessage(ApiServer server) {
        return ApiServer.ok(server.store.table("messages").get("singletimecall").deepCopy());
    }

    /** Why the user's card named by "cardid" is shown as junk, from the stored card. */
    private static JsonObject junkDetail(ApiServer server, ApiServer.Request request) {
        JsonObject card = server.store.table("cards").get(request.string("cardid"));
        if (card == null)
            return ApiServer.fail("No such card.");
        String name = (ApiServer.text(card, "name") + " " + ApiServer.text(card, "lastname")).trim();
        JsonObject data = new JsonObject();
        data.addProperty("imageurl", ApiServer.text(card, "pictureurl"));
        data.addProperty("title", "Your card " + name + " is marked as junk");
        data.addProperty("description", "People who received the card of " + name + " marked it as junk. Edit the card so that it tells who you are.");
        data.addProperty("buttontext", "Edit card");
        data.addProperty("remindtext", "Remind me later");
        return ApiServer.ok(data);
    }

    /**
     * Removes the signed-in user's follows of every card of the given parent cards ("follows"
     * records with appid and parentcardid) and says how many went.
     */
    private static JsonObject unfollowAll(ApiServer server, ApiServer.Request request) {
        JsonObject user = signedInUser(server, request);
        if (user == null)
            return ApiServer.fail("Please verify your number first.");
        JsonArray parentCardIds = request.json().has("parentcardid") ? request.json().getAsJsonArray("parentcardid") : new JsonArray();
        int removed = 0;
        for (JsonObject follow : server.store.records("follows")) {
            if (ApiServer.text(follow, "appid").equals(ApiServer.text(user, "appid"))
                    && parentCardIds.contains(follow.get("parentcardid"))) {
                server.store.table("follows").values().remove(follow);
                removed++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", removed == 1 ? "1 card unfollowed." : removed + " cards unfollowed.");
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
