/*
 * Pulls card changes made since the last stored modified date, applies them to the local
 * databases, and then fetches the latest details for the parent cards involved. onHandleIntent
 * fills the shared fields and enqueues the first request. Its callback walks the returned cards,
 * writing notifications, flags and cards, stores their parent ids in the allParentCardId
 * preference, and calls fetchLatestCardViews. That second reply goes to CardSyncTask, which saves
 * contacts and mutual-friend counts off the main thread and then calls finishSync to broadcast and
 * clear the stored ids. Both stages send the done broadcasts, so listeners can receive them twice
 * in one run.
 */
package com.lorraren.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.database.ContactDao;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.pojo.AckResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardListResponse3;
import com.lorraren.pojo.NestedCardsResponse;
import com.lorraren.pojo.Notification2;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetLatestCardByLmd extends IntentService {

    /**
     * These four fields are filled at the start of onHandleIntent and read later by the response
     * callbacks. Every request is enqueued only after they are set.
     */
    private MyApplication application;
    private SharedPreferences preferences;
    /**
     * Last modified date read from NotificationDao. When it is empty, onHandleIntent sends no
     * request at all.
     */
    private String lmd;
    /**
     * The user's own parent card id, or empty when none is stored. Cards whose parent id matches
     * it are flagged as the user's own.
     */
    private String parentCardId;

    public GetLatestCardByLmd(String name) {
        super(name);
    }

    /**
     * No-argument constructor the system uses to create the service. The name only labels the
     * service's worker thread.
     */
    public GetLatestCardByLmd() {
        super("GetLatestCardByLmd");
    }

    /**
     * Handles the nested-card reply requested by fetchLatestCardViews. Only a successful reply
     * whose result flag is exactly "1" reaches CardSyncTask. Anything else, including a network
     * failure, ends the run with no broadcast and leaves allParentCardId as it was.
     */
    private final Callback<NestedCardsResponse> latestCardCallback = new Callback<NestedCardsResponse>() {
        @Override
        public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            NestedCardsResponse cardResponse = response.body();

            if (TextUtils.isEmpty(cardResponse.getResultFlag()) || !cardResponse.getResultFlag().equals("1")) {
                return;
            }
            // Saving is passed to CardSyncTask so the database writes run off the callback thread.
            // The task holds this service only through a weak reference.
            new CardSyncTask(GetLatestCardByLmd.this, cardResponse).execute();
        }

        @Override
        public void onFailure(Call<NestedCardsResponse> call, Throwable t) {

        }
    };

    /**
     * Handles the reply to the lmd request and applies each returned card locally. A failed call,
     * a missing body or a result flag other than "1" returns without writing or broadcasting
     * anything.
     */
    private final Callback<CardListResponse3> cardByLmdCallback = new Callback<CardListResponse3>() {
        @Override
        public void onResponse(Call<CardListResponse3> call, Response<CardListResponse3> response) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            CardListResponse3 cardResponse = response.body();

            if (TextUtils.isEmpty(cardResponse.getResultFlag()) || !cardResponse.getResultFlag().equals("1")) {
                return;
            }

            // Collects the parent ids, and the set below drops duplicates. Example: parents A, B,
            // A with "C" already stored give ",A,B,C" (set order may vary). With nothing stored
            // they give ",A,B,". The stray commas are discarded when fetchLatestCardViews splits
            // the list.
            List<String> parentSet = new ArrayList<>();
            for (int i = 0; i < cardResponse.getMessageData().getCards().size(); i++) {
                Card card = cardResponse.getMessageData().getCards().get(i);
                parentSet.add(card.getParentCardId());
            }
            Set<String> hashSet = new HashSet<>(parentSet);
            StringBuilder stringBuilder = new StringBuilder();

            for (String name : hashSet) {
                stringBuilder.append(",");
                stringBuilder.append(name);
            }

            stringBuilder.append(",").append(preferences.getString("allParentCardId", ""));

            // Written before fetchLatestCardViews runs, because that method reads the ids back
            // from preferences instead of taking them as an argument.
            preferences.edit().putString("allParentCardId", stringBuilder.toString()).apply();

            // This call only enqueues the second request. Its reply arrives later and does not
            // wait for the loop below.
            fetchLatestCardViews();

            for (int i = 0; i < cardResponse.getMessageData().getCards().size(); i++) {

                Card card = cardResponse.getMessageData().getCards().get(i);
                // A notification is built only for a followed card whose stored update date
                // differs from the server's, so an unchanged card produces none.
                if (FollowingDao.getInstance().isFollowing(card.getCardId())) {
                    if (!CardDao.getInstance().getLastUpdateDate(card.getCardId()).equals(card.getUpdatedDate())) {
                        Cursor cardCursor = NotificationDao.getInstance().getCardCursor(card.getCardId());

                        Notification2 notification2 = new Notification2();
                        // The id joins card id and update date: card 42 updated at T gives "42T".
                        // Each update of a card therefore gets its own id.
                        notification2.setNotificationId(card.getCardId() + card.getUpdatedDate());
                        notification2.setNotificationType("updateCard");
                        notification2.setParentCardId(card.getParentCardId());
                        notification2.setCardId(card.getCardId());
                        notification2.setCardType(card.getCardType());
                        notification2.setPictureUrl(card.getPictureUrl());
                        notification2.setTime(card.getUpdatedDate());
                        // The text is set only when the notification cursor has a row. It is name
                        // and last name, title-cased and trimmed, followed by "updated Personal
                        // Card." for the personal type or "updated Business Card." for any other
                        // type.
                        if (cardCursor != null && cardCursor.moveToFirst()) {
                            String cardType = card.getCardType().equalsIgnoreCase("personal") ? "Personal Card." : "Business Card.";
                            notification2.setMessage(AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name")) + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname"))).trim() + " updated " + cardType);
                            cardCursor.close();
                        }
                        // After saving, the notification is read back, and that stored copy (not
                        // the object built above) is serialized to JSON and uploaded. The server's
                        // reply is ignored.
                        NotificationDao.getInstance().saveShowNotification(notification2);

                        Notification2 displayNotification = NotificationDao.getInstance().getShowNotification(notification2.getNotificationId());

                        Gson gson = new Gson();
                        Type type = new TypeToken<Notification2>() {
                        }.getType();
                        String displayJson = gson.toJson(displayNotification, type);

                        application.getApiService().setDisplayNotification(preferences.getString(getString(R.string.pref_device_id), ""),
                                preferences.getString(getString(R.string.pref_device_app_id), ""),
                                "setdisplaynotification", displayJson, "1.0.6", preferences.getString(getString(R.string.pref_device_token), "")).enqueue(ignoreCallback);

                    }
                }
                // Flags cards under the user's parent card as the user's own before saveCard below
                // persists them. The parent card itself also supplies the value stored under
                // pref_my_shark_id.
                if (parentCardId.equals(card.getParentCardId())) {
                    card.setIsMyCard("true");

                    if (parentCardId.equalsIgnoreCase(card.getCardId())) {
                        preferences.edit().putString(getString(R.string.pref_my_shark_id), card.getLorraRen()).apply();
                        if (parentCardId.equalsIgnoreCase(card.getCardId())) {
                            preferences.edit().putString(getString(R.string.pref_my_shark_id), card.getLorraRen()).apply();
                        }
                    }

                }
                // A card marked default becomes the default in CardDao, and the contact cards
                // under its parent are resynced.
                if (card.isDefaultCard()) {
                    CardDao.getInstance().setDefaultCard(card.getCardId());
                    HashSet<String> parentIdSet = new HashSet<>();
                    parentIdSet.add(card.getParentCardId());
                    AppUtils.syncMyContactCards(getApplicationContext(), parentIdSet, "true");
                }
                // A professional card is removed from the MyContacts table if it is there. A
                // corporate one also refreshes its company's groups, but only when a parent card
                // id is stored and the corporate store has it under that company.
                if (card.getCardType().equalsIgnoreCase("professional")) {
                    if (MyApplication.getDatabase().hasCardInTable(card.getCardId())) {
                        MyApplication.getDatabase().deleteFromTable("MyContacts", card.getCardId());
                    }

                    if (card.getCardSubType().equalsIgnoreCase("corporate")) {
                        SharedPreferences pref = application.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
                        String parentId = pref.getString(getString(R.string.prefParentCardId), "");
                        if (!TextUtils.isEmpty(parentId))
                            if (CorporateGroupStore.getInstance().hasCardInCompany(card.getCompanyId(), parentId))
                                AppUtils.fetchCorporateGroups(application, card.getCompanyId(), "");
                    }
                }
                // Each card is saved last, after all the flags above have been set on it.
                MyApplication.getDatabase().saveCard(card);

            }

            // Sent once every card has been applied. The nested-card reply may still be in flight
            // at this point.
            broadcastLmdDone();

            Intent notIntent = new Intent("ACTION_NOTIFICATION_SYNC_DONE");
            ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(notIntent);
            AppUtils.sendRefreshBroadcasts(application);
        }

        @Override
        public void onFailure(Call<CardListResponse3> call, Throwable t) {

        }
    };

    /**
     * Runs on the service's worker thread. With no network or no stored lmd, it returns without
     * sending a request or a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        application = ((MyApplication) getApplicationContext());
        preferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        lmd = NotificationDao.getInstance().getLastModifiedDate();
        parentCardId = preferences.getString(getString(R.string.prefParentCardId), "");
        if (application.isNetworkAvailable() && !TextUtils.isEmpty(lmd)) {
            application.getApiService().getCardByLmd(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getlatestcards", buildLmdJson(), preferences.getString(getString(R.string.pref_device_token), ""), "1.0.6").enqueue(cardByLmdCallback);
        }
    }

    /**
     * Rebuilds the distinct, non-empty parent ids from the comma list and requests their details.
     * If none are stored, no request is made.
     */
    private void fetchLatestCardViews() {
        String parentIds = preferences.getString("allParentCardId", "");
        String[] sets = parentIds.split(",");
        List<String> parentSet = new ArrayList<>();
        for (String set : sets) {
            if (!TextUtils.isEmpty(set))
                parentSet.add(set);
        }
        HashSet<String> hashSet = new HashSet<>(parentSet);
        if (hashSet.size() > 0) {
            application.getApiService().getLatestCardView(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getmycontactcarddetails", buildCardIdsJson(hashSet), preferences.getString(getString(R.string.pref_device_token), ""), "1.0.6").enqueue(latestCardCallback);
        }
    }

    /**
     * Builds {"cardid":[...]} with one entry per id, in set order. For example, {A, C} gives
     * {"cardid":["A","C"]}.
     */
    private String buildCardIdsJson(HashSet<String> parentSet) {
        JSONObject cardJson = new JSONObject();
        try {
            JSONArray cardArray = new JSONArray();
            for (String parent : parentSet)
                cardArray.put(parent);
            cardJson.put("cardid", cardArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cardJson.toString();
    }

    /**
     * Runs on CardSyncTask's background thread. Each nested card is marked as a contact and saved.
     * Its common-friend count is converted to text, collected per parent card, and all counts are
     * saved in one call at the end.
     */
    private void saveMutualFriends(NestedCardsResponse cardResponse) {
        List<ParentCardResponse.CardLinkData> linkList = new ArrayList<>();
        for (int i = 0; i < cardResponse.getMessageData().getCards().size(); i++) {
            CardListResponse2.CardSummary nestedCard = cardResponse.getMessageData().getCards().get(i);
            nestedCard.setIsMyContact("true");
            ContactDao.getInstance().saveContact(nestedCard);
            ParentCardResponse parentCardResponse = new ParentCardResponse();
            ParentCardResponse.CardLinkData linkData = parentCardResponse.new CardLinkData();
            linkData.setCommonFriends(nestedCard.getCommonFriends() + "");
            linkData.setParentCardId(nestedCard.getParentCardId());
            linkList.add(linkData);
        }
        MutualFriendDb.getInstance().saveCommonCountsByParent(linkList);
    }

    /**
     * Saves on a background thread, then finishes on the main thread. If the service has already
     * been garbage-collected, both steps are skipped and nothing is broadcast.
     */
    private static class CardSyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GetLatestCardByLmd> lmdRef;
        private NestedCardsResponse response;

        CardSyncTask(GetLatestCardByLmd getLatestCardByLmd, NestedCardsResponse response) {
            this.lmdRef = new WeakReference<>(getLatestCardByLmd);
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (lmdRef.get() != null) {
                lmdRef.get().saveMutualFriends(response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (lmdRef.get() != null) {
                lmdRef.get().finishSync();
            }
        }
    }

    /**
     * allParentCardId is cleared only here, so ids keep accumulating across runs until a
     * nested-card reply succeeds.
     */
    private void finishSync() {
        broadcastLmdDone();

        Intent notIntent = new Intent("ACTION_NOTIFICATION_SYNC_DONE");
        ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(notIntent);

        preferences.edit().putString("allParentCardId", "").apply();
    }

    /**
     * Request body for getCardByLmd, in the form {"lmd":value}.
     */
    private String buildLmdJson() {
        JSONObject message = new JSONObject();
        try {
            message.put("lmd", lmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message.toString();
    }

    /**
     * Uses the support LocalBroadcastManager. The sync-done intents instead go through
     * MyApplication.getBroadcastManager().
     */
    private void broadcastLmdDone() {
        Intent broadcastIntent = new Intent(getString(R.string.broadcastCardLmdDone));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Shared no-op callback for the display-notification upload. Both success and failure are
     * ignored.
     */
    private final Callback<AckResponse> ignoreCallback = new Callback<AckResponse>() {
        @Override
        public void onResponse(Call<AckResponse> call, Response<AckResponse> response) {

        }

        @Override
        public void onFailure(Call<AckResponse> call, Throwable t) {

        }
    };
}
