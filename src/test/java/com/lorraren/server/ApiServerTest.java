package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.networkinterface.RetrofitInterface;
import com.lorraren.pojo.GroupResponse;
import com.lorraren.pojo.PhoneNumbersResponse;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.ResultMessageResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The replacement server through the app's own RetrofitInterface: dispatch on the action (form and
 * multipart) and the three start-up calls of the splash screen.
 */
public class ApiServerTest {

    private ApiServer server;
    private RetrofitInterface api;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        api = new Retrofit.Builder().baseUrl(server.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create()).build().create(RetrofitInterface.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    @Test
    public void dispatchesOnTheActionOfFormAndMultipartCalls() throws Exception {
        ResultMessageResponse unknown = api.deleteAccount("dev1", "app1", "nosuchaction", "{}", "1.0.6", "tok").execute().body();
        assertEquals("0", unknown.getResultFlag());
        assertTrue(unknown.getMessageData().getMessage().contains("nosuchaction"));

        MultipartBody.Part picture = MultipartBody.Part.createFormData("picture", "p.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}));
        GroupResponse answer = api.createGroupPic(text("dev-m"), text("app1"), text("setdeviceinformation"),
                text("{\"brand\":\"Acme\"}"), text("1.0.6"), text("tok"), picture).execute().body();
        assertEquals("1", answer.getSuccess());
        assertEquals("Acme", server.store.device("dev-m").get("brand").getAsString());
    }

    @Test
    public void configurationsCarryTheHeldScreensSampleCardsAndTheInviter() throws Exception {
        JsonObject inviter = new JsonObject();
        inviter.addProperty("cardid", "C1");
        inviter.addProperty("name", "Asha");
        inviter.addProperty("lastname", "Rao");
        inviter.addProperty("cardtype", "personal");
        inviter.addProperty("referralcode", "ASHA1");
        JsonArray tags = new JsonArray();
        tags.add("design");
        inviter.add("hastags", tags);
        JsonObject hidden = new JsonObject();
        hidden.addProperty("cardid", "C2");
        hidden.addProperty("visibility", false);
        server.store.table("cards").put("C1", inviter);
        server.store.table("cards").put("C2", hidden);

        PojoConfigurations.MessageData data = api.getConfigurations("dev1", "getconfigurations",
                "{\"referralby\":\"asha1\"}", "1.0.6").execute().body().getMessageData();
        assertTrue(data.getScreensDetails().size() > 7);
        assertFalse(data.getScreensDetails().get(7).getHelpContent().getDetails().isEmpty());
        assertEquals(data.getScreensDetails().size(), data.getScreenSequence().size());
        assertEquals(1, data.getSampleCards().size());
        assertEquals("Asha Rao", data.getInviteBy().getName());
        assertEquals(Collections.singletonList("design"), data.getInviteBy().getHashTags());

        assertNull(api.getConfigurations("dev1", "getconfigurations", "{\"referralby\":\"\"}", "1.0.6")
                .execute().body().getMessageData().getInviteBy());
    }

    @Test
    public void deviceInformationIsKeptAndAnsweredWithTheDevicesNumbers() throws Exception {
        PhoneNumbersResponse first = api.postDeviceInfo("dev2", "setdeviceinformation", "{\"brand\":\"Acme\",\"api\":\"35\"}").execute().body();
        assertEquals("1", first.getResultFlag());
        assertTrue(first.getMessageData().getNumbers().isEmpty());
        assertEquals("35", server.store.device("dev2").get("api").getAsString());

        server.store.device("dev2").getAsJsonArray("numbers").add("+919876543210");
        PhoneNumbersResponse again = api.postDeviceInfo("dev2", "setdeviceinformation", "{}").execute().body();
        assertEquals(Collections.singletonList("+919876543210"), again.getMessageData().getNumbers());
    }

    @Test
    public void lastActiveOnRecordsTheTimeAndIpAddress() throws Exception {
        api.setLastActiveOn("dev3", "app1", "lastactiveon", "{\"ipaddress\":\"10.0.0.7\"}", "tok", "1.0.6").execute();
        JsonObject device = server.store.device("dev3");
        assertEquals("10.0.0.7", device.get("ipaddress").getAsString());
        assertFalse(device.get("lastactiveon").getAsString().isEmpty());
    }
}
