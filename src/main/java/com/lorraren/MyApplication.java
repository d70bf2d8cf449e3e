/*
 * Sets up process-wide services when the app starts and holds state that screens share: a Retrofit
 * client whose cookies live in a java.net.CookieManager, the local database, a local broadcast
 * manager and analytics. Two background jobs run from here. One fetches the parent card's
 * followers into the database; the other uploads unsynced call history and marks the returned rows
 * as synced. Both jobs report through SharedPreferences flags and local broadcasts. The
 * isStartedHistoryService flag stops a second upload while one is running, and it is cleared on
 * every outcome. It also holds in-memory screen state and the shared dialogs and snackbar messages
 * that activities call.
 */
package com.lorraren;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorraren.networkinterface.RetrofitInterface;
import com.lorraren.database.DatabaseHelper;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardsListingResponse;
import com.lorraren.pojo.GroupInfo;
import com.lorraren.pojo.SyncResponse2;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.recentcalls.CallHistoryStore;
import com.lorraren.utils.AnalyticsTrackers;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.JavaNetCookieJar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Only one instance exists per process, and other code reaches it by casting
 * getApplicationContext(), as broadcastFollowerData does.
 */
public class MyApplication extends Application {

    /**
     * Assigned in onCreate. getBroadcastManager re-creates it when null, but the follower callback
     * reads this field directly.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These static flags live only as long as the process and start as false after every restart.
     */
    public static boolean isSyncEnabled;
    public static boolean isHistorySyncing;
    public static boolean isFollowerFetchEnabled;

    /**
     * Built by initRetrofit in onCreate; getApiService rebuilds it on demand if it is still null.
     */
    private RetrofitInterface apiService;

    /**
     * Static so that worker threads and callbacks can reach it through getDatabase(); it stays
     * null until onCreate has run.
     */
    private static DatabaseHelper database;
    /**
     * Created in onCreate and replaced in createSyncAccount with the same name and type, so both
     * refer to an equal Account; requestContactsSync reads it.
     */
    private Account account;
    /**
     * Replaced on every initRetrofit call, so cookies held by an earlier client do not carry over
     * to a rebuilt one.
     */
    private java.net.CookieManager cookieJar;
    public static String lastDeviceId = "";
    public static String lastCardId = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Account equality depends on name plus type, so this matches the account that
        // createSyncAccount registers.
        account = new Account(getResources().getString(R.string.app_name), "com.lorraren");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Runs before anything can call getApiService, so the lazy branch there is only a
        // fallback.
        initRetrofit();
        // No call-history upload is in flight when the process starts.
        getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.isStartedHistoryService), false).apply();

        // The database is opened once here for the whole process and never closed in this class;
        // worker threads below share the same handle.
        database = new DatabaseHelper(this);
        database.open();
        //WriteAheadLogging
        database.setWriteAheadLoggingEnabled(true);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
        // Only initialises the analytics instance; the returned object is not kept.
        FirebaseAnalytics.getInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    public LocalBroadcastManager getBroadcastManager() {
        // Guards against use before onCreate has assigned the field.
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(this);
        return broadcastManager;
    }

    public RetrofitInterface getApiService() {
        // Building the client here also replaces cookieJar.
        if (apiService == null)
            initRetrofit();
        return apiService;
    }

    public java.net.CookieManager getCookieJar() {
        return cookieJar;
    }

    /**
     * Setting (a system property) that points the API at another server, such as the replacement
     * server on this machine; without it the given base URL is used.
     */
    public static final String API_BASE_URL_SETTING = "lorraren.api.baseurl";

    private void initRetrofit() {
        // The timeout is in seconds, so connect and read each allow up to 10 minutes.
        int timeOut = 600;
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient()
                .newBuilder();
        okHttpClientBuilder.readTimeout(timeOut, TimeUnit.SECONDS)
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);
        cookieJar = new java.net.CookieManager();
        // JavaNetCookieJar adapts the java.net CookieManager to OkHttp, so session cookies from
        // one response go out on later requests.
        okHttpClientBuilder.cookieJar(new JavaNetCookieJar(cookieJar));
        OkHttpClient okClient = okHttpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_BASE_URL_SETTING, "https://api.cardapp.example:3000/si/app/"))
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .client(okClient)
                .build();
        // Returns a proxy whose methods each produce a Call; callers must enqueue or execute it.
        apiService = retrofit.create(RetrofitInterface.class);
    }

    public static DatabaseHelper getDatabase() {
        // Returns null if called before onCreate.
        return database;
    }

    /**
     * Method to check internet availability
     *
     * @return status of internet
     */
    public boolean isNetworkAvailable() {

        // Returns false when the service is missing instead of throwing.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a request can still fail
        // right after this returns true.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /* Method to show no connection dialog
    */
    public void showNoConnectionDialog(final Context context) {
        // The dialog ignores back presses and outside touches, so only the OK view closes it.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_connection);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final TextView tvOkay = (TextView) dialog.findViewById(R.id.button_dialog_connection_ok);

        tvOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The cast requires an AppCompatActivity context. Skipping show() on a finishing activity
        // avoids attaching a window to an activity that is going away.
        if (context != null && !((AppCompatActivity) context).isFinishing())
            dialog.show();
    }

    /*
    Method to set private email info
    */
    public void showPrivateEmailMessage(final Context context) {
        // Two strings are joined with a newline, so the snackbar shows them on two lines.
        String message = getString(R.string.message_email_is_private) + "\n" + getString(R.string.message_send_request_to_access_card);
        // Like every message helper here, this casts context to AppCompatActivity, so an
        // application or service context throws ClassCastException.
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    public void showEmailUnavailableMessage(final Context context) {
        String message = getString(R.string.message_email_is_notavailable);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    public void showCallUnavailableMessage(final Context context) {
        String message = getString(R.string.message_mobile_number_not_available_to_call_brand);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    public void showWhatsAppUnavailableMessage(final Context context) {
        String message = getString(R.string.message_mobile_not_available_to_whatsapp_for_brand);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    public void showBrandEmailUnavailableMessage(final Context context) {
        String message = getString(R.string.message_email_not_available_for_brand);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    public void showBrandSmsUnavailableMessage(final Context context) {
        String message = getString(R.string.message_mobile_not_available_to_sms_for_brand);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    /*
    Method to set private mobile number info
 */
    public void showNumberPrivateMessage(final Context context) {
        String message = getString(R.string.message_number_is_private) + "\n" + getString(R.string.message_send_request_to_access_card);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    /**
     * Method to show no whats app installed prompt
     *
     * @param context Activity
     */
    public void showInstallWhatsAppMessage(final Context context) {
        String message = getString(R.string.message_install_whatsapp);
        AppUtils.showSnackBar((AppCompatActivity) context, message);
    }

    /**
     * Method to show exit app prompt
     *
     * @param activity Activity
     */
    public void showExitDialog(final Activity activity) {
        // Neither back nor outside touches close it; the user must pick one of the two buttons.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exitapp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Button confirm = (Button) dialog.findViewById(R.id.button_exitapp_yes);
        Button reject = (Button) dialog.findViewById(R.id.button_exitapp_no);

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is cancelled before finish() so its window is removed before the
                // activity that owns it goes away.
                dialog.cancel();
                activity.finish();
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    public void showUpdateDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the exit dialog layout: the No button is hidden and the title and message are
        // replaced, so the only action left opens the store.
        dialog.setContentView(R.layout.dialog_exitapp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Button confirm = (Button) dialog.findViewById(R.id.button_exitapp_yes);
        Button reject = (Button) dialog.findViewById(R.id.button_exitapp_no);
        reject.setVisibility(View.GONE);
        confirm.setText("UPDATE NOW");

        TextView title = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
        TextView message = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);

        title.setText(R.string.text_update_available);
        message.setText(R.string.text_update_available_desc);

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName(); // package name of the app
                try {
                    // The market: scheme needs an installed store app; without one, startActivity
                    // throws ActivityNotFoundException and the web page is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });

        dialog.show();

    }

    /* Contact API integration in android
    Method to initiate contact sync
    */
    public void createSyncAccount(Context context) {

        // Overwrites the field so that requestContactsSync targets this account.
        account = new Account(context.getResources().getString(R.string.app_name), "com.lorraren");

        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        /* extras bundle for the periodic sync */
        Bundle bundle = new Bundle();
        bundle.putBoolean("expedited", false);
        bundle.putBoolean("do_not_retry", false);
        bundle.putBoolean("force", false);

        // The period is in seconds: 60 * 60 = 3600, one sync per hour, using the extras built
        // above.
        ContentResolver.addPeriodicSync(
                account, "com.android.contacts", bundle, 60 * 60); // once for an hour.

        ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
        // ContactsContract.AUTHORITY is the same "com.android.contacts" authority as the string
        // literals here, so all these calls configure one sync adapter.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.requestSync(account, "com.android.contacts", bundle);

        // addAccountExplicitly returns false when an equal account is already registered, which
        // sends a repeat call to the "Already exist" branch.
        if (accountManager != null && accountManager.addAccountExplicitly(account, null, null)) {
            Logger.logError(getClass().getSimpleName() + " createSyncAccount", "addAccountExplicitly");
        } else {
            Logger.logError(getClass().getSimpleName() + " createSyncAccount", "Already exist");
        }
    }


    /**
     * Method to request an immediate contacts sync, cancelling a pending or active one first.
     */
    public void requestContactsSync() {
        Bundle bundle = new Bundle();
        // A manual sync ignores the user's auto-sync setting and any backoff, and expedited puts
        // it ahead of other queued syncs.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        // Does nothing when offline or before any account exists; the request is not queued for
        // later.
        if (account != null && isNetworkAvailable()) {
            if (ContentResolver.isSyncPending(account, "com.android.contacts") || ContentResolver.isSyncActive(account, "com.android.contacts")) {
                Log.i("ContentResolver", "SyncPending, canceling");
                // A pending or running sync is cancelled first so that the request below starts a
                // new run.
                ContentResolver.cancelSync(account, "com.android.contacts");
            }
            ContentResolver.requestSync(account, "com.android.contacts", bundle);
        }
    }

    /**
     * Method to fetch the followers of parent card.
     */
    public void fetchFollowers() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        // An empty parent card id means there is nothing to query, so the else branch reports
        // failure without a request.
        String parentCardId = preferences.getString(getString(R.string.prefParentCardId), "");

        if (isNetworkAvailable() && !parentCardId.isEmpty()) {
            // The card id goes as a JSON string, for example "42" becomes {"cardid":"42"}; the
            // response goes to followerCallback.
            getApiService().getMyFollowers(preferences.getString(getString(R.string.pref_device_id), ""), preferences.getString(getString(R.string.pref_device_app_id), ""), "getmyfollowers", buildCardIdJson(parentCardId), "1.0.6", preferences.getString(getString(R.string.pref_device_token), "")).enqueue(followerCallback);
        } else {
            broadcastFollowerData(false);
            // Clearing the fetched flag tells other code that follower data is not yet in the
            // database.
            getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                    .putBoolean(getString(R.string.pref_follower_data_fetched), false).apply();
        }
    }

    /**
     * Returns null only if JSONObject.put throws, which a non-null key with a string value does
     * not cause.
     */
    private String buildCardIdJson(String cardId) {
        try {
            JSONObject cardObject = new JSONObject();
            cardObject.put("cardid", cardId);
            return cardObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, which is why the database
     * inserts move to a worker thread.
     */
    private final Callback<CardsListingResponse> followerCallback = new Callback<CardsListingResponse>() {

        @Override
        public void onResponse(retrofit2.Call<CardsListingResponse> call, Response<CardsListingResponse> response) {
            CardsListingResponse mResponse = response.body();

            if (response.isSuccessful() && mResponse != null) {
                // Only status "1" counts as success; any other status clears the fetched flag and
                // broadcasts failure.
                if (!TextUtils.isEmpty(mResponse.getStatus()) && mResponse.getStatus().equals("1")) {
                    if (mResponse.getMessageData().getCards() != null && mResponse.getMessageData().getCards().size() > 0) {
                        final List<Card> cards = mResponse.getMessageData().getCards();
                        //Insert new Followers
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // One transaction covers all inserts so they commit together
                                // instead of once per card.
                                MyApplication.getDatabase().db.beginTransaction();
                                for (int i = 0; i < cards.size(); i++) {
                                    Card card = cards.get(i);
                                    // insert cards into local db
                                    card.setIsMyContact("false");
                                    // Cards already in the database are skipped, so existing rows
                                    // are neither duplicated nor overwritten.
                                    if (!MyApplication.getDatabase().cardExists(card.getCardId())) {
                                        MyApplication.getDatabase().saveCard(card);
                                    }
                                }
                                MyApplication.getDatabase().db.setTransactionSuccessful();
                                MyApplication.getDatabase().db.endTransaction();

                                // The flag and the success broadcast come only after the commit,
                                // so receivers that query the database see the new followers.
                                getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                        .putBoolean(getString(R.string.pref_follower_data_fetched), true).apply();

                                broadcastFollowerData(true);

                            }
                        }).start();
                    } else {
                        // An empty follower list still counts as fetched, but the broadcast
                        // reports false and a group sync broadcast is also sent.
                        getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                .putBoolean(getString(R.string.pref_follower_data_fetched), true).apply();

                        broadcastFollowerData(false);
                        //Sync Group
                        broadcastManager.sendBroadcast(new Intent(getBaseContext().getResources().getString(R.string.broadcastGroupCallWeb)));
                    }
                    //Card Tag
                    if (!getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getBoolean(getString(R.string.pref_is_tag_loaded), false)) {
                        AppUtils.loadAllCardTags(MyApplication.this);
                    }
                } else {
                    getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                            .putBoolean(getString(R.string.pref_follower_data_fetched), false).apply();
                    broadcastFollowerData(false);
                }
            } else {
                getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                        .putBoolean(getString(R.string.pref_follower_data_fetched), false).apply();
                broadcastFollowerData(false);
            }
        }

        @Override
        public void onFailure(retrofit2.Call<CardsListingResponse> call, Throwable t) {
            // Reached on network errors or cancellation; it clears the same flag as the
            // unsuccessful-response branches.
            broadcastFollowerData(false);
            getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                    .putBoolean(getString(R.string.pref_follower_data_fetched), false).apply();
        }
    };

    private void broadcastFollowerData(boolean isSuccess) {
        // Receivers read the success value from the extra named by bundleFollowerIsSuccess.
        Intent intent = new Intent(getString(R.string.broadcastFollowerData))
                .putExtra(getResources().getString(R.string.bundleFollowerIsSuccess), isSuccess);
        LocalBroadcastManager broadcastManager = ((MyApplication) getApplicationContext()).getBroadcastManager();
        // LocalBroadcastManager can be called from the worker thread at 420 and delivers to
        // receivers on the main thread.
        broadcastManager.sendBroadcast(intent);

        // On Imported contacts updated
        broadcastManager.sendBroadcast(new Intent(getString(R.string.broadcastUpdateContacts)));
    }

    /**
     * In-memory list shared between screens; it is null until setCardList or clearCardList runs,
     * and it is lost when the process dies.
     */
    private ArrayList<ListingDetails> cardList;

    public void setCardList(final ArrayList<ListingDetails> contacts) {
        cardList = new ArrayList<>();
        cardList.clear();
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show through getCardList.
        cardList = contacts;
    }

    public ArrayList<ListingDetails> getCardList() {
        return cardList;
    }

    public void clearCardList() {
        // After clearing, getCardList returns an empty list rather than null.
        cardList = new ArrayList<>();
        cardList.clear();
    }

    /* Group info */

    private GroupInfo profile;

    public void setProfile(final GroupInfo mInfo) {
        profile = mInfo;
    }

    public GroupInfo getProfile() {
        return profile;
    }

    public void clearProfile() {
        profile = null;
        // Clearing the profile also drops the shared cache file reference in ConstantCodes.
        ConstantCodes.cacheFile = null;
    }

    /**
     * Method to upload the locally stored call history.
     */

    public void syncCallHistory() throws JSONException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // Reads the call rows not yet uploaded; a null cursor means nothing is sent
                    // and the flag is left untouched.
                    cursor = CallHistoryStore.getInstance().getUnsyncedCalls();
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = null;
                    JSONObject nestedObject = null;
                    if (cursor != null) {
                        jsonArray = new JSONArray();
                        // An empty cursor is closed without sending anything.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // Column indexes are looked up once and reused for every row.
                            int nativeNumber = cursor.getColumnIndex("nativeNumber");
                            int mobilePrimarykey = cursor.getColumnIndex("callid");
                            int callCardId = cursor.getColumnIndex("cardid");
                            int callParentcardid = cursor.getColumnIndex("parentcardid");
                            int callType = cursor.getColumnIndex("callType");
                            int callDuration = cursor.getColumnIndex("callDuration");
                            int callDate = cursor.getColumnIndex("callDate");
                            int isfromsharkId = cursor.getColumnIndex("isfromsharkid");
                            int phoneAccountId = cursor.getColumnIndex("phoneaccountid");
                            for (int i = 0; i < cursor.getCount(); i++) {

                                nestedObject = new JSONObject();
                                // Null or empty columns are sent as "" so every record has the
                                // same keys.
                                nestedObject.put("number", !TextUtils.isEmpty(cursor.getString(nativeNumber)) ? cursor.getString(nativeNumber) : "");
                                nestedObject.put("mobileprimarykey", !TextUtils.isEmpty(cursor.getString(mobilePrimarykey)) ? cursor.getString(mobilePrimarykey) : "");
                                nestedObject.put("callcardid", !TextUtils.isEmpty(cursor.getString(callCardId)) ? cursor.getString(callCardId) : "");
                                nestedObject.put("callparentcardid", !TextUtils.isEmpty(cursor.getString(callParentcardid)) ? cursor.getString(callParentcardid) : "");
                                nestedObject.put("duration", !TextUtils.isEmpty(cursor.getString(callDuration)) ? cursor.getString(callDuration) : "");
                                nestedObject.put("officeid", "");
                                nestedObject.put("companyid", "");
                                nestedObject.put("simno", !TextUtils.isEmpty(cursor.getString(phoneAccountId)) ? cursor.getString(phoneAccountId) : "");

                                // Type 1 and type 2 split on duration: type 2 with 0 seconds
                                // becomes "notconnected", and type 2 with 45 seconds becomes
                                // "outgoing". Types other than 1 to 5 leave "type" unset.
                                if (cursor.getInt(callType) == 1) {
                                    if (cursor.getInt(callDuration) == 0) {
                                        nestedObject.put("type", "rejected");
                                    } else {
                                        nestedObject.put("type", "incoming");
                                    }
                                } else if (cursor.getInt(callType) == 2) {
                                    if (cursor.getInt(callDuration) == 0) {
                                        nestedObject.put("type", "notconnected");
                                    } else {
                                        nestedObject.put("type", "outgoing");
                                    }
                                } else if (cursor.getInt(callType) == 3) {
                                    nestedObject.put("type", "missedcall");
                                } else if (cursor.getInt(callType) == 4) {
                                    nestedObject.put("type", "notconnected");
                                } else if (cursor.getInt(callType) == 5) {
                                    nestedObject.put("type", "rejected");
                                }
                                // Only a stored 1 becomes "true"; any other value is sent as
                                // "false".
                                if (cursor.getInt(isfromsharkId) == 1) {
                                    nestedObject.put("isfromsharkid", "true");
                                } else {
                                    nestedObject.put("isfromsharkid", "false");
                                }
                                try {
                                    // On a parse failure "time_stamp" is left out, but the raw
                                    // text is still sent as "startdatetime".
                                    nestedObject.put("time_stamp", parseTimestamp(cursor.getString(callDate)));
                                } catch (ParseException pe) {
                                    pe.printStackTrace();
                                }
                                nestedObject.put("startdatetime", cursor.getString(callDate));

                                jsonArray.put(nestedObject);
                                cursor.moveToNext();
                            }
                            // The request body has the form {"multipledata":[record, ...]} with
                            // one record per cursor row, in cursor order.
                            jsonObject.put("multipledata", jsonArray);

                            final String jsonData = jsonObject.toString();
                            // The guard check and the upload start run on the main thread, so
                            // checks queued by several syncCallHistory calls run one after
                            // another. apply() updates the in-memory value at once, so only the
                            // first starts while the flag stays set.
                            Handler mHandler = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (isNetworkAvailable()) {
                                        if (!getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getBoolean(getString(R.string.isStartedHistoryService), false)) {
                                            getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                                    .putBoolean(getString(R.string.isStartedHistoryService), true).apply();
                                            AppUtils.setCallHistory(MyApplication.this, jsonData, historyCallback, false);
                                        }
                                    } else {
                                        getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                                .putBoolean(getString(R.string.isStartedHistoryService), false).apply();
                                    }
                                }
                            };
                            // Sends one empty message, which makes handleMessage run once on the
                            // main thread.
                            mHandler.obtainMessage().sendToTarget();
                        }
                        // The cursor is closed on the worker thread after the upload has been
                        // handed to the main thread.
                        cursor.close();
                    }
                } catch (JSONException e1) {
                    Logger.logError("exceptionn=== ", e1.getMessage());
                }
            }
        });
        thread.start();
    }

    private long parseTimestamp(String date) throws ParseException {
        // The text is read in the device's default time zone, so the same string gives different
        // epoch milliseconds on devices set to different zones.
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        // parse throws ParseException when the start of the text does not match the pattern, which
        // the caller catches.
        Date dateObj = df.parse(date);
        System.out.println("Today is " + dateObj.getTime());
        return dateObj.getTime();
    }

    /**
     * Each returned item carries the local primary key and the server id. markCallSynced stores
     * "1" or "0" from the item's backend flag, and every branch clears isStartedHistoryService so
     * the next sync can upload again.
     */
    private final Callback<SyncResponse2> historyCallback = new Callback<SyncResponse2>() {

        @Override
        public void onResponse(retrofit2.Call<SyncResponse2> call, final Response<SyncResponse2> response) {
            // Response handling moves to a worker thread because the row updates below write to
            // the database.
            if (getApplicationContext() != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        SyncResponse2 mResponse = response.body();
                        if (response.isSuccessful() && mResponse != null) {
                            if (!TextUtils.isEmpty(mResponse.getStatus()) && mResponse.getStatus().equals("1")) {
                                if (mResponse.getMessageData().getItems().size() > 0) {
                                    final List<SyncResponse2.SyncItem> list = mResponse.getMessageData().getItems();
                                    // One transaction wraps all row updates so they commit
                                    // together.
                                    MyApplication.getDatabase().db.beginTransaction();
                                    for (int i = 0; i < list.size(); i++) {
                                        SyncResponse2.SyncItem syncItem = list.get(i);
                                        if (syncItem.getSyncInBackend()) {
                                            CallHistoryStore.getInstance().markCallSynced(syncItem.getPrimaryKey(), syncItem.getId(), "1");
                                        } else {
                                            CallHistoryStore.getInstance().markCallSynced(syncItem.getPrimaryKey(), syncItem.getId(), "0");
                                        }
                                    }
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();
                                    final SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
                                    // The flag is cleared only after the commit, so a new upload
                                    // cannot read rows that are still being marked.
                                    preferences.edit().putBoolean(getString(R.string.isStartedHistoryService), false).apply();
                                } else {
                                    getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                            .putBoolean(getString(R.string.isStartedHistoryService), false).apply();
                                }
                            } else {
                                getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                        .putBoolean(getString(R.string.isStartedHistoryService), false).apply();
                            }
                        } else {
                            getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                                    .putBoolean(getString(R.string.isStartedHistoryService), false).apply();
                        }
                    }
                });
                thread.start();
            }

        }

        @Override
        public void onFailure(retrofit2.Call<SyncResponse2> call, Throwable t) {
            // A failed request clears the flag right away on the callback thread; the rows stay
            // unsynced and are sent again on the next call.
            getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit()
                    .putBoolean(getString(R.string.isStartedHistoryService), false).apply();
        }
    };

}
