/*
 * Drains the stored sync notifications one at a time. Each one is acknowledged to the server, then
 * applied to the local database, preferences or broadcasts according to its code. Some codes also
 * get a display record that is stored and sent. Finally the notification's stored row is deleted
 * before the next is taken. The queue is pendingNotifications, and its head is copied into
 * currentNotification, which every handler, callback and task reads. Control moves through chained
 * Retrofit callbacks and AsyncTasks rather than a loop: onHandleIntent only starts the chain, and
 * each step must end in finishCurrentNotification for the next notification to begin. When the
 * list and a fresh read of NotificationDao are both empty, ACTION_NOTIFICATION_SYNC_DONE is
 * broadcast.
 */
package com.lorraren.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.carddetails.CardDao;
import com.lorraren.database.ContactDao;
import com.lorraren.followingsfollowers.FollowersDao;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.groups.GroupRepository;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.pojo.AckResponse;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardInfo;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardShare;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.Follower;
import com.lorraren.pojo.GroupListResponse;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.GroupSummary;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.NestedCardsResponse;
import com.lorraren.pojo.Notification2;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.pojo.ResultFlagOnly;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onHandleIntent runs on the IntentService worker thread, while Retrofit callbacks and AsyncTask
 * onPostExecute steps run on the main thread on Android. Handlers reached synchronously from
 * onHandleIntent, such as the junk-skip path, therefore run on the worker thread. The same
 * handlers reached from a callback run on the main thread.
 */
public class ExcecuteSyncNotification extends IntentService {

	/**
	 * Index 0 is the notification being handled. It is removed in finishCurrentNotification only
	 * after its row is deleted from NotificationDao. processNextNotification refills the list from
	 * the DAO when it runs dry, so rows stored during a run are picked up in the same run.
	 */
	private ArrayList<CardInfo> pendingNotifications = new ArrayList<>();
	/**
	 * Reassigned in processNextNotification, which finishCurrentNotification reaches
	 * synchronously. Anything that needs the finished notification's subject, label or code must
	 * read it before calling finishCurrentNotification.
	 */
	private CardInfo currentNotification;
	/**
	 * Set at the top of onHandleIntent. Every API call in the chain is made through it, so no
	 * other method may run before onHandleIntent.
	 */
	private MyApplication app;
	/**
	 * Private preferences file named by pref_name. It holds the device id, app id and token sent
	 * with every request, and also our own parent card id, which handlers compare against
	 * notification fields.
	 */
	private SharedPreferences prefs;
	/**
	 * Appended to the title-cased card name in both follower paths: the local-card path in
	 * handleNewFollower and the fetched-card path in postCardNotification.
	 */
	private String followSuffix = " follows you.";

	/**
	 * Public no-argument constructor, which Android needs to create the service from its manifest
	 * entry. The string becomes the name of the worker thread.
	 */
	public ExcecuteSyncNotification() {
		super("ExcecuteSyncNotification");
	}

	/**
	 * Same as the default constructor, but the caller chooses the worker-thread name.
	 */
	public ExcecuteSyncNotification(String name) {
		super(name);

	}

	@Override
	public void onDestroy() {
		// Clears the global follower-fetch flag when the service is torn down. The flag is also
		// cleared on the error paths in onHandleIntent and receivedCallback.
		MyApplication.isFollowerFetchEnabled = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Shared state is initialized here, before anything else in the chain can use app or
		// prefs. Mode 0 is Context.MODE_PRIVATE.
		app = (MyApplication) getApplicationContext();
		prefs = getApplicationContext().getSharedPreferences(getString(R.string.pref_name), 0);
		// Snapshot of the stored notifications at start. An empty snapshot still gets one more DAO
		// read in processNextNotification before the done broadcast.
		pendingNotifications = NotificationDao.getInstance().getSyncNotifications();
		// Only exceptions thrown before the first network call is enqueued are caught here. Later
		// steps run in callbacks, which have their own handling or none.
		try {
			processNextNotification();
		} catch (Exception ex) {
			MyApplication.isFollowerFetchEnabled = false;
		}
	}

	private void processNextNotification() {

		// Non-empty: the head becomes current and its receipt is sent. Empty: the DAO is read
		// again, so notifications stored while this run was draining are processed before the done
		// broadcast.
		if (pendingNotifications.size() > 0) {
			currentNotification = pendingNotifications.get(0);
			sendNotificationReceipt();
		} else {
			pendingNotifications = NotificationDao.getInstance().getSyncNotifications();
			if (pendingNotifications.size() > 0) {
				// After a non-empty refill this call takes the first branch, so the recursion is
				// one level deep per refill.
				processNextNotification();
			} else {
				// Reached only when both the in-memory list and a fresh DAO read are empty. It is
				// sent through the app's local broadcast manager.
				Intent intent = new Intent("ACTION_NOTIFICATION_SYNC_DONE");
				((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
			}
		}
	}

	/**
	 * Acknowledges currentNotification with the setsystemnotificationreceived operation. Per-code
	 * work happens only in receivedCallback after the server answers. The exception is the skipped
	 * junk case, which deletes the row without ever contacting the server.
	 */
	private void sendNotificationReceipt() {

		// a junk-card notification is skipped while another junked card is still pending
		if (currentNotification.getCode().equalsIgnoreCase("cardmarkasjunk")) {
			// pref_is_any_junked_card is set to true by the cardmarkasjunk branch of
			// receivedCallback. While it stays true, each later cardmarkasjunk notice is finished,
			// so its row is deleted unacknowledged.
			if (prefs.getBoolean(getString(R.string.pref_is_any_junked_card), false)) {
				finishCurrentNotification();
			} else {
				// Argument order differs from postAppData: here the device id, operation, payload
				// and version come first, then the token and app id last.
				Call<ResultFlagOnly> notificationCall = app.getApiService().syncNotificationOperation(prefs.getString(getString(R.string.pref_device_id), ""), "setsystemnotificationreceived",
						buildCurrentNotificationPayload(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""), prefs.getString(getString(R.string.pref_device_app_id), ""));
				notificationCall.enqueue(receivedCallback);
			}

		} else {
			Call<ResultFlagOnly> notificationCall = app.getApiService().syncNotificationOperation(prefs.getString(getString(R.string.pref_device_id), ""), "setsystemnotificationreceived",
					buildCurrentNotificationPayload(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""), prefs.getString(getString(R.string.pref_device_app_id), ""));
			notificationCall.enqueue(receivedCallback);
		}
	}

	/**
	 * Builds {"notificationid": label}. The label is the key used to delete the stored row in
	 * finishCurrentNotification and to read back the display row in saveAndBuildDisplayPayload.
	 */
	private String buildCurrentNotificationPayload() {

		JSONObject json = new JSONObject();
		try {
			json.put("notificationid", currentNotification.getLabel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Runs after the receipt call and dispatches on the notification code, compared ignoring case.
	 * Only a successful response whose result flag is exactly "1" reaches a handler. Any other
	 * answer skips every handler and never calls finishCurrentNotification, so the row stays in
	 * NotificationDao and comes back on a later run. Each branch has to end, directly or through
	 * its async chain, in finishCurrentNotification for the queue to advance.
	 */
	private final Callback<ResultFlagOnly> receivedCallback = new Callback<ResultFlagOnly>() {

		@Override
		public void onResponse(Call<ResultFlagOnly> call, Response<ResultFlagOnly> response) {
			ResultFlagOnly responseBody = response.body();
			try {
				if (response.isSuccessful() && responseBody != null) {
					if (!TextUtils.isEmpty(responseBody.getResultFlag()) && responseBody.getResultFlag().equals("1")) {

						String notificationType = currentNotification.getCode();
						if (notificationType.equalsIgnoreCase("savecardinmycontact")) {
							handleSaveCardInContacts();
						} else if (notificationType.equalsIgnoreCase("yournewgroup")) {
							syncGroupMembers();
						} else if (notificationType.equalsIgnoreCase("newmemberingroup")) {
							handleNewMemberInGroup();

						} else if (notificationType.equalsIgnoreCase("setmemberasmodrator")) {
							handleSetModerator();
						} else if (notificationType.equalsIgnoreCase("unsetmemberasmodrator")) {
							handleUnsetModerator();
						} else if (notificationType.equalsIgnoreCase("setmemberasgroupadmin")) {
							handleSetGroupAdmin();
						} else if (notificationType.equalsIgnoreCase("exitgroup") || notificationType.equalsIgnoreCase("removememberfromgroup")) {
							handleExitOrRemoveMember();

						} else if (notificationType.equalsIgnoreCase("acceptgroup")) {
							handleAcceptGroup();

						} else if (notificationType.equalsIgnoreCase("rejectgroup")) {
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("unblockcard")) {
							handleUnblockCard();

						} else if (notificationType.equalsIgnoreCase("blockcard")) {
							handleBlockCard();

						} else if (notificationType.equalsIgnoreCase("acceptcardrequest")) {
							handleAcceptCardRequest();

						} else if (notificationType.equalsIgnoreCase("rejectcardrequest")) {
							handleRejectCardRequest();

						} else if (notificationType.equalsIgnoreCase("sharecardrequest")) {
							handleShareCardRequest();
						} else if (notificationType.equalsIgnoreCase("revokerequest")) {
							handleRevokeRequest();
						} else if (notificationType.equalsIgnoreCase("undorequest")) {
							handleUndoRequest();
						} else if (notificationType.equalsIgnoreCase("removefollower")) {
							handleRemoveFollower();

						} else if (notificationType.equalsIgnoreCase("newfollower")) {
							handleNewFollower();

						} else if (notificationType.equalsIgnoreCase("addpersonalcard") || notificationType.equalsIgnoreCase("addpersonalbizcard")) {
							// Both personal-card codes fetch the single card whose id is in
							// reference. cardsCallback saves it, and postCardNotification picks
							// the message by the exact code.
							fetchCardDetailsByCardId(currentNotification.getReference());

						} else if (notificationType.equalsIgnoreCase("deleteaccount")) {
							handleDeleteAccount();

						} else if (notificationType.equalsIgnoreCase("deletecard")) {
							handleDeleteCard();

						} else if (notificationType.equalsIgnoreCase("employeehandover")) {
							handleEmployeeHandover();

						} else if (notificationType.equalsIgnoreCase("requesttojoingroup")) {
							handleJoinGroupRequest();

						} else if (notificationType.equalsIgnoreCase("removegroupprofilepicture")) {
							handleRemoveGroupPicture();

						} else if (notificationType.equalsIgnoreCase("updategroupdetail")) {
							syncGroupMembers();

						} else if (notificationType.equalsIgnoreCase("deleteyourprocard")) {
							handleDeleteProCard();

						} else if (notificationType.equalsIgnoreCase("marketingmessage")) {
							// Both arguments are empty strings. The display row therefore carries
							// only what insertCardInfoNotification takes from currentNotification,
							// which it also receives.
							showNotification("", "");
						} else if (notificationType.equalsIgnoreCase("invitemessageupdate")) {
							// Stores the server's invitation text from detail. There is no network
							// call, so the queue advances at once.
							prefs.edit().putString(getString(R.string.pref_invitation_message), currentNotification.getDetail()).apply();
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("promotionaloffer")) {
							showNotification("", "");
						} else if (notificationType.equalsIgnoreCase("proschemerequestaccepted")) {
							// Three separate apply calls. The + "" on reference and detail turns a
							// null into the text "null" rather than removing the key.
							prefs.edit().putBoolean(getString(R.string.pref_offer_activated), true).apply();
							prefs.edit().putString(getString(R.string.pref_active_offer_schemeid), currentNotification.getReference() + "").apply();
							prefs.edit().putString(getString(R.string.pref_active_offer_schemecode), currentNotification.getDetail() + "").apply();
							showNotification("", "");
						} else if (notificationType.equalsIgnoreCase("proschemerequestrejected")) {
							showNotification("", "");
						} else if (notificationType.equalsIgnoreCase("proofferachivementdone")) {
							handleOfferAchieved();
						} else if (notificationType.equalsIgnoreCase("multiplesharecardrequest")) {
							// The picture is the user's own pref picture URL, not a card's.
							showNotification(currentNotification.getSummary(), prefs.getString(getString(R.string.prefPictureUrl), ""));
						} else if (notificationType.equalsIgnoreCase("sharecardthroughsharkidreceiver")) {
							handleSharedCard();
						} else if (notificationType.equalsIgnoreCase("cardmarkasjunk")) {
							// Records the junked card's id from reference and the message from
							// summary, and sets the flag that makes sendNotificationReceipt skip
							// further junk notices. It then sends prefJunkCardBroadcast and
							// advances without a display record.
							prefs.edit().putBoolean(getString(R.string.pref_is_any_junked_card), true).apply();
							prefs.edit().putString(getString(R.string.pref_junked_card_id), currentNotification.getReference()).apply();
							prefs.edit().putString(getString(R.string.pref_junked_card_message), currentNotification.getSummary()).apply();
							app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
									.getString(R.string.prefJunkCardBroadcast)));
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("markasjunkdisplay")) {

							// Needs the card in the local card table. With a row, the card is
							// added to the junk list under its stored card type, and a message is
							// shown from summary with the card's picture. Without a row, the
							// notice is finished silently.
							String pictureUrl = "";
							String cardType = "";
							Cursor cursor = NotificationDao.getInstance().getCardCursor
									(currentNotification.getReference());
							if (cursor != null && cursor.moveToFirst()) {
								pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
								cardType = cursor.getString(cursor.getColumnIndex("cardtype"));
								AppUtils.addJunkCard(getApplicationContext(), currentNotification
										.getReference(), cardType);
								showNotification(currentNotification.getSummary(), pictureUrl);
								cursor.close();
							} else {
								finishCurrentNotification();
							}
						} else if (notificationType.equalsIgnoreCase("referandearn")) {
							// keyword is passed as the picture argument. The + "" turns a null
							// keyword into "null".
							showNotification(currentNotification.getSummary(), currentNotification.getKeyword() + "");

						} else if (notificationType.equalsIgnoreCase("referralofreferralfriend")) {
							showNotification(currentNotification.getSummary(), currentNotification.getKeyword() + "");

						} else if (notificationType.equalsIgnoreCase("referralofreferralfriendaccept")) {

							showNotification(currentNotification.getSummary(), currentNotification.getKeyword() + "");

						} else if (notificationType.equalsIgnoreCase("templatecreated") || notificationType.equalsIgnoreCase("sendcorporatecardjoinmembernotification")) {
							// For these two codes, subject is passed as the picture argument and
							// summary as the message.
							showNotification(currentNotification.getSummary() + "", "" + currentNotification
									.getSubject());

						} else if (notificationType.equalsIgnoreCase("deletecorporatecard")) {


							// check if we have left the group or some other has left
							if (prefs.getString(getString(R.string.prefParentCardId), "")
									.equalsIgnoreCase(currentNotification.getDetail())) {
								// Our own prefParentCardId matched detail. We leave the group
								// locally through AppUtils.exitGroup with detail and summary, and
								// receivers are told it was a self-removal.
								AppUtils.exitGroup(getApplicationContext(), currentNotification
										.getDetail(), currentNotification.getSummary());
								app.getBroadcastManager().sendBroadcast(new Intent
										(getApplicationContext()
												.getResources().getString(R.string
												.broadcastSelfRemoveCorporateMember)));
							} else {
								// Someone else's corporate card was deleted. The member is removed
								// using subject, summary and reference. If reference maps to a
								// company, that company's counts are recomputed on this thread.
								String companyId = CorporateGroupStore.getInstance()
										.getCompanyIdByCard(currentNotification.getReference());
								CorporateGroupStore.getInstance().deleteGroupMember(currentNotification
												.getSubject(), currentNotification.getSummary(),
										currentNotification.getReference());
								if(!TextUtils.isEmpty(companyId)){
									CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
								}
								app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
										.getResources().getString(R.string
												.broadcastAddRemoveCorporateMember)));
							}
							// Both branches are purely local, so the queue advances straight away.
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("makexemployee")) {

							if (prefs.getString(getString(R.string.prefParentCardId), "")
									.equalsIgnoreCase(currentNotification.getDetail())) {
								// Card history is marked in both branches with the same arguments
								// and an empty fourth value. Only when detail is our parent card
								// do we also exit the group.
								CorporateGroupStore.getInstance().markCardHistory(currentNotification
										.getReference(), currentNotification.getDetail(),
										currentNotification.getSummary(), "");
								AppUtils.exitGroup(getApplicationContext(), currentNotification
										.getDetail(), currentNotification.getSummary());
								app.getBroadcastManager().sendBroadcast(new Intent
										(getApplicationContext()
												.getResources().getString(R.string
												.broadcastSelfRemoveCorporateMember)));
							} else {
								// final so the thread below can read it.
								final String companyId = CorporateGroupStore.getInstance()
										.getCompanyIdByCard(currentNotification.getReference());
								CorporateGroupStore.getInstance().markCardHistory(currentNotification
										.getReference(), currentNotification.getDetail(),
										currentNotification.getSummary(), "");

								// The recount and broadcast run on a plain thread that nothing
								// waits for. finishCurrentNotification below can start the next
								// notification before the counts change.
								new Thread(new Runnable() {
									@Override
									public void run() {
										if(!TextUtils.isEmpty(companyId)){
											CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
										}
										app.getBroadcastManager().sendBroadcast(new Intent
												(getApplicationContext()
														.getResources().getString(R.string
														.broadcastAddRemoveCorporateMember)));
									}
								}).start();

							}
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("newmemberincorporategroup")) {

							// Stores the new member's ids. subject is the office id, as
							// getCompanyIdByOffice reads it below, detail is the member's card and
							// reference the third key.
							CorporateGroupStore.getInstance().saveGroupMemberIds(currentNotification
											.getSubject(), currentNotification.getDetail(),
									currentNotification.getReference());
							// The company recount runs on its own thread and is not awaited. It
							// reads currentNotification when it runs, not when it is started.
							new Thread(new Runnable() {
								@Override
								public void run() {
									String companyId = CorporateGroupStore.getInstance().getCompanyIdByOffice(currentNotification.getSubject());
									if(!TextUtils.isEmpty(companyId)){
										CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
									}
								}
							}).start();

							// A card already stored only needs the member-list refresh. An unknown
							// card is fetched first, and the queue advances once that fetch
							// completes.
							boolean hasCard = MyApplication.getDatabase().cardExists(currentNotification.getDetail());
							if (!hasCard) {
								HashSet<String> cardIds = new HashSet<>();
								cardIds.add(currentNotification.getDetail());
								fetchContactCardDetails(getApplicationContext(), cardIds);
							} else {
								app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
										.getResources().getString(R.string
												.broadcastAddRemoveCorporateMember)));
								finishCurrentNotification();
							}
						} else if (notificationType.equalsIgnoreCase("addnewoffice")) {

							// summary carries the company id and subject the office id. The group
							// fetch happens only when both are present and is not awaited before
							// advancing.
							String companyId = currentNotification.getSummary();
							String officeId = currentNotification.getSubject();
							if (!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(officeId)) {
								AppUtils.fetchCorporateGroups(getApplicationContext(), companyId, officeId);
							}
							finishCurrentNotification();
						} else if (notificationType.equalsIgnoreCase("getstaticvalues")) {

							// finishCurrentNotification is called only from onSuccess. The row is
							// deleted only after the static values have been fetched, and a failed
							// fetch leaves it stored.
							AppUtils.fetchStaticValues(app, new ActionCallback3() {
								@Override
								public void onSuccess() {
									finishCurrentNotification();
								}

								@Override
								public void onFailure() {

								}
							});

						} else if (notificationType.equalsIgnoreCase("clearinvites")) {
							// Resets the invited-contact markers, then advances.
							InvitedContactStore.getInstance().resetInvited();
							finishCurrentNotification();
						} else {
							// Unrecognized codes are acknowledged and then deleted, so they do not
							// come back on a later run.
							finishCurrentNotification();
						}
					}
				}
			} catch (Exception ex) {
				// Any runtime error in a handler lands here. Only the flag is cleared; the current
				// notification stays in the DAO and the queue does not advance in this run.
				MyApplication.isFollowerFetchEnabled = false;
			}
		}

		@Override
		public void onFailure(Call<ResultFlagOnly> call, Throwable t) {
			// A network failure on the receipt clears only the flag. The row is kept for a later
			// run.
			MyApplication.isFollowerFetchEnabled = false;
		}
	};

	/**
	 * Sends the screen-refresh broadcast for the finished code, deletes its stored row by label,
	 * drops it from the head of the list and starts the next one. The broadcast is chosen from
	 * get(0), which is currentNotification, so it must run before the removal. With an empty list
	 * nothing happens at all.
	 */
	private void finishCurrentNotification() {

		if (pendingNotifications.size() > 0) {
			if (pendingNotifications.get(0).getCode().equalsIgnoreCase("newfollower")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("removefollower")) {
				AppUtils.sendFollowerDataBroadcast(getApplicationContext());
			}else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("addpersonalcard")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("addpersonalbizcard")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("deletecard")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("deleteaccount")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("blockcard")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("unblockcard")) {
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
						.getResources().getString(R.string.broadcastUpdateContacts)));
			} else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("rejectcardrequest")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("acceptcardrequest")) {
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
						.getString(R.string.broadcastContactsCardUpdate)));
				// Carries the card id from note, so receivers of broadcastCardAcceptReject get the
				// card that was accepted or rejected.
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
						.getResources().getString(R.string.broadcastCardAcceptReject))
						.putExtra("cardid", currentNotification.getNote()));
			} else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("yournewgroup")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("acceptgroup")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("removememberfromgroup")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("newmemberingroup")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("setmemberasmodrator")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("unsetmemberasmodrator")
					|| pendingNotifications.get(0).getCode().equalsIgnoreCase("setmemberasgroupadmin")) {
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
						.getString(R.string.broadcastCreateGroupDone)));
			} else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("updategroupdetail")) {
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
						.getString(R.string.broadcastGroupUpdate)));
			} else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("deleteyourprocard")) {
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
						.getString(R.string.broadcastDeleteMyProfessionalCard)));
			}else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("proschemerequestaccepted")){
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
						.getResources().getString(R.string.broadcastOfferRequestApproved)));
			}else if (pendingNotifications.get(0).getCode().equalsIgnoreCase("proofferachivementdone")){
				app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
						.getResources().getString(R.string.broadcastOfferAchieved)));
			}


			// The row is deleted before the list entry is removed. A crash before this line leaves
			// the notification for the next run; after it, the notification is gone.
			NotificationDao.getInstance().deleteSyncNotification(currentNotification.getLabel());
			if (pendingNotifications.size() > 0) {
				pendingNotifications.remove(0);
			}
			// Synchronous: the next receipt is enqueued, or the done broadcast sent, before this
			// method returns.
			processNextNotification();
		}
	}

	/**
	 * Calls getcarddetailsbycardid for one card. For example, "c1" is sent as {"cardids":["c1"]}.
	 * The answer goes to cardsCallback, which fetchCardDetailsByParentCardId also uses.
	 */
	private void fetchCardDetailsByCardId(String cardId) {

		String[] cardIdsArray = new String[]{cardId};
		Call<MessageCardsResponse> postAppDataCall = app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getcarddetailsbycardid",
				buildCardIdArrayPayload(cardIdsArray), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
		postAppDataCall.enqueue(cardsCallback);
	}

	/**
	 * Calls getcarddetailsbyparentcardid with {"parentcardid": id}. It is answered in
	 * cardsCallback, so the caller's code decides what postCardNotification does with the cards.
	 */
	private void fetchCardDetailsByParentCardId(String parentCardId) {

		Call<MessageCardsResponse> postAppDataCall = app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getcarddetailsbyparentcardid",
				buildParentCardIdPayload(parentCardId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
		postAppDataCall.enqueue(cardsCallback);
	}

	/**
	 * Fetches one card through getmycontactcarddetails with {"cardid":[id]}. contactCardCallback
	 * builds the message from the first card returned. Here the token comes before the version,
	 * unlike in postAppData.
	 */
	private void fetchLatestCardView(String cardId) {

		HashSet<String> cardIds = new HashSet<>();
		cardIds.add(cardId);
		Call<NestedCardsResponse> postAppDataCall = app.getApiService().getLatestCardView(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "getmycontactcarddetails",
				buildCardIdsPayload(cardIds), prefs.getString(getString(R.string.pref_device_token), ""), "1.0.6");
		postAppDataCall.enqueue(contactCardCallback);
	}

	/**
	 * When detail is already known locally, a follower row pairing reference (card id) with detail
	 * (follower) is stored, and the message comes from the follower's local default card.
	 * Otherwise the follower's cards are fetched by parent id, and postCardNotification stores the
	 * same follower row after saving them.
	 */
	private void handleNewFollower() {
		boolean hasCard = MyApplication.getDatabase().isFollower(currentNotification.getDetail());
		if (hasCard) {
			Follower follower = new Follower();
			follower.setCardId(currentNotification.getReference());
			follower.setFollowers(currentNotification.getDetail());
			FollowersDao.getInstance().insertFollower(follower);
			Cursor cursor = NotificationDao.getInstance().getDefaultCardCursor(currentNotification.getDetail());
			if (cursor != null && cursor.moveToFirst()) {
				String cardName = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("name"))
						+ " " + cursor.getString(cursor.getColumnIndex("lastname"))).trim();
				String pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
				showNotification(cardName + followSuffix, pictureUrl);
				cursor.close();
			} else {
				finishCurrentNotification();
			}
		} else {
			fetchCardDetailsByParentCardId(currentNotification.getDetail());
		}
	}

	/**
	 * Local removal of the detail and reference pair. finishCurrentNotification then sends the
	 * follower-data broadcast for this code.
	 */
	private void handleRemoveFollower() {
		FollowersDao.getInstance().removeFollower(currentNotification.getDetail(), currentNotification.getReference());
		finishCurrentNotification();
	}

	/**
	 * status holds the requester's card. The card being requested is in note, which
	 * contactCardCallback reads for the wording.
	 */
	private void handleShareCardRequest() {
		fetchLatestCardView(currentNotification.getStatus());
	}

	/**
	 * Records that our parent card now has access to the card in note, together with that card's
	 * parent id. The card is refreshed from the server only if it already has a local row.
	 * cardsCallback then leads to the acceptcardrequest branch of postCardNotification.
	 */
	private void handleAcceptCardRequest() {
		CardShare cardShare = new CardShare();
		cardShare.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
		cardShare.setSharedCardId(currentNotification.getNote());
		cardShare.setSharedCardParentCardId(MyApplication.getDatabase().getParentCardId(currentNotification.getNote()));
		NotificationDao.getInstance().storeCardShare(cardShare);

		Cursor revokeCursor = NotificationDao.getInstance().getCardCursor(currentNotification.getNote());
		if (revokeCursor != null && revokeCursor.moveToFirst()) {
			fetchCardDetailsByCardId(currentNotification.getNote());
			revokeCursor.close();
		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Drops the local share requests for the card in note. There is no server call.
	 */
	private void handleRejectCardRequest() {
		NotificationDao.getInstance().deleteShareRequestsForCard(currentNotification.getNote());
		finishCurrentNotification();
	}

	/**
	 * The card that saved ours is in detail. Its fetched name leads the "saved your card" message.
	 */
	private void handleSaveCardInContacts() {
		fetchLatestCardView(currentNotification.getDetail());
	}

	/**
	 * Local delete only. finishCurrentNotification sends broadcastUpdateContacts for this code.
	 */
	private void handleDeleteCard() {
		MyApplication.getDatabase().deleteCard(currentNotification.getReference());
		finishCurrentNotification();
	}

	/**
	 * detail holds the new holder's card. contactCardCallback reads the previous holder's name
	 * locally from extra.
	 */
	private void handleEmployeeHandover() {
		fetchLatestCardView(currentNotification.getDetail());
	}

	/**
	 * Removes every card under parent detail, then passes that parent to
	 * AppUtils.syncMyContactCards with "true" without waiting for it.
	 */
	private void handleDeleteAccount() {
		MyApplication.getDatabase().deleteCardByParentId(currentNotification.getDetail());
		HashSet<String> cardIds = new HashSet<>();
		cardIds.add(currentNotification.getDetail());
		AppUtils.syncMyContactCards(app.getApplicationContext(), cardIds,
				"true");
		finishCurrentNotification();
	}

	/**
	 * Marks detail as having blocked us and deletes its stored card details. Both steps are local.
	 */
	private void handleBlockCard() {
		NotificationDao.getInstance().addBlockedByOther(currentNotification.getDetail());
		NotificationDao.getInstance().deleteCardDetails(currentNotification.getDetail());
		finishCurrentNotification();
	}

	/**
	 * After unblocking, the parent's cards are fetched again. postCardNotification's unblockcard
	 * branch just advances once they are saved.
	 */
	private void handleUnblockCard() {
		NotificationDao.getInstance().removeBlockedByOther(currentNotification.getDetail());
		fetchCardDetailsByParentCardId(currentNotification.getDetail());
	}

	// Api calls
	private final Callback<MessageCardsResponse> cardsCallback = new Callback<MessageCardsResponse>() {
		@Override
		public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
			MessageCardsResponse cardsResponse = response.body();
			if (response.isSuccessful() && cardsResponse != null) {
				if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) &&
						cardsResponse.getResultFlag().equalsIgnoreCase("1")) {
					if (cardsResponse.getMessageData() != null) {
						new ApplyCardsTask(ExcecuteSyncNotification.this, cardsResponse).execute();
					} else {
						finishCurrentNotification();
					}
				} else {
					finishCurrentNotification();
				}
			}
		}

		@Override
		public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
		}
	};

	/**
	 * Only the first card of the response is used. The switch on getCode() is case-sensitive,
	 * unlike the dispatch in receivedCallback, so a code that matched there only by ignoring case
	 * reaches default and is finished without a message.
	 */
	private final Callback<NestedCardsResponse> contactCardCallback = new Callback<NestedCardsResponse>() {
		@Override
		public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {
			NestedCardsResponse cardsResponse = response.body();
			if (response.isSuccessful() && cardsResponse != null) {
				if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) &&
						cardsResponse.getResultFlag().equals("1")) {

					if (cardsResponse.getMessageData() != null) {
						if (cardsResponse.getMessageData().getCards().size() > 0) {
							List<CardListResponse2.CardSummary> cardsList = cardsResponse.getMessageData().getCards();
							CardListResponse2.CardSummary cardData = cardsList.get(0);

							// display notification
							String cardName = "";
							String cardType = "";
							switch (currentNotification.getCode()) {
								case "sharecardrequest":
									// The requested card in note decides the wording. cardtype
									// "personal" is kept as is; any other type becomes
									// "<companyname>'s" before title-casing. Without a local row,
									// cardType stays empty.
									Cursor cardCursor = NotificationDao.getInstance().getCardCursor(currentNotification.getNote());
									if(cardCursor != null && cardCursor.moveToFirst()){
										cardType = cardCursor.getString(cardCursor.getColumnIndex("cardtype"));
										if(!cardType.equals("personal")){
											cardType = cardCursor.getString(cardCursor.getColumnIndex("companyname")) + "'s";
										}
										cardCursor.close();
									}
									cardName = cardData.getName() + " " + cardData.getLastName();
									cardName = AppUtils.toTitleCase(cardName).trim();
									showNotification(cardName + " wants to access " + AppUtils.toTitleCase(cardType)
											+ " Card.", cardData.getPictureUrl());
									break;
								// The group name comes from the local row for group subject, and
								// is empty when that group is not stored.
								case "requesttojoingroup":
									cardName = cardData.getName() + " " + cardData.getLastName();
									cardName = AppUtils.toTitleCase(cardName).trim();
									String groupName = "";
									Cursor cursor = GroupRepository.getInstance().getGroupRow(currentNotification.getSubject());
									if (cursor != null && cursor.moveToFirst()) {
										groupName = cursor.getString(cursor.getColumnIndex("groupname"));
										cursor.close();
									}
									showNotification(cardName + " request to join group " +
											AppUtils.toTitleCase(groupName), cardData.getPictureUrl());

									break;
								case "employeehandover":
									String handoverName = "";

									// extra holds the previous holder's card. Without a local row,
									// handoverName stays empty and the message starts with "'s
									// card handover".
									Cursor handoverCursor = NotificationDao.getInstance().getCardCursor(
											currentNotification.getExtra());
									if (handoverCursor != null && handoverCursor.moveToFirst()) {
										handoverName = handoverCursor.getString(handoverCursor.getColumnIndex("name")) + " " +
												handoverCursor.getString(handoverCursor.getColumnIndex("lastname")).trim();
										Logger.logError(getClass().getSimpleName(), " getting name for handover, from database = " + handoverName);
										handoverCursor.close();
									} else {
										Logger.logError(getClass().getSimpleName(), " not getting name for handover, from database");
									}

									cardName = cardData.getName() + " " + cardData.getLastName();
									cardName = AppUtils.toTitleCase(cardName).trim();

									showNotification(AppUtils.toTitleCase(handoverName) + "'s card handover to " +
											cardName + ".", cardData.getPictureUrl());

									break;
								case "savecardinmycontact":
									cardName = cardData.getName() + " " + cardData.getLastName();
									cardName = AppUtils.toTitleCase(cardName).trim();
									showNotification(cardName + " saved your card.", cardData.getPictureUrl());
									break;
								default:
									finishCurrentNotification();
									break;
							}
						} else {
							finishCurrentNotification();
						}

					} else {
						finishCurrentNotification();
					}
				} else {
					finishCurrentNotification();
				}
			}
		}

		@Override
		public void onFailure(Call<NestedCardsResponse> call, Throwable t) {
		}
	};

	/**
	 * Saves on a background thread, then continues the chain from onPostExecute on the main
	 * thread. The service is held strongly: it has already stopped itself, and this task is what
	 * keeps it reachable until the chain moves on.
	 */
	private static class ApplyCardsTask extends AsyncTask<Void, Void, Void> {

		private final ExcecuteSyncNotification notification;
		private MessageCardsResponse cardsResponse;

		ApplyCardsTask(ExcecuteSyncNotification notification,
					   MessageCardsResponse responseBody) {
			this.notification = notification;
			this.cardsResponse = responseBody;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs off the main thread; saveCards wraps its writes in one transaction.
			notification.saveCards(cardsResponse);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Back on the main thread, where the message is chosen by code.
			notification.postCardNotification(cardsResponse);
		}
	}

	/**
	 * Saves every returned card in one transaction. Cards are stored as non-contacts ("false") for
	 * newfollower, newmemberingroup and newmemberincorporategroup, and as contacts ("true") for
	 * every other code. Each card's parent id is also passed to AppUtils.syncMyContactCards with
	 * the same flag. Codes are compared case-sensitively, and an empty list opens no transaction.
	 */
	private void saveCards(MessageCardsResponse cardsResponse) {
		if (cardsResponse.getMessageData().getCards().size() > 0) {
			MyApplication.getDatabase().db.beginTransaction();
			for (int i = 0; i < cardsResponse.getMessageData().getCards().size(); i++) {
				Card card = cardsResponse.getMessageData().getCards().get(i);

				if (currentNotification.getCode().equals("newfollower")
						|| currentNotification.getCode().equals("newmemberingroup")
						|| currentNotification.getCode().equals("newmemberincorporategroup")) {

					card.setIsMyContact("false");
					HashSet<String> cardIds = new HashSet<>();
					cardIds.add(card.getParentCardId());
					AppUtils.syncMyContactCards(getApplicationContext(),
							cardIds, "false");

				} else {

					card.setIsMyContact("true");
					HashSet<String> cardIds = new HashSet<>();
					cardIds.add(card.getParentCardId());
					AppUtils.syncMyContactCards(getApplicationContext(),
							cardIds, "true");
				}
				MyApplication.getDatabase().saveCard(card);
			}
			MyApplication.getDatabase().db.setTransactionSuccessful();
			MyApplication.getDatabase().db.endTransaction();
		}
	}

	/**
	 * Runs after saveCards. Branches on the exact code, and each branch ends in showNotification,
	 * which advances later through displayCallback, or in finishCurrentNotification. A code that
	 * matches no branch returns without advancing.
	 */
	private void postCardNotification(MessageCardsResponse cardsResponse) {

		String cardName;
		String pictureUrl;
		if (currentNotification.getCode().equals("newfollower")) {
			Follower follower = new Follower();
			follower.setCardId(currentNotification.getReference());
			follower.setFollowers(currentNotification.getDetail());
			FollowersDao.getInstance().insertFollower(follower);

			if (cardsResponse.getMessageData().getCards().size() > 0) {
				Card card = cardsResponse.getMessageData().getCards().get(0);
				cardName = card.getName() + " " + card.getLastName();
				cardName = AppUtils.toTitleCase(cardName).trim();
				pictureUrl = card.getPictureUrl();
				showNotification(cardName + followSuffix, pictureUrl);
			} else {
				finishCurrentNotification();
			}

		} else if (currentNotification.getCode().equals("addpersonalcard")) {
			// An empty card list finishes without a message. Otherwise a non-empty summary from
			// the server replaces the default "joined" text.
			if (cardsResponse.getMessageData().getCards().size() > 0) {
				Card card = cardsResponse.getMessageData().getCards().get(0);
				cardName = card.getName() + " " + card.getLastName();
				cardName = AppUtils.toTitleCase(cardName).trim();
				pictureUrl = card.getPictureUrl();
				String defaultMessage = currentNotification.getSummary();
				if(TextUtils.isEmpty(defaultMessage)) {
					showNotification(cardName + " joined LorraRen. Add as friend to stay connected.", pictureUrl);
				}else{
					showNotification(defaultMessage, pictureUrl);
				}
			} else {
				finishCurrentNotification();
			}

		} else if (currentNotification.getCode().equals("addpersonalbizcard")) {
			if (cardsResponse.getMessageData().getCards().size() > 0) {
				Card card = cardsResponse.getMessageData().getCards().get(0);
				cardName = card.getName() + " " + card.getLastName();
				cardName = AppUtils.toTitleCase(cardName).trim();
				showNotification(cardName + " created new Business Card.", card.getPictureUrl());
			} else {
				finishCurrentNotification();
			}
		} else if (currentNotification.getCode().equals("newmemberingroup")
				|| currentNotification.getCode().equals("newmemberincorporategroup")) {
			finishCurrentNotification();

		} else if (currentNotification.getCode().equalsIgnoreCase("acceptcardrequest")) {

			// Any returned card still held as a temporary search result is removed from the temp
			// table and inserted into SearchCardStore.
			for (int i = 0; i < cardsResponse.getMessageData().getCards().size(); i++) {

				if (NotificationDao.getInstance().isTempCard
						(cardsResponse.getMessageData().getCards().get(i).getCardId())) {
					NotificationDao.getInstance().deleteTempCard(cardsResponse.getMessageData().getCards().get(i).getCardId());
					SearchCardStore.getInstance().insertCard(cardsResponse.getMessageData().getCards().get(i));
				}
			}

			// The wording follows the same rule as the sharecardrequest case: "personal" kept as
			// is, otherwise the company possessive. Name and picture come from the local row for
			// note.
			Cursor revokeCursor = NotificationDao.getInstance().getCardCursor(currentNotification.getNote());
			if (revokeCursor != null && revokeCursor.moveToFirst()) {

				String cardType = "";
				String companyName = "";

				String cardTypeTemp = revokeCursor.getString(revokeCursor.getColumnIndex("cardtype"));
				if (cardTypeTemp.equalsIgnoreCase("personal")) {
					cardType = cardTypeTemp;
				} else {
					companyName = revokeCursor.getString(revokeCursor.getColumnIndex("companyname"));
					cardType = companyName + "'s";
				}

				cardName = revokeCursor.getString(revokeCursor.getColumnIndex("name")) + " " +
						revokeCursor.getString(revokeCursor.getColumnIndex("lastname"));
				cardName = AppUtils.toTitleCase(cardName).trim();
				pictureUrl = revokeCursor.getString(revokeCursor.getColumnIndex("pictureurl"));
				showNotification(cardName + " accepted your request to access the " +
						AppUtils.toTitleCase(cardType) + " Card.", pictureUrl);
			} else {
				finishCurrentNotification();
			}

			// These broadcasts go out as soon as the display task is started or the notification
			// is finished, not after the display call completes.
			app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
					.getString(R.string.broadcastContactsCardUpdate)));
			app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext().getResources()
					.getString(R.string.broadcastEditPersonalDone)));

		} else if (currentNotification.getCode().equals("unblockcard")) {
			finishCurrentNotification();
		}
	}

	/**
	 * Fetches unknown member cards by id and stores each as a non-contact through ContactDao.
	 * Their common-friend counts are saved on a new thread. The parent's cards are then fetched
	 * with fetchCardDetailsByParentCardId(detail), so the chain ends in cardsCallback. Uses its
	 * own app and prefs from context, which shadow the fields. An empty set finishes immediately.
	 */
	private void fetchContactCardDetails(Context context, HashSet<String> cardIds) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		if (cardIds.size() > 0) {
			Call<NestedCardsResponse> postAppDataCall = app.getApiService().getLatestCardView(prefs.getString(context.getString(R.string.pref_device_id), ""),
					prefs.getString(context.getString(R.string.pref_device_app_id), ""), "getmycontactcarddetails",
					buildCardIdsPayload(cardIds), prefs.getString(context.getString(R.string.pref_device_token), ""), "1.0.6");

			postAppDataCall.enqueue(new Callback<NestedCardsResponse>() {
				@Override
				public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {

					NestedCardsResponse cardsResponse = response.body();
					if (response.isSuccessful() && cardsResponse != null) {
						if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) &&
								cardsResponse.getResultFlag().equals("1")) {

							final List<ParentCardResponse.CardLinkData> cardLinkDatas = new ArrayList<>();

							for (int i = 0; i < cardsResponse.getMessageData().getCards().size(); i++) {
								CardListResponse2.CardSummary cardData = cardsResponse.getMessageData().getCards().get(i);
								cardData.setIsMyContact("false");

								// new contact save
								ContactDao.getInstance().saveContact(cardData);

								// CardLinkData is an inner class and needs an enclosing
								// ParentCardResponse. commonFriends is stored as text through +
								// "".
								ParentCardResponse.CardLinkData clData = new ParentCardResponse().new CardLinkData();
								clData.setCommonFriends(cardData.getCommonFriends() + "");
								clData.setParentCardId(cardData.getParentCardId());
								cardLinkDatas.add(clData);
							}

							new Thread(new Runnable() {
								@Override
								public void run() {
									// Not awaited; the next fetch starts immediately.
									MutualFriendDb.getInstance().saveCommonCountsByParent(cardLinkDatas);
								}
							}).start();

							// Finishing happens later, in postCardNotification's newmemberingroup
							// or newmemberincorporategroup branch, not in this callback.
							fetchCardDetailsByParentCardId(currentNotification.getDetail());

							app.getBroadcastManager().sendBroadcast(new Intent(getApplicationContext()
									.getResources().getString(R.string.broadcastAddRemoveCorporateMember)));

						} else {
							finishCurrentNotification();
						}

					} else {
						finishCurrentNotification();
					}
				}

				@Override
				public void onFailure(Call<NestedCardsResponse> call, Throwable t) {

				}
			});

		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Fetches the member list of group subject, one page of up to 1000. For example, subject "g1"
	 * sends {"groupid":"g1","pagesize":"1000","pagenumber":"1"}. With groups returned,
	 * SaveGroupMembersTask writes them and syncParentCards follows. An empty result or a flag
	 * other than "1" finishes.
	 */
	private void syncGroupMembers() {

		Call<GroupListResponse> postAppDataCall = app.getApiService().getGroupMembersPaging(prefs.getString(getString(R.string.pref_device_id), ""),
				prefs.getString(getString(R.string.pref_device_app_id), ""), "getgroupcontactlistbygroupid",
				buildGroupIdPayload(currentNotification.getSubject()), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
		postAppDataCall.enqueue(new Callback<GroupListResponse>() {
			@Override
			public void onResponse(Call<GroupListResponse> call, Response<GroupListResponse> response) {
				GroupListResponse groupsResponse = response.body();
				if (response.isSuccessful() && groupsResponse != null) {
					if (!TextUtils.isEmpty(groupsResponse.getResultFlag()) && groupsResponse.getResultFlag().equals("1")) {

						if (groupsResponse.getMessageData() != null && groupsResponse.getMessageData().getGroups() != null
								&& groupsResponse.getMessageData().getGroups().size() > 0) {

							// Existing local members are cleared on the main thread before the
							// background save, so members gone on the server do not remain
							// locally.
							GroupRepository.getInstance().removeGroupMembers(currentNotification.getSubject());
							new SaveGroupMembersTask(ExcecuteSyncNotification.this, groupsResponse).execute();
						} else {
							finishCurrentNotification();
						}
					} else {
						finishCurrentNotification();
					}
				}
			}

			@Override
			public void onFailure(Call<GroupListResponse> call, Throwable t) {
			}
		});
	}

	/**
	 * Static, and holding the service strongly, as ApplyCardsTask does, so the chain advances
	 * after the service has stopped itself.
	 */
	private static class SaveGroupMembersTask extends AsyncTask<Void, Void, Void> {

		private final ExcecuteSyncNotification notification;
		private GroupListResponse groupsResponse;

		SaveGroupMembersTask(ExcecuteSyncNotification notification,
							 GroupListResponse responseBody) {
			this.notification = notification;
			this.groupsResponse = responseBody;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// Three transactions, each committed on its own. Group details are saved for every
			// returned group; members and member display cards come from the first group only.
			MyApplication.getDatabase().db.beginTransaction();
			notification.saveGroupCardLinks(groupsResponse.getMessageData().getGroups());
			MyApplication.getDatabase().db.setTransactionSuccessful();
			MyApplication.getDatabase().db.endTransaction();

			MyApplication.getDatabase().db.beginTransaction();
			notification.saveGroupMembers(groupsResponse.getMessageData().getGroups().get(0).getMembers());
			MyApplication.getDatabase().db.setTransactionSuccessful();
			MyApplication.getDatabase().db.endTransaction();

			MyApplication.getDatabase().db.beginTransaction();
			notification.saveCardList(groupsResponse.getMessageData().getGroups().get(0).getMemberCardsDisplay());
			MyApplication.getDatabase().db.setTransactionSuccessful();
			MyApplication.getDatabase().db.endTransaction();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Continues on the main thread with the parent-card fetch.
			notification.syncParentCards();
		}
	}

	/**
	 * Saves each returned group's details through GroupRepository; the caller's transaction wraps
	 * the loop.
	 */
	private void saveGroupCardLinks(List<GroupSummary> groups) {
		for (GroupSummary group : groups) {
			GroupRepository.getInstance().saveGroupDetails(group);
		}
	}

	/**
	 * Each member is saved under the group id it carries. A null or empty list writes nothing.
	 */
	private void saveGroupMembers(List<GroupMember> groupMembers) {
		if (groupMembers != null && groupMembers.size() > 0) {
			for (GroupMember groupMember : groupMembers) {
				GroupRepository.getInstance().saveGroupMember(groupMember, groupMember.getGroupId());
			}
		}
	}

	/**
	 * Stores each member's display card through GroupRepository.saveContact. A null or empty list
	 * writes nothing.
	 */
	private void saveCardList(List<CardListResponse2.CardSummary> cardList) {
		if (cardList != null && cardList.size() > 0) {
			for (CardListResponse2.CardSummary card : cardList) {
				GroupRepository.getInstance().saveContact(card);
			}
		}
	}

	/**
	 * Collects parent card ids from the local database and fetches their cards. With no ids, it
	 * updates the member count of group subject, finishes and broadcasts broadcastCreateGroupDone
	 * at once. With cards returned, SaveParentCardsTask stores them and finishGroupCreation does
	 * the same three steps. A flag other than "1" or no cards finishes without that broadcast.
	 */
	private void syncParentCards() {

		JSONArray parentCardIds = MyApplication.getDatabase().getParentCardIds();
		if (parentCardIds.length() > 0) {
			AppUtils.fetchCardsByParentIds(getApplicationContext(), app, buildParentCardIdsPayload(parentCardIds),
					new Callback<CardsResponse>() {
						@Override
						public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
							CardsResponse responseBody = response.body();
							if (response.isSuccessful() && responseBody != null) {
								if (!TextUtils.isEmpty(responseBody.getResultFlag()) &&
										responseBody.getResultFlag().equals("1")) {
									if (responseBody.getMessageData() != null &&
											responseBody.getMessageData().getCards() != null &&
											responseBody.getMessageData().getCards().size() > 0) {

										new SaveParentCardsTask(ExcecuteSyncNotification.this, responseBody).execute();

									} else {
										finishCurrentNotification();
									}
								} else {
									finishCurrentNotification();
								}
							}
						}

						@Override
						public void onFailure(Call<CardsResponse> call, Throwable t) {
						}
					});
		} else {

			// The count is updated before finishCurrentNotification because that call can replace
			// currentNotification with the next one.
			GroupRepository.getInstance().updateMemberCount(currentNotification.getSubject());
			finishCurrentNotification();
			Intent intent = new Intent(getString(R.string.broadcastCreateGroupDone));
			((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

		}
	}

	/**
	 * Stores the fetched parent cards off the main thread through saveContacts, then calls
	 * finishGroupCreation in onPostExecute. The service is held strongly, like the other tasks.
	 */
	private static class SaveParentCardsTask extends AsyncTask<Void, Void, Void> {

		private final ExcecuteSyncNotification notification;
		private CardsResponse parentCardsResponse;

		SaveParentCardsTask(ExcecuteSyncNotification notification,
							CardsResponse responseBody) {
			this.notification = notification;
			this.parentCardsResponse = responseBody;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			notification.saveContacts(parentCardsResponse.getMessageData().getCards());
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			notification.finishGroupCreation();
		}
	}

	/**
	 * Inserts only cards that are not already stored, each as a non-contact, so existing rows and
	 * their contact flag are left untouched. Unlike saveCards, no transaction is opened here.
	 */
	private void saveContacts(List<Card> cards) {

		if (cards != null && cards.size() > 0) {
			for (Card card : cards) {
				if (!MyApplication.getDatabase().cardExists(card.getCardId())) {
					card.setIsMyContact("false");
					MyApplication.getDatabase().saveCard(card);
				}
			}
		}
	}

	/**
	 * Reads subject before finishing, for the same reason as the no-ids branch of syncParentCards.
	 */
	private void finishGroupCreation() {

		GroupRepository.getInstance().updateMemberCount(currentNotification.getSubject());
		finishCurrentNotification();
		Intent intent = new Intent(getString(R.string.broadcastCreateGroupDone));
		((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Accepting a group runs the full member resync used for new groups.
	 */
	private void handleAcceptGroup() {

		syncGroupMembers();
	}

	/**
	 * subject is the group id and keyword the promoted member's parent card id. The role is always
	 * updated locally. Only when keyword equals our prefParentCardId is a message shown, with the
	 * group's stored name and picture, blank if the group row is absent.
	 */
	private void handleSetGroupAdmin() {

		GroupRepository.getInstance().makeAdmin(currentNotification.getSubject(), currentNotification.getKeyword());
		if (prefs.getString(getString(R.string.prefParentCardId), "").equals(currentNotification.getKeyword())) {
			String groupName = "";
			String groupPicture = "";
			Cursor cursor = GroupRepository.getInstance().getGroupRow(currentNotification.getSubject());
			if (cursor != null && cursor.moveToFirst()) {
				groupName = cursor.getString(cursor.getColumnIndex("groupname"));
				groupPicture = cursor.getString(cursor.getColumnIndex("grouppicture"));
				cursor.close();
			}

			showNotification("You were made the admin of the group " + groupName + ".", groupPicture);
		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Same flow as handleSetGroupAdmin, for the moderator role.
	 */
	private void handleSetModerator() {

		GroupRepository.getInstance().makeModerator(currentNotification.getSubject(), currentNotification.getKeyword());
		if (prefs.getString(getString(R.string.prefParentCardId), "").equals(currentNotification.getKeyword())) {
			String groupName = "";
			String groupPicture = "";
			Cursor cursor = GroupRepository.getInstance().getGroupRow(currentNotification.getSubject());
			if (cursor != null && cursor.moveToFirst()) {
				groupName = cursor.getString(cursor.getColumnIndex("groupname"));
				groupPicture = cursor.getString(cursor.getColumnIndex("grouppicture"));
				cursor.close();
			}

			showNotification("You were made the moderator of the group " + groupName + ".", groupPicture);
		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Local role removal only; no message. finishCurrentNotification sends
	 * broadcastCreateGroupDone for this code.
	 */
	private void handleUnsetModerator() {

		GroupRepository.getInstance().removeModerator(currentNotification.getSubject(), currentNotification.getKeyword());
		finishCurrentNotification();
	}

	/**
	 * keyword is the member who left. When it matches our parent card, ignoring case, the whole
	 * group and its members are deleted locally and broadcastExitGroup is sent. Otherwise only
	 * that member is removed and broadcastMemberRemovedFromGroup is sent.
	 */
	private void handleExitOrRemoveMember() {

		if (prefs.getString(getString(R.string.prefParentCardId), "").equalsIgnoreCase(currentNotification.getKeyword())) {
			GroupRepository.getInstance().deleteGroupAndMembers(currentNotification.getSubject());
			GroupRepository.getInstance().removeGroupMember(currentNotification.getSubject(), currentNotification.getKeyword());
			Intent intent = new Intent(getString(R.string.broadcastExitGroup));
			((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

		} else {
			GroupRepository.getInstance().removeGroupMember(currentNotification.getSubject(), currentNotification.getKeyword());
			Intent intent = new Intent(getString(R.string.broadcastMemberRemovedFromGroup));
			((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
		}
		finishCurrentNotification();
	}

	/**
	 * Stores a member row that holds only the card id from detail under group subject. The card is
	 * fetched only when it is not stored yet, in which case fetchContactCardDetails carries the
	 * chain on.
	 */
	private void handleNewMemberInGroup() {

		GroupMember groupMember = new GroupMember();
		groupMember.setCardId(currentNotification.getDetail());
		GroupRepository.getInstance().saveGroupMember(groupMember, currentNotification.getSubject());

		boolean hasCard = MyApplication.getDatabase().cardExists(currentNotification.getDetail());
		if (!hasCard) {
			HashSet<String> cardIds = new HashSet<>();
			cardIds.add(currentNotification.getDetail());
			fetchContactCardDetails(getApplicationContext(), cardIds);
		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Clears the stored picture of group subject. Local only.
	 */
	private void handleRemoveGroupPicture() {

		GroupRepository.getInstance().clearGroupPicture(currentNotification.getSubject());
		finishCurrentNotification();
	}

	/**
	 * status holds the requester's card. The requesttojoingroup case in contactCardCallback adds
	 * the group name.
	 */
	private void handleJoinGroupRequest() {

		fetchLatestCardView(currentNotification.getStatus());
	}

	/**
	 * Deletes the card in reference. finishCurrentNotification sends
	 * broadcastDeleteMyProfessionalCard.
	 */
	private void handleDeleteProCard() {

		NotificationDao.getInstance().deleteCardById(currentNotification.getReference());
		finishCurrentNotification();
	}

	/**
	 * Enables redeeming. finishCurrentNotification sends broadcastOfferAchieved for this code.
	 */
	private void handleOfferAchieved() {

		prefs.edit().putBoolean(getString(R.string.pref_redeem_offer_enabled), true).apply();
		finishCurrentNotification();
	}

	/**
	 * reference is the sender's card and summary names the owner of the shared card. For example,
	 * a sender named "a b" and summary "c" yield, after title-casing, "A B shared C's card with
	 * you." Without a local row for the sender, nothing is shown.
	 */
	private void handleSharedCard() {

		String cardName = "";
		String pictureUrl = "";

		Cursor cursor = NotificationDao.getInstance().getDefaultCardCursor(currentNotification.getReference());
		if (cursor != null && cursor.moveToFirst()) {
			cardName = cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("lastname"));
			cardName = AppUtils.toTitleCase(cardName);
			pictureUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
			showNotification(cardName.trim() + " shared " + AppUtils.toTitleCase(currentNotification.getSummary()) +
					"'s card with you.", pictureUrl);
			cursor.close();
		} else {
			finishCurrentNotification();
		}
	}

	/**
	 * Re-syncs detail as a contact, then clears the shared-card data stored for both the status
	 * and detail cards.
	 */
	private void handleUndoRequest() {
		HashSet<String> cardIds = new HashSet<>();
		cardIds.add(currentNotification.getDetail());
		AppUtils.syncMyContactCards(getApplicationContext(), cardIds, "true");
		CardDao.getInstance().deleteSharedCardData(currentNotification.getStatus());
		CardDao.getInstance().deleteSharedCardData(currentNotification.getDetail());
		finishCurrentNotification();
	}


	/**
	 * Finds the local display notification for the status and note pair and asks the server to
	 * delete it. On flag "1" the local copy is removed as well. Any parsed answer, or a network
	 * failure, advances the queue; an unsuccessful HTTP status or null body does not.
	 */
	private void handleRevokeRequest() {

		final String notificationId = CardDao.getInstance()
				.getNotificationId(currentNotification.getStatus(), currentNotification.getNote());

		String deviceId = prefs.getString(getResources().getString(R.string.pref_device_id), "");
		String appId = prefs.getString(getResources().getString(R.string.pref_device_app_id), "");

		Call<AckResponse> postAppData = app.getApiService().deleteDisplayNotification(deviceId, appId, "deletedisplaynotification",
				buildNotificationPayload(notificationId),
				"1.0.6", prefs.getString(getResources().getString(R.string.pref_device_token), ""));

		postAppData.enqueue(new Callback<AckResponse>() {
			@Override
			public void onResponse(Call<AckResponse> call, Response<AckResponse> response) {
				AckResponse ackResponse = response.body();
				if (response.isSuccessful() && ackResponse != null) {
					if (!TextUtils.isEmpty(ackResponse.getResultFlag()) &&
							ackResponse.getResultFlag().equals("1")) {
						NotificationDao.getInstance().deleteShowNotification(notificationId);
						finishCurrentNotification();
					} else {
						finishCurrentNotification();
					}
				}
			}

			@Override
			public void onFailure(Call<AckResponse> call, Throwable t) {
				finishCurrentNotification();
			}
		});
	}

	/**
	 * Builds {"notificationid": id}. org.json removes a key whose value is null, so a null id
	 * sends {}.
	 */
	private String buildNotificationPayload(String notificationId) {

		JSONObject json = new JSONObject();
		try {
			json.put("notificationid", notificationId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * For example, {"c1"} gives {"cardids":["c1"]}. The key is plural here, unlike
	 * buildCardIdsPayload.
	 */
	private String buildCardIdArrayPayload(String[] cardIds) {


		JSONObject json = new JSONObject();
		try {
			JSONArray ids = new JSONArray();
			for (String id : cardIds) {
				ids.put(id);
			}
			json.put("cardids", ids);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Builds {"parentcardid": id} for the parent-card fetch.
	 */
	private String buildParentCardIdPayload(String parentCardId) {

		JSONObject json = new JSONObject();
		try {
			json.put("parentcardid", parentCardId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Page size and number are fixed strings, so only the first 1000 members are requested.
	 */
	private String buildGroupIdPayload(String groupId) {


		JSONObject json = new JSONObject();
		try {
			json.put("groupid", groupId);
			json.put("pagesize", "1000");
			json.put("pagenumber", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Wraps the array from getParentCardIds as {"parentcardids":[...]} without copying its
	 * entries.
	 */
	private String buildParentCardIdsPayload(JSONArray parentCardIds) {

		JSONObject json = new JSONObject();
		try {
			json.put("parentcardids", parentCardIds);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * The key is singular but holds an array in the set's iteration order, for example
	 * {"cardid":["c1","c2"]}.
	 */
	private static String buildCardIdsPayload(HashSet<String> cardIds) {

		JSONObject json = new JSONObject();
		try {
			JSONArray cardIdsArray = new JSONArray();
			for (String id : cardIds) {
				cardIdsArray.put(id);
			}
			json.put("cardid", cardIdsArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Written on the AsyncTask background thread by saveAndBuildDisplayPayload and read on the
	 * main thread by showDisplayNotification. AsyncTask runs onPostExecute after doInBackground,
	 * so the read sees the write.
	 */
	private String displayPayload = "";


	/**
	 * Starts the display path. The row is stored and serialized in SaveNotificationTask, sent with
	 * setdisplaynotification, and displayCallback then finishes the notification. Resetting
	 * displayPayload clears the previous notification's JSON first.
	 */
	private void showNotification(String shortMessage, String pictureUrl) {
		displayPayload = "";
		new SaveNotificationTask(this, shortMessage, pictureUrl).execute();
	}

	/**
	 * Stores the display row off the main thread, then sends it from onPostExecute. The service
	 * is held strongly, as in ApplyCardsTask.
	 */
	private static class SaveNotificationTask extends AsyncTask<Void, Void, Void> {

		private final ExcecuteSyncNotification notification;
		private String shortMessage;
		private String pictureUrl;

		SaveNotificationTask(ExcecuteSyncNotification notification, String shortMessage, String pictureUrl) {
			this.notification = notification;
			this.shortMessage = shortMessage;
			this.pictureUrl = pictureUrl;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// The task passes its message first and the picture URL second.
			notification.saveAndBuildDisplayPayload(shortMessage, pictureUrl);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Sends the prepared JSON on the main thread.
			notification.showDisplayNotification();
		}
	}

	/**
	 * Its first parameter is kept as sourceId for displayCallback, and both values go to
	 * insertCardInfoNotification with currentNotification. The stored row is then read back by
	 * label and turned into JSON with Gson as a Notification2.
	 */
	private void saveAndBuildDisplayPayload(String cardId, String shortMessage) {
		sourceId = cardId;
		NotificationDao.getInstance().insertCardInfoNotification(currentNotification, cardId, shortMessage);
		Gson gson = new Gson();
		String displayPayload = gson.toJson(NotificationDao.getInstance().getShowNotification(currentNotification.getLabel()),
				new TypeToken<Notification2>() {
		}.getType());
		this.displayPayload = displayPayload;
	}

	/**
	 * Sends displayPayload with the device id, app id and token from prefs. The result arrives in
	 * displayCallback.
	 */
	private void showDisplayNotification() {

		Call<AckResponse> notificationCall = app.getApiService().setDisplayNotification(prefs.getString(getString(R.string.pref_device_id), ""),
				prefs.getString(getString(R.string.pref_device_app_id), ""), "setdisplaynotification",
				displayPayload, "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));

		notificationCall.enqueue(displayCallback);
	}

	/**
	 * On flag "1", newfollower and savecardinmycontact also raise a local card notification with
	 * sourceId and the card in detail, tagged NotificationLive. Both flag outcomes then advance.
	 * An unsuccessful HTTP status, a null body or a network failure leaves the row stored.
	 */
	private final Callback<AckResponse> displayCallback = new Callback<AckResponse>() {
		@Override
		public void onResponse(Call<AckResponse> call, Response<AckResponse> response) {
			AckResponse ackResponse = response.body();
			if (response.isSuccessful() && ackResponse != null) {
				if (!TextUtils.isEmpty(ackResponse.getResultFlag()) && ackResponse.getResultFlag().equals("1")) {

					if (currentNotification.getCode().equals("newfollower")
							|| currentNotification.getCode().equals("savecardinmycontact")) {
						String cardId = currentNotification.getDetail();
						AppUtils.showCardNotification(getApplicationContext(), sourceId, "NotificationLive", cardId, "");
					}

					finishCurrentNotification();

				} else {
					finishCurrentNotification();
				}
			}
		}

		@Override
		public void onFailure(Call<AckResponse> call, Throwable t) {
		}
	};

	/**
	 * Holds the first argument last passed to saveAndBuildDisplayPayload; it is read by
	 * displayCallback.
	 */
	private String sourceId = "";
}
