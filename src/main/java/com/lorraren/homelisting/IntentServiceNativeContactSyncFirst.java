package com.lorraren.homelisting;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.database.ContactDao;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.nativecard.IntentServiceNativeSyncNew;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.CardsResponse2;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.services.ContactEntry;
import com.lorraren.services.ContactGroup;
import com.lorraren.syncadapter.NativeContactDao;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First contact sync. It reads device contacts and their numbers and posts the distinct numbers
 * once. It then saves the returned cards and finally starts IntentServiceNativeSyncNew.
 */
public class IntentServiceNativeContactSyncFirst extends IntentService {


    /**
     * This array is static and nothing ever removes from it. Numbers from earlier runs in the same
     * process stay, and later runs add theirs on top.
     */
    private static final JSONArray numbers = new JSONArray();
    private Context context;
    private MyApplication app;
    private SharedPreferences preferences;
    private ArrayList<ContactGroup> contactGroups;

    public IntentServiceNativeContactSyncFirst() {
        super("IntentServiceNativeContactSyncFirst");
    }

    public IntentServiceNativeContactSyncFirst(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        app = (MyApplication) context.getApplicationContext();
        preferences = context.getSharedPreferences(context.getString(R.string.pref_name), MODE_PRIVATE);
        // On M and above, both READ_CONTACTS and PROCESS_OUTGOING_CALLS must be granted. Otherwise
        // the run does nothing: no flag is set and no broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS)
                    == PackageManager.PERMISSION_GRANTED) {
                syncContacts();
            }
        } else {
            syncContacts();
        }

    }

    private void syncContacts() {
        Log.e("alex", "started syncing-new");
        contactGroups = readContacts();
        // The set drops repeats across contacts. For example, one normalized number saved under
        // two contacts is sent once. HashSet iteration gives no fixed order.
        HashSet<String> contactNumberSet = new HashSet<>();
        for (ContactGroup contactGroup : contactGroups) {
            for (int i = 0; i < contactGroup.getEntries().size(); i++) {
                contactNumberSet.add(contactGroup.getEntries().get(i).getNumber());
            }
        }
        String strNumber;
        for (String number : contactNumberSet) {
            strNumber = number;
            numbers.put(strNumber);
        }
        Log.e("alex", "started syncing done");

        Log.e("alex", "started network");
        // If numbers exist but prefAreContactSynced is already true, the run ends here. There is
        // no broadcast and no native sync.
        if (numbers.length() > 0) {
            boolean areContactsSynced = preferences.getBoolean(context.getString(R.string.prefAreContactSynced), false);
            if (!areContactsSynced) {
                sendSyncRequest();
            }
        } else {
            // No numbers at all: mark synced, send both broadcasts, and go straight to native sync
            // without any network call.
            preferences.edit()
                    .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                    .apply();
            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSynced)));
            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastStartCallHistory)));
            startNativeSync();
        }
    }

    /**
     * Returns one ContactGroup per contact row, in cursor order. If attaching numbers throws, the
     * exception is logged and the groups keep whatever entries were added before it.
     */
    private ArrayList<ContactGroup> readContacts() {
        ArrayList<ContactGroup> contactGroups = new ArrayList<>();
        Map<String, ContactGroup> contacts = new HashMap<>();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        CursorLoader cursorLoader = new CursorLoader(
                context.getApplicationContext(),
                uri, projection, selection, selectionArgs, sortOrder);

        // loadInBackground runs the query on the calling thread. That thread is the IntentService
        // worker thread here.
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null && cursor.moveToFirst()) {
            // Sized to the row count so the map does not rehash while filling.
            contacts = new HashMap<>(cursor.getCount());
            int idIdx;
            int nameIdx;
            idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            // Loop round the cursor to list contacts
            if (cursor.moveToFirst()) {
                do {
                    String contactId = cursor.getString(idIdx);
                    String name = cursor.getString(nameIdx);
                    ContactGroup contactGroup = new ContactGroup(contactId, name);
                    contacts.put(contactId, contactGroup);
                    contactGroups.add(contactGroup);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        try {
            attachPhoneNumbers(contacts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactGroups;
    }

    /**
     * Phone rows are matched to groups by CONTACT_ID. Numbers whose contact is not in the map are
     * skipped.
     */
    private void attachPhoneNumbers(Map<String, ContactGroup> contacts) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        CursorLoader cursorLoader = new CursorLoader(
                context.getApplicationContext(),
                uri, projection, selection, selectionArgs, sortOrder);

        Cursor phones = cursorLoader.loadInBackground();

        if (phones != null && phones.moveToFirst()) {
            // This index reads the phone data row's _ID. That value is passed as the last argument
            // of addEntry.
            int contactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int rawContactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
            int masterContactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            // Every path through this loop must call moveToNext, the skip branch included.
            // Otherwise the loop never ends.
            while (!phones.isAfterLast()) {
                String number = phones.getString(phoneIdx);

                String masterContactId = phones.getString(masterContactIdIdx);
                String rawContactId = phones.getString(rawContactIdIdx);
                String contactId = phones.getString(contactIdIdx);

                // Look up the contact this number belongs to
                ContactGroup contactGroup = contacts.get(masterContactId);
                if (contactGroup == null) {
                    phones.moveToNext();
                    continue;
                }
                // Numbers are normalized before storage, so the dedupe set in syncContacts
                // compares normalized forms.
                contactGroup.addEntry(AppUtils.normalizePhoneNumber(number), masterContactId, rawContactId, contactId);
                phones.moveToNext();
            }
            phones.close();
        }
    }

    private void startNativeSync() {
        context.startService(new Intent(context.getApplicationContext(), IntentServiceNativeSyncNew.class));
    }

    private void sendSyncRequest() {
        // Offline, nothing is sent. The synced flag stays false and no broadcast goes out.
        if (app.isNetworkAvailable() == true) {
            Call<CardsResponse2> call = app.getApiService().postSyncContactsDisplay(
                    preferences.getString(context.getString(R.string.pref_device_id), ""),
                    preferences.getString(context.getString(R.string.pref_device_app_id), ""),
                    "newcontactsynclist",
                    buildNumbersJson(),
                    "1.0.6",
                    preferences.getString(context.getString(R.string.pref_device_token), ""));

            call.enqueue(contactSyncCallback);
        }
    }


    /**
     * Synchronized because numbers is static state shared across instances. For example,
     * ["n1","n2"] becomes {"numbers":["n1","n2"]}.
     */
    private static synchronized String buildNumbersJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("numbers", numbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    private final Callback<CardsResponse2> contactSyncCallback = new Callback<CardsResponse2>() {
        @Override
        public void onResponse(Call<CardsResponse2> call, Response<CardsResponse2> response) {
            // This callback runs after onHandleIntent has returned. context is the field set
            // there.
            if (context == null) {
                return;
            }
            final CardsResponse2 cardsResponse = response.body();
            if (response.isSuccessful() && cardsResponse != null) {
                // Only resultFlag "1" counts. Any other flag, or an unsuccessful or empty
                // response, leaves the flags unchanged and sends no broadcast.
                if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equals("1")) {
                    if (cardsResponse.getMessageData() != null) {
                        CardsResponse2.CardsData cardsData = cardsResponse.getMessageData();
                        if (cardsData.getCards() != null && cardsData.getCards().size() > 0) {
                            final List<ParentCardResponse.CardLinkData> parentLinks = new ArrayList<>();
                            // All card rows are written in one transaction, so they commit
                            // together.
                            MyApplication.getDatabase().db.beginTransaction();
                            HashSet<String> parentSet = new HashSet<>();
                            for (int i = 0; i < cardsData.getCards().size(); i++) {
                                CardListResponse2.CardSummary cardSummary = cardsData.getCards().get(i);
                                // A set, so each parent card id is requested only once.
                                parentSet.add(cardSummary.getParentCardId());
                                cardSummary.setIsMyContact("true");
                                ContactDao.getInstance().saveContact(cardSummary);
                                ParentCardResponse parentCardResponse = new ParentCardResponse();
                                ParentCardResponse.CardLinkData cardLinkData = parentCardResponse.new CardLinkData();
                                cardLinkData.setCommonFriends(String.valueOf(cardSummary.getCommonFriends()));
                                cardLinkData.setParentCardId(cardSummary.getParentCardId());
                                parentLinks.add(cardLinkData);
                            }
                            MyApplication.getDatabase().db.setTransactionSuccessful();
                            MyApplication.getDatabase().db.endTransaction();
                            // The parent-card callback sets both flags and starts native sync, so
                            // this branch does not call startNativeSync itself.
                            uploadParentCards(parentSet);

                            // For each contact with numbers, stores its first entry as an invite.
                            // Common-friend counts are saved afterwards on the same thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    for (ContactGroup contactGroup : contactGroups) {
                                        if (contactGroup.getEntries().size() > 0) {
                                            ContactEntry firstEntry = contactGroup.getEntries().get(0);
                                            NativeContactDao.getInstance().insertContact(firstEntry.getContactId(),
                                                    contactGroup.getTitle(), firstEntry.getNumber(),
                                                    firstEntry.getRawContactId(), firstEntry.getDataId());
                                        }
                                    }
                                    MutualFriendDb.getInstance().saveCommonCountsByParent(parentLinks);
                                }
                            }).start();

                            preferences.edit()
                                    .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                    .apply();

                            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSynced)));
                        } else {
                            // The server returned no cards. Mark both flags and start native sync
                            // directly.
                            preferences.edit()
                                    .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                    .apply();

                            preferences.edit()
                                    .putBoolean(context.getString(R.string.pref_native_synced_synchronization), true)
                                    .apply();

                            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSynced)));
                            startNativeSync();
                        }
                    } else {
                        preferences.edit()
                                .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                .apply();

                        preferences.edit()
                                .putBoolean(context.getString(R.string.pref_native_synced_synchronization), true)
                                .apply();

                        app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSynced)));
                        startNativeSync();
                    }
                    Log.e("alex", "started network - dispplay done");

                }
            }

        }

        @Override
        public void onFailure(Call<CardsResponse2> call, Throwable t) {
            if (context == null) {
                return;
            }
            // Only the broadcast goes out. prefAreContactSynced stays false, so a later run sends
            // the request again.
            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastContactsSynced)));
        }
    };

    private void uploadParentCards(HashSet<String> parentSet) {
        Callback<CardsResponse> callback = new Callback<CardsResponse>() {
            @Override
            public void onResponse(Call<CardsResponse> call, final Response<CardsResponse> response) {

                if (context == null) {
                    return;
                }
                final CardsResponse cardsResponse = response.body();
                if (response.isSuccessful() && cardsResponse != null) {
                    if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equals("1")) {
                        Log.e("alex", "started network end");
                        if (cardsResponse.getMessageData() != null && cardsResponse.getMessageData().getCards() != null && cardsResponse.getMessageData().getCards().size() > 0) {
                            // Saves the cards on a separate thread. Flags are set and native sync
                            // starts only after the transaction ends.
                            new Thread(new Runnable() {
                                public void run() {
                                    MyApplication.getDatabase().db.beginTransaction();
                                    for (int i = 0; i < cardsResponse.getMessageData().getCards().size(); i++) {

                                        final Card card = cardsResponse.getMessageData().getCards().get(i);
                                        card.setIsMyContact("true");
                                        MyApplication.getDatabase().saveCard(card);
                                    }
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();

                                    preferences.edit()
                                            .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                            .apply();

                                    preferences.edit()
                                            .putBoolean(context.getString(R.string.pref_native_synced_synchronization), true)
                                            .apply();

                                    startNativeSync();
                                }
                            }).start();
                        } else {
                            preferences.edit()
                                    .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                    .apply();

                            preferences.edit()
                                    .putBoolean(context.getString(R.string.pref_native_synced_synchronization), true)
                                    .apply();

                            startNativeSync();
                        }
                    } else {
                        preferences.edit()
                                .putBoolean(context.getString(R.string.prefAreContactSynced), true)
                                .apply();

                        preferences.edit()
                                .putBoolean(context.getString(R.string.pref_native_synced_synchronization), true)
                                .apply();

                        startNativeSync();
                    }
                }
            }

            @Override
            public void onFailure(Call<CardsResponse> call, Throwable t) {

            }

        };
        AppUtils.fetchCardsByParentIds(context, app, buildParentCardsJson(parentSet), callback);
    }

    /**
     * Example: parent ids {"12","40"} become {"parentcardids":["12","40"]}, in set iteration
     * order.
     */
    private String buildParentCardsJson(HashSet<String> parentSet) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray parentCardIds = new JSONArray();
            for (String id : parentSet) {
                parentCardIds.put(id);
            }
            jsonObject.put("parentcardids", parentCardIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
