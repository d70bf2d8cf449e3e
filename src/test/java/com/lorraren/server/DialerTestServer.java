package com.lorraren.server;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server for a test class of the dialer part (a @ClassRule): started on a free
 * port with the app pointed at it, and what the tests put in and read from its store.
 */
public class DialerTestServer extends ExternalResource {

    private ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    /**
     * A public personal card of one person (parent "p" + cardId; ids are lowercase, as the app
     * sends them) with one primary number and one email.
     */
    public void putCard(String cardId, String name, String lastName, String lorraRen, String number, String email) {
        JsonObject card = new JsonObject();
        card.addProperty("cardid", cardId);
        card.addProperty("parentcardid", "p" + cardId);
        card.addProperty("name", name);
        card.addProperty("lastname", lastName);
        card.addProperty("lorraren", lorraRen);
        card.addProperty("cardtype", "personal");
        card.addProperty("visibility", true);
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

    public void put(String table, String key, JsonObject record) {
        server.store.table(table).put(key, record);
    }

    public List<JsonObject> records(String table) {
        return server.store.records(table);
    }

    /** Runs the main looper until the condition holds (answers arrive there), for at most 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
