// Part of the stand-in for the app's API server (see ApiServer): the actions of the promotions part.
// Offer schemes (the server's catalogue, seeded like the configurations), each user's enrolments,
// deal claims and promo scans, the referral counts and lists (cards whose "referralby" is the
// user's referral code), the device contacts the native sync uploads, the mutual friend counts of
// the user's contacts and the server's texts by type ("messages"). A user is the device
// that calls; its card is the one whose parentcardid ApiServer.callerParentCardId gives.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static com.lorraren.server.ApiServer.flag;
import static com.lorraren.server.ApiServer.message;

class PromotionsActions {

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;
        seedOffers(store);
        server.register("getalloffers", request -> allOffers(store, request));
        server.register("getmyoffers", request -> myOffer(store, request));
        server.register("getofferdetailshtml", request -> offerDetails(store, request));
        server.register("requesttoenrollproscheme", request -> enrol(store, request));
        server.register("acceptprooffers", request -> acceptAutoApproval(store, request));
        server.register("getreferralcount", request -> ApiServer.ok(referralCount(store, request)));
        server.register("claimpromotionoffer", request -> claimOffer(store, request));
        server.register("getmyreferrals", request -> referrals(store, request, ""));
        server.register("getmyreferralslistsearch", request -> referrals(store, request, request.string("searchstring")));
        server.register("addupdatedealsclaimcount", request -> claimDeal(store, request));
        server.register("promocodescan", request -> promoScan(store, request));
        server.register("nativecardsyncwithzip", request -> nativeUpload(store, request));
        server.register("setunsetnativefavourite", request -> nativeFavourite(store, request));
        server.register("deletenativecard", request -> deleteNative(store, request));
        server.register("getmutualfriendscount", request -> mutualCounts(server, request));
        JsonObject invalid = new JsonObject();
        invalid.addProperty("message", "A referral counts once the person verifies a number that is new to LorraRen;"
                + " cards marked as junk and deleted accounts do not count.");
        store.table("messages").put("invalidmessage", invalid);
        server.register("getmessages", request -> {
            JsonObject held = store.table("messages").get(request.string("type").toLowerCase(Locale.US));
            return held == null ? ApiServer.fail("No message of type " + request.string("type")) : ApiServer.ok(held.deepCopy());
        });
    }

    /**
     * The mutual friend counts (as "getmutualfriendscountbyids" gives them) of every person among
     * the caller's contacts (as MiscActions reads them).
     */
    private static JsonObject mutualCounts(ApiServer server, ApiServer.Request request) {
        JsonArray parents = new JsonArray();
        for (String parent : MiscActions.contactsOf(server.store, MiscActions.me(server.store, request)))
            parents.add(parent);
        JsonObject data = new JsonObject();
        data.add("parentcardids", parents);
        Map<String, String> fields = new HashMap<>();
        for (String field : new String[]{"deviceid", "appid", "version", "token"})
            fields.put(field, request.field(field));
        fields.put("action", "getmutualfriendscountbyids");
        fields.put("data", data.toString());
        return server.dispatch(new ApiServer.Request(fields, new HashMap<>()));
    }

    // ---- offers ----

    /**
     * The schemes: two pro schemes that need the user's acceptance (one granted on request, one
     * granted by passing a quiz) and a deal anyone may claim.
     */
    private static void seedOffers(ApiServer.Store store) {
        Map<String, JsonObject> offers = store.table("offers");
        offers.put("s1", offer("s1", "PRO10", "Refer 10 friends", 1, true, false, 10));
        offers.put("s2", offer("s2", "QUIZ5", "Quiz and refer 5 friends", 2, true, true, 5));
        JsonObject deal = offer("d1", "DEAL1", "Coffee on us", 1, false, false, 0);
        deal.addProperty("isclaimrequired", true);
        deal.addProperty("iscounterneeded", true);
        offers.put("d1", deal);
    }

    private static JsonObject offer(String id, String code, String name, int level, boolean acceptance,
                                    boolean autoApproval, int target) {
        JsonObject offer = new JsonObject();
        offer.addProperty("schemeid", id);
        offer.addProperty("schemecode", code);
        offer.addProperty("schemename", name);
        offer.addProperty("level", level);
        offer.addProperty("isacceptancerequired", acceptance);
        offer.addProperty("isautoapproval", autoApproval);
        offer.addProperty("target", target);
        offer.addProperty("offersummaryhtml", "https://promo.example/offers/" + code.toLowerCase(Locale.US) + "/summary");
        offer.addProperty("offerdetailhtml", "https://promo.example/offers/" + code.toLowerCase(Locale.US));
        offer.addProperty("quizlink", autoApproval ? "https://promo.example/sq/" + code.toLowerCase(Locale.US) : "");
        return offer;
    }

    /** The scheme a request names by "schemeid" (or "proschemeid"), else by "schemecode". */
    private static JsonObject scheme(ApiServer.Store store, ApiServer.Request request) {
        String id = request.string("schemeid").isEmpty() ? request.string("proschemeid") : request.string("schemeid");
        for (JsonObject offer : store.records("offers")) {
            if ((!id.isEmpty() && id.equals(ApiServer.text(offer, "schemeid")))
                    || (id.isEmpty() && request.string("schemecode").equalsIgnoreCase(ApiServer.text(offer, "schemecode"))))
                return offer;
        }
        return null;
    }

    private static String key(ApiServer.Request request, JsonObject offer) {
        return request.deviceId() + "/" + ApiServer.text(offer, "schemeid");
    }

    /** The offer the user holds as accepted, or null. */
    private static JsonObject acceptedOffer(ApiServer.Store store, ApiServer.Request request) {
        for (JsonObject offer : store.records("offers")) {
            JsonObject enrolment = store.table("enrolments").get(key(request, offer));
            if (enrolment != null && "accepted".equals(ApiServer.text(enrolment, "status")))
                return offer;
        }
        return null;
    }

    /** Every scheme with this user's state of it: requested, accepted, paid out, deals claimed. */
    private static JsonObject allOffers(ApiServer.Store store, ApiServer.Request request) {
        JsonArray list = new JsonArray();
        for (JsonObject offer : store.records("offers")) {
            JsonObject item = offer.deepCopy();
            JsonObject enrolment = store.table("enrolments").get(key(request, offer));
            String status = enrolment == null ? "" : ApiServer.text(enrolment, "status");
            item.addProperty("isrequested", !status.isEmpty());
            item.addProperty("isaccepted", "accepted".equals(status));
            item.addProperty("isrejected", "rejected".equals(status));
            item.addProperty("paymentdone", enrolment != null && enrolment.has("claimedon"));
            JsonObject claim = store.table("dealclaims").get(key(request, offer));
            item.addProperty("dealcount", claim == null ? 0 : claim.get("count").getAsInt());
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", list.size() == 0 ? "No offers yet" : "");
        data.add("offerdetails", list);
        return ApiServer.ok(data);
    }

    /** The accepted offer; an empty one when the user holds none. */
    private static JsonObject myOffer(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = acceptedOffer(store, request);
        JsonObject data = new JsonObject();
        data.add("offerdetails", offer == null ? new JsonObject() : offer.deepCopy());
        return ApiServer.ok(data);
    }

    private static JsonObject offerDetails(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = scheme(store, request);
        if (offer == null)
            return ApiServer.fail("No such offer");
        boolean enrolled = store.table("enrolments").containsKey(key(request, offer));
        JsonObject data = new JsonObject();
        data.addProperty("offerdetailhtml", ApiServer.text(offer, "offerdetailhtml"));
        data.addProperty("isautoapproval", offer.get("isautoapproval").getAsBoolean());
        data.addProperty("quizlink", ApiServer.text(offer, "quizlink"));
        // An offer can be requested once, and not while another offer is active.
        data.addProperty("isbuttonvisible", offer.get("isacceptancerequired").getAsBoolean() && !enrolled
                && acceptedOffer(store, request) == null);
        data.addProperty("message", "");
        return ApiServer.ok(data);
    }

    /** Records the request; a scheme without a quiz is accepted at once. */
    private static JsonObject enrol(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = scheme(store, request);
        if (offer == null)
            return ApiServer.fail("No such offer");
        if (store.table("enrolments").containsKey(key(request, offer)))
            return ApiServer.fail("You have already requested this offer");
        if (acceptedOffer(store, request) != null)
            return ApiServer.fail("Another offer is active");
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("deviceid", request.deviceId());
        enrolment.addProperty("schemeid", ApiServer.text(offer, "schemeid"));
        enrolment.addProperty("status", offer.get("isautoapproval").getAsBoolean() ? "requested" : "accepted");
        enrolment.addProperty("requestedon", ApiServer.now());
        store.table("enrolments").put(key(request, offer), enrolment);
        return message("Your request for " + ApiServer.text(offer, "schemename") + " is sent");
    }

    /** The quiz was passed: a requested auto-approval scheme becomes accepted. */
    private static JsonObject acceptAutoApproval(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = scheme(store, request);
        if (offer == null || !offer.get("isautoapproval").getAsBoolean())
            return ApiServer.fail("This offer is not approved by quiz");
        JsonObject enrolment = store.table("enrolments").get(key(request, offer));
        if (enrolment == null)
            return ApiServer.fail("Request the offer first");
        enrolment.addProperty("status", "accepted");
        enrolment.addProperty("parentcardid", request.string("parentcardid"));
        return message(ApiServer.text(offer, "schemename") + " is active");
    }

    // ---- referrals ----

    /** The cards of the people who joined with the user's referral code, one per person. */
    private static List<JsonObject> referredCards(ApiServer.Store store, ApiServer.Request request) {
        String parentCardId = ApiServer.callerParentCardId(store, request);
        String code = "";
        for (JsonObject card : store.records("cards")) {
            if (!parentCardId.isEmpty() && parentCardId.equals(ApiServer.text(card, "parentcardid"))
                    && !ApiServer.text(card, "referralcode").isEmpty())
                code = ApiServer.text(card, "referralcode");
        }
        Map<String, JsonObject> people = new LinkedHashMap<>();
        for (JsonObject card : store.records("cards")) {
            if (!code.isEmpty() && code.equalsIgnoreCase(ApiServer.text(card, "referralby")))
                people.putIfAbsent(ApiServer.text(card, "parentcardid"), card);
        }
        return new ArrayList<>(people.values());
    }

    private static JsonObject referralCount(ApiServer.Store store, ApiServer.Request request) {
        int valid = 0, junk = 0, deleted = 0;
        for (JsonObject card : referredCards(store, request)) {
            if (flag(card, "isdeleted"))
                deleted++;
            else if (flag(card, "isjunk"))
                junk++;
            else
                valid++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalcount", valid);
        data.addProperty("junkcardcount", junk);
        data.addProperty("deletedcount", deleted);
        JsonObject offer = acceptedOffer(store, request);
        if (offer != null) {
            int target = offer.get("target").getAsInt();
            boolean claimed = store.table("enrolments").get(key(request, offer)).has("claimedon");
            data.addProperty("schemeid", ApiServer.text(offer, "schemeid"));
            data.addProperty("schemecode", ApiServer.text(offer, "schemecode"));
            data.addProperty("schemename", ApiServer.text(offer, "schemename"));
            data.addProperty("outoff", String.valueOf(target));
            data.addProperty("achivementdone", valid >= target);
            data.addProperty("paymentdone", claimed);
            data.addProperty("isredeemofferenabled", valid >= target && !claimed);
        }
        data.addProperty("message", valid + junk + deleted == 0 ? "No one has joined with your code yet" : "");
        return data;
    }

    /** The active offer is paid out once its target is reached. */
    private static JsonObject claimOffer(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = scheme(store, request);
        if (offer == null || offer != acceptedOffer(store, request))
            return ApiServer.fail("This offer is not active");
        JsonObject count = referralCount(store, request);
        if (!count.get("isredeemofferenabled").getAsBoolean())
            return ApiServer.fail(count.get("paymentdone").getAsBoolean() ? "This offer is already claimed"
                    : "Refer " + offer.get("target").getAsInt() + " friends to claim this offer");
        store.table("enrolments").get(key(request, offer)).addProperty("claimedon", ApiServer.now());
        return message("Your claim for " + ApiServer.text(offer, "schemename") + " is received");
    }

    /** A page of the referred people ("pagesize", "pagenumber" from 1), optionally by name. */
    private static JsonObject referrals(ApiServer.Store store, ApiServer.Request request, String search) {
        JsonObject query = request.json();
        int size = query.has("pagesize") ? query.get("pagesize").getAsInt() : 50;
        int page = query.has("pagenumber") ? query.get("pagenumber").getAsInt() : 1;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject card : referredCards(store, request)) {
            String name = (ApiServer.text(card, "name") + " " + ApiServer.text(card, "lastname")).toLowerCase(Locale.US);
            if (name.contains(search.trim().toLowerCase(Locale.US)))
                found.add(card);
        }
        JsonArray cards = new JsonArray();
        for (int i = Math.max(page - 1, 0) * size; i < found.size() && cards.size() < size; i++) {
            cards.add(summary(store, found.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", found.isEmpty() ? "No referred users found" : "");
        data.add("cards", cards);
        return ApiServer.ok(data);
    }

    /**
     * A person as a list row (CardSummary): the card under "_id", numbers and e-mails joined by
     * commas, and the counts of the person's personal and business cards.
     */
    private static JsonObject summary(ApiServer.Store store, JsonObject card) {
        JsonObject row = card.deepCopy();
        row.addProperty("_id", ApiServer.text(card, "cardid"));
        row.addProperty("cardnumbers", joined(card, "cardnumbers", "number"));
        row.addProperty("cardemails", joined(card, "cardemails", "email"));
        int personal = 0, business = 0;
        for (JsonObject other : store.records("cards")) {
            if (ApiServer.text(card, "parentcardid").equals(ApiServer.text(other, "parentcardid"))) {
                if ("personal".equals(ApiServer.text(other, "cardtype")))
                    personal++;
                else
                    business++;
            }
        }
        row.addProperty("personalprocess", personal);
        row.addProperty("bizprocess", business);
        row.addProperty("verifiedbiz", 0);
        row.addProperty("isfavourite", 0);
        row.addProperty("ismycard", "false");
        row.addProperty("ismycontact", "false");
        return row;
    }

    private static String joined(JsonObject card, String listKey, String key) {
        StringBuilder joined = new StringBuilder();
        JsonElement list = card.get(listKey);
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                String value = item.isJsonObject() ? ApiServer.text(item.getAsJsonObject(), key) : item.getAsString();
                if (!value.isEmpty())
                    joined.append(joined.length() > 0 ? "," : "").append(value);
            }
        }
        return joined.toString();
    }

    // ---- deals ----

    /** One more claim of a deal; "count" is the number the app knew of. */
    private static JsonObject claimDeal(ApiServer.Store store, ApiServer.Request request) {
        JsonObject offer = scheme(store, request);
        if (offer == null)
            return ApiServer.fail("No such deal");
        JsonObject claim = store.table("dealclaims").computeIfAbsent(key(request, offer), k -> new JsonObject());
        int known = request.json().has("count") ? request.json().get("count").getAsInt() : 0;
        int count = Math.max(known, claim.has("count") ? claim.get("count").getAsInt() : 0) + 1;
        claim.addProperty("count", count);
        claim.addProperty("claimedon", ApiServer.now());
        return message(ApiServer.text(offer, "schemename") + " claimed " + count + (count == 1 ? " time" : " times"));
    }

    /** A scan of "pro-CODE": refused ("0") once the user has claimed the deal. */
    private static JsonObject promoScan(ApiServer.Store store, ApiServer.Request request) {
        String code = request.string("data").replaceFirst("^pro-", "");
        for (JsonObject offer : store.records("offers")) {
            if (code.equalsIgnoreCase(ApiServer.text(offer, "schemecode"))) {
                if (store.table("dealclaims").containsKey(key(request, offer)))
                    return ApiServer.fail("You have already claimed this deal");
                JsonObject scan = new JsonObject();
                scan.addProperty("code", code);
                scan.addProperty("type", request.string("type"));
                scan.addProperty("scannedon", ApiServer.now());
                store.table("promoscans").put(store.newId(), scan);
                return message("Scan recorded");
            }
        }
        return ApiServer.fail("Unknown promo code");
    }

    // ---- native contacts ----

    /** The uploaded file: a gzip of a tar holding one JSON array of contacts. */
    private static JsonObject nativeUpload(ApiServer.Store store, ApiServer.Request request) {
        ApiServer.UploadedFile file = request.file("nativecontactfile");
        if (file == null)
            return ApiServer.fail("No contact file");
        JsonArray contacts;
        try {
            contacts = new JsonParser().parse(firstTarEntry(new GZIPInputStream(new ByteArrayInputStream(file.content)))).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            return ApiServer.fail("The contact file cannot be read");
        }
        for (JsonElement contact : contacts) {
            JsonObject record = contact.getAsJsonObject().deepCopy();
            record.addProperty("deviceid", request.deviceId());
            store.table("nativecontacts").put(request.deviceId() + "/" + ApiServer.text(record, "contactid"), record);
        }
        return message(contacts.size() + " contacts synced");
    }

    /** The text of a tar's first entry: a 512-byte header (size in octal at 124) then the data. */
    private static String firstTarEntry(InputStream in) throws IOException {
        byte[] tar = ApiServer.readAll(in);
        int size = Integer.parseInt(new String(tar, 124, 12, StandardCharsets.US_ASCII).trim().replace("\0", ""), 8);
        return new String(tar, 512, size, StandardCharsets.UTF_8);
    }

    private static JsonObject nativeFavourite(ApiServer.Store store, ApiServer.Request request) {
        JsonArray numbers = request.json().has("numbers") ? request.json().getAsJsonArray("numbers") : new JsonArray();
        if (numbers.size() == 0)
            return ApiServer.fail("No contact given");
        boolean set = "set".equals(request.string("action"));
        for (JsonElement number : numbers) {
            String contactId = ApiServer.text(number.getAsJsonObject(), "contactid");
            JsonObject contact = store.table("nativecontacts").get(request.deviceId() + "/" + contactId);
            if (contact != null)
                contact.addProperty("isfavourite", set);
        }
        return message(set ? "Added to favourites" : "Removed from favourites");
    }

    /** Native card ids are "NativeContactRawID" + the contact id. */
    private static JsonObject deleteNative(ApiServer.Store store, ApiServer.Request request) {
        JsonArray ids = request.json().has("nativecardids") ? request.json().getAsJsonArray("nativecardids") : new JsonArray();
        int deleted = 0;
        for (JsonElement id : ids) {
            String contactId = id.getAsString().replaceFirst("^NativeContactRawID", "");
            if (store.table("nativecontacts").remove(request.deviceId() + "/" + contactId) != null)
                deleted++;
        }
        return message(deleted + " contacts deleted");
    }
}
