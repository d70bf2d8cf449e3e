package com.lorraren.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.callbacks.ActionCallback;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.callbacks.FavouriteCallback;
import com.lorraren.callbacks.FollowCallback;
import com.lorraren.callbacks.RevokeRequestCallback;
import com.lorraren.callbacks.SendRequestCallback;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.database.ContactDao;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.groups.TagManager;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.networkinterface.RetrofitInterface;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardTagsResponse;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.Following;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.MessageResponse3;
import com.lorraren.pojo.NestedCardsResponse;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.pojo.PojoCorporateGroupData;
import com.lorraren.pojo.ResultWithError;
import com.lorraren.pojo.StatusMessageResponse3;
import com.lorraren.pojo.SyncResponse2;
import com.lorraren.pojo.TagsResponse;
import com.lorraren.pojo.TagsResponse2;
import com.lorraren.pojo.TagsWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUtils {

    // ---- server and database calls ----

    /**
     * Blocks ("blockcard") or unblocks ("unblockcard") a person's card on the server, by parent
     * card id. Only after the server's "1" is the local blocked table changed.
     */
    public void toggleBlock(final Activity activity, final String parentCardId, CardActionListener listener,
                            final String action, ProgressDialog progressDialog, ProgressBar progressBar) {
        serverAction(activity, action, serverJson("cardid", parentCardId), progressDialog, progressBar, listener, new Runnable() {
            @Override
            public void run() {
                if (action.equals("blockcard")) {
                    BlockListManager.getInstance().addBlocked(parentCardId);
                } else {
                    BlockListManager.getInstance().removeBlocked(parentCardId);
                    CorporateGroupStore.getInstance().updateCompaniesOfMember(parentCardId);
                }
                serverBlockBroadcasts(activity);
            }
        });
    }

    /**
     * Blocks or unblocks a contact that has no card of its own, by number or by card id (callers
     * pass one and leave the other ""). Sends "blockcontact" or "unblockcontact"; on the server's
     * "1" the blocknative table follows. The seventh argument is "" at every caller and is not
     * sent.
     */
    public void blockOrUnblockContact(final Activity activity, final String number, final String cardId,
                                      final BlockResultCallback callback, ProgressDialog progressDialog,
                                      ProgressBar progressBar, String unused, final boolean block) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverAction(activity, block ? "blockcontact" : "unblockcontact", data.toString(), progressDialog, progressBar,
                new CardActionListener() {
                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (block) {
                            BlockListManager.getInstance().blockContact(cardId, number);
                        } else {
                            BlockListManager.getInstance().unblockContact(cardId, number);
                        }
                        serverBlockBroadcasts(activity);
                    }
                });
    }

    /**
     * Sends an action about a contact (block, unblock, delete, report). The dialog or bar passed in is
     * shown here; the listener hides it. On the server's "1" the local change (if any) runs, then
     * the listener.
     */
    private static void serverAction(final Context context, String action, String data, ProgressDialog progressDialog,
                                     ProgressBar progressBar, final CardActionListener listener, final Runnable onAccepted) {
        if (progressDialog != null) progressDialog.show();
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        serverApi(context).setBlock(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, data, "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<MessageResponse3>() {
                    @Override
                    public void onResponse(Call<MessageResponse3> call, Response<MessageResponse3> response) {
                        MessageResponse3 body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())) {
                            if (onAccepted != null) onAccepted.run();
                            listener.onSuccess(body.getMessageData().getMessage());
                        } else if (body != null && body.getMessageData() != null) {
                            listener.onFailure(body.getMessageData().getMessage());
                        } else {
                            listener.onFailure(context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse3> call, Throwable t) {
                        listener.onFailure(context.getString(R.string.message_something_wrong));
                    }
                });
    }

    /**
     * Removes a person from the user's contacts on the server ("deletecardfrommycontact"), telling
     * it whether a phone contact also exists for that person. The callers delete the local rows
     * in the listener's onSuccess.
     */
    public void deleteContact2(Activity activity, String parentCardId, final DeleteCardListener listener,
                               ProgressDialog progressDialog, boolean hasNativeContact) {
        JSONObject data = new JSONObject();
        try {
            data.put("parentcardid", parentCardId);
            data.put("isnativecontact", hasNativeContact);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverAction(activity, "deletecardfrommycontact", data.toString(), progressDialog, null, new CardActionListener() {
            @Override
            public void onSuccess(String message) {
                listener.onSuccess(message);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        }, null);
    }

    /**
     * Reports a card, or a number, as spam ("reportspam"); every spam and report-junk button calls
     * this. The server's answer is shown as a toast.
     */
    public static void syncAllContacts(final Context context, String cardIdOrNumber) {
        serverAction(context, "reportspam", serverJson("cardid", cardIdOrNumber), null, null, new CardActionListener() {
            @Override
            public void onSuccess(String message) {
                showToast(context, message);
            }

            @Override
            public void onFailure(String message) {
                showToast(context, message);
            }
        }, null);
    }

    /**
     * Fetches the contact rows of the given parent card ids ("getmycontactcarddetails") and stores
     * each in MyContacts with ismycontact set to isMyContact ("true" or "false"). The rows' block
     * and favourite flags are recomputed from the local tables as they are stored.
     */
    public static void syncMyContactCards(final Context context, Set<String> parentCardIds, final String isMyContact) {
        if (parentCardIds.size() == 0) return;
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", new JSONArray(parentCardIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).getLatestCardView(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getmycontactcarddetails", data.toString(), serverPref(context, R.string.pref_device_token), "1.0.6")
                .enqueue(new Callback<NestedCardsResponse>() {
                    @Override
                    public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {
                        NestedCardsResponse body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())
                                && body.getMessageData() != null && body.getMessageData().getCards() != null) {
                            List<ParentCardResponse.CardLinkData> counts = new ArrayList<>();
                            for (CardListResponse2.CardSummary card : body.getMessageData().getCards()) {
                                card.setIsMyContact(isMyContact);
                                ContactDao.getInstance().saveContact(card);
                                ParentCardResponse.CardLinkData count = new ParentCardResponse().new CardLinkData();
                                count.setCommonFriends(card.getCommonFriends() + "");
                                count.setParentCardId(card.getParentCardId());
                                counts.add(count);
                            }
                            MutualFriendDb.getInstance().saveCommonCountsByParent(counts);
                            serverBroadcast(context, R.string.broadcastUpdateContacts);
                        }
                    }

                    @Override
                    public void onFailure(Call<NestedCardsResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Sends the favourite changes made offline (favFollowOffline rows with a parent card) as
     * "setfavourite" / "unsetfavourite"; each row is dropped once the server accepts it.
     */
    public static void syncFavourites(Context context) {
        for (Map.Entry<String, String> entry : CardDao.getInstance().getFavouriteOfflineMap().entrySet()) {
            String flag = entry.getValue().split("#")[0];
            serverSendQueued(context, entry.getKey(), flag.equals("1") ? "setfavourite" : "unsetfavourite", "isFavourite", flag);
        }
    }

    /**
     * Sends the follow changes made offline as "setfollowing" / "unsetfollowing"; each row is
     * dropped once the server accepts it.
     */
    public static void syncFollowing(Context context) {
        for (Map.Entry<String, String> entry : CardDao.getInstance().getFollowingOfflineMap().entrySet()) {
            String flag = entry.getValue().split("#")[0];
            serverSendQueued(context, entry.getKey(), flag.equals("1") ? "setfollowing" : "unsetfollowing", "isFollowing", flag);
        }
    }

    private static void serverSendQueued(Context context, final String cardId, String action, final String column, final String flag) {
        serverApi(context).setFavFollow(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, serverJson("cardid", cardId), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<ResultWithError>() {
                    @Override
                    public void onResponse(Call<ResultWithError> call, Response<ResultWithError> response) {
                        if (response.isSuccessful() && response.body() != null && "1".equals(response.body().getResultFlag())) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and " + column + "=?",
                                    new String[]{cardId, flag});
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultWithError> call, Throwable t) {
                    }
                });
    }

    /**
     * Sends, in one "setunsetnativefavourite" request, the phone contacts favourited (like) or
     * unfavourited offline, by their numbers; the queued rows of that direction are cleared once
     * the server answers.
     */
    public static void setNativeFavourite(Context context, final boolean like) {
        JSONArray numbers = new JSONArray();
        try {
            for (String nativeCardId : CardDao.getInstance().getOfflineMapByFavourite(like).keySet()) {
                Cursor cursor = NativeCardStore.getInstance().queryNumbersByNativeCardId(nativeCardId);
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject number = new JSONObject();
                    String value = cursor.getString(cursor.getColumnIndex("number"));
                    String contactId = cursor.getString(cursor.getColumnIndex("contactId"));
                    number.put("number", TextUtils.isEmpty(value) ? "" : value);
                    number.put("contactid", TextUtils.isEmpty(contactId) ? "" : contactId);
                    numbers.put(number);
                }
                if (cursor != null) cursor.close();
            }
            if (numbers.length() == 0) return;
            JSONObject data = new JSONObject();
            data.put("action", like ? "set" : "unset");
            data.put("numbers", numbers);
            serverApi(context).setUnsetNativeFavourite(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                    "setunsetnativefavourite", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                    .enqueue(new Callback<MessageOnlyResponse>() {
                        @Override
                        public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                            if (response.body() != null) {
                                CardDao.getInstance().clearOfflineFavourite(like);
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a phone-contacts sync, flags as blocked the MyContacts rows of blocked cards and of
     * blocked phone contacts (by card id or number), including rows the sync has just added.
     */
    public static void syncBlockList() {
        MyApplication.getDatabase().db.execSQL("update MyContacts set isBlocked=1 where parentcardid in (select cardid from blocked)"
                + " or cardid in (select cardid from blocknative where cardid<>'') or number in (select number from blocknative)");
    }

    /**
     * Marks (favourite true) or unmarks a card as favourite on the server. The callback gets the
     * card's state afterwards: the asked state when the server accepts, the old one otherwise.
     */
    public static void toggleFavourite(Context context, final String cardId, final boolean favourite, FavouriteCallback callback) {
        serverFavFollow(context, favourite ? "setfavourite" : "unsetfavourite", cardId, favourite, callback, new Runnable() {
            @Override
            public void run() {
                if (favourite) {
                    FavouriteStore.getInstance().addFavourite(cardId);
                } else {
                    FavouriteStore.getInstance().removeFavourite(cardId);
                }
                String parentCardId = CardDao.getInstance().getParentCardId(cardId);
                FavouriteStore.getInstance().setFavouriteByParent(parentCardId,
                        FavouriteStore.getInstance().countFavouriteCardsByParent(parentCardId) > 0 ? "1" : "0");
            }
        });
    }

    /**
     * Follows or unfollows a card on the server; the callback gets the state afterwards, as in
     * toggleFavourite. An accepted change moves the stored following counter by one.
     */
    public static void toggleFollowing(final Context context, final String cardId, final boolean follow, final FollowCallback callback) {
        serverFavFollow(context, follow ? "setfollowing" : "unsetfollowing", cardId, follow, new FavouriteCallback() {
            @Override
            public void onResult(Boolean success, Boolean isFollowing, String message) {
                callback.onResult(success, isFollowing, message);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (follow) {
                    Following following = new Following();
                    following.setCardId("");
                    following.setFollowCardId(cardId);
                    FollowingDao.getInstance().insertFollowing(following);
                } else {
                    FollowingDao.getInstance().removeFollowing(cardId);
                }
                String counter = context.getString(R.string.pref_following_counter);
                serverPrefs(context).edit().putInt(counter, serverPrefs(context).getInt(counter, 0) + (follow ? 1 : -1)).apply();
                sendFollowingBroadcast(context);
            }
        });
    }

    /**
     * On the server's "1" the local change runs and the lists are told; the callback gets the
     * wanted state, or the old one when the server refuses or cannot be reached.
     */
    private static void serverFavFollow(final Context context, String action, final String cardId, final boolean wanted,
                                        final FavouriteCallback callback, final Runnable onAccepted) {
        serverApi(context).setFavFollow(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, serverJson("cardid", cardId), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<ResultWithError>() {
                    @Override
                    public void onResponse(Call<ResultWithError> call, Response<ResultWithError> response) {
                        ResultWithError body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())) {
                            onAccepted.run();
                            sendRefreshBroadcasts(context);
                            ((MyApplication) context.getApplicationContext()).getBroadcastManager().sendBroadcast(
                                    new Intent(context.getString(R.string.broadcastFavFollowDone)).putExtra("cardid", cardId));
                            callback.onResult(true, wanted, body.getMessageData().getMessage());
                        } else {
                            callback.onResult(false, !wanted, body != null && body.getMessageData() != null
                                    ? body.getMessageData().getMessage() : context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultWithError> call, Throwable t) {
                        callback.onResult(false, !wanted, context.getString(R.string.message_something_wrong));
                    }
                });
    }

    /**
     * Asks the owner of a card to share it ("multisharecard" with one requested card). The
     * callers record the request locally when the callback reports success.
     */
    public static void shareCardWithCallback(Context context, String cardId, SendRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("requestedcardid", cardId);
            request.put("requestedparentcardid", CardDao.getInstance().getParentCardId(cardId));
            data.put("requestedCardids", new JSONArray().put(request));
            data.put("message", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverShareRequest(context, serverApi(context).shareCard(serverPref(context, R.string.pref_device_id),
                serverPref(context, R.string.pref_device_app_id), "multisharecard", data.toString(), "1.0.6",
                serverPref(context, R.string.pref_device_token)), callback);
    }

    /**
     * Takes back a share request sent for a card ("undosharecardrequest"). The callback gets the
     * server's message in both of its text arguments.
     */
    public static void revokeShareCard(Context context, String cardId, final RevokeRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("requestedcardid", cardId);
            data.put("requestedparentcardid", CardDao.getInstance().getParentCardId(cardId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverShareRequest(context, serverApi(context).unshareCard(serverPref(context, R.string.pref_device_id),
                serverPref(context, R.string.pref_device_app_id), "undosharecardrequest", data.toString(), "1.0.6",
                serverPref(context, R.string.pref_device_token)), new SendRequestCallback() {
            @Override
            public void onResult(Boolean success, String message) {
                callback.onResult(success, message, message);
            }
        });
    }

    private static void serverShareRequest(final Context context, Call<StatusMessageResponse3> request, final SendRequestCallback callback) {
        request.enqueue(new Callback<StatusMessageResponse3>() {
            @Override
            public void onResponse(Call<StatusMessageResponse3> call, Response<StatusMessageResponse3> response) {
                StatusMessageResponse3 body = response.body();
                if (response.isSuccessful() && body != null && body.getMessageData() != null) {
                    callback.onResult("1".equals(body.getResultFlag()), body.getMessageData().getMessage());
                } else {
                    callback.onResult(false, context.getString(R.string.message_something_wrong));
                }
            }

            @Override
            public void onFailure(Call<StatusMessageResponse3> call, Throwable t) {
                callback.onResult(false, context.getString(R.string.message_something_wrong));
            }
        });
    }

    /**
     * Saves the person shown on the card-detail screen (context) to the user's contacts; the
     * callback gets back the action to run next ("favourite", "follow", "sendrequest" or "").
     */
    public static void saveToContacts(Context context, String action, ActionCallback callback) {
        saveCardToContacts(context, ((ActivityCardDetail) context).mParentCardId, action, callback);
    }

    public static void saveCardToContacts(Context context, String parentCardId, ActionCallback callback) {
        saveCardToContacts(context, parentCardId, "", callback);
    }

    /**
     * Sends "savecardinmycontact" for the parent card id. On the server's "1" the person's cards
     * are marked as the user's contact, the MyContacts row is fetched again and the lists are told.
     * The callback may be null.
     */
    private static void saveCardToContacts(final Context context, final String parentCardId, final String action, final ActionCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardids", new JSONArray().put(parentCardId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).saveCard(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "savecardinmycontact", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<MessageResponse2>() {
                    @Override
                    public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                        MessageResponse2 body = response.body();
                        boolean saved = response.isSuccessful() && body != null && "1".equals(body.getResultFlag());
                        if (saved) {
                            MyApplication.getDatabase().db.execSQL("update card set ismycontact='true' where parentcardid=?",
                                    new Object[]{parentCardId});
                            HashSet<String> parentCardIds = new HashSet<>();
                            parentCardIds.add(parentCardId);
                            syncMyContactCards(context, parentCardIds, "true");
                        }
                        if (callback != null) {
                            callback.onResult(saved, action, body != null && body.getMessageData() != null
                                    ? body.getMessageData().getMessage() : context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse2> call, Throwable t) {
                        if (callback != null) {
                            callback.onResult(false, action, context.getString(R.string.message_something_wrong));
                        }
                    }
                });
    }

    /**
     * Replaces a card's contact tags on the server ("setcardcontacttags"); the caller stores the
     * tags the server returns.
     */
    public static void saveCardContactTags(Context context, String cardId, List<String> tags, Callback<TagsResponse2> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("tags", new JSONArray(tags));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).setCardContactTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "setcardcontacttags", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    public static void fetchAddressByPincode(Context context, String pincode, Callback<AddressResponse> callback) {
        serverApi(context).getAddressByPincode(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getaddressbypincode", serverJson("pincode", pincode), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Fetches the full cards of several parents; json is the callers' {"parentcardids":[...]}.
     */
    public static void fetchCardsByParentIds(Context context, MyApplication app, String json, Callback<CardsResponse> callback) {
        app.getApiService().getCardsByParentCardIds(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcarddetailsbyparentcardids", json, "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Stores the user's corporate groups and their offices again ("getallcorporatecards"), then
     * the members of the given company (of one office when officeId is not empty).
     */
    public static void fetchCorporateGroups(final Context context, final String companyId, final String officeId) {
        serverApi(context).getMyCorporateGroupData(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getallcorporatecards", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<PojoCorporateGroupData>() {
                    @Override
                    public void onResponse(Call<PojoCorporateGroupData> call, Response<PojoCorporateGroupData> response) {
                        PojoCorporateGroupData data = response.body();
                        if (response.isSuccessful() && data != null && "1".equals(data.getResultFlag())
                                && data.getMessageData() != null && data.getMessageData().getCompanies() != null) {
                            for (int i = 0; i < data.getMessageData().getCompanies().size(); i++) {
                                CorporateGroupStore.getInstance().insertGroup(data, i);
                                for (int j = 0; j < data.getMessageData().getCompanies().get(i).getOffices().size(); j++) {
                                    CorporateGroupStore.getInstance().insertCompanyOffice(data, i, j);
                                }
                            }
                            serverFetchCompanyMembers(context, companyId, officeId, 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<PojoCorporateGroupData> call, Throwable t) {
                    }
                });
    }

    /**
     * Pages of 100 members until an empty page; the company's stored members are replaced from
     * page 1 on and its counts recomputed after each page.
     */
    private static void serverFetchCompanyMembers(final Context context, final String companyId, final String officeId, final int page) {
        JSONObject data = new JSONObject();
        try {
            data.put("companyid", companyId);
            if (!TextUtils.isEmpty(officeId)) data.put("officeid", officeId);
            data.put("pagesize", 100);
            data.put("pagenumber", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).getCorporateCardsByOfficeID(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcorporatecardsbyofficesorcompanies", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<CardListResponse2>() {
                    @Override
                    public void onResponse(Call<CardListResponse2> call, Response<CardListResponse2> response) {
                        CardListResponse2 body = response.body();
                        if (response.isSuccessful() && body != null && body.getMessageData() != null
                                && body.getMessageData().getCards() != null && body.getMessageData().getCards().size() > 0) {
                            if (page == 1) {
                                CorporateGroupStore.getInstance().deleteCompanyGroupMembers(companyId);
                            }
                            for (CardListResponse2.CardSummary card : body.getMessageData().getCards()) {
                                CorporateGroupStore.getInstance().saveGroupMember(card);
                                CorporateGroupStore.getInstance().saveContact(card);
                            }
                            CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
                            serverBroadcast(context, R.string.broadcastAddRemoveCorporateMember);
                            serverFetchCompanyMembers(context, companyId, officeId, page + 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<CardListResponse2> call, Throwable t) {
                    }
                });
    }

    /**
     * Loads the server's fixed lists ("getstaticvalues"): the predefined tags and the reasons
     * offered when deleting the account replace the stored ones.
     */
    public static void fetchStaticValues(Context context, final ActionCallback3 callback) {
        serverApi(context).getStaticValues(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getstaticvalues", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<TagsResponse>() {
                    @Override
                    public void onResponse(Call<TagsResponse> call, Response<TagsResponse> response) {
                        TagsResponse body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag()) && body.getMessageData() != null) {
                            if (body.getMessageData().getTags() != null) {
                                TagManager.getInstance().replacePredefinedTags(body.getMessageData().getTags());
                            }
                            if (body.getMessageData().getDeleteReasons() != null) {
                                MyApplication.getDatabase().db.delete("deletereasons", null, null);
                                for (String reason : body.getMessageData().getDeleteReasons()) {
                                    ContentValues values = new ContentValues();
                                    values.put("reason", reason);
                                    MyApplication.getDatabase().db.insert("deletereasons", null, values);
                                }
                            }
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<TagsResponse> call, Throwable t) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * The predefined tags, read from the same "getstaticvalues" answer; the caller stores them.
     */
    public static void fetchUserTags(Context context, Callback<TagsWrapper> callback) {
        serverApi(context).getTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getstaticvalues", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Loads the tags of all the user's contact cards once ("getallcardtags") into the cards and
     * the tag groups, then sets pref_is_tag_loaded.
     */
    public static void loadAllCardTags(final Context context) {
        serverApi(context).getAllCardTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getallcardtags", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<CardTagsResponse>() {
                    @Override
                    public void onResponse(Call<CardTagsResponse> call, Response<CardTagsResponse> response) {
                        CardTagsResponse body = response.body();
                        if (response.isSuccessful() && body != null && body.getMessageData() != null
                                && body.getMessageData().getCards() != null) {
                            for (CardTagsResponse.CardTags card : body.getMessageData().getCards()) {
                                if (card.getTags() == null) continue;
                                TagManager.getInstance().removeCardFromTags(card.getCardId());
                                TagManager.getInstance().updateCardTags(card.getCardId(), card.getTags());
                                String parentCardId = CardDao.getInstance().getParentCardId(card.getCardId());
                                for (String tag : card.getTags()) {
                                    TagManager.getInstance().addTag(tag, card.getCardId(), parentCardId, false);
                                }
                            }
                            serverPrefs(context).edit().putBoolean(context.getString(R.string.pref_is_tag_loaded), true).apply();
                            serverBroadcast(context, R.string.broadcastTagUpdate);
                        }
                    }

                    @Override
                    public void onFailure(Call<CardTagsResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Uploads call-log entries ({"multipledata":[...]}, built by the caller) as "setcallhistory".
     * The flag is false at the one caller and is not sent.
     */
    public static void setCallHistory2(Context context, String json, Callback<SyncResponse2> callback, boolean flag) {
        serverApi(context).setCallHistory(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "setcallhistory", json, "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Fetches the cards of a caller's person ("getcarddetailsbyparentcardid"); the caller stores
     * them.
     */
    public static void addContactToList(Context context, ContactResponse2.ContactCardData contact, Callback<MessageCardsResponse> callback) {
        serverApi(context).postAppData(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcarddetailsbyparentcardid", serverJson("parentcardid", contact.getParentCardId()), "1.0.6",
                serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Marks one of the user's cards as shown to others as junk. The card's type stays in its row,
     * where getPersonalJunkCardId reads it, so cardType is not stored again.
     */
    public static void addJunkCard(Context context, String cardId, String cardType) {
        MyApplication.getDatabase().db.execSQL("update card set isJunk='true' where cardid=?", new Object[]{cardId});
    }

    public static void removeJunkCard(Context context, String cardId) {
        MyApplication.getDatabase().db.execSQL("update card set isJunk='false' where cardid=?", new Object[]{cardId});
    }

    /**
     * The user's own personal card marked as junk, or "" when there is none.
     */
    public static String getPersonalJunkCardId(Context context) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select cardid from card where ismycard='true'"
                + " and cardtype='personal' and isJunk='true' limit 1", null);
        String cardId = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return cardId;
    }

    /**
     * The user has left a company (or became its ex-employee): its group, members and offices are
     * removed locally. Members go first, while the offices that link them are still stored. The
     * user's parent card id is not needed for that.
     */
    public static void exitGroup(Context context, String parentCardId, String companyId) {
        CorporateGroupStore.getInstance().deleteGroupById(companyId);
        CorporateGroupStore.getInstance().deleteCompany(companyId);
    }

    private static RetrofitInterface serverApi(Context context) {
        return ((MyApplication) context.getApplicationContext()).getApiService();
    }

    private static android.content.SharedPreferences serverPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    private static String serverPref(Context context, int key) {
        return serverPrefs(context).getString(context.getString(key), "");
    }

    /** For key "cardid" and value "abc" this gives {"cardid":"abc"}. */
    static String serverJson(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private static void serverBroadcast(Context context, int action) {
        ((MyApplication) context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(context.getString(action)));
    }

    private static void serverBlockBroadcasts(Context context) {
        serverBroadcast(context, R.string.broadcastUpdateContacts);
        sendBlockUnblockBroadcast(context);
        sendRefreshBroadcasts(context);
    }

    // ---- end of server and database calls ----
}
