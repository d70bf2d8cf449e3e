// Part of the stand-in for the app's API server (see ApiServer): the actions of the notification
// centre, the company directory and people you may know, answered from what the server stores.
//
// Tables read and written here (records are JSON objects; key in brackets):
//   devices [deviceid]            "parentcardid": whose device it is (the caller of every action is
//                                 ApiServer.callerParentCardId: the signed-up user's, else this)
//   cards [cardid]                the stored cards (Card's JSON names: parentcardid, lmd, companyid...)
//   notifications [_id]           system notifications waiting for a user: parentcardid (to whom),
//                                 notificationtype, data (JSON text), notificationdatetime,
//                                 issynconmobile, received
//   displaynotifications [id]     what a user's notification centre shows: the app's display row
//                                 plus "owner"
//   sharerequests [_id]           card access requests: requesterparentcardid, requestedcardid,
//                                 requestedparentcardid, message, status (pending/accepted/rejected,
//                                 or revoked by CarddetailsActions)
//   cardshares [_id]              granted access, as CarddetailsActions reads it: deviceid and
//                                 sharedwith (whose device), cardid, parentcardid (the card's)
//   mycontacts [deviceid|cardid]  cards a device saved as contacts (DialerActions): deviceid, cardid
//   companies [_id], offices [_id] (with companyid), as GroupsActions keeps them
//   ymkignored [owner:parentcardid]
//   blocks [parentcardid:cardid or parentcardid:number] blocked cards (as blockcard keeps them,
//                                 under the caller's parent card id) and numbers
// A device's notification settings are kept on its device record ("settings").
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.lorraren.server.ApiServer.flag;
import static com.lorraren.server.ApiServer.messageData;
import static com.lorraren.server.ApiServer.strings;

public class NotificationsActions {

    static void register(ApiServer server) {
        server.register("getsystemnotificationbylmd", request -> systemNotifications(server, request));
        server.register("setsystemnotificationreceived", request -> notificationReceived(server, request));
        server.register("setdisplaynotification", request -> setDisplayNotification(server, request));
        server.register("deletedisplaynotification", request -> deleteDisplayNotifications(server, request));
        server.register("deletealldisplaynotification", request -> deleteDisplayNotifications(server, request));
        server.register("setasviewnotification", request -> viewNotifications(server, request));
        server.register("acceptsharecardrequest", request -> answerShareRequest(server, request, true));
        server.register("rejectsharecardrequest", request -> answerShareRequest(server, request, false));
        server.register("getlatestcards", request -> latestCards(server, request));
        server.register("getcompanies", request -> companies(server, request));
        server.register("getoffices", request -> offices(server, request));
        server.register("getemployee", request -> employees(server, request));
        server.register("searchemployee", request -> searchEmployees(server, request));
        server.register("getpeopleyoumayknownew", request -> peopleYouMayKnow(server, request));
        server.register("peopleyoumayknowignore", request -> ignorePeople(server, request));
        server.register("getremainingfriendrequestcount", request -> remainingRequests(server, request));
        server.register("getmycontactcarddetails", request -> contactCards(server, request));
        server.register("getcarddetailsbycardid", request -> cardsById(server, request));
        server.register("getmutualfriendscountbyids", request -> mutualCounts(server, request));
        server.register("setmobilesetting", request -> mobileSettings(server, request));
        server.register("blockcontact", request -> blockContact(server, request, true));
        server.register("unblockcontact", request -> blockContact(server, request, false));
        server.register("unblockcard", request -> unblockCard(server, request));
    }

    /** Friend requests a user may send in one day. */
    static final int FRIEND_REQUESTS_PER_DAY = 25;

    // ---- for the actions of other parts ----

    /**
     * Leaves a system notification for a user; the app fetches it with getsystemnotificationbylmd.
     */
    public static void post(ApiServer server, String toParentCardId, String type, JsonObject data) {
        JsonObject notification = new JsonObject();
        String id = server.store.newId();
        notification.addProperty("_id", id);
        notification.addProperty("parentcardid", toParentCardId);
        notification.addProperty("notificationtype", type);
        notification.addProperty("data", data.toString());
        notification.addProperty("notificationdatetime", ApiServer.now());
        notification.addProperty("issynconmobile", true);
        notification.addProperty("received", false);
        server.store.table("notifications").put(id, notification);
    }

    /**
     * A request of the caller's for access to a card (what multisharecard sends for each card):
     * stored as pending, and the card's owner gets a "sharecardrequest" notification.
     */
    public static void requestCard(ApiServer server, String requesterParentCardId, String requestedCardId,
                                   String requestedParentCardId, String message) {
        JsonObject shareRequest = new JsonObject();
        String id = server.store.newId();
        shareRequest.addProperty("_id", id);
        shareRequest.addProperty("requesterparentcardid", requesterParentCardId);
        shareRequest.addProperty("requestedcardid", requestedCardId);
        shareRequest.addProperty("requestedparentcardid", requestedParentCardId);
        shareRequest.addProperty("message", message);
        shareRequest.addProperty("status", "pending");
        shareRequest.addProperty("createdon", ApiServer.now());
        server.store.table("sharerequests").put(id, shareRequest);

        JsonObject data = new JsonObject();
        data.addProperty("requesterparentcardid", requesterParentCardId);
        data.addProperty("requestedmycardid", requestedCardId);
        data.addProperty("message", message);
        post(server, requestedParentCardId, "sharecardrequest", data);
    }

    // ---- notifications ----

    /** The caller's notifications not yet acknowledged, oldest first. */
    private static JsonObject systemNotifications(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        JsonArray notifications = new JsonArray();
        for (JsonObject notification : server.store.records("notifications")) {
            if (me.equals(ApiServer.text(notification, "parentcardid")) && !notification.get("received").getAsBoolean())
                notifications.add(notification.deepCopy());
        }
        return ApiServer.ok(notifications);
    }

    private static JsonObject notificationReceived(ApiServer server, ApiServer.Request request) {
        JsonObject notification = server.store.table("notifications").get(request.string("notificationid"));
        if (notification == null || !server.callerParentCardId(request).equals(ApiServer.text(notification, "parentcardid")))
            return ApiServer.fail("No such notification.");
        notification.addProperty("received", true);
        return ApiServer.ok(messageData("Notification received."));
    }

    private static JsonObject setDisplayNotification(ApiServer server, ApiServer.Request request) {
        JsonObject row = request.json().deepCopy();
        String id = ApiServer.text(row, "notificationid");
        if (id.isEmpty())
            return ApiServer.fail("The notification has no id.");
        row.addProperty("owner", server.callerParentCardId(request));
        server.store.table("displaynotifications").put(id, row);
        return ApiServer.ok(messageData("Notification saved."));
    }

    /** One id or a list of them; the caller's rows among them are deleted. */
    private static JsonObject deleteDisplayNotifications(ApiServer server, ApiServer.Request request) {
        List<JsonObject> rows = ownRows(server, request);
        if (rows.isEmpty())
            return ApiServer.fail("No such notification.");
        for (JsonObject row : rows)
            server.store.table("displaynotifications").remove(ApiServer.text(row, "notificationid"));
        return ApiServer.ok(messageData(rows.size() + " notification(s) deleted."));
    }

    private static JsonObject viewNotifications(ApiServer server, ApiServer.Request request) {
        List<JsonObject> rows = ownRows(server, request);
        for (JsonObject row : rows)
            row.addProperty("isViewed", "true");
        return ApiServer.ok(messageData(rows.size() + " notification(s) viewed."));
    }

    private static List<JsonObject> ownRows(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        List<JsonObject> rows = new ArrayList<>();
        for (String id : strings(request.json().get("notificationid"))) {
            JsonObject row = server.store.table("displaynotifications").get(id);
            if (row != null && me.equals(ApiServer.text(row, "owner")))
                rows.add(row);
        }
        return rows;
    }

    /**
     * The pending request of the requester for one of the caller's cards is granted or refused;
     * the requester is told with an "acceptcardrequest" or "rejectcardrequest" notification.
     */
    private static JsonObject answerShareRequest(ApiServer server, ApiServer.Request request, boolean accept) {
        String me = server.callerParentCardId(request);
        String requester = request.string("requesterparentcardid");
        String cardId = request.string("requestedmycardid");
        JsonObject pending = null;
        for (JsonObject shareRequest : server.store.records("sharerequests")) {
            if (requester.equals(ApiServer.text(shareRequest, "requesterparentcardid"))
                    && cardId.equals(ApiServer.text(shareRequest, "requestedcardid"))
                    && me.equals(ApiServer.text(shareRequest, "requestedparentcardid"))
                    && "pending".equals(ApiServer.text(shareRequest, "status")))
                pending = shareRequest;
        }
        if (pending == null)
            return ApiServer.fail("This request is no longer available.");
        pending.addProperty("status", accept ? "accepted" : "rejected");
        if (accept) {
            for (JsonObject device : server.store.records("devices")) {
                if (!requester.equals(MiscActions.ownerOf(server.store, ApiServer.text(device, "deviceid"))))
                    continue;
                JsonObject share = new JsonObject();
                String id = server.store.newId();
                share.addProperty("_id", id);
                share.addProperty("deviceid", ApiServer.text(device, "deviceid"));
                share.addProperty("sharedwith", requester);
                share.addProperty("cardid", cardId);
                share.addProperty("parentcardid", me);
                server.store.table("cardshares").put(id, share);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("requesterparentcardid", requester);
        data.addProperty("requestedcardid", cardId);
        post(server, requester, accept ? "acceptcardrequest" : "rejectcardrequest", data);
        return ApiServer.ok(messageData(accept ? "Request accepted." : "Request rejected."));
    }

    /**
     * Cards changed after the given lmd that the caller holds: its own, its contacts' and those
     * shared with it.
     */
    private static JsonObject latestCards(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        String lmd = request.string("lmd");
        Set<String> contacts = contactsOf(server, me);
        Set<String> shared = new HashSet<>();
        for (JsonObject share : server.store.records("cardshares")) {
            if (request.deviceId().equals(ApiServer.text(share, "deviceid")))
                shared.add(ApiServer.text(share, "cardid"));
        }
        JsonArray cards = new JsonArray();
        for (JsonObject card : server.store.records("cards")) {
            String parent = ApiServer.text(card, "parentcardid");
            boolean held = parent.equals(me) || contacts.contains(parent) || shared.contains(ApiServer.text(card, "cardid"));
            if (held && ApiServer.text(card, "lmd").compareTo(lmd) > 0)
                cards.add(card.deepCopy());
        }
        return cardsAnswer(cards);
    }

    // ---- company directory ----

    /** The companies the caller has a card in, with their employee counts. */
    private static JsonObject companies(ApiServer server, ApiServer.Request request) {
        Set<String> ids = companyIdsOf(server, server.callerParentCardId(request));
        JsonArray companies = new JsonArray();
        for (JsonObject company : server.store.records("companies")) {
            String id = ApiServer.text(company, "_id");
            if (ids.contains(id)) {
                JsonObject row = company.deepCopy();
                row.addProperty("totalemployee", String.valueOf(employeesOf(server, id, "").size()));
                companies.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.add("companylist", companies);
        return ApiServer.ok(data);
    }

    private static JsonObject offices(ApiServer server, ApiServer.Request request) {
        String companyId = request.string("companyid");
        if (!companyIdsOf(server, server.callerParentCardId(request)).contains(companyId))
            return ApiServer.fail("You are not a member of this company.");
        JsonArray offices = new JsonArray();
        for (JsonObject office : server.store.records("offices")) {
            if (companyId.equals(ApiServer.text(office, "companyid"))) {
                JsonObject row = office.deepCopy();
                row.addProperty("officeid", ApiServer.text(office, "_id"));
                row.addProperty("totalemployee", String.valueOf(employeesOf(server, companyId, ApiServer.text(office, "_id")).size()));
                offices.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.add("officelist", offices);
        return ApiServer.ok(data);
    }

    /** One page of an office's employees by name; pages count from 1. */
    private static JsonObject employees(ApiServer server, ApiServer.Request request) {
        List<JsonObject> employees = employeesOf(server, request.string("companyid"), request.string("officeid"));
        int pageSize = Integer.parseInt(request.string("pagesize"));
        int from = (Integer.parseInt(request.string("pagenumber")) - 1) * pageSize;
        JsonArray cards = new JsonArray();
        for (int i = from; i < employees.size() && i < from + pageSize; i++)
            cards.add(employees.get(i).deepCopy());
        return cardsAnswer(cards);
    }

    /**
     * Employees whose name, designation or department holds the text, in the companies named (one
     * id or a list) or, when none is named, in all of the caller's companies; an office id narrows
     * it to that office.
     */
    private static JsonObject searchEmployees(ApiServer server, ApiServer.Request request) {
        Set<String> companyIds = new HashSet<>(strings(request.json().get("companyids")));
        if (companyIds.isEmpty())
            companyIds = companyIdsOf(server, server.callerParentCardId(request));
        String text = request.string("searchstring").trim().toLowerCase(Locale.US);
        JsonArray cards = new JsonArray();
        for (String companyId : companyIds) {
            for (JsonObject card : employeesOf(server, companyId, request.string("officeid"))) {
                String words = (ApiServer.text(card, "name") + " " + ApiServer.text(card, "lastname") + " "
                        + ApiServer.text(card, "designation") + " " + ApiServer.text(card, "department")).toLowerCase(Locale.US);
                if (words.contains(text))
                    cards.add(card.deepCopy());
            }
        }
        return cardsAnswer(cards);
    }

    /** Live corporate cards of a company (and office, when given), by name. */
    private static List<JsonObject> employeesOf(ApiServer server, String companyId, String officeId) {
        List<JsonObject> employees = new ArrayList<>();
        for (JsonObject card : server.store.records("cards")) {
            if (companyId.equals(ApiServer.text(card, "companyid"))
                    && (officeId.isEmpty() || officeId.equals(ApiServer.text(card, "officeid")))
                    && !flag(card, "isdeleted") && !flag(card, "ishistory"))
                employees.add(card);
        }
        employees.sort(Comparator.comparing(card -> (ApiServer.text(card, "name") + " " + ApiServer.text(card, "lastname")).toLowerCase(Locale.US)));
        return employees;
    }

    private static Set<String> companyIdsOf(ApiServer server, String parentCardId) {
        Set<String> ids = new HashSet<>();
        for (JsonObject card : server.store.records("cards")) {
            if (parentCardId.equals(ApiServer.text(card, "parentcardid")) && !ApiServer.text(card, "companyid").isEmpty()
                    && !flag(card, "isdeleted") && !flag(card, "ishistory"))
                ids.add(ApiServer.text(card, "companyid"));
        }
        return ids;
    }

    // ---- people you may know ----

    /**
     * Other users (their parent cards) the caller has neither saved nor ignored, most friends in
     * common first, a page at a time.
     */
    private static JsonObject peopleYouMayKnow(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        Set<String> contacts = contactsOf(server, me);
        List<JsonObject> people = new ArrayList<>();
        for (JsonObject card : server.store.records("cards")) {
            String parent = ApiServer.text(card, "parentcardid");
            if (!parent.equals(ApiServer.text(card, "cardid")) || parent.equals(me) || contacts.contains(parent)
                    || server.store.table("ymkignored").containsKey(me + ":" + parent))
                continue;
            Set<String> common = contactsOf(server, parent);
            common.retainAll(contacts);
            JsonObject person = new JsonObject();
            for (String key : new String[]{"parentcardid", "name", "middlename", "lastname", "salutation", "companyname", "pictureurl", "city"})
                person.addProperty(key, ApiServer.text(card, key));
            person.add("hastags", card.has("hastags") ? card.get("hastags").deepCopy() : new JsonArray());
            person.addProperty("commonfriends", common.size());
            people.add(person);
        }
        people.sort(Comparator.comparing((JsonObject person) -> -person.get("commonfriends").getAsInt())
                .thenComparing(person -> ApiServer.text(person, "name").toLowerCase(Locale.US)));
        int pageSize = request.json().get("pagesize").getAsInt();
        int from = (request.json().get("pagenumber").getAsInt() - 1) * pageSize;
        JsonArray page = new JsonArray();
        for (int i = from; i < people.size() && i < from + pageSize; i++)
            page.add(people.get(i));
        JsonObject data = new JsonObject();
        data.add("peopleyoumayknow", page);
        return ApiServer.ok(data);
    }

    private static JsonObject ignorePeople(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        List<String> ignored = strings(request.json().get("ignoreparentcardid"));
        for (String parent : ignored) {
            JsonObject row = new JsonObject();
            row.addProperty("owner", me);
            row.addProperty("parentcardid", parent);
            server.store.table("ymkignored").put(me + ":" + parent, row);
        }
        return ApiServer.ok(messageData(ignored.size() + " suggestion(s) ignored."));
    }

    /** The day's allowance less the requests the caller sent today. */
    private static JsonObject remainingRequests(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        String today = ApiServer.now().substring(0, 10);
        int sent = 0;
        for (JsonObject shareRequest : server.store.records("sharerequests")) {
            if (me.equals(ApiServer.text(shareRequest, "requesterparentcardid")) && ApiServer.text(shareRequest, "createdon").startsWith(today))
                sent++;
        }
        JsonObject data = messageData("");
        data.addProperty("remainingcount", Math.max(0, FRIEND_REQUESTS_PER_DAY - sent));
        return ApiServer.ok(data);
    }

    // ---- cards ----

    /** The cards of the people named (parent card ids, key "cardid") the caller may see, as list rows. */
    private static JsonObject contactCards(ApiServer server, ApiServer.Request request) {
        Set<String> parents = new HashSet<>(strings(request.json().get("cardid")));
        Set<String> mine = contactsOf(server, server.callerParentCardId(request));
        JsonArray cards = new JsonArray();
        for (JsonObject card : server.store.records("cards")) {
            if (parents.contains(ApiServer.text(card, "parentcardid")) && visible(server, request, card)) {
                Set<String> common = contactsOf(server, ApiServer.text(card, "parentcardid"));
                common.retainAll(mine);
                cards.add(summary(card, common.size()));
            }
        }
        return cardsAnswer(cards);
    }

    /**
     * A card as a list row (CardListResponse2.CardSummary): its id under "_id", and its first
     * number and email as plain text where the card holds lists.
     */
    private static JsonObject summary(JsonObject card, int commonFriends) {
        JsonObject row = new JsonObject();
        row.addProperty("_id", ApiServer.text(card, "cardid"));
        for (String key : new String[]{"parentcardid", "officeid", "name", "middlename", "lastname", "salutation", "companyname", "pictureurl"})
            row.addProperty(key, ApiServer.text(card, key));
        String number = first(card, "cardnumbers", "number");
        row.addProperty("cardnumbers", number);
        row.addProperty("callingnumber", number);
        row.addProperty("cardemails", first(card, "cardemails", "email"));
        row.addProperty("isdeleted", flag(card, "isdeleted"));
        row.addProperty("ishistory", flag(card, "ishistory"));
        row.addProperty("commonfriends", commonFriends);
        return row;
    }

    /** The named field of the first entry of a list on the card, "" when it has none. */
    static String first(JsonObject card, String list, String field) {
        JsonElement entries = card.get(list);
        if (entries == null || !entries.isJsonArray() || entries.getAsJsonArray().size() == 0)
            return "";
        JsonElement entry = entries.getAsJsonArray().get(0);
        return entry.isJsonObject() ? ApiServer.text(entry.getAsJsonObject(), field) : entry.getAsString();
    }

    private static JsonObject cardsById(ApiServer server, ApiServer.Request request) {
        JsonArray cards = new JsonArray();
        for (String cardId : strings(request.json().get("cardids"))) {
            JsonObject card = server.store.table("cards").get(cardId);
            if (card != null && visible(server, request, card))
                cards.add(card.deepCopy());
        }
        return cardsAnswer(cards);
    }

    /** For each person named, how many of the caller's contacts are theirs too. */
    private static JsonObject mutualCounts(ApiServer server, ApiServer.Request request) {
        Set<String> mine = contactsOf(server, server.callerParentCardId(request));
        JsonArray counts = new JsonArray();
        for (String parent : strings(request.json().get("parentcardids"))) {
            Set<String> common = contactsOf(server, parent);
            common.retainAll(mine);
            JsonObject count = new JsonObject();
            count.addProperty("parentcardid", parent);
            count.addProperty("commonfrineds", String.valueOf(common.size()));
            counts.add(count);
        }
        JsonObject data = new JsonObject();
        data.add("commonfriends", counts);
        return ApiServer.ok(data);
    }

    /**
     * As CarddetailsActions shows cards: the caller's own, public ones (visibility not false) and
     * those shared with the caller's device; never deleted ones.
     */
    static boolean visible(ApiServer server, ApiServer.Request request, JsonObject card) {
        if (flag(card, "isdeleted"))
            return false;
        if (server.callerParentCardId(request).equals(ApiServer.text(card, "parentcardid")) || !"false".equalsIgnoreCase(ApiServer.text(card, "visibility")))
            return true;
        for (JsonObject share : server.store.records("cardshares")) {
            if (request.deviceId().equals(ApiServer.text(share, "deviceid")) && ApiServer.text(card, "cardid").equals(ApiServer.text(share, "cardid")))
                return true;
        }
        return false;
    }

    // ---- settings and blocks ----

    private static JsonObject mobileSettings(ApiServer server, ApiServer.Request request) {
        JsonObject settings = new JsonObject();
        for (String key : new String[]{"pushnotificationallow", "notificationsoundallow", "calleridallow", "peopleyoumayknowallow"})
            settings.add(key, request.json().has(key) ? request.json().get(key).deepCopy() : new JsonPrimitive(true));
        server.store.device(request.deviceId()).add("settings", settings);
        return ApiServer.ok(messageData("Settings saved."));
    }

    /**
     * A card (by id) or, without one, a number, blocked or unblocked for the caller; kept in
     * "blocks" under the caller's "parentcardid:cardid" as blockcard keeps them, or
     * "parentcardid:number".
     */
    private static JsonObject blockContact(ApiServer server, ApiServer.Request request, boolean block) {
        String cardId = request.string("cardid");
        String number = request.string("number");
        if (cardId.isEmpty() && number.isEmpty())
            return ApiServer.fail("Nothing to " + (block ? "block." : "unblock."));
        String key = server.callerParentCardId(request) + ":" + (cardId.isEmpty() ? number : cardId);
        Map<String, JsonObject> blocks = server.store.table("blocks");
        if (block == blocks.containsKey(key))
            return ApiServer.fail(block ? "Already blocked." : "This contact is not blocked.");
        if (block) {
            JsonObject row = new JsonObject();
            row.addProperty("deviceid", request.deviceId());
            row.addProperty("cardid", cardId);
            row.addProperty("number", number);
            row.addProperty("blockedon", ApiServer.now());
            blocks.put(key, row);
        } else {
            blocks.remove(key);
        }
        return ApiServer.ok(messageData(block ? "Blocked." : "Unblocked."));
    }

    private static JsonObject unblockCard(ApiServer server, ApiServer.Request request) {
        if (server.store.table("blocks").remove(server.callerParentCardId(request) + ":" + request.string("cardid")) == null)
            return ApiServer.fail("This card is not blocked.");
        return ApiServer.ok(messageData("Card unblocked."));
    }

    // ---- helpers ----

    /** The parent card ids of the cards a user's devices saved as contacts. */
    private static Set<String> contactsOf(ApiServer server, String owner) {
        Set<String> contacts = new HashSet<>();
        for (JsonObject contact : server.store.records("mycontacts")) {
            if (!owner.equals(ApiServer.text(server.store.device(ApiServer.text(contact, "deviceid")), "parentcardid")))
                continue;
            JsonObject card = server.store.table("cards").get(ApiServer.text(contact, "cardid"));
            contacts.add(card != null ? ApiServer.text(card, "parentcardid") : ApiServer.text(contact, "cardid"));
        }
        return contacts;
    }

    private static JsonObject cardsAnswer(JsonArray cards) {
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return ApiServer.ok(data);
    }
}
