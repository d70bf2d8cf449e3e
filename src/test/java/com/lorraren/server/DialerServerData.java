package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * What tests put in and read from the replacement server's store (package-private).
 */
public class DialerServerData {

    /**
     * A public personal card of one person (parent "p" + cardId; ids are lowercase, as the app
     * sends them) with one primary number and one email.
     */
    public static void putCard(ApiServer server, String cardId, String name, String lastName, String lorraRen,
                               String number, String email) {
        JsonObject card = ServerBackedTest.record("cardid", cardId, "parentcardid", "p" + cardId, "name", name,
                "lastname", lastName, "lorraren", lorraRen, "cardtype", "personal");
        card.addProperty("visibility", true);
        JsonObject cardNumber = ServerBackedTest.record("number", number);
        cardNumber.addProperty("isprimary", true);
        JsonArray numbers = new JsonArray();
        numbers.add(cardNumber);
        card.add("cardnumbers", numbers);
        JsonArray emails = new JsonArray();
        emails.add(ServerBackedTest.record("email", email));
        card.add("cardemails", emails);
        server.store.table("cards").put(cardId, card);
    }

    public static void put(ApiServer server, String table, String key, JsonObject record) {
        server.store.table(table).put(key, record);
    }

    public static List<JsonObject> records(ApiServer server, String table) {
        return server.store.records(table);
    }
}
