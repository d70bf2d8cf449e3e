package com.lorraren.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.callbacks.FavouriteCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.networkinterface.RetrofitInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

/**
 * The rules of AppUtils' server and database calls: what each sends, and what it writes locally
 * once the server has answered. The server is replaced by an answer set per test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsServerTest {

    private final List<String> sent = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private String answer;

    @Before
    public void answerLocally() throws Exception {
        Field api = MyApplication.class.getDeclaredField("apiService");
        api.setAccessible(true);
        api.set(RuntimeEnvironment.getApplication(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RetrofitInterface.class}, (proxy, method, args) -> {
                    sent.add(args[2] + " " + args[3]);
                    Object body = new Gson().fromJson(answer,
                            ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0]);
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Call.class},
                            (call, callMethod, callArgs) -> {
                                ((Callback) callArgs[0]).onResponse((Call) call, Response.success(body));
                                return null;
                            });
                }));
    }

    private long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(MyApplication.getDatabase().db, sql, args);
    }

    private final CardActionListener listener = new CardActionListener() {
        public void onSuccess(String message) { results.add("ok " + message); }
        public void onFailure(String message) { results.add("failed " + message); }
    };

    @Test
    public void blockIsStoredOnlyWhenTheServerAccepts() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        answer = "{\"_resultflag\":\"1\",\"messagedata\":{\"message\":\"Blocked\"}}";
        new AppUtils().toggleBlock(activity, "P1", listener, "blockcard", null, null);
        answer = "{\"_resultflag\":\"0\",\"messagedata\":{\"message\":\"No\"}}";
        new AppUtils().toggleBlock(activity, "P2", listener, "blockcard", null, null);

        assertEquals("blockcard {\"cardid\":\"P1\"}", sent.get(0));
        assertEquals(1, count("select count(*) from blocked where cardid=?", "P1"));
        assertEquals(0, count("select count(*) from blocked where cardid=?", "P2"));
        assertEquals(List.of("ok Blocked", "failed No"), results);
    }

    @Test
    public void aBlockedColleagueLeavesTheCompanysEmployeeCount() {
        ContentValues office = new ContentValues();
        office.put("officeid", "o1");
        office.put("companyid", "k1");
        office.put("companyTotalEmployee", 2);
        MyApplication.getDatabase().db.insert("corporateCompanyOffices", null, office);
        for (String member : new String[]{"P1", "P2"}) {
            ContentValues row = new ContentValues();
            row.put("groupid", "o1");
            row.put("parentcardid", member);
            row.put("ishistory", "false");
            MyApplication.getDatabase().db.insert("groupmember", null, row);
        }
        answer = "{\"_resultflag\":\"1\",\"messagedata\":{\"message\":\"Blocked\"}}";
        new AppUtils().toggleBlock(Robolectric.buildActivity(Activity.class).create().get(), "P1", listener, "blockcard", null, null);

        assertEquals(1, count("select companyTotalEmployee from corporateCompanyOffices where companyid='k1'"));
    }

    @Test
    public void queuedFavouriteIsSentAndDroppedOnceAccepted() {
        ContentValues row = new ContentValues();
        row.put("parentcardid", "P1");
        row.put("cardid", "C1");
        row.put("isFavourite", 0);
        row.put("isFollowing", "");
        MyApplication.getDatabase().db.insert("favFollowOffline", null, row);
        answer = "{\"_resultflag\":\"1\",\"messagedata\":{\"message\":\"\"}}";

        AppUtils.syncFavourites(RuntimeEnvironment.getApplication());

        assertEquals(List.of("unsetfavourite {\"cardid\":\"C1\"}"), sent);
        assertEquals(0, count("select count(*) from favFollowOffline"));
    }

    @Test
    public void refusedFavouriteReportsTheOldState() {
        answer = "{\"_resultflag\":\"0\",\"messagedata\":{\"message\":\"Save the card first\"}}";
        AppUtils.toggleFavourite(RuntimeEnvironment.getApplication(), "C1", true, new FavouriteCallback() {
            public void onResult(Boolean success, Boolean isFavourite, String message) {
                results.add(success + " " + isFavourite + " " + message);
            }
        });

        assertEquals(List.of("false false Save the card first"), results);
        assertEquals(0, count("select count(*) from favourite"));
    }

    @Test
    public void staticValuesReplaceTheDeleteReasons() {
        MyApplication.getDatabase().db.execSQL("insert into deletereasons (reason) values ('old')");
        answer = "{\"_resultflag\":\"1\",\"messagedata\":{\"deletereasons\":[\"a\",\"b\"]}}";
        AppUtils.fetchStaticValues(RuntimeEnvironment.getApplication(), new ActionCallback3() {
            public void onSuccess() { results.add("loaded"); }
            public void onFailure() { results.add("failed"); }
        });

        assertEquals(2, count("select count(*) from deletereasons where reason in ('a','b')"));
        assertEquals(0, count("select count(*) from deletereasons where reason='old'"));
        assertEquals(List.of("loaded"), results);
    }

    @Test
    public void contactCardsAreStoredWithTheGivenFlag() {
        answer = "{\"_resultflag\":\"1\",\"messagedata\":{\"cards\":[{\"_id\":\"C1\",\"parentcardid\":\"P1\",\"name\":\"Ann\"}]}}";
        AppUtils.syncMyContactCards(RuntimeEnvironment.getApplication(), Collections.singleton("P1"), "false");

        assertEquals(List.of("getmycontactcarddetails {\"cardid\":[\"P1\"]}"), sent);
        assertEquals(1, count("select count(*) from MyContacts where parentcardid='P1' and ismycontact='false'"));
    }
}
