package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * What the dialer tests put in and read from the replacement server's store (package-private).
 */
public class DialerServerData {

    /** A card of one person with one primary number and one email. */
    public static void putCard(ApiServer server, String cardId, String name, String lastName, String lorraRen,
                               String number, String email) {
        JsonObject card = new JsonObject();
        card.addProperty("cardid", cardId);
        card.addProperty("parentcardid", "P" + cardId);
        card.addProperty("name", name);
        card.addProperty("lastname", lastName);
        card.addProperty("lorraren", lorraRen);
        JsonObject cardNumber = new JsonObject();
        cardNumber.addProperty("number", number);
        cardNumber.addProperty("isprimary", true);
        JsonArray numbers = new JsonArray();
        numbers.add(cardNumber);
        card.add("cardnumbers", numbers);
        JsonObject cardEmail = new JsonObject();
        cardEmail.addProperty("email", email);
        JsonArray emails = new JsonArray();
        emails.add(cardEmail);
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
