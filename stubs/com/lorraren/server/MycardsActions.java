// Part of the stand-in API server (see ApiServer): the actions of the settings, QR and my-cards
// screens: the user's business cards ("addpersonalbizcard", "updatepersonalbizcard", kept in
// "cards" with cardtype "personalbiz"; pictures and backgrounds in "pictures"), their portfolio
// files ("portfolio"), the card backgrounds ("backgrounds", the master list seeded here plus those
// uploaded), the email verification mail ("emailverifications"), the account's removal, the
// location setting, the deals list (PromotionsActions' "offers") and the prices of special
// LorraRen ids ("lorrarenprices").
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static com.lorraren.server.ApiServer.message;

class MycardsActions {

    static void register(ApiServer server) {
        ApiServer.Store store = server.store;
        // "promocodescan" of the QR scanner is answered by qrScan, through SharedActions.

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

        // The user's business cards, made and edited from ActivityAddBizCard.
        server.register("addpersonalbizcard", request -> saveBizCard(server, request, false));
        server.register("updatepersonalbizcard", request -> saveBizCard(server, request, true));
        server.register("removeprofilepic", request -> {
            JsonObject card = store.table("cards").get(request.string("cardid"));
            if (card == null || !server.callerParentCardId(request).equals(ApiServer.text(card, "parentcardid")))
                return ApiServer.fail("No such card");
            card.addProperty("pictureurl", "");
            card.addProperty("lmd", ApiServer.now());
            card.addProperty("updateddate", ApiServer.now());
            return message("Profile picture removed");
        });

        // Portfolio files of a card being edited, found again by the token the app gave each.
        server.register("uploadportfoliodata", request -> {
            ApiServer.UploadedFile file = request.file("picture") != null ? request.file("picture") : request.file("pdf");
            String token = request.string("token");
            if (file == null || file.content.length == 0 || token.isEmpty())
                return ApiServer.fail("No file sent");
            JsonObject item = request.json().deepCopy();
            item.addProperty("filename", file.fileName);
            item.addProperty("size", file.content.length);
            item.addProperty("parentcardid", server.callerParentCardId(request));
            store.table("portfolio").put(token.toLowerCase(), item);
            JsonObject data = new JsonObject();
            data.addProperty("uploadedimage", token);
            data.addProperty("message", ApiServer.text(item, "name") + " uploaded");
            return ApiServer.ok(data);
        });
        server.register("removeportfoliodata", request -> {
            JsonObject item = store.table("portfolio").get(request.string("token").toLowerCase());
            if (item == null || !server.callerParentCardId(request).equals(ApiServer.text(item, "parentcardid")))
                return ApiServer.fail("No such file");
            store.table("portfolio").remove(request.string("token").toLowerCase());
            return message(ApiServer.text(item, "name") + " removed");
        });

        // The backgrounds a business card may take: the master list, then those users uploaded.
        for (String name : new String[]{"blue_waves.png", "grey_lines.png", "green_leaves.png", "city_night.png"}) {
            JsonObject background = new JsonObject();
            background.addProperty("name", name);
            store.table("backgrounds").put(name, background);
        }
        server.register("getbackgroundmaster", request -> {
            JsonArray backgrounds = new JsonArray();
            for (JsonObject background : store.records("backgrounds"))
                backgrounds.add(ApiServer.text(background, "name"));
            JsonObject data = new JsonObject();
            data.add("backgrounds", backgrounds);
            return ApiServer.ok(data);
        });

        // {"cardid", "email"}: a verification mail for an email of one of the user's cards; the
        // mail itself cannot leave this stand-in, the request is kept.
        server.register("verifyemail", request -> {
            String email = request.string("email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return ApiServer.fail("Enter a valid email");
            if (isVerifiedEmail(server, server.callerParentCardId(request), email))
                return ApiServer.fail(email + " is already verified");
            JsonObject verification = new JsonObject();
            verification.addProperty("email", email);
            verification.addProperty("cardid", request.string("cardid"));
            verification.addProperty("parentcardid", server.callerParentCardId(request));
            verification.addProperty("senton", ApiServer.now());
            store.table("emailverifications").put(store.newId(), verification);
            return message("A verification link was sent to " + email + ". Open it to verify the email.");
        });

        // {"cardid", "reason", "comment"}: the user's cards and sign-up go; the reason is kept.
        server.register("deleteaccount", request -> {
            String me = server.callerParentCardId(request);
            int removed = 0;
            for (JsonObject card : store.records("cards")) {
                if (!me.isEmpty() && me.equals(ApiServer.text(card, "parentcardid"))) {
                    store.table("cards").remove(ApiServer.text(card, "cardid"));
                    removed++;
                }
            }
            if (removed == 0)
                return ApiServer.fail("No account to remove");
            for (JsonObject user : store.records("users")) {
                if (me.equals(ApiServer.text(user, "parentcardid")))
                    store.table("users").remove(ApiServer.text(user, "number"));
            }
            JsonObject deleted = new JsonObject();
            deleted.addProperty("parentcardid", me);
            deleted.addProperty("reason", request.string("reason"));
            deleted.addProperty("comment", request.string("comment"));
            deleted.addProperty("deletedon", ApiServer.now());
            store.table("deletedaccounts").put(me, deleted);
            return message("Your account is removed");
        });

        // {"isset", "latitude", "longitude"}: whether the device shares its location, and where.
        server.register("setlocation", request -> {
            JsonObject device = store.device(request.deviceId());
            boolean shared = Boolean.parseBoolean(request.string("isset"));
            device.addProperty("gpsenabled", shared);
            device.addProperty("latitude", shared ? request.string("latitude") : "");
            device.addProperty("longitude", shared ? request.string("longitude") : "");
            return ApiServer.ok(new JsonObject());
        });

        // The deals of the offers catalogue (PromotionsActions' "offers"), as the deals list shows them.
        server.register("getofferlist", request -> {
            JsonArray offers = new JsonArray();
            for (JsonObject offer : store.records("offers")) {
                JsonObject item = new JsonObject();
                item.addProperty("offercode", ApiServer.text(offer, "schemecode"));
                item.addProperty("footertitle", ApiServer.text(offer, "schemename"));
                item.addProperty("isactive", !offer.has("isactive") || offer.get("isactive").getAsBoolean());
                item.addProperty("dealthumb", ApiServer.text(offer, "dealthumb"));
                offers.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("offers", offers);
            data.addProperty("message", offers.size() == 0 ? "No deals yet" : "");
            return ApiServer.ok(data);
        });

        // The points a LorraRen id costs: keeping the current one, one typed by the user, and the
        // special (short) ones by length; "setsharkid" (MiscActions) charges them (price below).
        JsonObject prices = new JsonObject();
        prices.addProperty("keep", "2500");
        prices.addProperty("custom", "2500");
        prices.addProperty("6", "5000");
        prices.addProperty("7", "4000");
        prices.addProperty("8", "3000");
        store.table("lorrarenprices").put("app", prices);
        server.register("getsuggestsharkidspecial", request -> specialIds(server, request));
    }

    /**
     * Special LorraRen ids for the caller, made from the names on the caller's personal card
     * (letters only, 6 to 10 long), those no device and no card holds yet, with their price.
     */
    private static JsonObject specialIds(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        JsonObject prices = server.store.table("lorrarenprices").get("app");
        String first = "", last = "";
        for (JsonObject card : server.store.records("cards")) {
            if (me.equals(ApiServer.text(card, "parentcardid")) && "personal".equals(ApiServer.text(card, "cardtype"))) {
                first = ApiServer.text(card, "name").toLowerCase().replaceAll("[^a-z]", "");
                last = ApiServer.text(card, "lastname").toLowerCase().replaceAll("[^a-z]", "");
            }
        }
        if (first.isEmpty())
            return ApiServer.fail("Make your card first");
        Set<String> candidates = new LinkedHashSet<>();
        for (String id : new String[]{first, first + last, last + first, first + (last.isEmpty() ? "" : last.substring(0, 1)),
                (first.substring(0, 1)) + last}) {
            if (id.length() >= 6 && id.length() <= 10 && isFreeId(server, id))
                candidates.add(id);
        }
        JsonArray suggestions = new JsonArray();
        for (String id : candidates) {
            JsonObject suggestion = new JsonObject();
            suggestion.addProperty("lorraren", id);
            String price = ApiServer.text(prices, String.valueOf(id.length()));
            suggestion.addProperty("amount", price.isEmpty() ? ApiServer.text(prices, "custom") : price);
            suggestions.add(suggestion);
        }
        JsonObject data = new JsonObject();
        data.add("suggestspecialsharkid", suggestions);
        data.addProperty("isexistingsharkidamount", ApiServer.text(prices, "keep"));
        data.addProperty("iscustomsharkidamount", ApiServer.text(prices, "custom"));
        data.addProperty("message", suggestions.size() == 0 ? "No special LorraRen is free for your name" : "Special LorraRen ids for you");
        return ApiServer.ok(data);
    }

    /** The points the id costs the caller: its price among the caller's special ids, else a typed id's. */
    static int price(ApiServer server, ApiServer.Request request, String id) {
        JsonElement specials = specialIds(server, request).getAsJsonObject("messagedata").get("suggestspecialsharkid");
        for (JsonElement special : specials == null ? new JsonArray() : specials.getAsJsonArray()) {
            if (id.equalsIgnoreCase(ApiServer.text(special.getAsJsonObject(), "lorraren")))
                return ApiServer.number(ApiServer.text(special.getAsJsonObject(), "amount"), 0);
        }
        return typedPrice(server.store);
    }

    /** The points an id typed by the user (a change of the LorraRen) costs. */
    static int typedPrice(ApiServer.Store store) {
        return ApiServer.number(ApiServer.text(store.table("lorrarenprices").get("app"), "custom"), 0);
    }

    /** Whether no device holds the id ("lorrarenids", as MiscActions keeps them) and no card carries it. */
    private static boolean isFreeId(ApiServer server, String id) {
        if (server.store.table("lorrarenids").containsKey(id))
            return false;
        for (JsonObject card : server.store.records("cards")) {
            if (id.equalsIgnoreCase(ApiServer.text(card, "lorraren")))
                return false;
        }
        return true;
    }

    /**
     * Makes (or, for an update, rewrites) a business card of the caller from the card JSON the app
     * sends, with the picture and background sent as files ("picture", "background") or a
     * background of the master list ("backgroundurl"). A number is verified when the device
     * verified it, an email when a card of the user holds it verified.
     */
    private static JsonObject saveBizCard(ApiServer server, ApiServer.Request request, boolean update) {
        String me = server.callerParentCardId(request);
        if (me.isEmpty())
            return ApiServer.fail("Please verify your number first");
        JsonObject body = request.json();
        if (ApiServer.text(body, "companyname").isEmpty() && ApiServer.text(body, "designation").isEmpty())
            return ApiServer.fail("Enter your company or designation");
        JsonObject card;
        if (update) {
            card = server.store.table("cards").get(ApiServer.text(body, "cardid"));
            if (card == null || !me.equals(ApiServer.text(card, "parentcardid")))
                return ApiServer.fail("No such card");
        } else {
            card = new JsonObject();
            String cardId = server.store.newId();
            card.addProperty("cardid", cardId);
            card.addProperty("parentcardid", me);
            card.addProperty("cardtype", "personalbiz");
            card.addProperty("pictureurl", "");
            card.addProperty("backgroundpicture", "");
            card.addProperty("ismycard", "true");
            card.addProperty("isactive", true);
            card.addProperty("createddate", ApiServer.now());
        }
        for (String key : new String[]{"lorraren", "name", "middlename", "lastname", "bloodgroup", "salutation", "emergencyno",
                "emergencyname", "companyname", "designation", "department", "skills", "aboutyourbusiness"})
            card.addProperty(key, ApiServer.text(body, key));
        card.addProperty("birthdate", ApiServer.text(body, "dateofbirth"));
        card.addProperty("visibility", !body.has("visibility") || body.get("visibility").getAsBoolean());
        for (String key : new String[]{"hastags", "sociallinks", "portfolio", "address"})
            card.add(key, body.has(key) && body.get(key).isJsonArray() ? body.get(key).deepCopy() : new JsonArray());

        JsonArray verifiedNumbers = server.store.device(request.deviceId()).getAsJsonArray("numbers");
        JsonArray numbers = new JsonArray();
        if (body.has("phones") && body.get("phones").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("phones")) {
                JsonObject number = element.getAsJsonObject().deepCopy();
                number.addProperty("isverified", verifiedNumbers.contains(number.get("number")));
                numbers.add(number);
            }
        }
        card.add("cardnumbers", numbers);
        JsonArray emails = new JsonArray();
        if (body.has("emails") && body.get("emails").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("emails")) {
                JsonObject email = element.getAsJsonObject().deepCopy();
                String address = ApiServer.text(email, "emails").toLowerCase();
                email.remove("emails");
                email.addProperty("email", address);
                email.addProperty("isverified", isVerifiedEmail(server, me, address));
                emails.add(email);
            }
        }
        card.add("cardemails", emails);

        String picture = keepFile(server, request, "picture", request.field("pictureext"));
        if (picture != null)
            card.addProperty("pictureurl", picture);
        String background = keepFile(server, request, "background", request.field("backgroundext"));
        if (background != null) {
            JsonObject uploaded = new JsonObject();
            uploaded.addProperty("name", background);
            server.store.table("backgrounds").put(background, uploaded);
            card.addProperty("backgroundpicture", background);
        } else if (!request.field("backgroundurl").isEmpty()) {
            card.addProperty("backgroundpicture", request.field("backgroundurl"));
        }
        card.addProperty("lmd", ApiServer.now());
        card.addProperty("updateddate", ApiServer.now());
        server.store.table("cards").put(ApiServer.text(card, "cardid"), card);

        JsonObject data = new JsonObject();
        JsonArray cardData = new JsonArray();
        cardData.add(card.deepCopy());
        data.add("carddata", cardData);
        data.addProperty("message", update ? "Your card is updated" : "Your card is created");
        return ApiServer.ok(data);
    }

    /** Keeps a file sent in the named part ("pictures" table); its stored name, or null when none came. */
    static String keepFile(ApiServer server, ApiServer.Request request, String part, String extension) {
        ApiServer.UploadedFile file = request.file(part);
        if (file == null || file.content.length == 0)
            return null;
        String name = server.store.newId() + extension;
        JsonObject picture = new JsonObject();
        picture.addProperty("pictureurl", name);
        picture.addProperty("size", file.content.length);
        server.store.table("pictures").put(name, picture);
        return name;
    }

    /** Whether the person verified the email (SharedActions.emailVerified) or a card of theirs holds it as verified. */
    static boolean isVerifiedEmail(ApiServer server, String parentCardId, String email) {
        if (server.store.table("verifiedemails").containsKey(parentCardId + "|" + email.toLowerCase()))
            return true;
        for (JsonObject card : server.store.records("cards")) {
            if (!parentCardId.equals(ApiServer.text(card, "parentcardid")) || !card.has("cardemails") || !card.get("cardemails").isJsonArray())
                continue;
            for (JsonElement element : card.getAsJsonArray("cardemails")) {
                JsonObject held = element.getAsJsonObject();
                if (email.equalsIgnoreCase(ApiServer.text(held, "email")) && "true".equals(ApiServer.text(held, "isverified")))
                    return true;
            }
        }
        return false;
    }

    /**
     * A deal's QR code, scanned once per device and code; the scheme code and rating sent with it
     * are kept with the scan.
     */
    static JsonObject qrScan(ApiServer.Store store, ApiServer.Request request) {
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
    }
}
