// Part of the stand-in API server (see ApiServer): the answers to the actions the home and list
// screens call: the LorraRen id claim ("checkuniqueid", "setsharkid"), the feature usage pings
// ("usedfeature") and the reward points they earn, the mutual friends and network counts (from the
// cards each user's devices saved, "mycontacts"), who holds the caller's number (the device
// contacts uploaded, "nativecontacts" and "nativecards"), sharing a card with other users
// ("cardshares"), favourites ("favourites") and the Bluetooth devices a user registers
// ("bluetoothids"), computed from what the server stores.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.lorraren.server.ApiServer.array;
import static com.lorraren.server.ApiServer.message;
import static com.lorraren.server.ApiServer.number;
import static com.lorraren.server.ApiServer.strings;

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
            // A priced id (a change of the id the device holds, or a claim on the priced screen,
            // which sends an amount) is paid at the server's price with the sharks (reward points)
            // the device has earned and not yet spent; without enough of them it is refused.
            int amount = request.string("amount").isEmpty() && ApiServer.text(store.device(request.deviceId()), "lorraren").isEmpty()
                    ? 0 : MycardsActions.price(server, request, id);
            if (amount > 0) {
                int balance = points(store, request.deviceId(), null, null);
                if (balance < amount)
                    return ApiServer.fail("This LorraRen costs " + amount + " sharks; you have " + balance);
                JsonObject spent = new JsonObject();
                spent.addProperty("deviceid", request.deviceId());
                spent.addProperty("type", "spent");
                spent.addProperty("displayname", "LorraRen " + id);
                spent.addProperty("rewardedpoint", String.valueOf(-amount));
                spent.addProperty("createddate", ApiServer.now());
                store.table("rewardpoints").put(store.newId(), spent);
            }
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
            data.addProperty("rewardedpoint", reward(store, request.deviceId(), feature));
            return ApiServer.ok(data);
        });

        // ---- reward points ----

        seedRewardGroups(store);

        // {"type": "deal" | "cash"}: each reward group of that type with the points the device
        // earned in it and the most it can earn.
        server.register("getmysharksgroupwise", request -> {
            String type = request.string("type");
            JsonArray groups = new JsonArray();
            for (JsonObject group : store.records("rewardgroups")) {
                if (!type.equalsIgnoreCase(ApiServer.text(group, "type")))
                    continue;
                JsonObject item = new JsonObject();
                item.add("groupid", group.get("groupid"));
                item.add("groupname", group.get("groupname"));
                item.addProperty("outofpoint", ApiServer.text(group, "outofpoint"));
                item.addProperty("currentpoint", String.valueOf(points(store, request.deviceId(), ApiServer.text(group, "groupid"), null)));
                groups.add(item);
            }
            if (groups.size() == 0)
                return ApiServer.fail("No reward groups of type " + type);
            JsonObject data = new JsonObject();
            data.add("groupwiselist", groups);
            data.addProperty("message", "");
            return ApiServer.ok(data);
        });

        // {"groupid", "pagesize", "pagenumber"}: the points the device earned in the group, newest
        // first, a page at a time (pages count from 1).
        server.register("getmyrewardpointhistory", request -> {
            String groupId = request.string("groupid");
            List<JsonObject> earned = new ArrayList<>();
            for (JsonObject point : store.records("rewardpoints")) {
                if (request.deviceId().equals(ApiServer.text(point, "deviceid")) && groupId.equals(ApiServer.text(point, "groupid")))
                    earned.add(0, point);
            }
            int size = number(request.string("pagesize"), 50);
            int from = (number(request.string("pagenumber"), 1) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = Math.max(from, 0); i < earned.size() && i < from + size; i++) {
                JsonObject point = earned.get(i);
                JsonObject item = new JsonObject();
                for (String key : new String[]{"createddate", "rewardedpoint", "displayname", "type"})
                    item.addProperty(key, ApiServer.text(point, key));
                page.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("rewardpoints", page);
            data.addProperty("message", earned.isEmpty() ? "No points earned in this group yet" : "");
            return ApiServer.ok(data);
        });

        // The device's point totals and the deals anyone may claim (the offers PromotionsActions
        // keeps that need no acceptance), with the user's claims of each.
        server.register("getnewoffers", request -> {
            int cash = points(store, request.deviceId(), null, "cash");
            int deal = points(store, request.deviceId(), null, "deal");
            JsonArray offers = new JsonArray();
            for (JsonObject offer : store.records("offers")) {
                if ("true".equals(ApiServer.text(offer, "isacceptancerequired")))
                    continue;
                JsonObject claim = store.table("dealclaims").get(request.deviceId() + "/" + ApiServer.text(offer, "schemeid"));
                JsonObject item = new JsonObject();
                item.addProperty("type", "deal");
                item.addProperty("offercode", ApiServer.text(offer, "schemecode"));
                item.addProperty("message", ApiServer.text(offer, "schemename"));
                item.addProperty("detailhtml", ApiServer.text(offer, "offerdetailhtml"));
                item.addProperty("statisticshtml", ApiServer.text(offer, "offersummaryhtml"));
                item.addProperty("isclaimrequired", ApiServer.text(offer, "isclaimrequired"));
                item.addProperty("isactive", claim == null);
                item.addProperty("footertitle", claim == null ? "Available" : "Claimed " + claim.get("count").getAsInt() + " time(s)");
                offers.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("totalcashpoint", String.valueOf(cash));
            data.addProperty("totaldealpoint", String.valueOf(deal));
            data.addProperty("totalpoint", String.valueOf(cash + deal));
            data.add("offers", offers);
            // A user short of the price of a LorraRen change is told so: the settings open the
            // change only for an answer without a message.
            int price = MycardsActions.typedPrice(store);
            int balance = points(store, request.deviceId(), null, null);
            data.addProperty("message", balance < price ? "Changing your LorraRen costs " + price + " sharks; you have " + balance
                    : offers.size() == 0 ? "No offers now" : "");
            return ApiServer.ok(data);
        });

        // ---- mutual friends and network ----

        // {"userparentcardid"}: the people in both the caller's and the person's contacts; those
        // who also have the person in theirs are "friends", the rest "contacts".
        server.register("getcommonfriends", request -> {
            String person = request.string("userparentcardid");
            if (person.isEmpty())
                return ApiServer.fail("userparentcardid is required");
            Set<String> mutual = contactsOf(store, me(store, request));
            mutual.retainAll(contactsOf(store, person));
            JsonArray friends = new JsonArray();
            JsonArray contacts = new JsonArray();
            for (String parent : mutual)
                (contactsOf(store, parent).contains(person) ? friends : contacts).add(parent);
            JsonObject common = new JsonObject();
            common.add("friends", friends);
            common.add("contacts", contacts);
            JsonArray list = new JsonArray();
            list.add(common);
            JsonObject data = new JsonObject();
            data.add("commonfriends", list);
            data.addProperty("message", mutual.isEmpty() ? "No mutual friends" : "");
            return ApiServer.ok(data);
        });

        // The size of the caller's network: its contacts (zero level), their contacts (first) and
        // theirs (second), each person counted at the nearest level only.
        server.register("getmynetworkcount", request -> {
            String me = me(store, request);
            if (me.isEmpty())
                return ApiServer.fail("Sign up to see your network");
            Set<String> seen = new HashSet<>();
            seen.add(me);
            Set<String> level = new HashSet<>(seen);
            String[] keys = {"zerolevel", "firstlevel", "secondlevel"};
            JsonObject data = new JsonObject();
            for (String key : keys) {
                Set<String> next = new LinkedHashSet<>();
                for (String parent : level) {
                    for (String contact : contactsOf(store, parent)) {
                        if (seen.add(contact))
                            next.add(contact);
                    }
                }
                data.addProperty(key, String.valueOf(next.size()));
                level = next;
            }
            return ApiServer.ok(data);
        });

        // {"pagesize", "pagenumber"}: the users whose uploaded phone contacts hold a number of one
        // of the caller's cards, by name, a page at a time (pages count from 1).
        server.register("whohasmynumber", request -> {
            String me = me(store, request);
            Set<String> mine = new HashSet<>();
            for (JsonObject card : store.records("cards")) {
                if (!me.isEmpty() && me.equals(ApiServer.text(card, "parentcardid")))
                    mine.addAll(numbersOf(card, "cardnumbers"));
            }
            if (mine.isEmpty())
                return ApiServer.fail("Your cards have no number yet");
            Map<String, JsonObject> holders = new LinkedHashMap<>();
            List<JsonObject> uploaded = store.records("nativecontacts");
            uploaded.addAll(store.records("nativecards"));
            for (JsonObject contact : uploaded) {
                String holder = ownerOf(store, ApiServer.text(contact, "deviceid"));
                if (holder.isEmpty() || holder.equals(me) || holders.containsKey(holder))
                    continue;
                Set<String> held = numbersOf(contact, "phones");
                held.retainAll(mine);
                JsonObject card = personalCard(store, holder);
                if (!held.isEmpty() && card != null)
                    holders.put(holder, holderRow(store, card, ApiServer.text(contact, "deviceid")));
            }
            List<JsonObject> rows = new ArrayList<>(holders.values());
            rows.sort(Comparator.comparing(row -> (ApiServer.text(row, "name") + " " + ApiServer.text(row, "lastname")).toLowerCase(Locale.US)));
            int size = number(request.string("pagesize"), 250);
            int from = (number(request.string("pagenumber"), 1) - 1) * size;
            JsonArray cards = new JsonArray();
            for (int i = Math.max(from, 0); i < rows.size() && i < from + size; i++)
                cards.add(rows.get(i));
            JsonObject data = new JsonObject();
            data.add("cards", cards);
            data.addProperty("message", rows.isEmpty() ? "No one has your number yet" : "");
            return ApiServer.ok(data);
        });

        // ---- sharing and favourites ----

        // {"sharecardparentcardid", "receiverparentcardid": [...]}: the person's cards the caller
        // may see are shared with each receiver's devices; each receiver is told with a
        // "sharecardthroughsharkidreceiver" notification.
        server.register("sharecardthroughsharkid", request -> {
            String me = me(store, request);
            String shared = request.string("sharecardparentcardid");
            List<JsonObject> cards = new ArrayList<>();
            for (JsonObject card : store.records("cards")) {
                if (shared.equals(ApiServer.text(card, "parentcardid")) && seenBy(store, request, me, card))
                    cards.add(card);
            }
            if (cards.isEmpty())
                return ApiServer.fail("No card to share");
            JsonObject sharedCard = personalCard(store, shared);
            String name = (ApiServer.text(sharedCard, "name") + " " + ApiServer.text(sharedCard, "lastname")).trim();
            int receivers = 0;
            for (String receiver : new LinkedHashSet<>(strings(request.json().get("receiverparentcardid")))) {
                if (receiver.isEmpty() || receiver.equals(me) || receiver.equals(shared) || personalCard(store, receiver) == null)
                    continue;
                for (JsonObject device : store.records("devices")) {
                    if (!receiver.equals(ownerOf(store, ApiServer.text(device, "deviceid"))))
                        continue;
                    for (JsonObject card : cards) {
                        JsonObject share = new JsonObject();
                        String id = store.newId();
                        share.addProperty("_id", id);
                        share.addProperty("deviceid", ApiServer.text(device, "deviceid"));
                        share.addProperty("sharedwith", receiver);
                        share.addProperty("sharedby", me);
                        share.addProperty("cardid", ApiServer.text(card, "cardid"));
                        share.addProperty("parentcardid", shared);
                        store.table("cardshares").put(id, share);
                    }
                }
                JsonObject sharedPerson = new JsonObject();
                sharedPerson.addProperty("name", name);
                sharedPerson.addProperty("parentcardid", shared);
                JsonArray message = new JsonArray();
                message.add(sharedPerson);
                JsonObject notice = new JsonObject();
                notice.add("message", message);
                notice.addProperty("requesterparentdardid", me);
                NotificationsActions.post(server, receiver, "sharecardthroughsharkidreceiver", notice);
                receivers++;
            }
            if (receivers == 0)
                return ApiServer.fail("No one to share the card with");
            return message(name + "'s card shared with " + receivers + (receivers == 1 ? " person" : " people"));
        });

        // {"parentcardid": [...]}: every card of these people leaves the caller's favourites.
        server.register("unsetfavouritetoallcards", request -> {
            String me = me(store, request);
            List<String> people = strings(request.json().get("parentcardid"));
            if (people.isEmpty())
                return ApiServer.fail("No card given");
            Map<String, JsonObject> favourites = store.table("favourites");
            synchronized (favourites) {
                favourites.values().removeIf(favourite -> me.equals(ApiServer.text(favourite, "owner"))
                        && people.contains(ApiServer.text(favourite, "parentcardid")));
            }
            return message("Removed from favourites");
        });

        // ---- nearby ----

        // {"isset", "bluetoothidentity": [{"deviceid", "lable"}]}: registers (isset true) or
        // removes the caller's Bluetooth devices; one another user holds is not taken over. The
        // answer lists the caller's devices and those refused.
        server.register("setbluetoothidentity", request -> {
            String owner = me(store, request).isEmpty() ? request.deviceId() : me(store, request);
            boolean set = "true".equals(request.string("isset"));
            Map<String, JsonObject> ids = store.table("bluetoothids");
            JsonArray refused = new JsonArray();
            JsonElement sent = request.json().get("bluetoothidentity");
            if (sent != null && sent.isJsonArray()) {
                for (JsonElement element : sent.getAsJsonArray()) {
                    String address = ApiServer.text(element.getAsJsonObject(), "deviceid").toUpperCase(Locale.US);
                    JsonObject held = ids.get(address);
                    if (address.isEmpty())
                        continue;
                    if (held != null && !owner.equals(ApiServer.text(held, "owner"))) {
                        if (set)
                            refused.add(bluetoothRow(held));
                    } else if (set) {
                        JsonObject record = new JsonObject();
                        record.addProperty("deviceid", address);
                        record.addProperty("lable", ApiServer.text(element.getAsJsonObject(), "lable"));
                        record.addProperty("owner", owner);
                        ids.put(address, record);
                    } else {
                        ids.remove(address);
                    }
                }
            }
            JsonArray mine = new JsonArray();
            for (JsonObject record : store.records("bluetoothids")) {
                if (owner.equals(ApiServer.text(record, "owner")))
                    mine.add(bluetoothRow(record));
            }
            JsonObject data = new JsonObject();
            data.add("mydevices", mine);
            data.add("alreadyregisterdevice", refused);
            return ApiServer.ok(data);
        });
    }

    // ---- reward points ----

    /**
     * The reward groups: the features whose use earns points, the points a use earns and the most
     * a group can earn; "deal" points count towards deals, "cash" points towards payouts.
     */
    private static void seedRewardGroups(ApiServer.Store store) {
        store.table("rewardgroups").put("g1", rewardGroup("g1", "Calling", "deal", 2, 50, "dialfromfavourite", "dialfromrecentcall",
                "followbymeandcall", "getmyfollowersandcall", "callunknownandsaveasnewcontact"));
        store.table("rewardgroups").put("g2", rewardGroup("g2", "Saving contacts", "deal", 5, 100, "saveunknowncontactfromdialer",
                "saveunknowncontactfromrecent", "createnewcontactfromdialer", "scanqrcodeandsave", "searchsharkidandsave",
                "whohasmycardandsavecard"));
        store.table("rewardgroups").put("g3", rewardGroup("g3", "Cards", "cash", 1, 30, "viewcard", "viewmycard", "viewqrcode",
                "savemyqrcode", "mutualcontactview", "whohasmycard", "viewmyfollower"));
        store.table("rewardgroups").put("g4", rewardGroup("g4", "Settings", "cash", 5, 40, "activatecallerid", "switchoncallerid",
                "activatenearby", "backupcontact", "downloadbackup", "viewnotification", "getupdatenotification"));
    }

    private static JsonObject rewardGroup(String id, String name, String type, int pointPerUse, int outOfPoint, String... features) {
        JsonObject group = new JsonObject();
        group.addProperty("groupid", id);
        group.addProperty("groupname", name);
        group.addProperty("type", type);
        group.addProperty("pointperuse", pointPerUse);
        group.addProperty("outofpoint", outOfPoint);
        group.add("features", array(features));
        return group;
    }

    /**
     * Enters the points a use of the feature earns the device, up to its group's most; answers the
     * points given (0 for a feature of no group or a group already full).
     */
    private static int reward(ApiServer.Store store, String deviceId, String feature) {
        for (JsonObject group : store.records("rewardgroups")) {
            if (!strings(group.get("features")).contains(feature))
                continue;
            String groupId = ApiServer.text(group, "groupid");
            synchronized (store.table("rewardpoints")) {
                int given = Math.min(group.get("pointperuse").getAsInt(),
                        group.get("outofpoint").getAsInt() - points(store, deviceId, groupId, null));
                if (given <= 0)
                    return 0;
                JsonObject point = new JsonObject();
                String id = store.newId();
                point.addProperty("deviceid", deviceId);
                point.addProperty("groupid", groupId);
                point.addProperty("type", ApiServer.text(group, "type"));
                point.addProperty("displayname", feature);
                point.addProperty("rewardedpoint", String.valueOf(given));
                point.addProperty("createddate", ApiServer.now());
                store.table("rewardpoints").put(id, point);
                return given;
            }
        }
        return 0;
    }

    /**
     * The points the device earned, in one group or (group null) of one type; with neither, what
     * it has left after its spending.
     */
    private static int points(ApiServer.Store store, String deviceId, String groupId, String type) {
        int total = 0;
        for (JsonObject point : store.records("rewardpoints")) {
            if (deviceId.equals(ApiServer.text(point, "deviceid"))
                    && (groupId == null || groupId.equals(ApiServer.text(point, "groupid")))
                    && (type == null || type.equals(ApiServer.text(point, "type"))))
                total += Integer.parseInt(ApiServer.text(point, "rewardedpoint"));
        }
        return total;
    }

    // ---- people ----

    /**
     * The caller's parent card id (ApiServer.callerParentCardId), or "" where nobody is known by it
     * (where that falls back on the app id).
     */
    static String me(ApiServer.Store store, ApiServer.Request request) {
        String me = ApiServer.callerParentCardId(store, request);
        return me.equals(request.appId()) ? "" : me;
    }

    /** Whose a device is: the signed-up user's on it, else the parent card id on its record. */
    static String ownerOf(ApiServer.Store store, String deviceId) {
        for (JsonObject user : store.records("users")) {
            if (deviceId.equals(ApiServer.text(user, "deviceid")) && !ApiServer.text(user, "parentcardid").isEmpty())
                return ApiServer.text(user, "parentcardid");
        }
        return ApiServer.text(store.device(deviceId), "parentcardid");
    }

    /** The parent card ids of the cards a user's devices saved as contacts ("mycontacts"). */
    static Set<String> contactsOf(ApiServer.Store store, String owner) {
        Set<String> contacts = new LinkedHashSet<>();
        for (JsonObject contact : store.records("mycontacts")) {
            if (owner.isEmpty() || !owner.equals(ownerOf(store, ApiServer.text(contact, "deviceid"))))
                continue;
            JsonObject card = store.table("cards").get(ApiServer.text(contact, "cardid"));
            contacts.add(card != null ? ApiServer.text(card, "parentcardid") : ApiServer.text(contact, "cardid"));
        }
        contacts.remove(owner);
        return contacts;
    }

    /** A person's own card (the one whose id is the parent card id), else any live card of theirs. */
    private static JsonObject personalCard(ApiServer.Store store, String parentCardId) {
        JsonObject own = store.table("cards").get(parentCardId);
        if (own != null && parentCardId.equals(ApiServer.text(own, "parentcardid")))
            return own;
        for (JsonObject card : store.records("cards")) {
            if (parentCardId.equals(ApiServer.text(card, "parentcardid")) && !"true".equals(ApiServer.text(card, "isdeleted")))
                return card;
        }
        return null;
    }

    /** A card the caller may see: its own, a public one, or one shared with its device; not deleted. */
    private static boolean seenBy(ApiServer.Store store, ApiServer.Request request, String me, JsonObject card) {
        if ("true".equals(ApiServer.text(card, "isdeleted")))
            return false;
        if (me.equals(ApiServer.text(card, "parentcardid")) || !"false".equals(ApiServer.text(card, "visibility")))
            return true;
        for (JsonObject share : store.records("cardshares")) {
            if (request.deviceId().equals(ApiServer.text(share, "deviceid")) && ApiServer.text(card, "cardid").equals(ApiServer.text(share, "cardid")))
                return true;
        }
        return false;
    }

    /** A holder of the caller's number as the who-has-my-number list shows them. */
    private static JsonObject holderRow(ApiServer.Store store, JsonObject card, String deviceId) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"parentcardid", "name", "middlename", "lastname", "salutation", "suffix", "pictureurl", "createddate"})
            row.addProperty(key, ApiServer.text(card, key));
        row.addProperty("lastactiveon", ApiServer.text(store.device(deviceId), "lastactiveon"));
        row.addProperty("isdisplayjunk", "true".equals(ApiServer.text(card, "isjunk")));
        List<String> numbers = new ArrayList<>(numbersOf(card, "cardnumbers"));
        row.addProperty("number", numbers.isEmpty() ? "" : numbers.get(0));
        JsonElement emails = card.get("cardemails");
        row.addProperty("email", emails != null && emails.isJsonArray() && emails.getAsJsonArray().size() > 0
                ? ApiServer.text(emails.getAsJsonArray().get(0).getAsJsonObject(), "email") : "");
        return row;
    }

    /** The numbers of a list of {"number"} entries, by their last 10 digits. */
    private static Set<String> numbersOf(JsonObject record, String key) {
        Set<String> numbers = new LinkedHashSet<>();
        JsonElement entries = record.get(key);
        if (entries != null && entries.isJsonArray()) {
            for (JsonElement entry : entries.getAsJsonArray()) {
                String digits = (entry.isJsonObject() ? ApiServer.text(entry.getAsJsonObject(), "number") : entry.getAsString()).replaceAll("[^0-9]", "");
                if (!digits.isEmpty())
                    numbers.add(digits.length() > 10 ? digits.substring(digits.length() - 10) : digits);
            }
        }
        return numbers;
    }

    private static JsonObject bluetoothRow(JsonObject record) {
        JsonObject row = new JsonObject();
        row.add("deviceid", record.get("deviceid"));
        row.add("lable", record.get("lable"));
        return row;
    }

    // ---- helpers ----

    /** True when no device other than deviceId holds the id. */
    private static boolean isFree(ApiServer.Store store, String id, String deviceId) {
        JsonObject holder = store.table("lorrarenids").get(id.toLowerCase(Locale.US));
        return holder == null || deviceId.equals(ApiServer.text(holder, "deviceid"));
    }
}
