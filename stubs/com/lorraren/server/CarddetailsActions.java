// Stands in for the API server's card-detail actions (part "carddetails"): a person's cards by
// parent card id, blocking a person, undoing a card share, the default card, deleting a card and
// the corporate e-mail domain check. Answers are computed from the server's tables: "cards" (card
// records in the app's Card shape: cardid, parentcardid, cardtype, visibility, isdefault...),
// "blocks", "cardshares" and "companies" (records with a "domainname").
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

final class CarddetailsActions {

    private CarddetailsActions() {
    }

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;
        // Visible cards only (public or shared with the caller); the "all" form, used for a
        // pending request, gives every card the person holds.
        server.register("getcarddetailsbyparentcardid", request -> cardsOf(store, request, false));
        server.register("getallcarddetailsbyparentcardid", request -> cardsOf(store, request, true));
        server.register("blockcard", request -> block(store, request));
        server.register("undosharecardrequest", request -> undoShare(store, request));
        server.register("setasdefaultcard", request -> setDefault(store, request));
        server.register("deletecard", request -> delete(store, request));
        server.register("checkemaildomain", request -> checkDomain(store, request));
    }

    private static JsonObject cardsOf(ApiServer.Store store, ApiServer.Request request, boolean all) {
        String parentCardId = request.string("parentcardid");
        if (parentCardId.isEmpty())
            return ApiServer.fail("parentcardid is required");
        JsonArray cards = new JsonArray();
        for (JsonObject card : store.records("cards")) {
            if (!parentCardId.equals(ApiServer.text(card, "parentcardid")) || flag(card, "isdeleted", false))
                continue;
            boolean shared = isShared(store, request.deviceId(), ApiServer.text(card, "cardid"));
            if (all || flag(card, "visibility", true) || shared) {
                JsonObject copy = card.deepCopy();
                copy.addProperty("isCardShared", shared);
                cards.add(copy);
            }
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        if (cards.size() == 0)
            data.addProperty("message", "No card found");
        return ApiServer.ok(data);
    }

    private static JsonObject block(ApiServer.Store store, ApiServer.Request request) {
        String cardId = request.string("cardid");
        if (findCard(store, cardId) == null && !hasParent(store, cardId))
            return ApiServer.fail("No such card");
        String key = request.deviceId() + ":" + cardId;
        if (store.table("blocks").containsKey(key))
            return ApiServer.fail("Card is already blocked");
        JsonObject block = new JsonObject();
        block.addProperty("deviceid", request.deviceId());
        block.addProperty("cardid", cardId);
        block.addProperty("blockedon", ApiServer.now());
        store.table("blocks").put(key, block);
        return message("Card blocked");
    }

    private static JsonObject undoShare(ApiServer.Store store, ApiServer.Request request) {
        String cardId = request.string("requestedcardid");
        String parentCardId = request.string("requestedparentcardid");
        Map<String, JsonObject> shares = store.table("cardshares");
        boolean removed;
        synchronized (shares) {
            removed = shares.values().removeIf(share -> request.deviceId().equals(ApiServer.text(share, "deviceid"))
                    && (cardId.equals(ApiServer.text(share, "cardid"))
                    || (!parentCardId.isEmpty() && parentCardId.equals(ApiServer.text(share, "parentcardid")))));
        }
        if (!removed)
            return ApiServer.fail("This card is not shared with you");
        return message("Card unshared");
    }

    private static JsonObject setDefault(ApiServer.Store store, ApiServer.Request request) {
        JsonObject card = findCard(store, request.string("cardid"));
        if (card == null)
            return ApiServer.fail("No such card");
        String parentCardId = ApiServer.text(card, "parentcardid");
        for (JsonObject other : store.records("cards")) {
            if (parentCardId.equals(ApiServer.text(other, "parentcardid")))
                other.addProperty("isdefault", other == card);
        }
        return message("Default card set");
    }

    private static JsonObject delete(ApiServer.Store store, ApiServer.Request request) {
        String cardId = request.string("cardid");
        Map<String, JsonObject> cards = store.table("cards");
        synchronized (cards) {
            if (!cards.values().removeIf(card -> cardId.equals(ApiServer.text(card, "cardid"))))
                return ApiServer.fail("No such card");
        }
        return message("Card deleted");
    }

    /** An address is public unless a stored company claims its domain. */
    private static JsonObject checkDomain(ApiServer.Store store, ApiServer.Request request) {
        String email = request.string("email");
        int at = email.lastIndexOf('@');
        if (at < 0)
            return ApiServer.fail("Invalid email");
        String domain = email.substring(at + 1).toLowerCase(Locale.US);
        boolean isPublic = true;
        for (JsonObject company : store.records("companies")) {
            if (domain.equalsIgnoreCase(ApiServer.text(company, "domainname")))
                isPublic = false;
        }
        JsonObject data = new JsonObject();
        data.addProperty("ispublic", isPublic);
        return ApiServer.ok(data);
    }

    private static boolean isShared(ApiServer.Store store, String deviceId, String cardId) {
        for (JsonObject share : store.records("cardshares")) {
            if (deviceId.equals(ApiServer.text(share, "deviceid")) && cardId.equals(ApiServer.text(share, "cardid")))
                return true;
        }
        return false;
    }

    private static JsonObject findCard(ApiServer.Store store, String cardId) {
        for (JsonObject card : store.records("cards")) {
            if (!cardId.isEmpty() && cardId.equals(ApiServer.text(card, "cardid")))
                return card;
        }
        return null;
    }

    private static boolean hasParent(ApiServer.Store store, String parentCardId) {
        for (JsonObject card : store.records("cards")) {
            if (!parentCardId.isEmpty() && parentCardId.equals(ApiServer.text(card, "parentcardid")))
                return true;
        }
        return false;
    }

    private static boolean flag(JsonObject card, String key, boolean absent) {
        JsonElement value = card.get(key);
        return value == null || value.isJsonNull() ? absent : Boolean.parseBoolean(value.getAsString());
    }

    private static JsonObject message(String text) {
        JsonObject data = new JsonObject();
        data.addProperty("message", text);
        return ApiServer.ok(data);
    }
}
