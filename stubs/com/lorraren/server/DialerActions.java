// Stands in for the API server's answers to the dialer part's calls (dialer, recent calls, caller
// id, account recovery, contacts sync): computed from the cards the server holds ("cards", keyed
// by cardid, with "cardnumbers" [{number, isprimary}] and "cardemails" [{email}]), the calls the
// app uploads ("callhistory"), the cards shared with the caller ("cardshares", kept by part
// carddetails), the invites it sends ("invitations"), the cards saved as contacts
// ("mycontacts", whose saved people are a user's friends, as MiscActions.contactsOf reads them),
// the device contacts sent ("nativecards") and the one-time passwords handed out ("otps"), with the
// caller's own parent card as ApiServer.callerParentCardId finds it.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static com.lorraren.server.ApiServer.array;
import static com.lorraren.server.ApiServer.fail;
import static com.lorraren.server.ApiServer.now;
import static com.lorraren.server.ApiServer.number;
import static com.lorraren.server.ApiServer.ok;
import static com.lorraren.server.ApiServer.strings;
import static com.lorraren.server.ApiServer.text;

final class DialerActions {

    private static final Random RANDOM = new Random();

    private DialerActions() {
    }

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;
        server.register("getmutualfriendsbynumbers", request -> mutualFriendsByNumbers(store, request));
        server.register("sendinvitation", request -> sendInvitation(server, request));
        server.register("setcallhistory", request -> setCallHistory(store, request));
        server.register("getcallhistory", request -> getCallHistory(store, request));
        server.register("clearhistory", request -> clearHistory(store, request));
        server.register("savecardinmycontact", request -> saveCardsAsContacts(server, request));
        server.register("recoveryaccount", request -> recoveryAccount(store, request));
        server.register("newcontactsynclist", request -> cardsForNumbers(store, request));
        server.register("getcarddetailsbyparentcardids", request -> cardsOfParents(store, request));
        server.register("nativecardsync", request -> nativeCardSync(store, request));
    }

    /**
     * For each number, the card holding it (one per person) with the person's friends ("friends")
     * and the mutual ones ("contacts"), those the person shares with the caller's own parent card. Numbers match on their last 10 digits.
     */
    private static JsonObject mutualFriendsByNumbers(ApiServer.Store store, ApiServer.Request request) {
        Set<String> mine = MiscActions.contactsOf(store, ApiServer.callerParentCardId(store, request));
        JsonArray found = new JsonArray();
        Set<String> parents = new HashSet<>();
        for (String number : strings(request.json().get("numbers"))) {
            for (JsonObject card : store.records("cards")) {
                String parent = text(card, "parentcardid");
                if (!holdsNumber(card, number) || !parents.add(parent))
                    continue;
                Set<String> friends = MiscActions.contactsOf(store, parent);
                Set<String> mutual = new HashSet<>(friends);
                mutual.retainAll(mine);
                JsonObject contact = new JsonObject();
                contact.addProperty("number", number);
                contact.addProperty("_id", text(card, "cardid"));
                for (String key : new String[]{"parentcardid", "name", "middlename", "lastname", "salutation", "companyname", "pictureurl"})
                    contact.addProperty(key, text(card, key));
                contact.add("cardemails", card.has("cardemails") ? card.get("cardemails").deepCopy() : new JsonArray());
                contact.addProperty("issharkiduser", true);
                contact.add("friends", array(friends));
                contact.add("contacts", array(mutual));
                contact.addProperty("totalfriends", String.valueOf(mutual.size()));
                found.add(contact);
            }
        }
        JsonObject data = new JsonObject();
        data.add("commonfriends", found);
        data.addProperty("message", found.size() + " found");
        return ok(data);
    }

    /**
     * Records an invite of each number by this device; a number invited before is counted once.
     * The answer carries the app's configurations as "getconfigurations" gives them.
     */
    private static JsonObject sendInvitation(ApiServer server, ApiServer.Request request) {
        ApiServer.Store store = server.store;
        List<String> numbers = strings(request.json().get("numbers"));
        if (numbers.isEmpty())
            return fail("No number to invite");
        int fresh = 0;
        for (String number : numbers) {
            JsonObject invite = new JsonObject();
            invite.addProperty("number", number);
            invite.addProperty("invitedby", request.deviceId());
            invite.addProperty("invitedon", now());
            if (store.table("invitations").put(request.deviceId() + "|" + number, invite) == null)
                fresh++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", "Invitation sent to " + numbers.size() + (numbers.size() == 1 ? " contact" : " contacts"));
        data.addProperty("whatsappmessage", "I have sent you an invitation: " + String.join(", ", numbers));
        // A repeated invite is followed up on the messenger.
        data.addProperty("openwhatsapp", fresh < numbers.size());
        Map<String, String> fields = new HashMap<>();
        fields.put("deviceid", request.deviceId());
        fields.put("action", "getconfigurations");
        data.add("configurations", server.dispatch(new ApiServer.Request(fields, new HashMap<>())));
        return ok(data);
    }

    /**
     * Stores each uploaded call under a new id, or in place of the device's call with the same
     * (non-empty) mobileprimarykey, and answers the ids against the app's keys.
     */
    private static JsonObject setCallHistory(ApiServer.Store store, ApiServer.Request request) {
        JsonElement calls = request.json().get("multipledata");
        JsonArray items = new JsonArray();
        if (calls != null && calls.isJsonArray()) {
            for (JsonElement element : calls.getAsJsonArray()) {
                JsonObject call = element.getAsJsonObject().deepCopy();
                String id = store.newId();
                for (JsonObject kept : store.records("callhistory"))
                    if (!text(call, "mobileprimarykey").isEmpty() && text(call, "mobileprimarykey").equals(text(kept, "mobileprimarykey"))
                            && request.deviceId().equals(text(kept, "deviceid")))
                        id = text(kept, "_id");
                call.addProperty("_id", id);
                call.addProperty("deviceid", request.deviceId());
                store.table("callhistory").put(id, call);
                JsonObject item = new JsonObject();
                item.addProperty("primarykey", text(call, "mobileprimarykey"));
                item.addProperty("id", id);
                item.addProperty("issyncinbackend", true);
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("data", items);
        return ok(data);
    }

    /** The device's calls, newest first, one page of "pagesize" (page numbers start at 1). */
    private static JsonObject getCallHistory(ApiServer.Store store, ApiServer.Request request) {
        List<JsonObject> calls = new ArrayList<>();
        for (JsonObject call : store.records("callhistory")) {
            if (request.deviceId().equals(text(call, "deviceid")))
                calls.add(call);
        }
        calls.sort((a, b) -> text(b, "startdatetime").compareTo(text(a, "startdatetime")));
        int size = number(request.string("pagesize"), 100);
        int from = (number(request.string("pagenumber"), 1) - 1) * size;
        JsonArray history = new JsonArray();
        for (int i = Math.max(from, 0); i < calls.size() && i < from + size; i++)
            history.add(calls.get(i).deepCopy());
        JsonObject data = new JsonObject();
        data.add("history", history);
        return ok(data);
    }

    /** Removes the device's calls: those named in "callhistoryids", or all of them for type "all". */
    private static JsonObject clearHistory(ApiServer.Store store, ApiServer.Request request) {
        boolean all = "all".equals(request.string("type"));
        List<String> ids = strings(request.json().get("callhistoryids"));
        int cleared = 0;
        for (JsonObject call : store.records("callhistory")) {
            if (request.deviceId().equals(text(call, "deviceid")) && (all || ids.contains(text(call, "_id")))) {
                store.table("callhistory").remove(text(call, "_id"));
                cleared++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", cleared + (cleared == 1 ? " call cleared" : " calls cleared"));
        return ok(data);
    }

    /**
     * The cards holding the device's contact numbers, in the short form: the matched number as
     * "cardnumbers", the first email as "cardemails", and the count of mutual friends.
     */
    private static JsonObject cardsForNumbers(ApiServer.Store store, ApiServer.Request request) {
        Set<String> mine = MiscActions.contactsOf(store, ApiServer.callerParentCardId(store, request));
        JsonArray found = new JsonArray();
        for (String number : strings(request.json().get("numbers"))) {
            for (JsonObject card : store.records("cards")) {
                if (!holdsNumber(card, number))
                    continue;
                JsonObject summary = new JsonObject();
                summary.addProperty("_id", text(card, "cardid"));
                for (String key : new String[]{"parentcardid", "name", "middlename", "lastname", "salutation", "companyname", "pictureurl"})
                    summary.addProperty(key, text(card, key));
                summary.addProperty("cardnumbers", number);
                JsonArray emails = array(card, "cardemails");
                summary.addProperty("cardemails", emails.size() > 0 ? text(emails.get(0).getAsJsonObject(), "email") : "");
                summary.addProperty("ismycard", "false");
                summary.addProperty("ismycontact", "true");
                Set<String> mutual = MiscActions.contactsOf(store, text(card, "parentcardid"));
                mutual.retainAll(mine);
                summary.addProperty("commonfriends", mutual.size());
                found.add(summary);
            }
        }
        JsonObject data = new JsonObject();
        data.add("cards", found);
        return ok(data);
    }

    /** The public cards of the named people. */
    private static JsonObject cardsOfParents(ApiServer.Store store, ApiServer.Request request) {
        List<String> parents = strings(request.json().get("parentcardids"));
        JsonArray cards = new JsonArray();
        for (JsonObject card : store.records("cards")) {
            JsonElement visibility = card.get("visibility");
            if (parents.contains(text(card, "parentcardid")) && (visibility == null || visibility.isJsonNull() || visibility.getAsBoolean()))
                cards.add(card.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return ok(data);
    }

    /**
     * Keeps the device's contacts as sent ("nativecards": each one a JSON text), one record per
     * contact id, and answers how many it holds for the device.
     */
    private static JsonObject nativeCardSync(ApiServer.Store store, ApiServer.Request request) {
        int held = 0;
        for (String text : strings(request.json().get("nativecards"))) {
            JsonElement contact = ApiServer.Request.parseJson(text);
            if (!contact.isJsonObject())
                continue;
            JsonObject record = contact.getAsJsonObject();
            record.addProperty("deviceid", request.deviceId());
            store.table("nativecards").put(request.deviceId() + "|" + text(record, "contactid"), record);
        }
        for (JsonObject record : store.records("nativecards")) {
            if (request.deviceId().equals(text(record, "deviceid")))
                held++;
        }
        JsonObject data = new JsonObject();
        data.add("carddata", new JsonArray());
        data.addProperty("message", held + " contacts synced");
        return ok(data);
    }

    /**
     * Records the named stored cards as contacts of this device, a person's parent card id naming
     * all of that person's cards (as the card pages and the dialer send it); their owners get
     * "savecardinmycontact".
     */
    private static JsonObject saveCardsAsContacts(ApiServer server, ApiServer.Request request) {
        ApiServer.Store store = server.store;
        Map<String, JsonObject> cards = store.table("cards");
        String me = server.callerParentCardId(request);
        Set<String> owners = new HashSet<>();
        Set<String> named = new HashSet<>(strings(request.json().get("cardids")));
        int saved = 0;
        for (String cardId : cards.keySet()) {
            if (!named.contains(cardId) && !named.contains(text(cards.get(cardId), "parentcardid")))
                continue;
            JsonObject contact = new JsonObject();
            contact.addProperty("cardid", cardId);
            contact.addProperty("deviceid", request.deviceId());
            contact.addProperty("savedon", now());
            store.table("mycontacts").put(request.deviceId() + "|" + cardId, contact);
            owners.add(text(cards.get(cardId), "parentcardid"));
            saved++;
        }
        if (saved == 0)
            return fail("No such card");
        // Each owner of a saved card but the saver is told once who saved it.
        owners.remove(me);
        JsonObject saver = new JsonObject();
        saver.addProperty("parentcardid", me);
        for (String owner : owners)
            NotificationsActions.post(server, owner, "savecardinmycontact", saver);
        JsonObject data = new JsonObject();
        data.addProperty("message", saved + (saved == 1 ? " card saved" : " cards saved"));
        return ok(data);
    }

    /**
     * Starts recovering the account of a LorraRen id: one-time passwords for the primary number
     * and the first email of its card, kept in "otps" (otpid -> otp, otpagainst, purpose, cardid).
     */
    private static JsonObject recoveryAccount(ApiServer.Store store, ApiServer.Request request) {
        String lorraRen = request.string("lorraren");
        for (JsonObject card : store.records("cards")) {
            if (lorraRen.isEmpty() || !lorraRen.equalsIgnoreCase(text(card, "lorraren")))
                continue;
            String number = "", email = "";
            for (JsonElement entry : array(card, "cardnumbers")) {
                if (number.isEmpty() || text(entry.getAsJsonObject(), "isprimary").equals("true"))
                    number = text(entry.getAsJsonObject(), "number");
            }
            for (JsonElement entry : array(card, "cardemails")) {
                if (email.isEmpty())
                    email = text(entry.getAsJsonObject(), "email");
            }
            if (number.isEmpty() || email.isEmpty())
                return fail("This account has no number and email to recover it with");
            JsonArray opts = new JsonArray();
            for (String against : new String[]{number, email}) {
                JsonObject otp = new JsonObject();
                String otpId = store.newId();
                otp.addProperty("otpid", otpId);
                otp.addProperty("otpagainst", against);
                otp.addProperty("otp", String.format("%04d", RANDOM.nextInt(10000)));
                otp.addProperty("purpose", request.string("purpose"));
                otp.addProperty("cardid", text(card, "cardid"));
                store.table("otps").put(otpId, otp);
                JsonObject opt = new JsonObject();
                opt.addProperty("otpagainst", against);
                opt.addProperty("otpid", otpId);
                opts.add(opt);
            }
            JsonObject data = new JsonObject();
            data.add("opts", opts);
            data.addProperty("message", "Passwords sent to " + number + " and " + email);
            return ok(data);
        }
        return fail("No account with this LorraRen id");
    }

    /**
     * The answer to "verifyotp" with purpose "recovery", for the verifyotp action to call: every
     * sent {otpid, otp} must match a recovery password handed out; the device then takes over the
     * account (its parent card) with a new app id and token.
     */
    static JsonObject verifyRecovery(ApiServer.Store store, ApiServer.Request request) {
        JsonArray otps = array(request.json(), "otps");
        String cardId = null;
        for (JsonElement element : otps) {
            JsonObject held = store.table("otps").get(text(element.getAsJsonObject(), "otpid"));
            if (held == null || !"recovery".equals(text(held, "purpose"))
                    || !text(held, "otp").equals(text(element.getAsJsonObject(), "otp"))
                    || (cardId != null && !cardId.equals(text(held, "cardid"))))
                return fail("Wrong password");
            cardId = text(held, "cardid");
        }
        JsonObject card = cardId == null ? null : store.table("cards").get(cardId);
        if (card == null)
            return fail("Wrong password");
        for (JsonElement element : otps)
            store.table("otps").remove(text(element.getAsJsonObject(), "otpid"));
        JsonObject device = store.device(request.deviceId());
        device.addProperty("parentcardid", text(card, "parentcardid"));
        device.addProperty("appid", store.newId());
        device.addProperty("token", store.newId());
        JsonObject data = new JsonObject();
        data.addProperty("message", "Account recovered");
        data.addProperty("appid", text(device, "appid"));
        data.addProperty("token", text(device, "token"));
        return ok(data);
    }

    // ---- helpers ----

    private static boolean holdsNumber(JsonObject card, String number) {
        String wanted = lastDigits(number);
        for (JsonElement entry : array(card, "cardnumbers")) {
            if (!wanted.isEmpty() && wanted.equals(lastDigits(text(entry.getAsJsonObject(), "number"))))
                return true;
        }
        return false;
    }

    /** The last 10 digits: "+91 98765-43210" and "9876543210" both give "9876543210". */
    private static String lastDigits(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }
}
