// Stands in for the API server's card-detail actions (part "carddetails"): a person's cards (the
// visible ones, or all of them for a pending request), blocking a person, giving up a card shared
// with the caller or a request for one, the default card, deleting a card and the corporate e-mail
// domain check. Answers are computed from the server's tables: "cards" (the app's Card shape:
// cardid, parentcardid, cardtype, visibility, isdefault...), "devices" (parentcardid: whose device
// it is), "blocks", "cardshares" (cardid, parentcardid of the owner, sharedwith), "sharerequests"
// (as NotificationsActions keeps them) and "companies" (domainname).
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import static com.lorraren.server.ApiServer.message;

final class CarddetailsActions {

    private CarddetailsActions() {
    }

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;
        server.register("getcarddetailsbyparentcardid", request -> cardsOf(store, request, false));
        server.register("getallcarddetailsbyparentcardid", request -> cardsOf(store, request, true));
        server.register("blockcard", request -> block(store, request));
        server.register("undosharecardrequest", request -> undoShare(store, request));
        server.register("setasdefaultcard", request -> setDefault(store, request));
        server.register("deletecard", request -> delete(store, request));
        server.register("checkemaildomain", request -> checkDomain(store, request));
    }

    /** What a private card not shared with the caller keeps back: all but its header and numbers. */
    private static final String[] PRIVATE_DETAILS = {"cardemails", "address", "sociallinks", "portfolio", "customfields",
            "aboutyourbusiness", "about", "skills", "birthdate", "bloodgroup", "emergencyno", "emergencyname", "skypeid",
            "website", "landlinenumber", "faxnumber", "anniversary", "notes"};

    /**
     * The person's cards, each marked whether it is shared with the caller; another person's
     * private cards not shared with the caller without their private details, unless all are asked.
     */
    private static JsonObject cardsOf(ApiServer.Store store, ApiServer.Request request, boolean all) {
        String parentCardId = request.string("parentcardid");
        if (parentCardId.isEmpty())
            return ApiServer.fail("parentcardid is required");
        JsonArray cards = cardsOf(store, request, parentCardId, all);
        if (cards.size() == 0)
            return ApiServer.fail("No card found");
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return ApiServer.ok(data);
    }

    /** The person's cards as the answer above gives them; the search by LorraRen id gives them too. */
    static JsonArray cardsOf(ApiServer.Store store, ApiServer.Request request, String parentCardId, boolean all) {
        JsonArray cards = new JsonArray();
        for (JsonObject card : store.records("cards")) {
            if (!parentCardId.equals(ApiServer.text(card, "parentcardid")) || Boolean.parseBoolean(ApiServer.text(card, "isdeleted")))
                continue;
            String me = ApiServer.callerParentCardId(store, request);
            boolean shared = isShared(store, me, ApiServer.text(card, "cardid"));
            JsonObject copy = card.deepCopy();
            if (!all && !shared && !me.equals(parentCardId) && ApiServer.text(card, "visibility").equals("false"))
                for (String key : PRIVATE_DETAILS)
                    copy.remove(key);
            copy.addProperty("isCardShared", shared);
            cards.add(copy);
        }
        return cards;
    }

    private static JsonObject block(ApiServer.Store store, ApiServer.Request request) {
        String cardId = request.string("cardid");
        if (!store.table("cards").containsKey(cardId) && !hasParent(store, cardId))
            return ApiServer.fail("No such card");
        String key = ApiServer.callerParentCardId(store, request) + ":" + cardId;
        if (store.table("blocks").containsKey(key))
            return ApiServer.fail("Card is already blocked");
        JsonObject block = new JsonObject();
        block.addProperty("blockedby", ApiServer.callerParentCardId(store, request));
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
            removed = shares.values().removeIf(share -> ApiServer.callerParentCardId(store, request).equals(ApiServer.text(share, "sharedwith"))
                    && (cardId.equals(ApiServer.text(share, "cardid"))
                    || (!parentCardId.isEmpty() && parentCardId.equals(ApiServer.text(share, "parentcardid")))));
        }
        for (JsonObject shareRequest : store.records("sharerequests")) {
            if (ApiServer.callerParentCardId(store, request).equals(ApiServer.text(shareRequest, "requesterparentcardid"))
                    && cardId.equals(ApiServer.text(shareRequest, "requestedcardid")) && "pending".equals(ApiServer.text(shareRequest, "status"))) {
                shareRequest.addProperty("status", "revoked");
                removed = true;
            }
        }
        if (!removed)
            return ApiServer.fail("This card is not shared with you");
        return message("Card unshared");
    }

    private static JsonObject setDefault(ApiServer.Store store, ApiServer.Request request) {
        JsonObject card = store.table("cards").get(request.string("cardid"));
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
        if (store.table("cards").remove(request.string("cardid")) == null)
            return ApiServer.fail("No such card");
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

    static boolean isShared(ApiServer.Store store, String me, String cardId) {
        for (JsonObject share : store.records("cardshares")) {
            if (me.equals(ApiServer.text(share, "sharedwith")) && cardId.equals(ApiServer.text(share, "cardid")))
                return true;
        }
        return false;
    }

    private static boolean hasParent(ApiServer.Store store, String parentCardId) {
        for (JsonObject card : store.records("cards")) {
            if (!parentCardId.isEmpty() && parentCardId.equals(ApiServer.text(card, "parentcardid")))
                return true;
        }
        return false;
    }
}
