package com.lorraren.server;

import android.content.ContentValues;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lorraren.MyApplication;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests whose app talks to the replacement server: one server per test class, the app pointed at
 * it, and its tables at hand to set up what the server holds.
 */
public abstract class ServerBackedTest {

    protected static ApiServer server;
    protected static ApiServer.Store store;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        store = server.store;
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    /**
     * Lets the calls a test's screens left in flight be answered within that test: their callbacks
     * would otherwise reach the main looper while the next test starts.
     */
    @After
    public void settleCalls() throws Exception {
        java.lang.reflect.Field field = ApiServer.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(server);
        long answered = -1;
        for (int i = 0; i < 40 && (pool.getActiveCount() > 0 || pool.getCompletedTaskCount() != answered); i++) {
            answered = pool.getCompletedTaskCount();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A call as another user's app makes it. */
    protected static String post(String deviceId, String action, String data) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "api").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("deviceid=" + deviceId + "&action=" + action + "&data="
                + java.net.URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        try (java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    protected static JsonObject record(String... pairs) {
        JsonObject record = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            record.addProperty(pairs[i], pairs[i + 1]);
        return record;
    }

    /** Puts a saved contact of the user (a MyContacts row, not blocked) in the app: column, value pairs. */
    protected static void putMyContact(String... pairs) {
        ContentValues contact = new ContentValues();
        contact.put("ismycontact", "true");
        contact.put("ismycard", "false");
        contact.put("isBlocked", 0);
        for (int i = 0; i < pairs.length; i += 2)
            contact.put(pairs[i], pairs[i + 1]);
        MyApplication.getDatabase().db.insert("MyContacts", null, contact);
    }
}
