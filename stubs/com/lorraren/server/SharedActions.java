// Part of the stand-in API server (see ApiServer): the actions several parts send, most through
// AppUtils: the contact tags ("cardtags", as GroupsActions keeps them), the server's fixed lists ("staticvalues", seeded here), the address
// of a pincode (from the addresses stored with cards), the corporate email OTP ("otps", checked by
// RegistrationActions' verifyotp; the email then kept in "verifiedemails"), favourites and follows
// ("favourites", "follows"), spam reports,
// removing a person from the contacts ("mycontacts", as DialerActions keeps them), asking for a
// card ("multisharecard", through NotificationsActions.requestCard), the user's followers, and the
// one "promocodescan" of the deal screen and the QR scanner.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import static com.lorraren.server.ApiServer.array;
import static com.lorraren.server.ApiServer.message;

class SharedActions {

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;

        // The deal screen (PromotionsActions) and the QR scanner (MycardsActions) send the same
        // action; the scanner's scan names the deal's scheme in "schemecode", or, taken offline,
        // is of type "OUTERSCAN".
        ApiServer.Action dealScan = server.action("promocodescan");
        server.register("promocodescan", request -> request.json().has("schemecode") || "OUTERSCAN".equals(request.string("type"))
                ? MycardsActions.qrScan(store, request) : dealScan.handle(request));

        // {"cardid", "tags"}: the caller's tags of one card, replacing earlier ones.
        server.register("setcardcontacttags", request -> {
            String me = server.callerParentCardId(request);
            String cardId = request.string("cardid");
            if (!store.table("cards").containsKey(cardId))
                return ApiServer.fail("No such card");
            JsonArray tags = new JsonArray();
            for (String tag : new LinkedHashSet<>(ApiServer.strings(request.json().get("tags"))))
                tags.add(tag.trim());
            JsonObject record = new JsonObject();
            record.addProperty("owner", me);
            record.addProperty("cardid", cardId);
            record.add("tags", tags);
            store.table("cardtags").put(me + "/" + cardId, record);
            JsonObject cardData = new JsonObject();
            cardData.add("tags", tags.deepCopy());
            JsonObject data = new JsonObject();
            data.add("carddata", cardData);
            data.addProperty("message", "Tags saved");
            return ApiServer.ok(data);
        });
        server.register("getallcardtags", request -> {
            String me = server.callerParentCardId(request);
            JsonArray cards = new JsonArray();
            for (JsonObject record : store.records("cardtags")) {
                if (me.equals(ApiServer.text(record, "owner"))) {
                    JsonObject card = new JsonObject();
                    card.addProperty("cardid", ApiServer.text(record, "cardid"));
                    card.add("tags", record.get("tags").deepCopy());
                    cards.add(card);
                }
            }
            JsonObject data = new JsonObject();
            data.add("cards", cards);
            return ApiServer.ok(data);
        });

        // The server's fixed lists: predefined tags, the reasons offered when the account is
        // deleted, the spam report texts, the invitation text and the caller-id check interval.
        JsonObject values = new JsonObject();
        values.add("tags", array("Family", "Friends", "Work", "Business", "Doctor", "Services"));
        values.add("deletereasons", array("I have another account", "I get too many notifications",
                "I am worried about my privacy", "Other"));
        values.add("spammessage", array("Unwanted calls", "Fraud", "Telemarketing"));
        values.addProperty("invitemessage", "Join me on LorraRen and keep your cards in one place.");
        values.addProperty("aciinterval", 24);
        store.table("staticvalues").put("app", values);
        server.register("getstaticvalues", request -> ApiServer.ok(store.table("staticvalues").get("app").deepCopy()));

        // {"pincode"}: the places of that pincode among the addresses stored with cards, each once
        // whatever its case.
        server.register("getaddressbypincode", request -> {
            String pincode = request.string("pincode").trim();
            JsonArray places = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JsonObject card : store.records("cards")) {
                if (!card.has("address") || !card.get("address").isJsonArray())
                    continue;
                for (JsonElement element : card.getAsJsonArray("address")) {
                    JsonObject address = element.getAsJsonObject();
                    if (pincode.isEmpty() || !pincode.equals(ApiServer.text(address, "pincode").trim()))
                        continue;
                    JsonObject place = new JsonObject();
                    for (String key : new String[]{"pincode", "area", "city", "state"})
                        place.addProperty(key, ApiServer.text(address, key));
                    if (seen.add(place.toString().toLowerCase()))
                        places.add(place);
                }
            }
            if (places.size() == 0)
                return ApiServer.fail("No address is known for pincode " + pincode);
            JsonObject data = new JsonObject();
            data.add("data", places);
            return ApiServer.ok(data);
        });

        // {"email", "purpose", "companyid"}: an OTP for a corporate email, kept in "otps" as
        // RegistrationActions keeps those of numbers; whether the email is on a card of the company.
        server.register("verifycorporateemail", request -> {
            String email = request.string("email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return ApiServer.fail("Enter a valid email");
            String otpId = RegistrationActions.keepOtp(server, request, email);

            JsonObject sent = new JsonObject();
            sent.addProperty("otpid", otpId);
            sent.addProperty("otpagainst", email);
            sent.addProperty("iscodesent", true);
            JsonArray opts = new JsonArray();
            opts.add(sent);
            JsonObject data = new JsonObject();
            data.add("opts", opts);
            data.addProperty("message", "OTP sent to " + email);
            data.addProperty("isalreadymember", holdsEmail(server, request.string("companyid"), email));
            return ApiServer.ok(data);
        });

        // {"cardid"}: the caller's favourites and follows; a follow keeps the app id and the
        // followed person, as RegistrationActions' unsetfollowingallcards reads them, and tells the
        // followed person ("newfollower": the card followed and the follower's parent card id).
        server.register("setfavourite", request -> mark(server, request, "favourites", true, "Added to favourites"));
        server.register("unsetfavourite", request -> mark(server, request, "favourites", false, "Removed from favourites"));
        server.register("setfollowing", request -> {
            JsonObject answer = mark(server, request, "follows", true, "You are following this card");
            JsonObject card = store.table("cards").get(request.string("cardid"));
            if (card != null) {
                // The followed person's app learns of the follower from this notification.
                JsonObject follower = new JsonObject();
                follower.addProperty("cardid", ApiServer.text(card, "cardid"));
                follower.addProperty("parentcardid", server.callerParentCardId(request));
                NotificationsActions.post(server, ApiServer.text(card, "parentcardid"), "newfollower", follower);
            }
            return answer;
        });
        server.register("unsetfollowing", request -> mark(server, request, "follows", false, "You no longer follow this card"));

        // {"cardid"}: a card id or a number reported as spam, once per reporter.
        server.register("reportspam", request -> {
            String me = server.callerParentCardId(request);
            String reported = request.string("cardid").trim();
            if (reported.isEmpty())
                return ApiServer.fail("Nothing to report");
            String key = me + "|" + reported;
            if (store.table("spamreports").containsKey(key))
                return ApiServer.fail("You have already reported this");
            JsonObject report = new JsonObject();
            report.addProperty("reportedby", me);
            report.addProperty("reported", reported);
            report.addProperty("reportedon", ApiServer.now());
            store.table("spamreports").put(key, report);
            return message("Reported as spam");
        });

        // {"parentcardid", "isnativecontact"}: the person's cards leave the device's contacts.
        server.register("deletecardfrommycontact", request -> {
            String parentCardId = request.string("parentcardid");
            int removed = 0;
            for (JsonObject contact : store.records("mycontacts")) {
                JsonObject card = store.table("cards").get(ApiServer.text(contact, "cardid"));
                boolean theirs = parentCardId.equals(ApiServer.text(contact, "cardid"))
                        || (card != null && parentCardId.equals(ApiServer.text(card, "parentcardid")));
                if (theirs && request.deviceId().equals(ApiServer.text(contact, "deviceid"))) {
                    store.table("mycontacts").remove(request.deviceId() + "|" + ApiServer.text(contact, "cardid"));
                    removed++;
                }
            }
            return removed == 0 ? ApiServer.fail("Not in your contacts") : message("Removed from your contacts");
        });

        // {"requestedCardids": [{"requestedcardid", "requestedparentcardid"}], "message"}.
        server.register("multisharecard", request -> {
            String me = server.callerParentCardId(request);
            JsonElement requested = request.json().get("requestedCardids");
            int sent = 0;
            if (requested != null && requested.isJsonArray()) {
                for (JsonElement element : requested.getAsJsonArray()) {
                    JsonObject asked = element.getAsJsonObject();
                    JsonObject card = store.table("cards").get(ApiServer.text(asked, "requestedcardid"));
                    if (card == null || me.equals(ApiServer.text(card, "parentcardid")))
                        continue;
                    NotificationsActions.requestCard(server, me, ApiServer.text(card, "cardid"),
                            ApiServer.text(card, "parentcardid"), request.string("message"));
                    sent++;
                }
            }
            if (sent == 0)
                return ApiServer.fail("No card to ask for");
            return message(sent == 1 ? "Request sent" : sent + " requests sent");
        });

        // The cards of the people who follow a card of the caller, one personal card each.
        server.register("getmyfollowers", request -> {
            String me = server.callerParentCardId(request);
            Set<String> followers = new LinkedHashSet<>();
            for (JsonObject follow : store.records("follows")) {
                if (me.equals(ApiServer.text(follow, "parentcardid")))
                    followers.add(ApiServer.text(follow, "owner"));
            }
            JsonArray cards = new JsonArray();
            for (JsonObject card : store.records("cards")) {
                String parent = ApiServer.text(card, "parentcardid");
                if (followers.remove(parent) && NotificationsActions.visible(server, request, card))
                    cards.add(card.deepCopy());
            }
            JsonObject data = new JsonObject();
            data.add("cards", cards);
            return ApiServer.ok(data);
        });
    }

    /**
     * Sets (on) or clears (off) the caller's mark of a stored card in a table keyed caller|card;
     * a change already made (a queued one sent again) is accepted as it stands.
     */
    private static JsonObject mark(ApiServer server, ApiServer.Request request, String table, boolean on, String done) {
        String me = server.callerParentCardId(request);
        JsonObject card = server.store.table("cards").get(request.string("cardid"));
        if (card == null)
            return ApiServer.fail("No such card");
        String key = me + "|" + ApiServer.text(card, "cardid");
        if (!on) {
            server.store.table(table).remove(key);
            return message(done);
        }
        JsonObject mark = new JsonObject();
        mark.addProperty("owner", me);
        mark.addProperty("appid", request.appId());
        mark.addProperty("cardid", ApiServer.text(card, "cardid"));
        mark.addProperty("parentcardid", ApiServer.text(card, "parentcardid"));
        mark.addProperty("markedon", ApiServer.now());
        server.store.table(table).put(key, mark);
        return message(done);
    }

    /**
     * A corporate email whose OTP verifyotp checked (purpose "verifyemail"): kept as the caller's
     * verified email ("verifiedemails"); the answer is the template of the company claiming its
     * domain, for a corporate card, else isemailverified, for a business card.
     */
    static JsonObject emailVerified(ApiServer server, ApiServer.Request request, String email) {
        JsonObject verified = new JsonObject();
        verified.addProperty("parentcardid", server.callerParentCardId(request));
        verified.addProperty("email", email);
        verified.addProperty("verifiedon", ApiServer.now());
        server.store.table("verifiedemails").put(server.callerParentCardId(request) + "|" + email, verified);
        for (JsonObject company : server.store.records("companies")) {
            if (email.substring(email.lastIndexOf('@') + 1).equalsIgnoreCase(ApiServer.text(company, "domainname")))
                return GroupsActions.companyTemplate(server, company);
        }
        JsonObject data = ApiServer.messageData("Your email " + email + " is verified");
        data.addProperty("isemailverified", true);
        return ApiServer.ok(data);
    }

    /** Whether a card of the company holds the email. */
    private static boolean holdsEmail(ApiServer server, String companyId, String email) {
        for (JsonObject card : server.store.records("cards")) {
            if (companyId.isEmpty() || !companyId.equals(ApiServer.text(card, "companyid")) || !card.has("cardemails"))
                continue;
            for (JsonElement held : card.getAsJsonArray("cardemails")) {
                if (email.equalsIgnoreCase(ApiServer.text(held.getAsJsonObject(), "email")))
                    return true;
            }
        }
        return false;
    }
}
