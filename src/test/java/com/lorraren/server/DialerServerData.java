package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The card the dialer part's tests put in the replacement server's store.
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
}
