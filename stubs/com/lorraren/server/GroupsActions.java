// Stands in for the API server's group, tag and corporate card actions (part groups): groups with
// their members and join requests, card tags, companies with their offices and brands, and
// corporate cards, all kept in the server's Store and answered from it.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.lorraren.server.ApiServer.array;
import static com.lorraren.server.ApiServer.messageData;

final class GroupsActions {

    private GroupsActions() {
    }

    static void register(ApiServer server) {
        server.register("creategroup", request -> createGroup(server, request));
        server.register("getmygroupdetails", request -> myGroups(server, request));
        server.register("getgroupcontactlistbygroupid", request -> groupMembers(server, request));
        server.register("requesttojoingroup", request -> askToJoin(server, request));
        server.register("getgroupjoinrequest", request -> joinRequests(server, request));
        server.register("acceptrejctjoingroup", request -> answerJoinRequest(server, request));
        server.register("addmemberingroup", request -> addGroupMembers(server, request));
        server.register("removememberfromgroup", request -> removeGroupMember(server, request));
        server.register("setmultiplecardcontacttags", request -> setTags(server, request));
        server.register("addcompanyofficedetails", request -> saveCompany(server, request, false));
        server.register("updatecompanyofficedetails", request -> saveCompany(server, request, true));
        server.register("getcorporatecardtemplatedatabycompanyid", request -> companyTemplate(server, request));
        server.register("createcorporatecard", request -> saveCorporateCard(server, request, false));
        server.register("updatecorporatecard", request -> saveCorporateCard(server, request, true));
        server.register("getallcorporatecards", request -> myCompanies(server, request));
        server.register("getcorporatecardsbyofficesorcompanies", request -> companyCards(server, request));
        server.register("makexemployee", request -> removeFromCompany(server, request, false));
        server.register("deletecorporatecard", request -> removeFromCompany(server, request, true));
        server.register("sendcorporatecardjoinmembernotification", request -> inviteColleagues(server, request));
    }

    private static JsonObject cardOf(ApiServer server, String parentCardId) {
        for (JsonObject card : server.store.records("cards")) {
            if (parentCardId.equals(ApiServer.text(card, "parentcardid")) || parentCardId.equals(ApiServer.text(card, "cardid")))
                return card;
        }
        return null;
    }

    private static String nameOf(ApiServer server, String parentCardId) {
        JsonObject card = cardOf(server, parentCardId);
        return card == null ? "" : (ApiServer.text(card, "name") + " " + ApiServer.text(card, "lastname")).trim();
    }

    /**
     * A card as a list row (CardSummary): its id under "_id", its first number and email as text,
     * whether the caller keeps it as a favourite, whether it is the caller's own, and its kind:
     * personal, business (personalbiz) or verified business (a company's professional card).
     */
    private static JsonObject summary(ApiServer server, ApiServer.Request request, JsonObject card) {
        JsonObject row = card.deepCopy();
        String cardType = ApiServer.text(card, "cardtype");
        String me = server.callerParentCardId(request);
        row.addProperty("_id", ApiServer.text(card, "cardid"));
        row.addProperty("cardnumbers", NotificationsActions.first(card, "cardnumbers", "number"));
        row.addProperty("cardemails", NotificationsActions.first(card, "cardemails", "email"));
        row.addProperty("isfavourite", server.store.table("favourites").containsKey(me + "|" + ApiServer.text(card, "cardid")) ? 1 : 0);
        row.addProperty("ismycard", String.valueOf(me.equals(ApiServer.text(card, "parentcardid"))));
        row.addProperty("personalprocess", cardType.equals("personal") ? 1 : 0);
        row.addProperty("bizprocess", cardType.equals("personalbiz") ? 1 : 0);
        row.addProperty("verifiedbiz", cardType.equals("professional") ? 1 : 0);
        return row;
    }

    private static int number(ApiServer.Request request, String key, int fallback) {
        try {
            return Integer.parseInt(request.string(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- groups ----

    private static JsonObject member(String groupId, String cardId, boolean admin) {
        JsonObject member = new JsonObject();
        member.addProperty("cardid", cardId);
        member.addProperty("groupid", groupId);
        member.addProperty("isadmin", admin);
        member.addProperty("ismodrator", false);
        member.addProperty("isdeleted", false);
        return member;
    }

    private static JsonObject findMember(JsonObject group, String cardId) {
        for (JsonElement member : array(group, "members")) {
            if (cardId.equals(ApiServer.text(member.getAsJsonObject(), "cardid")))
                return member.getAsJsonObject();
        }
        return null;
    }

    /** The group as the app reads it: members as a list (GroupSummary) or as a count (GroupInfo). */
    private static JsonObject groupView(JsonObject group, boolean membersAsCount) {
        JsonObject view = group.deepCopy();
        if (membersAsCount)
            view.addProperty("members", String.valueOf(array(group, "members").size()));
        return view;
    }

    /**
     * A new group: the name is required, an open group's id (lorraren) must be free, the caller
     * becomes its admin and the cards sent in memberdata its members; numbers in nativemembers
     * are kept with it. A picture sent along gives the group's picture name.
     */
    private static JsonObject createGroup(ApiServer server, ApiServer.Request request) {
        JsonObject json = request.json();
        String name = request.string("groupname").trim();
        String lorraren = request.string("lorraren").trim();
        if (name.isEmpty())
            return ApiServer.fail("Please enter the group name");
        if (!lorraren.isEmpty()) {
            for (JsonObject group : server.store.records("groups")) {
                if (lorraren.equalsIgnoreCase(ApiServer.text(group, "lorraren")))
                    return ApiServer.fail("The group id " + lorraren + " is already taken");
            }
        }
        String me = server.callerParentCardId(request);
        String groupId = server.store.newId();
        JsonObject group = new JsonObject();
        group.addProperty("groupid", groupId);
        group.addProperty("groupname", name);
        group.addProperty("visibility", request.string("visibility"));
        group.addProperty("lorraren", lorraren);
        group.addProperty("type", request.string("type"));
        ApiServer.UploadedFile picture = request.file("picture");
        group.addProperty("grouppicture", picture == null ? "" : groupId + "_" + picture.fileName);
        group.addProperty("createdby", me);
        group.addProperty("creatername", nameOf(server, me));
        group.addProperty("createddate", ApiServer.now());
        JsonArray members = new JsonArray();
        members.add(member(groupId, me, true));
        group.add("members", members);
        addMembers(group, array(json, "memberdata"));
        group.add("nativemembers", array(json, "nativemembers").deepCopy());
        server.store.table("groups").put(groupId, group);

        JsonObject data = groupView(group, false);
        data.addProperty("message", "Group " + name + " created");
        return ApiServer.ok(data);
    }

    /**
     * Makes members of the cards sent in memberdata (by parent card id, else card id) that are not
     * members yet; answers their ids.
     */
    private static List<String> addMembers(JsonObject group, JsonArray memberData) {
        List<String> added = new ArrayList<>();
        for (JsonElement entry : memberData) {
            JsonObject sent = entry.getAsJsonObject();
            String cardId = ApiServer.text(sent, "parentcardid").isEmpty() ? ApiServer.text(sent, "cardid") : ApiServer.text(sent, "parentcardid");
            if (!cardId.isEmpty() && findMember(group, cardId) == null) {
                array(group, "members").add(member(ApiServer.text(group, "groupid"), cardId, false));
                added.add(cardId);
            }
        }
        return added;
    }

    /** Leaves a notification for each of the members given but the caller. */
    private static void tellMembers(ApiServer server, JsonArray members, String me, String type, JsonObject data) {
        for (JsonElement member : members) {
            String cardId = ApiServer.text(member.getAsJsonObject(), "cardid");
            if (!cardId.equals(me))
                NotificationsActions.post(server, cardId, type, data);
        }
    }

    /**
     * A member of a group adds the cards sent in memberdata (as creategroup takes them); each
     * member the group had is told of each new one ("newmemberingroup": groupid, parentcardid).
     */
    private static JsonObject addGroupMembers(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        String me = server.callerParentCardId(request);
        if (group == null || findMember(group, me) == null)
            return ApiServer.fail("No such group");
        JsonArray before = array(group, "members").deepCopy();
        List<String> added = addMembers(group, array(request.json(), "memberdata"));
        for (String cardId : added) {
            JsonObject data = new JsonObject();
            data.addProperty("groupid", request.string("groupid"));
            data.addProperty("parentcardid", cardId);
            tellMembers(server, before, me, "newmemberingroup", data);
        }
        return ApiServer.ok(messageData(added.size() + " members added"));
    }

    /**
     * A member of a group removes the member membercardid names; each member the group had, the
     * removed one too, is told ("removememberfromgroup": groupid, membercardid).
     */
    private static JsonObject removeGroupMember(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        String me = server.callerParentCardId(request);
        if (group == null || findMember(group, me) == null)
            return ApiServer.fail("No such group");
        JsonObject member = findMember(group, request.string("membercardid"));
        if (member == null)
            return ApiServer.fail("No such member");
        JsonArray before = array(group, "members").deepCopy();
        array(group, "members").remove(member);
        JsonObject data = new JsonObject();
        data.addProperty("groupid", request.string("groupid"));
        data.addProperty("membercardid", request.string("membercardid"));
        tellMembers(server, before, me, "removememberfromgroup", data);
        JsonObject answer = messageData("Member removed");
        answer.addProperty("cardid", request.string("membercardid"));
        return ApiServer.ok(answer);
    }

    /** The groups the caller is a member of, with their member counts. */
    private static JsonObject myGroups(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        JsonArray groups = new JsonArray();
        for (JsonObject group : server.store.records("groups")) {
            if (findMember(group, me) != null)
                groups.add(groupView(group, true));
        }
        JsonObject data = messageData(groups.size() == 0 ? "You are not in any group yet" : groups.size() + " groups");
        data.add("groups", groups);
        return ApiServer.ok(data);
    }

    /**
     * One page (pagesize, pagenumber from 1) of a group's members, with the cards of those members
     * in membercardsdisplay.
     */
    private static JsonObject groupMembers(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        if (group == null)
            return ApiServer.fail("No such group");
        int size = number(request, "pagesize", 100);
        int page = number(request, "pagenumber", 1);
        JsonArray all = array(group, "members");
        JsonArray members = new JsonArray();
        JsonArray cards = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            JsonObject member = all.get(i).getAsJsonObject();
            members.add(member.deepCopy());
            JsonObject card = cardOf(server, ApiServer.text(member, "cardid"));
            if (card != null)
                cards.add(summary(server, request, card));
        }
        JsonObject view = groupView(group, false);
        view.add("members", members);
        view.add("membercardsdisplay", cards);
        JsonArray groups = new JsonArray();
        groups.add(view);
        JsonObject data = new JsonObject();
        data.add("groups", groups);
        return ApiServer.ok(data);
    }

    /**
     * The caller asks to join a group: kept in groupjoinrequests (groupid, the asker's
     * parentcardid) under "groupid/parentcardid", and each admin of the group gets a
     * "requesttojoingroup" notification naming the group and the asker (once: asking again keeps
     * the one request).
     */
    private static JsonObject askToJoin(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        if (group == null)
            return ApiServer.fail("No such group");
        String me = server.callerParentCardId(request);
        if (findMember(group, me) != null)
            return ApiServer.fail("You are already a member of " + ApiServer.text(group, "groupname"));
        JsonObject asked = new JsonObject();
        asked.addProperty("groupid", ApiServer.text(group, "groupid"));
        asked.addProperty("parentcardid", me);
        asked.addProperty("createddate", ApiServer.now());
        boolean repeated = server.store.table("groupjoinrequests").put(ApiServer.text(group, "groupid") + "/" + me, asked) != null;
        JsonObject data = new JsonObject();
        data.addProperty("groupid", ApiServer.text(group, "groupid"));
        data.addProperty("requesterparentcardid", me);
        for (JsonElement member : array(group, "members")) {
            if (!repeated && Boolean.parseBoolean(ApiServer.text(member.getAsJsonObject(), "isadmin")))
                NotificationsActions.post(server, ApiServer.text(member.getAsJsonObject(), "cardid"), "requesttojoingroup", data);
        }
        return ApiServer.ok(messageData("Your request to join " + ApiServer.text(group, "groupname") + " is sent to its admins"));
    }

    /** The cards that asked to join a group; only its admins see them. */
    private static JsonObject joinRequests(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        if (group == null)
            return ApiServer.fail("No such group");
        JsonObject me = findMember(group, server.callerParentCardId(request));
        if (me == null || !me.get("isadmin").getAsBoolean())
            return ApiServer.fail("Only the group's admins see its join requests");
        JsonArray members = new JsonArray();
        for (JsonObject asked : recordsOf(server, "groupjoinrequests", "groupid", ApiServer.text(group, "groupid"))) {
            JsonObject card = cardOf(server, ApiServer.text(asked, "parentcardid"));
            if (card != null)
                members.add(card.deepCopy());
        }
        JsonObject data = messageData(members.size() == 0 ? "No pending requests" : members.size() + " pending requests");
        data.add("members", members);
        return ApiServer.ok(data);
    }

    /**
     * Accepts ("accepted") or rejects a join request of an admin's group; accepting adds the member.
     * The asker is told ("acceptgroup" or "rejectgroup": groupid, membercardid).
     */
    private static JsonObject answerJoinRequest(ApiServer server, ApiServer.Request request) {
        JsonObject group = server.store.table("groups").get(request.string("groupid"));
        if (group == null)
            return ApiServer.fail("No such group");
        JsonObject me = findMember(group, server.callerParentCardId(request));
        if (me == null || !me.get("isadmin").getAsBoolean())
            return ApiServer.fail("Only the group's admins answer join requests");
        JsonObject card = cardOf(server, request.string("cardid"));
        String asked = card == null ? request.string("cardid") : ApiServer.text(card, "parentcardid");
        if (server.store.table("groupjoinrequests").remove(ApiServer.text(group, "groupid") + "/" + asked) == null)
            return ApiServer.fail("No such join request");
        boolean accepted = "accepted".equalsIgnoreCase(request.string("actionname"));
        if (accepted && findMember(group, asked) == null)
            array(group, "members").add(member(ApiServer.text(group, "groupid"), asked, false));
        JsonObject told = new JsonObject();
        told.addProperty("groupid", ApiServer.text(group, "groupid"));
        told.addProperty("membercardid", asked);
        NotificationsActions.post(server, asked, accepted ? "acceptgroup" : "rejectgroup", told);
        JsonObject data = messageData(accepted ? request.string("membername").trim() + " joined the group" : "Request rejected");
        data.addProperty("cardid", request.string("cardid"));
        return ApiServer.ok(data);
    }

    // ---- tags ----

    /** Keeps the caller's tags of each card sent in tagdata, replacing earlier ones. */
    private static JsonObject setTags(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        JsonArray tagData = array(request.json(), "tagdata");
        for (JsonElement entry : tagData) {
            JsonObject sent = entry.getAsJsonObject();
            JsonObject record = new JsonObject();
            record.addProperty("owner", me);
            record.addProperty("cardid", ApiServer.text(sent, "cardid"));
            record.add("tags", array(sent, "tags").deepCopy());
            server.store.table("cardtags").put(me + "/" + ApiServer.text(sent, "cardid"), record);
        }
        return ApiServer.ok(messageData(tagData.size() + " cards tagged"));
    }

    // ---- companies and corporate cards ----

    private static JsonObject companyDetails(JsonObject company, String officeId) {
        JsonObject details = new JsonObject();
        details.addProperty("companyid", ApiServer.text(company, "_id"));
        details.addProperty("officeid", officeId);
        details.addProperty("companyname", ApiServer.text(company, "companyname"));
        details.addProperty("cardlogo", ApiServer.text(company, "pictureurl"));
        return details;
    }

    private static List<JsonObject> recordsOf(ApiServer server, String table, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : server.store.records(table)) {
            if (value.equals(ApiServer.text(record, key)))
                found.add(record);
        }
        return found;
    }

    /** Adds the brands named (brandname: names; branddetails: {brandid, brandname}) that are new. */
    private static void addBrands(ApiServer server, String companyId, String officeId, JsonArray names) {
        for (JsonElement entry : names) {
            String name = entry.isJsonObject() ? ApiServer.text(entry.getAsJsonObject(), "brandname") : entry.getAsString();
            boolean known = false;
            for (JsonObject brand : recordsOf(server, "brands", "companyid", companyId))
                known |= name.equalsIgnoreCase(ApiServer.text(brand, "brandname"));
            if (!known && !name.trim().isEmpty()) {
                JsonObject brand = new JsonObject();
                brand.addProperty("_id", server.store.newId());
                brand.addProperty("brandname", name.trim());
                brand.addProperty("officeid", officeId);
                brand.addProperty("companyid", companyId);
                server.store.table("brands").put(ApiServer.text(brand, "_id"), brand);
            }
        }
    }

    /**
     * A new company (one per email domain) with its head office and brands, or, on update, new
     * details for the company and the office named. The answer names both and the company logo.
     */
    private static JsonObject saveCompany(ApiServer server, ApiServer.Request request, boolean update) {
        String domain = request.string("domainname").toLowerCase();
        JsonObject company;
        JsonObject office;
        if (update) {
            company = server.store.table("companies").get(request.string("companyid"));
            office = server.store.table("offices").get(request.string("officeid"));
            if (company == null || office == null)
                return ApiServer.fail("No such company or office");
        } else {
            if (request.string("companyname").trim().isEmpty())
                return ApiServer.fail("Please enter the company name");
            for (JsonObject known : server.store.records("companies")) {
                if (!domain.isEmpty() && domain.equals(ApiServer.text(known, "domainname")))
                    return ApiServer.fail("A company with the domain " + domain + " is already registered");
            }
            company = new JsonObject();
            company.addProperty("_id", server.store.newId());
            company.addProperty("createddate", ApiServer.now());
            office = new JsonObject();
            office.addProperty("_id", server.store.newId());
            office.addProperty("companyid", ApiServer.text(company, "_id"));
            office.addProperty("isheadoffice", true);
            office.addProperty("createddate", ApiServer.now());
        }
        String logo = MycardsActions.keepFile(server, request, "picture", request.field("pictureext"));
        if (logo != null)
            company.addProperty("pictureurl", logo);
        company.addProperty("companyname", request.string("companyname").trim());
        company.addProperty("domainname", domain);
        company.addProperty("website", request.string("website"));
        company.add("sociallinks", array(request.json(), "sociallinks").deepCopy());
        office.addProperty("officename", request.string("companyname").trim());
        office.addProperty("landlinenumber", request.string("landlinenumber"));
        office.add("address", array(request.json(), "address").deepCopy());
        server.store.table("companies").put(ApiServer.text(company, "_id"), company);
        server.store.table("offices").put(ApiServer.text(office, "_id"), office);
        addBrands(server, ApiServer.text(company, "_id"), ApiServer.text(office, "_id"),
                array(request.json(), update ? "branddetails" : "brandname"));

        JsonObject data = messageData(update ? "Company details updated" : "Company registered");
        data.add("companydetails", companyDetails(company, ApiServer.text(office, "_id")));
        return ApiServer.ok(data);
    }

    /** The company's details, offices and brands, as the corporate card screens fill their form. */
    private static JsonObject companyTemplate(ApiServer server, ApiServer.Request request) {
        JsonObject company = server.store.table("companies").get(request.string("companyid"));
        if (company == null)
            return ApiServer.fail("No such company");
        return companyTemplate(server, company);
    }

    static JsonObject companyTemplate(ApiServer server, JsonObject company) {
        String companyId = ApiServer.text(company, "_id");
        JsonArray offices = new JsonArray();
        for (JsonObject office : recordsOf(server, "offices", "companyid", companyId))
            offices.add(office.deepCopy());
        JsonArray brands = new JsonArray();
        for (JsonObject brand : recordsOf(server, "brands", "companyid", companyId))
            brands.add(brand.deepCopy());
        JsonObject info = company.deepCopy();
        if (!info.has("hastags"))
            info.add("hastags", new JsonArray());
        JsonObject data = messageData("");
        data.add("companyinfo", info);
        data.add("officeinfo", offices);
        data.add("brandinfo", brands);
        data.add("companydetails", companyDetails(company, offices.size() > 0 ? ApiServer.text(offices.get(0).getAsJsonObject(), "_id") : ""));
        return ApiServer.ok(data);
    }

    /**
     * The caller's card at a company (at a new office when officedetails is sent). The first card
     * of a company is its admin; its picture is the company logo. An update must name a card of
     * the caller.
     */
    private static JsonObject saveCorporateCard(ApiServer server, ApiServer.Request request, boolean update) {
        JsonObject json = request.json();
        JsonObject company = server.store.table("companies").get(request.string("companyid"));
        if (company == null)
            return ApiServer.fail("No such company");
        String me = server.callerParentCardId(request);
        JsonObject card;
        if (update) {
            card = server.store.table("cards").get(request.string("cardid"));
            if (card == null || !me.equals(ApiServer.text(card, "parentcardid")))
                return ApiServer.fail("No such card");
        } else {
            card = new JsonObject();
            card.addProperty("cardid", server.store.newId());
            card.addProperty("parentcardid", me);
            card.addProperty("isadmin", recordsOf(server, "cards", "companyid", ApiServer.text(company, "_id")).isEmpty());
            card.addProperty("createddate", ApiServer.now());
        }
        String officeId = request.string("officeid");
        if (json.has("officedetails")) {
            JsonObject details = json.getAsJsonObject("officedetails");
            JsonObject office = new JsonObject();
            officeId = server.store.newId();
            office.addProperty("_id", officeId);
            office.addProperty("companyid", ApiServer.text(company, "_id"));
            office.addProperty("officename", ApiServer.text(details, "officename"));
            office.addProperty("landlinenumber", ApiServer.text(details, "landlinenumber"));
            office.add("address", array(details, "address").deepCopy());
            office.addProperty("createddate", ApiServer.now());
            server.store.table("offices").put(officeId, office);
        }
        JsonObject office = server.store.table("offices").get(officeId);
        if (office == null)
            return ApiServer.fail("Please choose the office");
        JsonObject mine = cardOf(server, me);
        for (String key : new String[]{"name", "middlename", "lastname", "salutation"}) {
            if (mine != null && !card.has(key))
                card.addProperty(key, ApiServer.text(mine, key));
        }
        card.addProperty("pictureurl", ApiServer.text(company, "pictureurl"));
        card.addProperty("companyid", ApiServer.text(company, "_id"));
        card.addProperty("companyname", ApiServer.text(company, "companyname"));
        card.addProperty("officeid", officeId);
        card.addProperty("officename", ApiServer.text(office, "officename"));
        card.addProperty("brandid", request.string("brandid"));
        card.addProperty("cardtype", "professional");
        card.addProperty("cardsubtype", request.string("cardsubtype").isEmpty() ? "corporate" : request.string("cardsubtype"));
        card.addProperty("designation", request.string("designation"));
        card.addProperty("extension", request.string("extension"));
        card.addProperty("skypeid", request.string("skypeid"));
        card.addProperty("landlinenumber", ApiServer.text(office, "landlinenumber"));
        card.addProperty("ishistory", false);
        card.addProperty("lmd", ApiServer.now());
        card.addProperty("updateddate", ApiServer.now());
        if (json.has("visibility"))
            card.add("visibility", json.get("visibility"));
        card.add("cardnumbers", array(json, "phones").deepCopy());
        card.add("cardemails", array(json, "emails").deepCopy());
        card.add("address", array(office, "address").deepCopy());
        server.store.table("cards").put(ApiServer.text(card, "cardid"), card);

        JsonObject data = messageData(update ? "Card updated" : "Card created");
        JsonArray cards = new JsonArray();
        cards.add(card.deepCopy());
        data.add("cards", cards);
        return ApiServer.ok(data);
    }

    private static boolean isHistory(JsonObject card) {
        JsonElement history = card.get("ishistory");
        return history != null && !history.isJsonNull() && history.getAsBoolean();
    }

    /** Counts (current, former) employees among the cards given. */
    private static int[] employees(List<JsonObject> cards) {
        int[] counts = new int[2];
        for (JsonObject card : cards)
            counts[isHistory(card) ? 1 : 0]++;
        return counts;
    }

    /** The companies where the caller holds a current card, each with its offices and counts. */
    private static JsonObject myCompanies(ApiServer server, ApiServer.Request request) {
        String me = server.callerParentCardId(request);
        JsonArray companies = new JsonArray();
        for (JsonObject company : server.store.records("companies")) {
            String companyId = ApiServer.text(company, "_id");
            List<JsonObject> cards = recordsOf(server, "cards", "companyid", companyId);
            boolean mine = false;
            for (JsonObject card : cards)
                mine |= me.equals(ApiServer.text(card, "parentcardid")) && !isHistory(card);
            if (!mine)
                continue;
            int[] total = employees(cards);
            JsonArray offices = new JsonArray();
            for (JsonObject office : recordsOf(server, "offices", "companyid", companyId)) {
                int[] counts = employees(recordsOf(server, "cards", "officeid", ApiServer.text(office, "_id")));
                JsonObject row = office.deepCopy();
                row.addProperty("officeid", ApiServer.text(office, "_id"));
                row.addProperty("totalemployee", counts[0]);
                row.addProperty("exemployee", counts[1]);
                // Each office row carries one address at least (the app reads the first one).
                if (array(office, "address").size() == 0) {
                    JsonArray address = new JsonArray();
                    address.add(new JsonObject());
                    row.add("address", address);
                }
                offices.add(row);
            }
            JsonObject row = new JsonObject();
            row.addProperty("companyid", companyId);
            row.addProperty("companyname", ApiServer.text(company, "companyname"));
            row.addProperty("pictureurl", ApiServer.text(company, "pictureurl"));
            row.addProperty("domainname", ApiServer.text(company, "domainname"));
            row.addProperty("createddate", ApiServer.text(company, "createddate"));
            row.addProperty("totalemployee", total[0]);
            row.addProperty("exemployee", total[1]);
            row.add("offices", offices);
            companies.add(row);
        }
        if (companies.size() == 0)
            return ApiServer.fail("You have no corporate card yet");
        JsonObject data = messageData(companies.size() + " companies");
        data.add("companies", companies);
        return ApiServer.ok(data);
    }

    /** One page (pagesize, pagenumber from 1) of the cards held at a company. */
    private static JsonObject companyCards(ApiServer server, ApiServer.Request request) {
        List<JsonObject> all = recordsOf(server, "cards", "companyid", request.string("companyid"));
        int size = number(request, "pagesize", 100);
        int page = number(request, "pagenumber", 1);
        JsonArray cards = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++)
            cards.add(summary(server, request, all.get(i)));
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return ApiServer.ok(data);
    }

    /**
     * A company admin (or the card's holder) marks a card as a former employee's, or deletes it.
     */
    private static JsonObject removeFromCompany(ApiServer server, ApiServer.Request request, boolean delete) {
        JsonObject card = server.store.table("cards").get(request.string("cardid"));
        if (card == null)
            return ApiServer.fail("No such card");
        String me = server.callerParentCardId(request);
        boolean allowed = me.equals(ApiServer.text(card, "parentcardid"));
        for (JsonObject own : recordsOf(server, "cards", "companyid", ApiServer.text(card, "companyid"))) {
            JsonElement admin = own.get("isadmin");
            allowed |= me.equals(ApiServer.text(own, "parentcardid")) && admin != null && admin.getAsBoolean();
        }
        if (!allowed)
            return ApiServer.fail("Only the company's admins can do this");
        if (delete)
            server.store.table("cards").remove(ApiServer.text(card, "cardid"));
        else
            card.addProperty("ishistory", true);
        JsonObject data = messageData(delete ? "Card deleted" : "Marked as ex-employee");
        data.addProperty("cardid", ApiServer.text(card, "cardid"));
        data.addProperty("parentcardid", ApiServer.text(card, "parentcardid"));
        return ApiServer.ok(data);
    }

    /** Keeps one invitation per colleague (parent card id or number) to join the company. */
    private static JsonObject inviteColleagues(ApiServer server, ApiServer.Request request) {
        JsonObject company = server.store.table("companies").get(request.string("companyid"));
        if (company == null)
            return ApiServer.fail("No such company");
        String me = server.callerParentCardId(request);
        int count = 0;
        for (String key : new String[]{"parentcardids", "numbers"}) {
            for (JsonElement invited : array(request.json(), key)) {
                JsonObject invitation = new JsonObject();
                invitation.addProperty("companyid", ApiServer.text(company, "_id"));
                invitation.addProperty("invitedby", me);
                invitation.addProperty(key.equals("numbers") ? "number" : "parentcardid", invited.getAsString());
                invitation.addProperty("createddate", ApiServer.now());
                server.store.table("companyinvitations").put(ApiServer.text(company, "_id") + "/" + invited.getAsString(), invitation);
                count++;
            }
        }
        if (count == 0)
            return ApiServer.fail("Please choose the colleagues to invite");
        return ApiServer.ok(messageData(count + " colleagues invited to " + ApiServer.text(company, "companyname")));
    }
}
