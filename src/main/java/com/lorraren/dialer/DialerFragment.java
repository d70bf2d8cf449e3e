/*
 * Shows dialer search results for the typed query and a detail card for numbers that match no
 * saved contact. setQuery stores the query and starts a LoadContactsTask, which searches
 * CardSearchIndex off the main thread and passes the cursor to showSearchResults. If there are no
 * rows, or only one device-only row, and the query has at least 10 characters, the mutual-friends
 * API is asked about the number. A match fills the unknown-number card through showRecentCard. Row
 * actions from DialerAdapter read the adapter's cursor at the given position, while
 * setupSwipeActions binds the card's own swipe actions. Fields such as pendingPosition,
 * swipeActive, parentCardId/cardId and inviteNumber carry state from an action to its asynchronous
 * callback, which may rerun the search.
 */
package com.lorraren.dialer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.contactsselected.CardSelectedManager;
import com.lorraren.database.ContactDao;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.nativecard.ActivityNativeCardList;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.BottomDeleteDialog;
import com.lorraren.utils.LetterAvatarFactory;
import com.lorraren.utils.Logger;
import com.lorraren.utils.SwipeFastScrollRecyclerview;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A {@link RecyclerView} fragment containing a list of smart dial search results.
 */
public class DialerFragment extends Fragment implements View.OnClickListener, DialerAdapter.AddContactListener,
        DialerAdapter.BlockListener, DialerAdapter.CallListener,
        DialerAdapter.ItemClickListener, DialerAdapter.DeleteListener,
        DialerAdapter.InviteListener, DialerAdapter.MessageClickListener, DialerAdapter.MutualClickListener,
        DialerAdapter.SpamListener, DialerAdapter.WhatsAppClickListener,DialerAdapter.NewContactListener {

    private final Pattern numberHashPattern = Pattern.compile("^[0-9-]+#");

    /**
     * Set to the host activity in onCreateView; the network and dialog callbacks check it for null
     * before using it, because they can run after the fragment has left its activity.
     */
    private Context context;

    /**
     * Application instance
     */
    public MyApplication app;
    /**
     * Last query passed to setQuery. Reloads after a delete or block reuse it, and so do the
     * message and WhatsApp swipe actions when no contact is known. It starts empty, so
     * loadInitialData starts no search on first creation.
     */
    private String query = "";
    /**
     * Loaded lazily in onActivityResult and showSearchResults; it opens the same preference file
     * as devicePrefs.
     */
    private SharedPreferences prefs;
    private SwipeFastScrollRecyclerview recyclerView;

    /**
     * Written by removeCard just before the delete request, and read by deleteCallback.onSuccess
     * when the server replies.
     */
    private String parentCardId = "", cardId = "";
    /**
     * Set by onInvite before sendInvite. buildInvitationJson, the offline SMS fallback and
     * inviteCallback all read it, so it must hold the number being invited until the reply
     * arrives.
     */
    private String inviteNumber = "";
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private RelativeLayout rootLayout;
    private LinearLayout deleteLayout, leftBlockLayout, leftSpamLayout, rightInviteLayout, rightMessageLayout, rightWhatsappLayout;
    private LinearLayout addContactLayout;
    private View noRecordView, contentView, unknownNumberView, rootView;

    /**
     * -1 means no list row is waiting on a result. onDelete and onBlock store the row position,
     * and the delete and block callbacks rerun the search only when it is not -1, then reset it to
     * -1.
     */
    private int pendingPosition = -1;

    private ImageView inviteIcon;
    private TextView inviteText;
    private SwipeHorizontalMenuLayout swipeMenu;
    /**
     * True when the action came from the unknown-number swipe card and false when it came from a
     * list row. The success callbacks hide swipeMenu only when it is true.
     */
    private boolean swipeActive = false;
    /**
     * The most recent search task; onDetach cancels it if it is still running.
     */
    private LoadContactsTask loadTask;
    private DialerAdapter adapter;
    /**
     * Device contact name shown on the unknown-number card. showRecentCard resets it on each call
     * and sets it only for a device contact that has a display name. onNewContact and
     * onAddToContact pass it along with the number.
     */
    private String nativeName = "";
    private SharedPreferences devicePrefs;
    /**
     * Contact queued by the add-contact swipe action; SaveContactTask.showResult reads it to add
     * the card to the selection and report the outcome.
     */
    private ContactResponse2.ContactCardData pendingContact = null;
    /**
     * The latest mutual-friends request. It is cancelled before a new one is made, when the query
     * changes and in onDetach, so a stale reply cannot overwrite the card.
     */
    private Call<ContactResponse2> mutualFriendsCall;
    /**
     * Created by removeCard and handed to AppUtils.deleteContact. It is dismissed in
     * deleteCallback and in hideProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns the device contact name last set by showRecentCard, or "" when the card shows no
     * device name.
     */
    public String getNativeName() {
        return nativeName;
    }

    /**
     * Returns the host activity, so the result is null before attach and after detach; the scroll
     * listener casts it to DialerActivity.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * 3211 is the request code used when the new-contact screen is opened from onNewContact or
     * after the permission grant. On return a contacts sync is requested only when the preferences
     * mark both contacts and native cards as already synced.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3211) {
            // prefs may still be null here because it is only filled on demand.
            if (prefs == null) {
                prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            }

            if (prefs.getBoolean(context.getResources().getString(R.string.prefAreContactSynced), false) && prefs.getBoolean(context.getResources().getString(R.string.prefNativeCardSynced), false))
                ((MyApplication) context.getApplicationContext()).requestContactsSync();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 2724 is the code onNewContact passes to requestPermissions. Only the first grant result
        // is checked, which is READ_CONTACTS in the order that array was built. The new-contact
        // screen opens only while the fragment is still attached and its activity is not
        // finishing.
        if (requestCode == 2724) {
            // Request for contacts permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Open the new contact screen.
                if (isAdded() && !getActivity().isFinishing())
                    startActivityForResult(ActivityNativeCard.createContactIntentSimple(getActivity(), false, null,query), 3211);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets app and context here rather than in onCreate, so both exist before onViewCreated calls
     * initViews, which needs context for colours and preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialer_fragment_smartdialsearch, container, false);
        rootView.buildLayer();
        app = (MyApplication) getActivity().getApplicationContext();
        context = getActivity();

        return rootView;
    }

    /**
     * The order matters: initViews creates recyclerView and adapter, addScrollListener needs
     * recyclerView, and loadInitialData needs the adapter to replay a query and register
     * listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        addScrollListener();
        loadInitialData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops a running search and an in-flight mutual-friends call so their results are not
     * delivered to a detached fragment. The callbacks also guard with isAdded and getActivity.
     */
    @Override
    public void onDetach() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        if (mutualFriendsCall != null) {
            // isExecuted is true once the call has been enqueued, so only calls that were actually
            // sent are cancelled.
            if (mutualFriendsCall.isExecuted()) {
                mutualFriendsCall.cancel();
            }
        }

        super.onDetach();
    }

    /**
     * Returns false in every case.
     */
    public boolean canSwipe() {
        return false;
    }

    /**
     * Opens the create-contact screen prefilled with the query and nativeName, and waits for
     * request code 3211. A null intent means contact permissions are missing; READ and WRITE
     * contacts are then requested with code 2724, and onRequestPermissionsResult opens the screen
     * on a grant.
     */
    @Override
    public void onNewContact() {
        if (isAdded() && !getActivity().isFinishing()) {
            FeatureUsageReporter.reportFeature(context, "createnewcontactfromdialer");
            // The regex removes all leading zeros, so "0098765" is sent as "98765" and an all-zero
            // query becomes "".
            Intent intent = ActivityNativeCard.createContactIntent(getActivity(),false, null, query.replaceAll("^0*", ""), nativeName);
            if (intent != null) {
                startActivityForResult(intent, 3211);
            } else {
                // Contact permissions have not been granted yet. Request them directly.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 2724);
            }
        }
    }

    /**
     * Opens the native card list in insert mode with the zero-stripped query and nativeName, so
     * the number can be added to an existing contact.
     */
    @Override
    public void onAddToContact() {
        startActivity(ActivityNativeCardList.createNamedInsertIntent(getActivity(), query.replaceAll("^0*", ""), nativeName));
        FeatureUsageReporter.reportFeature(context, "saveunknowncontactfromdialer");

    }

    /**
     * Routes clicks from the two containers registered in initViews; any other view id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_contact_container:
                onNewContact();
                break;
            case R.id.add_to_contact_container:
                onAddToContact();
                break;

        }
    }

    /**
     * Reads the tapped row from the adapter's cursor and opens the card detail screen in one of
     * three modes. It does nothing when the row has no cardid or its isBlocked value is above
     * zero.
     */
    @Override
    public void onItemClick(int position) {
        // This local shadows the devicePrefs field but opens the same preference file.
        SharedPreferences devicePrefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String cardId=(cursor.getString(cursor.getColumnIndex("cardid")));
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));


        // isBlocked is stored as text, so the column must hold an integer string for parseInt.
        int isBlocked=Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));

        if (!TextUtils.isEmpty(cardId) && isBlocked<=0) {
            // A parentcardid equal to the user's own stored parent card id opens the detail screen
            // in MyCards mode with only the parent id.
            if (parentCardId.equalsIgnoreCase(devicePrefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards")
                        .putExtra("ParentCardId", parentCardId));

            } else if (!TextUtils.isEmpty(parentCardId)) {
                // Any other card row opens in MyContacts mode with both the parent card id and the
                // card id.
                startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts")
                        .putExtra("ParentCardId", parentCardId)
                        .putExtra("CardId", cardId));

            } else if (TextUtils.isEmpty(parentCardId) && !TextUtils.isEmpty(cardId)) {
                // Rows with a cardid but no parent card id are device-only contacts and open in
                // NativeOnly mode.
                startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly")
                        .putExtra("CardId", cardId));
            }
        }
    }

    /**
     * Position -1 means the adapter had no number, so the private-number message is shown. Rows
     * with a nativeName dial their "number" column. Other rows prefer "callingnumber" and fall
     * back to "number". Each path ends in DialerActivity.placeCall or the private-number message.
     */
    @Override
    public void onCall(int position) {
        AppUtils.hideKeyboard(getActivity());
        Cursor cursor = adapter.getCursor();
        if (position != -1) {
            cursor.moveToPosition(position);
            String nativeName = cursor.getString(cursor.getColumnIndex("nativeName"));
            
            if(!TextUtils.isEmpty(nativeName)){
                String callingNumber = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    ((DialerActivity) getActivity()).placeCall(callingNumber);
                } else {
                    ((MyApplication) context.getApplicationContext()).showNumberPrivateMessage(context);
                }
            }else{
                String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
                if (!TextUtils.isEmpty(callingNumber)) {
                    ((DialerActivity) getActivity()).placeCall(callingNumber);
                } else {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        ((DialerActivity) getActivity()).placeCall(number);
                    } else {
                        ((MyApplication) context.getApplicationContext()).showNumberPrivateMessage(context);
                    }
                }
            }
        } else {
            ((MyApplication) context.getApplicationContext()).showNumberPrivateMessage(context);
        }
    }

    /**
     * A row with a parent card id opens the mutual-friends list by card. Otherwise the number is
     * used, with the name falling back to the number, so "98765" with no name is titled "98765".
     * When both are empty nothing opens.
     */
    @Override
    public void onMutualClick(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentcardid = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name= cursor.getString(cursor.getColumnIndex("name"));
        if (!TextUtils.isEmpty(parentcardid)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("userparentcardid", parentcardid);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
            intent.putExtra("number", number);
            intent.putExtra("isNumber", true);
            if (!TextUtils.isEmpty(name))
                intent.putExtra("name", name);
            else
                intent.putExtra("name", number);
            startActivity(intent);
        }
    }

    /**
     * Clears swipeActive and records the position, so deleteCallback reloads the list instead of
     * hiding the swipe card. Rows with a parent card id are deleted on the server through
     * removeCard. Device-only rows are removed locally after the bottom dialog is confirmed.
     */
    @Override
    public void onDelete(final int position) {
        swipeActive = false;
        pendingPosition = position;
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        // Final copy so the dialog listener below can read the id taken from the row when delete
        // was pressed.
        final String nativeCardId = cardId;
        if (!TextUtils.isEmpty(parentCardId)) {
            // For normal contacts
            if (app.isNetworkAvailable()) {
                removeCard(parentCardId, cardId);
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            // For native contacts
            if (getActivity() != null) {
                AppUtils.showDialog((AppCompatActivity) getActivity(),
                        context.getString(R.string.text_delete_account_are_you_sure),
                        context.getString(R.string.text_delete_contact),
                        true, false, "No", "Yes", true,
                        new BottomDeleteDialog.YesButtonListener() {
                            @Override
                            public void onYesClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, new BottomDeleteDialog.NoButtonListener() {
                            // The deletion runs in this listener, which also receives the
                            // checkbox; the other listener only dismisses. The card id is the one
                            // read from the row when delete was pressed.
                            @Override
                            public void onNoClick(Dialog dialog, CheckBox checkBox) {
                                String cardId = nativeCardId;
                                if (!TextUtils.isEmpty(cardId) && isAdded()) {
                                    // With the checkbox ticked the device contact is also deleted;
                                    // without it only the app's native card entry and its
                                    // selection are removed.
                                    if (checkBox.isChecked())
                                        AppUtils.deleteNativeContacts(getActivity(), false, cardId);

                                    NativeCardStore.getInstance().deleteByNativeCardId(getActivity(), cardId);
                                    CardSelectedManager.getInstance().removeCard("", cardId);

                                    ((MyApplication) DialerFragment.this.context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastRefreshHeaderListCount)));
                                    app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastContactsSynced)));
                                    // Native deletes do not go through deleteCallback, so the
                                    // search is rerun here directly with the current query.
                                    loadTask = new LoadContactsTask(DialerFragment.this);
                                    loadTask.execute(query);
                                }
                                dialog.dismiss();
                            }
                        }, null, true, false);
            }
        }
    }

    /**
     * Position -1 shows the private-number message. Otherwise the contact is added from the
     * adapter's cursor after 300 ms. The runnable checks the fragment is still attached and reads
     * the cursor at that time, not when the button was pressed.
     */
    @Override
    public void onAddContact(final int position) {

        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null && context != null && isAdded()) {

                        AppUtils.addContactFromCursor(context, adapter.getCursor(), position);
                    }
                }
            };
            handler.postDelayed(runnable, 300);

        }
    }

    /**
     * Records the position and clears swipeActive, like onDelete. Rows with a parent card id
     * toggle the block on the server and report to blockCallback. Device-only rows are blocked by
     * cardid through cardActionCallback. Rows with neither id show a no-card snackbar.
     */
    @Override
    public void onBlock(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        swipeActive = false;
        pendingPosition = position;
        String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
        if (!TextUtils.isEmpty(parentCardId)) {
            if (app.isNetworkAvailable()) {
                // "blockcard" is the action string the block toggle sends; progressBar is passed
                // so the callback can hide it.
                new AppUtils().toggleBlock(getActivity(), parentCardId, blockCallback, "blockcard", null,
                        progressBar);
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            if (!TextUtils.isEmpty(cardId)) {
                new AppUtils().blockOrUnblockContact(getActivity(), "", cardId, cardActionCallback, null, progressBar, "", true);
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.notification_message_no_card_found));
            }
        }
    }

    /**
     * Reports the row's cardid as spam. Rows without a cardid are ignored, and markSpam repeats
     * the network check.
     */
    @Override
    public void onSpam(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
        if (!TextUtils.isEmpty(cardId)) {
            if (app.isNetworkAvailable()) {
                markSpam(cardId);
            } else {
                app.showNoConnectionDialog(context);
            }
        }
    }

    /**
     * Position -1 shows the private-email message. Card rows email the row's address. Device-only
     * rows check isInvited: "true" gives an already-invited snackbar, any other non-empty value
     * sends an invite, and an empty value does nothing.
     */
    @Override
    public void onInvite(int position) {
        if (position == -1) {
            app.showPrivateEmailMessage(context);
        } else {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String parentcardid = cursor.getString(cursor.getColumnIndex("parentcardid"));
            if (!TextUtils.isEmpty(parentcardid)) {
                String email = cursor.getString(cursor.getColumnIndex("email"));
                if (!TextUtils.isEmpty(email)) {
                    AppUtils.sendEmail(context, new String[]{email}, "", "");
                } else {
                    app.showPrivateEmailMessage(context);
                }
            } else {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String isInvited = cursor.getString(cursor.getColumnIndex("isInvited"));
                if (!TextUtils.isEmpty(isInvited)) {
                    if (isInvited.equalsIgnoreCase("true")) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.message_already_invited_contact));
                    } else {
                        if (!TextUtils.isEmpty(number)) {
                            // The number is stored in the field before sendInvite, because the
                            // request body and the reply callback both read inviteNumber.
                            inviteNumber = number;
                            sendInvite();
                        }
                    }
                }
            }
        }
    }

    /**
     * Position -1 shows the private-number message. Otherwise the SMS goes to "callingnumber" if
     * present, then to "number", and if both are empty the private-number message is shown.
     */
    @Override
    public void onMessageClick(int position) {
        Cursor cursor = adapter.getCursor();

        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else {
            cursor.moveToPosition(position);
            String callingnumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
            if (!TextUtils.isEmpty(callingnumber)) {
                AppUtils.sendSms(context, callingnumber, "");
            } else {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    AppUtils.sendSms(context, number, "");
                } else {
                    app.showNumberPrivateMessage(context);
                }
            }
        }
    }

    /**
     * The adapter passes -1 when the row has no number and -2 when WhatsApp is not installed.
     * Otherwise the chat opens for "callingnumber", then "number", the same order as
     * onMessageClick.
     */
    @Override
    public void onWhatsAppClick(int position) {
        Cursor cursor = adapter.getCursor();
        if (position == -1) {
            app.showNumberPrivateMessage(context);
        } else if (position == -2) {
            app.showInstallWhatsAppMessage(context);
        } else {
            cursor.moveToPosition(position);
            String callingnumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
            if (!TextUtils.isEmpty(callingnumber)) {
                AppUtils.messageViaWhatsApp(context, callingnumber, "com.whatsapp");
            } else {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number)) {
                    AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");
                } else {
                    app.showNumberPrivateMessage(context);
                }
            }
        }
    }
    
    /**
     * Looks up every view used by the swipe card and the list, and wires the two add containers to
     * onClick. It needs rootView from onCreateView and context. The adapter starts with a null
     * cursor, so the list stays empty until a search delivers one.
     */
    private void initViews() {
        if (rootView != null) {
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.rlRoot);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            noRecordView = rootView.findViewById(R.id.textview_no_record);
            contentView = rootView.findViewById(R.id.smContentView);

            unknownNumberView = rootView.findViewById(R.id.container_unknown_number);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_dial_contacts);
            swipeMenu = (SwipeHorizontalMenuLayout) rootView.findViewById(R.id.itemUnknownNumber);
            deleteLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_delete);
            leftBlockLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_block);
            leftSpamLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_spam);
            rightInviteLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_invite);
            rightMessageLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_message);
            rightWhatsappLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_right_whatsapp);
            addContactLayout = (LinearLayout) rootView.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);
            inviteIcon = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_swipe_right_invite);
            inviteText = (TextView) rootView.findViewById(R.id.textview_home_contacts_swipe_right_invite);
            // Read by showRecentCard and sendInvite to compare against the user's own parent card
            // id and to fetch device credentials.
            devicePrefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

            View newContactContainer = rootView.findViewById(R.id.new_contact_container);
            newContactContainer.setOnClickListener(this);
            View addtoContactContainer = rootView.findViewById(R.id.add_to_contact_container);
            addtoContactContainer.setOnClickListener(this);
            recyclerView = (SwipeFastScrollRecyclerview) rootView.findViewById(R.id.recyclerview_home_contacts);
            recyclerView.setLayoutManager(layoutManager);
            // setHasFixedSize tells the RecyclerView that content changes do not change its own
            // size, so it skips a relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setBubbleColor(ContextCompat.getColor(context, R.color.colorPrimary));
            recyclerView.setBubbleTextColor(ContextCompat.getColor(context, android.R.color.white));
            recyclerView.setHandleColor(ContextCompat.getColor(context, R.color.colorPrimary));
            adapter = new DialerAdapter(context, null);
            recyclerView.setAdapter(adapter);
        }
    }

    private void addScrollListener() {
        // Scroll state is forwarded to DialerActivity.onDialpadAction, which requires the host
        // activity to be a DialerActivity.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                ((DialerActivity) getContext()).onDialpadAction(newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Fast scroll is on only when layoutManager.findFirstCompletelyVisibleItemPosition() returns 2 or more, and off below
                // that.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                    recyclerView.setFastScrollEnabled(false);
                } else {
                    recyclerView.setFastScrollEnabled(true);
                }

            }
        });
    }

    /**
     * A query set while the adapter was still null was stored without starting a search. It is
     * replayed here once the view exists, and then the listeners are registered.
     */
    private void loadInitialData() {
        if (adapter != null && !TextUtils.isEmpty(query)) {
            setQuery(query);
        }
        registerAdapterListeners();
    }

    /**
     * The fragment itself handles all eleven adapter callback types; each handler reads the
     * adapter's current cursor at the position it is given.
     */
    private void registerAdapterListeners() {
        adapter.setItemClickListener(this);
        adapter.setCallListener(this);
        adapter.setNewContactListener(this);
        adapter.setDeleteListener(this);
        adapter.setAddContactListener(this);
        adapter.setBlockListener(this);
        adapter.setSpamListener(this);
        adapter.setInviteListener(this);
        adapter.setMessageListener(this);
        adapter.setWhatsAppListener(this);
        adapter.setMutualClickListener(this);
    }

    /**
     * Closes any open swipe menus, stores the query and cancels a pending mutual-friends call
     * before searching. A search starts only when the adapter exists and the query still has text
     * after leading zeros are removed. For "000" no task runs and the views keep what they last
     * showed.
     */
    public void setQuery(String queryString) {
        if (adapter != null) {
            if (adapter.getItemCount() > 0) {
                adapter.resetSwipeMenus();
            }
        }
        if (swipeMenu != null) {
            if (swipeMenu.getVisibility() == View.VISIBLE) {
                swipeMenu.smoothCloseBeginMenu();
                swipeMenu.smoothCloseEndMenu();
            }
        }

        query = queryString;

        Log.e("setQueryString", "queryString : " + queryString);
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            }
        }
        // Cancelling here stops a reply for the previous number from filling the card after the
        // query changed.
        if (mutualFriendsCall != null) {
            if (mutualFriendsCall.isExecuted()) {
                mutualFriendsCall.cancel();
            }
        }

        if (adapter != null) {
            if (!TextUtils.isEmpty(queryString.replaceAll("^0*", ""))) {
                loadTask = new LoadContactsTask(DialerFragment.this);
                loadTask.execute(queryString);
            }
        }
    }

    /**
     * Fills the unknown-number card for a contact returned by the mutual-friends lookup, or for no
     * contact at all. It returns at once when the fragment is not visible. A null contact shows
     * the raw number with a loading line. A non-null contact goes to the registered-user branch
     * when isLorraRenUser is true and to the device-contact branch otherwise. Swipe action
     * visibility and listeners are reset on every call.
     */
    private void showRecentCard(final ContactResponse2.ContactCardData contact, final String recentNumber, boolean showPlus) {

        if (!isVisible())
            return;

        contentView.findViewById(R.id.icon_back).setVisibility(View.GONE);
        contentView.findViewById(R.id.textview_name_maybe).setVisibility(View.GONE);
        contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.GONE);
        contentView.findViewById(R.id.imageview_call_status_icon_recent).setVisibility(View.GONE);
        // Cleared first so a name from an earlier card is never reused; only the device-contact
        // branch sets it again.
        nativeName = "";
        // Listeners are rebound on each call so every swipe action acts on this contact, or on the
        // raw query when contact is null.
        setupSwipeActions(contact, recentNumber, showPlus);
        if (contact == null) {
            // Number not found in any list
            rightInviteLayout.setVisibility(View.GONE);
            leftSpamLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            leftBlockLayout.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.GONE);
            // With no contact only message and WhatsApp stay available, and both fall back to the
            // raw query.
            rightMessageLayout.setVisibility(View.VISIBLE);
            rightWhatsappLayout.setVisibility(View.VISIBLE);

            ((TextView) contentView.findViewById(R.id.textview_name_recent)).setText(recentNumber);
            ((TextView) contentView.findViewById(R.id.textview_recent_native_name)).setText(getString(R.string.text_Loading));
            ((TextView) contentView.findViewById(R.id.textview_recent_company_name)).setText("");
            ((ImageView) contentView.findViewById(R.id.imageview_profilepic_recent)).setImageResource(R.drawable.profile_photo);
            contentView.findViewById(R.id.imageview_home_recent_call).setVisibility(View.GONE);
            contentView.findViewById(R.id.button_recent_save_contact).setVisibility(View.GONE);
            contentView.findViewById(R.id.time_linear_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.linear_mutual).setVisibility(View.GONE);
            // showPlus is true only when the query had at least 10 characters, which is when
            // showSearchResults started a lookup. The loading line is shown only then and with a
            // network connection.
            if (showPlus && (((MyApplication) context.getApplicationContext()).isNetworkAvailable()))
                contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.VISIBLE);
            else
                contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.GONE);
            // Replaces any earlier card click handler with one that does nothing.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        } else {
            // Number is available either in the contacts or as a card
            if (contact != null) {
                // A null parent card id means the match is only a device contact, so only message
                // and WhatsApp are offered.
                if (contact.getParentCardId() == null) {
                    //Native contact
                    rightMessageLayout.setVisibility(View.VISIBLE);
                    rightWhatsappLayout.setVisibility(View.VISIBLE);
                    leftBlockLayout.setVisibility(View.GONE);
                    leftSpamLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.GONE);
                    rightInviteLayout.setVisibility(View.GONE);
                } else {
                    // For a registered user, the user's own card gets no swipe actions. Any other
                    // user card gets block, spam, message, WhatsApp, add and invite; delete is
                    // decided below.
                    if (contact.isLorraRenUser()) {
                        if (contact.getParentCardId().equalsIgnoreCase(devicePrefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                            rightMessageLayout.setVisibility(View.GONE);
                            rightWhatsappLayout.setVisibility(View.GONE);
                            leftBlockLayout.setVisibility(View.GONE);
                            leftSpamLayout.setVisibility(View.GONE);
                            addContactLayout.setVisibility(View.GONE);
                            rightInviteLayout.setVisibility(View.GONE);
                            deleteLayout.setVisibility(View.GONE);
                        } else {
                            leftBlockLayout.setVisibility(View.VISIBLE);
                            leftSpamLayout.setVisibility(View.VISIBLE);
                            rightMessageLayout.setVisibility(View.VISIBLE);
                            rightWhatsappLayout.setVisibility(View.VISIBLE);
                            addContactLayout.setVisibility(View.VISIBLE);
                            rightInviteLayout.setVisibility(View.VISIBLE);
                            deleteLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A card that is not a registered user gets only message and WhatsApp.
                        rightInviteLayout.setVisibility(View.GONE);
                        leftSpamLayout.setVisibility(View.GONE);
                        deleteLayout.setVisibility(View.GONE);
                        leftBlockLayout.setVisibility(View.GONE);
                        addContactLayout.setVisibility(View.GONE);
                        rightMessageLayout.setVisibility(View.VISIBLE);
                        rightWhatsappLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The invite slot is relabelled as email, matching the rightInviteLayout listener,
            // which sends an email to the card's first address.
            inviteIcon.setImageResource(R.drawable.ic_vector_mail);

            inviteText.setText(context.getResources().getString(R.string.text_email));

            // Delete is shown only when the card is already in the user's contacts and is not the
            // user's own card. This overrides every deleteLayout setting above.
            if (CardDao.getInstance().hasMyContact(contact.getParentCardId()) && !contact.getParentCardId().equalsIgnoreCase(devicePrefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                deleteLayout.setVisibility(View.VISIBLE);
            } else {
                deleteLayout.setVisibility(View.GONE);
            }

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            if (contact.isLorraRenUser()) {
                // Registered users are also stored locally as invited contacts before the card is
                // drawn.
                ContactDao.getInstance().saveInvitedContact(contact);

                String dpUrl = "";
                String name = "", firstName = "", lastName = "";
                String salutation = "";
                boolean hasSalutation = false;
                if (!TextUtils.isEmpty(contact.getName())) {
                    firstName = AppUtils.toTitleCase(contact.getName());
                }
                if (!TextUtils.isEmpty(contact.getLastName())) {
                    lastName = AppUtils.toTitleCase(contact.getLastName());
                }
                if (!TextUtils.isEmpty(contact.getSalutation())) {
                    hasSalutation = true;
                    salutation = AppUtils.toTitleCase(contact.getSalutation());
                }
                // An absolute picture URL starting with "http" is used as is; any other value is
                // treated as a file name and joined to the fixed thumbnail path.
                if (!TextUtils.isEmpty(contact.getPictureUrl())) {
                    if (contact.getPictureUrl().startsWith("http"))
                        dpUrl = contact.getPictureUrl();
                    else
                        dpUrl = "https://lorraren.in/assets/dp/thumb/" + contact.getPictureUrl();
                }
                if (!TextUtils.isEmpty(dpUrl)) {

                    // Downloaded data is cached on disk, profile_photo covers loading and errors,
                    // and the image is cropped to a circle.
                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .centerCrop()
                            .circleCrop();

                    Glide.with(context)
                            .load(dpUrl)
                            .apply(requestOptions)
                            .into(((ImageView) contentView.findViewById(R.id.imageview_profilepic_recent)));

                } else {
                    // Initials take the first letter of the title-cased first and last names. For
                    // first "Xy" and last "Zw" the result is "XZ"; with only last "Zw" it is "Z".
                    String initials = "";
                    if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                        if (!TextUtils.isEmpty(firstName))
                            initials = firstName.substring(0, 1);
                        if (!TextUtils.isEmpty(lastName))
                            if (!TextUtils.isEmpty(initials))
                                initials = initials + lastName.substring(0, 1);
                            else
                                initials = lastName.substring(0, 1);
                    }
                    if (!TextUtils.isEmpty(initials)) {
                        // The letter avatar is set as both placeholder and error while an empty
                        // string is loaded, so the avatar is what stays on screen.
                        LetterAvatarFactory letterAvatarFactory = LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156));
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(letterAvatarFactory)
                                .error(letterAvatarFactory);
                        Glide.with(context)
                                .load("")
                                .apply(options)
                                .into(((ImageView) contentView.findViewById(R.id.imageview_profilepic_recent)));
                    } else {

                        // With neither a picture nor initials, the empty dpUrl is loaded and the
                        // profile_photo placeholder is shown.
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();

                        Glide.with(context)
                                .load(dpUrl)
                                .apply(requestOptions)
                                .into(((ImageView) contentView.findViewById(R.id.imageview_profilepic_recent)));
                    }
                }

                // The display name joins salutation, first and last with single spaces and skips
                // empty parts, so "Dr" with first "Xy" and no last name gives "Dr Xy".
                if (!TextUtils.isEmpty(salutation)) {
                    name = salutation;
                }
                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name = name + " " + firstName;
                    } else {
                        name = firstName;
                    }
                }
                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name = name + " " + lastName;
                    } else {
                        name = lastName;
                    }
                }
                // Name and company are updated only when the contact has an id; otherwise those
                // views keep their previous content.
                if (!TextUtils.isEmpty(contact.getId())) {
                    contentView.findViewById(R.id.relative_recent_fragment_profile).setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);
                    if (!TextUtils.isEmpty(name)) {
                        // With a salutation, AppUtils.htmlLabelBlue builds the styled HTML from
                        // the three parts instead of using the joined name.
                        if (hasSalutation)
                            ((TextView) contentView.findViewById(R.id.textview_name_recent)).setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation, firstName, lastName)));
                        else
                            ((TextView) contentView.findViewById(R.id.textview_name_recent)).setText(Html.fromHtml(name));
                        contentView.findViewById(R.id.textview_name_recent).setVisibility(View.VISIBLE);
                    } else {
                        contentView.findViewById(R.id.textview_name_recent).setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(contact.getCompanyName())) {
                        ((TextView) contentView.findViewById(R.id.textview_recent_company_name)).setText(contact.getCompanyName());
                        contentView.findViewById(R.id.textview_recent_company_name).setVisibility(View.VISIBLE);
                    } else
                        contentView.findViewById(R.id.textview_recent_company_name).setVisibility(View.GONE);

                }
                contentView.findViewById(R.id.textview_name_maybe).setVisibility(View.GONE);
                // Captured for the click, mutual and save listeners below.
                final String parentCardId = contact.getParentCardId();
                contentView.findViewById(R.id.relative_favourite_recent).setVisibility(View.GONE);
                if (!TextUtils.isEmpty(parentCardId)) {
                    // Tapping the card opens the user's own card in MyCards mode and any other
                    // card in Search mode.
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            SharedPreferences devicePrefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                            // Show view user card activity
                            if (parentCardId.equalsIgnoreCase(devicePrefs.getString(context.getResources().getString(R.string.prefParentCardId), ""))) {
                                startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards")
                                        .putExtra("ParentCardId", parentCardId));

                            } else {
                                startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "Search")
                                        .putExtra("ParentCardId", parentCardId));
                            }
                        }

                    });

                }

                // totalFriends is numeric text. A value of "3" shows "3 " plus the
                // mutual-connections string. The row stays hidden for the user's own card and when
                // the count is empty or 0.
                if (!TextUtils.isEmpty(contact.getTotalFriends()) && (Integer.parseInt(contact.getTotalFriends()) > 0)) {
                    contentView.findViewById(R.id.linear_mutual).setVisibility(View.VISIBLE);
                    ((TextView) contentView.findViewById(R.id.linear_mutual).findViewById(R.id.textview_mutual))
                            .setText(contact.getTotalFriends() + " " + context.getString(R.string.mutual_connections));
                    if (!TextUtils.isEmpty(parentCardId)) {
                        if (parentCardId.equalsIgnoreCase(context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).getString(context.getResources().getString(R.string.prefParentCardId), "")))
                            contentView.findViewById(R.id.linear_mutual).setVisibility(View.GONE);
                    }
                } else {
                    contentView.findViewById(R.id.linear_mutual).setVisibility(View.GONE);
                }
                // Opens the mutual-friends list by parent card with the title-cased full name, or
                // by number with the number as the title when there is no parent card id.
                contentView.findViewById(R.id.linear_mutual).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(parentCardId)) {
                            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                            intent.putExtra("userparentcardid", parentCardId);
                            intent.putExtra("name", AppUtils.toTitleCase(contact.getName() + " " + contact.getLastName()));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                            {
                                intent.putExtra("number", contact.getNumber());
                                intent.putExtra("name", contact.getNumber());
                                intent.putExtra("isNumber", true);
                                startActivity(intent);
                            }
                        }
                    }
                });

                contentView.findViewById(R.id.imageview_home_recent_call).setVisibility(View.GONE);
                // The save button appears only while the card is not among the user's contacts. A
                // click hides it, saves the card and reveals the delete action, since the card is
                // now deletable.
                if (!CardDao.getInstance().hasMyContact(parentCardId)) {
                    contentView.findViewById(R.id.button_recent_save_contact).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.button_recent_save_contact).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            AppUtils.saveCardToContacts(((Activity) context), parentCardId, null);
                            deleteLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    contentView.findViewById(R.id.button_recent_save_contact).setVisibility(View.GONE);
                }
                // The green border marks a registered user, whether or not the contact has an id.
                contentView.findViewById(R.id.relative_recent_fragment_profile).setBackgroundResource(R.drawable.drawable_home_contacts_circle_green_border);

            } else {
                // Number is available on native contacts
                swipeMenu.setVisibility(View.VISIBLE);
                // Device contacts get a gray border. Their name, number and save button come from
                // the device data, not from a card.
                contentView.findViewById(R.id.textview_name_recent).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.textview_name_maybe).setVisibility(View.GONE);
                contentView.findViewById(R.id.relative_recent_fragment_profile).setBackgroundResource(R.drawable.drawable_home_contacts_circle_gray_border);
                // Without a display name, a non-zero mutual count puts the number in the name
                // view. Otherwise the native-name line is hidden when the name view already holds
                // text from the earlier null-contact call.
                if (TextUtils.isEmpty(contact.getDisplayName())) {
                    if (!TextUtils.isEmpty(contact.getTotalFriends()) && (Integer.parseInt(contact.getTotalFriends()) > 0)) {
                        ((TextView) contentView.findViewById(R.id.textview_name_recent)).setText(contact.getNumber());
                        contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.GONE);
                        contentView.findViewById(R.id.textview_recent_company_name).setVisibility(View.GONE);
                    } else {
                        String displayName = ((TextView) contentView.findViewById(R.id.textview_name_recent)).getText().toString();
                        if (!TextUtils.isEmpty(displayName)) {
                            contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.GONE);
                        }
                    }
                } else {
                    ((TextView) contentView.findViewById(R.id.textview_name_recent)).setText(AppUtils.toTitleCase(contact.getDisplayName()));
                    // The prefix text, when present, is shown in the "maybe" line above the name.
                    if (!TextUtils.isEmpty(contact.getPrefixText())) {
                        ((TextView) contentView.findViewById(R.id.textview_name_maybe)).setText(contact.getPrefixText());
                        contentView.findViewById(R.id.textview_name_maybe).setVisibility(View.VISIBLE);
                    } else {
                        contentView.findViewById(R.id.textview_name_maybe).setVisibility(View.GONE);
                    }
                    ((TextView) contentView.findViewById(R.id.textview_recent_native_name)).setText(contact.getNumber());
                    contentView.findViewById(R.id.textview_recent_native_name).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.textview_recent_company_name).setVisibility(View.GONE);
                    contentView.findViewById(R.id.button_recent_save_contact).setVisibility(View.VISIBLE);
                    // The only place nativeName is set, which lets onNewContact and onAddToContact
                    // prefill this name.
                    nativeName = AppUtils.toTitleCase(contact.getDisplayName());
                    // Saving hides the button and opens the native card list in insert mode with
                    // this contact's number and title-cased name.
                    contentView.findViewById(R.id.button_recent_save_contact).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            context.startActivity(ActivityNativeCardList.createNamedInsertIntent(context, contact.getNumber(), AppUtils.toTitleCase(contact.getDisplayName())));
                            FeatureUsageReporter.reportFeature(context, "saveunknowncontactfromdialer");

                        }
                    });
                }
                ((ImageView) contentView.findViewById(R.id.imageview_profilepic_recent)).setImageResource(R.drawable.profile_photo);
                // Device contacts have no detail screen, so the card click does nothing.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // A non-zero mutual count opens the list by number. Otherwise the unknown-number
                // container is shown and the mutual row hidden.
                if (!TextUtils.isEmpty(contact.getTotalFriends()) && (Integer.parseInt(contact.getTotalFriends()) > 0)) {
                    contentView.findViewById(R.id.linear_mutual).setVisibility(View.VISIBLE);
                    ((TextView) contentView.findViewById(R.id.linear_mutual).findViewById(R.id.textview_mutual))
                            .setText(contact.getTotalFriends() + " " + context.getString(R.string.mutual_connections));
                    contentView.findViewById(R.id.linear_mutual).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                            intent.putExtra("number", contact.getNumber());
                            intent.putExtra("name", contact.getNumber());
                            intent.putExtra("isNumber", true);
                            startActivity(intent);
                        }
                    });
                } else {
                    unknownNumberView.setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.linear_mutual).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds the seven swipe action views to the given contact. Message, WhatsApp and invite check
     * for a null contact. Block, delete, spam and add call contact methods directly;
     * showRecentCard hides those four views when contact is null. Each listener closes the menu on
     * the side it belongs to.
     */
    private void setupSwipeActions(final ContactResponse2.ContactCardData contact, final String recentNumber, boolean showPlus) {
        leftBlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the action as coming from the swipe card so blockCallback hides the card.
                // pendingPosition is not set here, so no list reload is asked for.
                swipeActive = true;
                final String parentCardId = contact.getParentCardId();

                if (!TextUtils.isEmpty(parentCardId)) {
                    // For normal contacts
                    if (app.isNetworkAvailable()) {
                        // Before toggling the block, the contact is stored as invited and added to
                        // the user's list through saveContactCallback.
                        ContactDao.getInstance().saveInvitedContact(contact);
                        AppUtils.addContactToList(context, contact, saveContactCallback);
                        new AppUtils().toggleBlock(getActivity(), parentCardId, blockCallback, "blockcard", null,
                                progressBar);
                    } else {
                        app.showNoConnectionDialog(context);
                    }

                } else {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.notification_message_no_card_found));
                }
                // Block sits in the begin menu, so only that side is closed.
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseBeginMenu();
                    }
                }
            }
        });
        // Card contacts are deleted on the server through removeCard, and deleteCallback hides the
        // card because swipeActive is true. Device contacts use the same confirm dialog as
        // onDelete, but a confirmed delete hides the swipe card instead of rerunning the search.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeActive = true;
                final String parentCardId = contact.getParentCardId();
                final String cardId = contact.getId();
                if (!TextUtils.isEmpty(parentCardId)) {
                    // For normal contacts
                    if (app.isNetworkAvailable()) {
                        removeCard(parentCardId, cardId);
                    } else {
                        app.showNoConnectionDialog(context);
                    }
                } else {
                    // For native contacts
                    if (getActivity() != null) {
                        AppUtils.showDialog((AppCompatActivity) getActivity(),
                                context.getString(R.string.text_delete_account_are_you_sure),
                                context.getString(R.string.text_delete_contact),
                                true, false, "No", "Yes", true,
                                new BottomDeleteDialog.YesButtonListener() {
                                    @Override
                                    public void onYesClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, new BottomDeleteDialog.NoButtonListener() {
                                    @Override
                                    public void onNoClick(Dialog dialog, CheckBox checkBox) {
                                        if (!TextUtils.isEmpty(cardId) && isAdded()) {
                                            // A ticked checkbox also deletes the device contact
                                            // for this card id.
                                            if (checkBox.isChecked())
                                                AppUtils.deleteNativeContacts(getActivity(), false, cardId);

                                            NativeCardStore.getInstance().deleteByNativeCardId(getActivity(), cardId);
                                            CardSelectedManager.getInstance().removeCard("", cardId);

                                            ((MyApplication) context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastRefreshHeaderListCount)));
                                            app.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastContactsSynced)));
                                            swipeMenu.setVisibility(View.GONE);
                                        }
                                        dialog.dismiss();
                                    }
                                }, null, true, false);
                    }
                }
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseBeginMenu();
                    }
                }
            }
        });
        // Emails the first address in the card's email list. With no contact, no list or an empty
        // first address, the private-email message is shown.
        rightInviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = "";
                if (contact != null && contact.getCardEmails() != null && !contact.getCardEmails().isEmpty())
                    if (contact.getCardEmails().get(0) != null)
                        email = contact.getCardEmails().get(0).getEmail();

                if (!TextUtils.isEmpty(email)) {
                    AppUtils.sendEmail(context, new String[]{email}, "", "");
                } else {
                    app.showPrivateEmailMessage(context);
                }
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseEndMenu();
                    }
                }
            }
        });
        // Reports the contact's own id as spam; a contact without an id only closes the menu.
        leftSpamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardId = contact.getId();
                if (!TextUtils.isEmpty(cardId)) {
                    if (app.isNetworkAvailable()) {
                        markSpam(cardId);
                    } else {
                        app.showNoConnectionDialog(context);
                    }
                }
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseBeginMenu();
                    }
                }
            }
        });
        // With no contact the SMS goes to the raw query, leading zeros included; otherwise it goes
        // to the contact's number.
        rightMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact == null) {
                    AppUtils.sendSms(context, query, "");
                } else {
                    AppUtils.sendSms(context, contact.getNumber(), "");
                }
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseEndMenu();
                    }
                }
            }
        });
        // WhatsApp is checked first; if it is missing, the install message is shown instead of
        // opening a chat.
        rightWhatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                    if (contact == null) {
                        AppUtils.messageViaWhatsApp(context, query, "com.whatsapp");
                    } else {
                        AppUtils.messageViaWhatsApp(context, contact.getNumber(), "com.whatsapp");
                    }
                } else {
                    app.showInstallWhatsAppMessage(context);
                }
                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseEndMenu();
                    }

                }
            }
        });

        // After 300 ms the contact is stored in pendingContact and then sent to the server.
        // saveContactCallback starts SaveContactTask, whose showResult reads pendingContact, so it
        // must be set before the request.
        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Handler handler = new Handler();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && context != null && isAdded()) {
                            pendingContact = contact;
                            AppUtils.addContactToList(context, contact, saveContactCallback);
                        }
                    }
                };
                handler.postDelayed(runnable, 300);


                if (swipeMenu != null) {
                    if (swipeMenu.getVisibility() == View.VISIBLE) {
                        swipeMenu.smoothCloseEndMenu();
                    }
                }
            }
        });
    }

    /**
     * Static, holding the fragment only through a WeakReference, so a running task does not keep
     * the fragment alive. Results take the path doInBackground, queryInBackground, onPostExecute,
     * deliverResult and then showSearchResults. A cancelled task closes its cursor instead of
     * delivering it.
     */
    private static class LoadContactsTask extends AsyncTask<String, Void, Cursor> {
        private WeakReference<DialerFragment> fragmentRef;
        /**
         * Filled in the background step and read again in deliverResult, so showSearchResults gets
         * both the zero-stripped and the raw query.
         */
        String rawNumber = "", queryString = "";

        LoadContactsTask(DialerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(String... params) {
            return queryInBackground(params);
        }

        /**
         * Returns null when the fragment or its activity is gone, or when the query fails the
         * pattern. The pattern must match the whole zero-stripped string: optional leading '#'
         * then one or more letters or digits. "0098" becomes "98" and is searched; "12*3" and ""
         * return null.
         */
        protected Cursor queryInBackground(String... params) {

            if (fragmentRef.get() != null)
                if (fragmentRef.get().getActivity() != null) {
                    rawNumber = params[0];

                    queryString = rawNumber.replaceAll("^0*", "");
                    if (Pattern.matches("#*[a-zA-Z0-9]+", queryString)) {
                        if (!rawNumber.isEmpty()) {
                            Cursor cursor = CardSearchIndex.getInstance().searchContacts(queryString);
                            if (cursor != null) {
                                int count = cursor.getCount();
                                // Moves to the first row before the cursor is handed to the main
                                // thread.
                                cursor.moveToFirst();
                            }
                            return cursor;
                        }
                    }
                }

            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            deliverResult(result);
        }

        /**
         * A task cancelled after its query finished closes the cursor here. Otherwise the result
         * is delivered only while the fragment is still attached to an activity.
         */
        protected void deliverResult(Cursor cursor) {
            super.onPostExecute(cursor);
            if (isCancelled()) {
                cancelCursor(cursor);
                return;
            }
            if (fragmentRef.get() != null)
                if (fragmentRef.get().getActivity() != null)
                    fragmentRef.get().showSearchResults(cursor, queryString, rawNumber);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so the cursor is closed
         * here.
         */
        @Override
        protected void onCancelled(Cursor cursor) {
            cancelCursor(cursor);
        }

        protected void cancelCursor(Cursor cursor) {
            Log.e("dialerS", "onCancelled");
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            super.onCancelled(cursor);
        }
    }

    /**
     * A non-empty cursor replaces the list and hides the unknown-number card. A single device-only
     * row for a query of 10 or more characters also starts a mutual-friends lookup, which can swap
     * the list for the card. A null or empty cursor is closed, a lookup is started for long
     * queries, and the card is shown for the raw number.
     */
    private void showSearchResults(Cursor cursor, String queryString, String rawNumber) {
        if (cursor != null && cursor.getCount() > 0) {

                if(cursor.getCount()>0){
                   adapter.changeCursor(cursor);
                }

                noRecordView.setVisibility(View.GONE);
                unknownNumberView.setVisibility(View.GONE);
                swipeMenu.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Exactly one row with no parent card id means the number is only a device
                // contact, so the server may know more about it.
                if (cursor.getCount() == 1 &&
                        TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("parentcardid")))) {
                    // Only queries of at least 10 characters are looked up; "98765" (5 characters)
                    // gets no request.
                    if (queryString.length() >= 10) {
                        if (prefs == null)
                            prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                        if (mutualFriendsCall != null) {
                            if (mutualFriendsCall.isExecuted()) {
                                mutualFriendsCall.cancel();
                            }
                        }
                        // Device id, app id and token come from the preferences. The action name,
                        // the numbers JSON from buildNumbersJson and APP_VERSION complete the
                        // request.
                        mutualFriendsCall = ((MyApplication) context.getApplicationContext()).getApiService()
                                .getCommonFriendsByNumber(
                                        prefs.getString(getString(R.string.pref_device_id), ""),
                                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                                        "getmutualfriendsbynumbers",
                                        buildNumbersJson(queryString),
                                        APP_VERSION, prefs.getString(getString(R.string.pref_device_token), ""));

                        // Unlike mutualFriendsCallback, this one changes the views only on a
                        // match. It then hides the list and shows the card. For a blocked card the
                        // card is shown without filling it. Any other reply leaves the list on
                        // screen.
                        mutualFriendsCall.enqueue(new Callback<ContactResponse2>() {
                            @Override
                            public void onResponse(Call<ContactResponse2> call, Response<ContactResponse2> response) {
                                if (getActivity() == null)
                                    return;
                                if (context == null)
                                    return;
                                if (isAdded()) {

                                    if (response.isSuccessful()) {
                                        if (response.body() != null) {
                                            ContactResponse2 sResponse = response.body();
                                            if (!TextUtils.isEmpty(sResponse.getResultFlag())) {
                                                if (sResponse.getResultFlag().equals("1")) {
                                                    if (sResponse.getData() != null) {
                                                        if (sResponse.getData().getContacts().size() > 0) {
                                                            if (BlockListManager.getInstance().isCardBlocked(sResponse.getData().getContacts().get(0).getParentCardId())) {

                                                                unknownNumberView.setVisibility(View.VISIBLE);
                                                                swipeMenu.setVisibility(View.VISIBLE);
                                                            } else {
                                                                swipeMenu.setVisibility(View.VISIBLE);
                                                                unknownNumberView.setVisibility(View.VISIBLE);
                                                                showRecentCard(sResponse.getData().getContacts().get(0), null, false);
                                                            }
                                                            noRecordView.setVisibility(View.GONE);
                                                            recyclerView.setVisibility(View.GONE);

                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // On failure the list stays on screen.
                            @Override
                            public void onFailure(Call<ContactResponse2> call, Throwable throwable) {
                            }
                        });
                    }

                }


        } else {

                // The cursor is closed here because it is not handed to the adapter.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                if (prefs == null)
                    prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                if (queryString.length() >= 10) {
                    if (mutualFriendsCall != null) {
                        if (mutualFriendsCall.isExecuted()) {
                            mutualFriendsCall.cancel();
                        }
                    }
                    mutualFriendsCall = ((MyApplication) context.getApplicationContext()).getApiService()
                            .getCommonFriendsByNumber(
                                    prefs.getString(getString(R.string.pref_device_id), ""),
                                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                                    "getmutualfriendsbynumbers",
                                    buildNumbersJson(queryString),
                                    APP_VERSION, prefs.getString(getString(R.string.pref_device_token), ""));

                    mutualFriendsCall.enqueue(mutualFriendsCallback);
                }
                // showPlus is true for queries of 10 or more characters, matching the lookup
                // started just above, so the loading line appears only while a reply is expected.
                showRecentCard(null, rawNumber, queryString.length() < 10 ? false : true);
                swipeMenu.setVisibility(View.VISIBLE);
                unknownNumberView.setVisibility(View.VISIBLE);

                noRecordView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Wraps one normalised number in {"numbers":[...]}. A query starting with "+" is kept, exactly
     * 10 characters get "+91" prepended, and anything else gets "+". So "9876543210" becomes
     * "+919876543210" and "441234567890" becomes "+441234567890".
     */
    String buildNumbersJson(String query) {
        String queryString = query.trim();
        JSONObject out = new JSONObject();
        try {
            JSONArray numbers = new JSONArray();
            if(queryString.startsWith("+"))
                numbers = new JSONArray(Arrays.asList(queryString));
            else if(queryString.length()==10)
                numbers = new JSONArray(Arrays.asList("+91" + queryString));
            else
                numbers = new JSONArray(Arrays.asList("+" + queryString));

            out.put("numbers", numbers);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out.toString();
    }


    /**
     * Handles the lookup for numbers with no local rows. A match on a blocked card clears the
     * loading line and shows the bare card; any other match fills the card through showRecentCard.
     * Every other reply still shows the card as showRecentCard(null, ...) left it.
     */
    private final Callback<ContactResponse2> mutualFriendsCallback = new Callback<ContactResponse2>() {
        @Override
        public void onResponse(Call<ContactResponse2> call, Response<ContactResponse2> response) {

            if (getActivity() == null)
                return;
            if (context == null)
                return;
            if (isAdded()) {

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        ContactResponse2 sResponse = response.body();
                        if (!TextUtils.isEmpty(sResponse.getResultFlag())) {
                            if (sResponse.getResultFlag().equals("1")) {
                                if (sResponse.getData() != null) {
                                    if (sResponse.getData().getContacts().size() > 0) {
                                        if (BlockListManager.getInstance().isCardBlocked(sResponse.getData().getContacts().get(0).getParentCardId())) {
                                            ((TextView) contentView.findViewById(R.id.textview_recent_native_name)).setText("");
                                            unknownNumberView.setVisibility(View.VISIBLE);
                                            swipeMenu.setVisibility(View.VISIBLE);
                                        } else {
                                            swipeMenu.setVisibility(View.VISIBLE);
                                            unknownNumberView.setVisibility(View.VISIBLE);
                                            showRecentCard(sResponse.getData().getContacts().get(0), null, false);
                                        }

                                        // Returning here skips the fallback below, which runs only
                                        // when no contact came back.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                unknownNumberView.setVisibility(View.VISIBLE);
                swipeMenu.setVisibility(View.VISIBLE);
            }
        }

        // On failure the card is still shown for the raw number.
        @Override
        public void onFailure(Call<ContactResponse2> call, Throwable throwable) {
            if (getActivity() == null)
                return;
            if (context == null)
                return;
            if (isAdded()) {
                unknownNumberView.setVisibility(View.VISIBLE);
                swipeMenu.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The ids are stored in fields because deleteCallback reads them when the server replies. The
     * dialog is passed to deleteContact rather than shown here. The last flag is true when a
     * device contact also exists for this parent card.
     */
    private void removeCard(String parentId, String cardId) {
        // The ids are stored only after this check, so a call on a detached fragment leaves the
        // previous values in place.
        if (getActivity() == null || !isAdded())
            return;
        if (!TextUtils.isEmpty(parentId)) {
            parentCardId = parentId;
            this.cardId = cardId;
            // The dialog cannot be cancelled by back or outside taps, so it stays until
            // deleteCallback dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.message_deleting_card));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            AppUtils appUtils = new AppUtils();

            if (ContactListQuery.getInstance().hasNativeContact(this.parentCardId)) {
                appUtils.deleteContact(getActivity(), this.parentCardId, deleteCallback, progressDialog, true);
            } else {
                appUtils.deleteContact(getActivity(), this.parentCardId, deleteCallback, progressDialog, false);
            }

        } else {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.notification_message_no_card_found));
        }

    }

    /**
     * On success it dismisses the dialog, removes the card from the local database and the
     * selection, and sends refresh broadcasts and a snackbar. It then hides the swipe card when
     * the delete came from it, and reruns the search when it came from a list row.
     */
    private final DeleteCardListener deleteCallback = new DeleteCardListener() {
        @Override
        public void onSuccess(String message) {
            progressDialog.dismiss();

            MyApplication.getDatabase().deleteCardByParentId(parentCardId);
            CardSelectedManager.getInstance().removeCard(parentCardId, cardId);
            ((MyApplication) DialerFragment.this.context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastRefreshHeaderListCount)));
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(context);
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);

            // swipeActive is true only when the delete came from the swipe card, and that card is
            // hidden once its contact is gone.
            if (swipeActive)
                swipeMenu.setVisibility(View.GONE);

            // If pending position not valid, no need to refresh search list.
            if (pendingPosition == -1)
                return;

            loadTask = new LoadContactsTask(DialerFragment.this);
            loadTask.execute(query);
            // Reset after the reload starts, so a later callback does not reload again for the
            // same row.
            pendingPosition = -1;
        }

        @Override
        public void onFailure(String message) {
            // The failure message is shown on rootLayout only while the fragment is attached.
            if (isAdded() && getActivity() != null) {
                progressDialog.dismiss();
                AppUtils.showSnackBar(rootLayout, message);
            }

        }
    };

    /**
     * Callers pass the row's cardid or the contact's id. The network check is repeated, so a call
     * with no connection shows the dialog instead of reporting.
     */
    private void markSpam(String parentCardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, parentCardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Called when an invite reply arrives; dismisses the delete dialog if it is showing and hides
     * the inline progress bar.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sent as the version argument in the mutual-friends and invitation requests.
     */
    private static final String APP_VERSION = "1.0.6";
    /**
     * A reply with status "1" and data starts SaveContactTask to store the returned cards; every
     * other reply and every failure is ignored.
     */
    private final Callback<MessageCardsResponse> saveContactCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            // Returns quietly when the fragment was never created or has lost its context.
            if (context == null)
                return;
            MessageCardsResponse contact = response.body();
            if (response.isSuccessful() && contact != null) {
                if (!TextUtils.isEmpty(contact.getStatus()) && contact.getStatus().equalsIgnoreCase("1")) {
                    if (contact.getData() != null)
                        new SaveContactTask((DialerActivity) getActivity(), contact).execute();
                }
            }

        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable throwable) {
        }
    };

    /**
     * Inner class, so it reads the fragment's context and pendingContact. doInBackground stores
     * the returned cards, and onPostExecute reports whether pendingContact was added to the
     * selection.
     */
    class SaveContactTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<DialerActivity> activityRef;
        private MessageCardsResponse contact;

        SaveContactTask(DialerActivity activity, MessageCardsResponse contact) {
            super();
            this.activityRef = new WeakReference<>(activity);
            this.contact = contact;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveContacts();
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * Saves every returned card with its my-contact and my-card flags set to "false". Only the
         * first card's id is then synced, so the list must hold at least one card.
         */
        protected Void saveContacts() {
            List<Card> cards = contact.getData().getCards();
            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);
                card.setIsMyContact("false");
                card.setIsMyCard("false");
                MyApplication.getDatabase().saveCard(card);
            }
            HashSet<String> setCards = new HashSet<>();
            setCards.add(cards.get(0).getCardId());
            AppUtils.syncMyContactCards(context, setCards, "false");
            return null;
        }

        /**
         * While pendingContact is null, as until the add-contact action sets it, no message is
         * shown. addCard returns false when the card is already selected, which gives the
         * already-in-list message instead of the success one.
         */
        protected void showResult(Void result) {
            super.onPostExecute(result);
            String message = "";
            if (pendingContact != null) {
                boolean isAdded = CardSelectedManager.getInstance().addCard(pendingContact.getParentCardId(), pendingContact.getId());
                if (!isAdded) {
                    message = context.getString(R.string.message_contact_already_in_list);
                    // The snackbar casts context to AppCompatActivity, so the host must be one.
                    AppUtils.showSnackBar((AppCompatActivity) context, message);
                } else {
                    message = context.getString(R.string.message_contact_added_successfully);
                    AppUtils.showSnackBar((AppCompatActivity) context, message);
                }
            }
        }
    }

    /**
     * Handles block toggles for card rows and for the swipe card. On success it hides the progress
     * bar and, when the action came from the swipe card, hides that card. It reruns the search for
     * a list row and shows the server message. On failure it shows the message on rootLayout.
     */
    private final CardActionListener blockCallback = new CardActionListener() {
        @Override
        public void onSuccess(String message) {
            if (isAdded() && getActivity() != null) {
                progressBar.setVisibility(View.GONE);

                if (swipeActive)
                    swipeMenu.setVisibility(View.GONE);

                // If pending position not valid, no need to refresh search list.
                if (pendingPosition != -1) {
                    loadTask = new LoadContactsTask(DialerFragment.this);
                    loadTask.execute(query);
                    pendingPosition = -1;
                }

                AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);

                // Trigger onCreateOptions menu to change block status
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onFailure(String message) {
            if (isAdded() && getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackBar(rootLayout, message);
            }
        }
    };

    /**
     * With a network connection, the invitation request is sent for inviteNumber and handled by
     * inviteCallback. Without one, an SMS to that number is opened, prefilled with the invitation
     * message stored in the preferences.
     */
    private void sendInvite() {
        if (app.isNetworkAvailable()) {
            // The bar stays visible until inviteCallback calls hideProgress.
            progressBar.setVisibility(View.VISIBLE);
            Call<WhatsAppResponse> call = app.getApiService()
                    .sendInvitation(devicePrefs.getString(context.getString(R.string.pref_device_id), ""), devicePrefs.getString(context.getString(R.string.pref_device_app_id), ""), "sendinvitation",
                            buildInvitationJson(), APP_VERSION, devicePrefs.getString(context.getString(R.string.pref_device_token), ""));

            call.enqueue(inviteCallback);
        } else {
            AppUtils.sendSms(getActivity(), inviteNumber, devicePrefs.getString(context.getString(R.string.pref_invitation_message), ""));
        }
    }

    /**
     * A reply with flag "1" and data marks the number invited, shows the server message, and opens
     * a WhatsApp invite when the app is installed and the server asks for it. Other replies show
     * the server message or a generic error. The progress bar is hidden after any response while
     * the fragment is attached.
     */
    private final Callback<WhatsAppResponse> inviteCallback = new Callback<WhatsAppResponse>() {
        @Override
        public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
            if (getActivity() == null)
                return;
            if (isAdded()) {

                WhatsAppResponse sResponse = response.body();
                if (response.isSuccessful() && sResponse != null) {
                    if (!TextUtils.isEmpty(sResponse.getResultFlag()) && sResponse.getResultFlag().equalsIgnoreCase("1")) {
                        if (sResponse.getData() != null) {
                            InvitedContactStore.getInstance().markInvited(inviteNumber, "true");

                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), sResponse.getData().getMessage());

                            if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                                if (sResponse.getData().isWhatsAppInvite()) {
                                    AppUtils.inviteViaWhatsApp(context, inviteNumber, sResponse.getData().getWhatsAppMessage());
                                }
                            }
                        } else {
                            AppUtils.showSnackBar(rootLayout, context.getString(R.string.message_something_wrong));
                        }
                    } else {
                        // When the flag is not "1", the server's own message is shown if there is
                        // one; otherwise the generic error is shown.
                        if (sResponse.getData() != null && !TextUtils.isEmpty(sResponse.getData().getMessage())) {
                            AppUtils.showSnackBar(rootLayout, sResponse.getData().getMessage());
                        } else {
                            AppUtils.showSnackBar(rootLayout, context.getString(R.string.message_something_wrong));
                        }
                    }
                } else {
                    AppUtils.showSnackBar(rootLayout, context.getString(R.string.message_something_wrong));
                }

                hideProgress();
            }
        }

        @Override
        public void onFailure(Call<WhatsAppResponse> call, Throwable throwable) {
            if (getActivity() == null)
                return;
            if (isAdded()) {
                hideProgress();
                AppUtils.showSnackBar(rootLayout, context.getString(R.string.message_something_wrong));
            }
        }
    };

    /**
     * Builds {"numbers":[inviteNumber]} for the invitation request; on a JSONException the error
     * is logged and "" is returned.
     */
    private String buildInvitationJson() {
        String jsonString = "";
        try {
            JSONObject masterObj = new JSONObject();
            JSONArray numbersArr = new JSONArray();
            numbersArr.put(inviteNumber);
            masterObj.put("numbers", numbersArr);
            jsonString = masterObj.toString();
        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
        }
        return jsonString;
    }

    /**
     * Handles block results for device-only rows from onBlock. Success works like blockCallback:
     * the progress bar is hidden, the search is rerun for the recorded row, a snackbar is shown
     * and the options menu is refreshed. Failure only hides the progress bar and shows no message.
     */
    private final BlockResultCallback cardActionCallback = new BlockResultCallback() {
        @Override
        public void onSuccess(String message) {
            if (isAdded() && getActivity() != null) {

                progressBar.setVisibility(View.GONE);

                if (swipeActive)
                    swipeMenu.setVisibility(View.GONE);

                // If pending position not valid, no need to refresh search list.
                if (pendingPosition != -1) {
                    loadTask = new LoadContactsTask(DialerFragment.this);
                    loadTask.execute(query);
                    pendingPosition = -1;
                }

                AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);

                // Trigger onCreateOptions menu to change block status
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onFailure(String message) {
            if (isAdded() && getActivity() != null) {

                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
