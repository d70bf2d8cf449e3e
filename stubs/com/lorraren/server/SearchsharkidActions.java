// Stands in for the API server's search by LorraRen id (part "searchsharkid", action
// "searchsharkid", data {"lorraren": id}): what the server holds for the id, in the shape of the
// app's CompanyData: the cards of the person it names (the id's claim in "lorrarenids", or the
// cards carrying it), as the caller may see them (CarddetailsActions.cardsOf); the groups named by
// it, each with its member count and whether the caller asked to join it ("groupjoinrequests":
// groupid, parentcardid of the one who asked); and the company offices named by it ("offices"
// with their "companies"). Ids match without regard to case.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import static com.lorraren.server.ApiServer.array;
import static com.lorraren.server.ApiServer.text;

final class SearchsharkidActions {

    private SearchsharkidActions() {
    }

    static void register(ApiServer server) {
        server.register("searchsharkid", request -> search(server.store, request));
    }

    private static JsonObject search(ApiServer.Store store, ApiServer.Request request) {
        String id = request.string("lorraren").trim();
        if (id.isEmpty())
            return ApiServer.fail("Please enter a LorraRen");
        Set<String> people = new LinkedHashSet<>();
        JsonObject claim = store.table("lorrarenids").get(id.toLowerCase(Locale.US));
        if (claim != null)
            people.add(MiscActions.ownerOf(store, text(claim, "deviceid")));
        for (JsonObject card : store.records("cards")) {
            if (id.equalsIgnoreCase(text(card, "lorraren")))
                people.add(text(card, "parentcardid"));
        }
        JsonArray cards = new JsonArray();
        for (String parentCardId : people)
            cards.addAll(CarddetailsActions.cardsOf(store, request, parentCardId, false));

        String me = ApiServer.callerParentCardId(store, request);
        JsonArray groups = new JsonArray();
        for (JsonObject group : store.records("groups")) {
            if (!id.equalsIgnoreCase(text(group, "lorraren")))
                continue;
            JsonObject details = new JsonObject();
            details.addProperty("_id", text(group, "groupid"));
            for (String key : new String[]{"visibility", "lorraren", "groupname", "grouppicture", "creatername", "createddate"})
                details.add(key, group.get(key));
            details.addProperty("membercount", array(group, "members").size());
            details.addProperty("isrequestsend", isRequestSent(store, text(group, "groupid"), me));
            JsonObject item = new JsonObject();
            item.add("groupdetails", details);
            groups.add(item);
        }

        JsonArray offices = new JsonArray();
        for (JsonObject office : store.records("offices")) {
            if (!id.equalsIgnoreCase(text(office, "lorraren")))
                continue;
            JsonObject company = store.table("companies").get(text(office, "companyid"));
            JsonObject view = office.deepCopy();
            view.addProperty("officeid", text(office, "_id"));
            view.addProperty("companyname", company == null ? "" : text(company, "companyname"));
            for (String list : new String[]{"address", "sociallinks", "hastags"})
                view.add(list, array(office, list).deepCopy());
            offices.add(view);
        }

        if (cards.size() + groups.size() + offices.size() == 0)
            return ApiServer.fail("Nothing holds the LorraRen ~" + id);
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        data.add("group", groups);
        data.add("brand", offices);
        return ApiServer.ok(data);
    }

    /** Whether the caller asked to join the group; false while nothing is stored. */
    private static boolean isRequestSent(ApiServer.Store store, String groupId, String me) {
        for (JsonObject asked : store.records("groupjoinrequests")) {
            if (groupId.equals(text(asked, "groupid")) && me.equals(text(asked, "parentcardid")))
                return true;
        }
        return false;
    }
}
