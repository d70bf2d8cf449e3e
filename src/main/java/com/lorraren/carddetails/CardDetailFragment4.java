/*
 * Shows one personal card, taken from the host activity's card list at a given position, and lets
 * the user favourite, follow, share, tag, request access to, set as default, block, unshare or
 * report it. onViewCreated reads the arguments and then calls populateCard, which opens a local
 * cursor for the card, loads the pictures and name and picks the overflow menu. populateDetails
 * then fills phones, emails, addresses and profile rows, and how much it shows depends on whether
 * the card is the user's own, shared, private or from a request notification. Click handlers start
 * requests through AppUtils helpers or the Retrofit API service. Their callbacks write results
 * into cardData, which is the same object as the activity's list entry, so the screen and the list
 * stay in step.
 */
package com.lorraren.carddetails;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.callbacks.ActionCallback;
import com.lorraren.callbacks.FavouriteCallback;
import com.lorraren.callbacks.FollowCallback;
import com.lorraren.callbacks.RevokeRequestCallback;
import com.lorraren.callbacks.SendRequestCallback;
import com.lorraren.callbacks.UnshareCallback;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.groups.TagManager;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.mycards.ActivityAddBizCard;
import com.lorraren.mycards.ActivityEditPersonalCard;
import com.lorraren.notifications.GetLatestCardByLmd;
import com.lorraren.pojo.CardRequest;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.pojo.SimpleMessageResponse2;
import com.lorraren.pojo.TextPair;
import com.lorraren.qrcode.ActivityScanQRCode;
import com.lorraren.sharetomultiple.ActivityShareToMultiple;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.TagsBottomSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single onClick method serves every icon and button registered in bindViews and
 * populateDetails. It tells them apart by comparing the clicked view with the stored fields or by
 * checking the view id.
 */
public class CardDetailFragment4 extends Fragment implements View.OnClickListener {

    private ImageView userImage, favouriteIcon, shareIcon, mutualIcon, followIcon, toolbarImage, addIcon, editIcon;
    private LinearLayout phoneLayout, publishLayout, emailLayout, dobLayout, addressLayout;
    private LinearLayout detailGroupLayout, bloodGroupLayout, emergencyLayout, lorraRenLayout, backButton, sendRequestLayout;
    private TextView titleText, cardTypeText, nameText, junkText, designationText, dobText, bloodGroupText, emergencyNameText, emergencyNumberText,
            lorraRenText, publishByText, lastUpdatedText, privacyText, emergencyNameLabel, mutualCountText;
    private View dobDivider, bloadGroupDivider, emergencyDivider, lorraRenDivider;
    private Button requestButton, previewEditButton, previewPublishButton;
    private MyApplication app;
    private ActivityCardDetail activity;
    private ProgressBar progressBar;
    private Cursor cardCursor;
    public Toolbar toolbar;
    private RelativeLayout mainLayout, detailLayout, tagLayout;
    private ScrollView scrollView;
    /**
     * Both lists hold (type, value) pairs for the entries shown as usable contacts.
     * populateDetails only ever appends to them and never clears them, so filling the details a
     * second time would duplicate every entry.
     */
    public final ArrayList<TextPair> phoneNumbers = new ArrayList<>();
    public final ArrayList<TextPair> emails = new ArrayList<>();
    /**
     * isMyCard and isNotificationRequest are set in populateDetails from sourceScreen. If
     * populateCard posts populateDetails for later, both are still false when populateCard picks
     * the menu resource.
     */
    private boolean isToolbarCollapsed = false, isSharedCard = false, isMyCard = false, isNotificationRequest = false, isFollowing = false;
    private ImageView infoIcon;
    /**
     * Parsed from the cursor's isdisplayjunk column. A value of 1 shows the junk notice, and any
     * other number leaves it hidden.
     */
    private int junkFlag = 0;
    private LocalBroadcastManager broadcastManager;
    private Context context;
    private SharedPreferences prefs;
    private boolean isFavouriteCard = false;
    private boolean isRequestSent;
    private boolean isPrivateAccess;
    /**
     * Both fields start as empty strings but are overwritten by Bundle.getString, which returns
     * null for an absent key. The many later sourceScreen.equalsIgnoreCase calls need sourceScreen
     * to be non-null.
     */
    private String sourceScreen = "", cardId = "";
    private RecyclerView tagRecycler;
    private View tagsDivider;
    private ImageView addTagButton, defaultCardIcon;
    private View contentView;
    /**
     * Stays 0 when populateCard finds no cursor row, which hides the overflow item. Otherwise it
     * holds one of three popup menu resources that onOptionsItemSelected inflates.
     */
    private int menuResId = 0;
    /**
     * Timestamp in milliseconds of the last tap on the add-tag button, used by the 500 ms debounce
     * in loadTags.
     */
    private long lastClickTime;
    /**
     * Registered in populateDetails only on the full-detail branch and unregistered in onDestroy.
     * Each tag-update broadcast rebuilds the tag row from TagManager.
     */
    private final BroadcastReceiver tagUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTags();
        }
    };
    /**
     * Index into activity.cards taken from the arguments. The callbacks use it to update the list
     * entry that matches cardData.
     */
    private int position = 0;
    /**
     * First and last name without the middle name, with double spaces collapsed. It is passed to
     * the phone views and to the mutual-friends screen.
     */
    private String fullName = "";
    private boolean showRegistrationAddress = false;
    /**
     * Passed to the parent fragment's unshareCard from the overflow menu. On success it clears the
     * local shared-card data and the per-card flags.
     */
    private final UnshareCallback unshareCallback = new UnshareCallback() {
        @Override
        public void onResult(Boolean isSuccess, String message, String status) {
            if (isSuccess) {
                // remove the local data of the unshared card
                CardDao.getInstance().deleteSharedCardData(activity.mParentCardId);

                // Every card under the same parent loses these flags, not only the card shown:
                // private access (fullName), following (middleName) and favourite (lastName).
                for (int i = 0; i < activity.cards.size(); i++) {
                    // For example, with three cards under one parent, all three end with fullName,
                    // middleName and lastName equal to "false".
                    activity.cards.get(i).setFullName("false");
                    activity.cards.get(i).setMiddleName("false");
                    activity.cards.get(i).setLastName("false");
                }
                // sync contact cards for this parent card id
                if (context != null) {
                    // The set holds just this card's parent id, so only that parent's contact
                    // cards are synced.
                    HashSet<String> cardsToBeUpdated = new HashSet<>();
                    cardsToBeUpdated.add(activity.mParentCardId);
                    AppUtils.syncMyContactCards(context, cardsToBeUpdated, "true");
                }

                // refresh lists
                if (getActivity() != null && isAdded()) {
                    // The callback can arrive after the fragment has left its activity, so the
                    // refresh broadcast is sent only while it is still attached.
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                }

            }
        }
    };
    /**
     * The server's isFavourite is stored even when isSuccess is false. This replaces the
     * optimistic icon that favouriteCard set before the call with the state the server reports.
     */
    private final FavouriteCallback favouriteCallback = new FavouriteCallback() {
        @Override
        public void onResult(Boolean isSuccess, Boolean isFavourite, String message) {
            cardData.setLastName(isFavourite + "");
            activity.cards.get(position).setLastName(isFavourite + "");
            try {
                if (isFavourite) {
                    // Reaching the QR scanner needs all of these: the card has just become a
                    // favourite, the activity's mShowQR is set, the ids match and isFollowing is
                    // true.
                    openScanQr();
                }
                updateFavouriteIcon(isFavourite);
                if (!isSuccess) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The server's answer decides the following state (kept in the middleName field). It confirms or
     * reverses the icon set in followCard().
     */
    private final FollowCallback followCallback = new FollowCallback() {
        @Override
        public void onResult(Boolean isSuccess, Boolean isFollow, String message) {
            try {
                // Stored before the icon update, so the next followCard negates the server's value
                // rather than the optimistic one.
                cardData.setMiddleName(isFollow + "");
                activity.cards.get(position).setMiddleName(isFollow + "");
                updateFollowIcon(isFollow);
                if (!isSuccess) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Receives the share-card result started either by sendRequestWithMessage or by actionCallback
     * after a save.
     */
    private final SendRequestCallback sendRequestCallback = new SendRequestCallback() {
        @Override
        public void onResult(Boolean isSuccess, String message) {
            try {
                if (isSuccess) {
                    // A salutation of "true" marks the request as sent. populateCard reads it back
                    // into isRequestSent the next time the card is shown.
                    cardData.setSalutation("true");
                    //set in arraylist
                    activity.cards.get(position).setSalutation("true");
                    // Records the pending request locally. The requester is this user's parent
                    // card id from preferences (an empty string if it is unset), the target is the
                    // card id kept in companyName, and the target's parent id comes from the
                    // activity.
                    CardRequest newReq = new CardRequest();
                    newReq.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
                    newReq.setRequestedCardId(cardData.getCompanyName());
                    newReq.setRequestedCardParentCardId(activity.mParentCardId);
                    // Store share request
                    CardDao.getInstance().insertShareRequest(newReq);

                } else {
                    // Reverts the optimistic "request sent" look that sendRequestWithMessage
                    // applied before the call.
                    progressBar.setVisibility(View.GONE);
                    requestButton.setText(R.string.send_request);
                    requestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                    privacyDescriptionText.setText(context.getResources().getString(R.string.private_access));
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                // Refresh lists
                if (getActivity() != null) {
                    // Lists are refreshed after both success and failure.
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shared by every saveToContacts call. The action string names the step to run once the
     * contact is saved: "sendrequest", "favourite", "follow", or the empty string from the
     * save-card button.
     */
    private final ActionCallback actionCallback = new ActionCallback() {
        @Override
        public void onResult(Boolean isSuccess, String action, String message) {
            try {
                if (isSuccess) {
                    // A zipCode of "true" marks the contact as saved. The favourite, follow and
                    // request paths check it to decide whether they must save first.
                    cardData.setZipCode("true");
                    // Every card in the activity's list is marked as saved, not only the one at
                    // this position.
                    for (int i = 0; i < activity.cards.size(); i++) {
                        activity.cards.get(i).setZipCode("true");
                    }

                    // Worked case: tapping favourite on an unsaved card calls saveToContacts with
                    // "favourite". When that succeeds, this switch reaches favouriteCard, whose
                    // own callback later settles the icon.
                    switch (action) {
                        case "sendrequest":
                            AppUtils.shareCardWithCallback(getActivity(), cardData.getCompanyName(), sendRequestCallback);
                            break;
                        case "favourite":
                            favouriteCard();
                            break;
                        case "follow":
                            followCard();
                            break;
                        // The empty action from the save-card button has no follow-up request, so
                        // this branch refreshes the lists and hides progress itself.
                        default:
                            if (getActivity() != null) {
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                                progressBar.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // The parent fragment is told after every successful save, even when a
                    // follow-up request such as favourite is still pending.
                    if (getParentFragment() != null) {
                        ((CardDetailFragment) getParentFragment()).onCardActionDone();
                    }
                } else {
                    // On a failed save the snackbar shows the server message and no follow-up step
                    // runs.
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the revoke result after onClick has already switched the button back to "send
     * request".
     */
    private final RevokeRequestCallback revokeRequestCallback = new RevokeRequestCallback() {
        @Override
        public void onResult(Boolean isSuccess, String status, String message) {
            try {
                if (isSuccess) {
                    // Clears the request-sent flag and deletes the stored share request, using the
                    // list entry's card id.
                    cardData.setSalutation("false");
                    activity.cards.get(position).setSalutation("false");
                    CardDao.getInstance().deleteShareRequest(activity.cards.get(position).getCompanyName());
                } else {
                    // On failure the button, its background and the description go back to the
                    // "request sent" state.
                    requestButton.setText(R.string.button_request_sent);
                    requestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                    privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));
                }
                progressBar.setVisibility(View.GONE);
                // The message is shown for both outcomes.
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the set-as-default API response. Every branch first checks that the fragment is
     * still attached, because the response can outlive the screen.
     */
    private final Callback<SimpleMessageResponse2> setDefaultCallback = new Callback<SimpleMessageResponse2>() {
        @Override
        public void onResponse(Call<SimpleMessageResponse2> call, Response<SimpleMessageResponse2> response) {
            if (getActivity() != null && isAdded()) {
                // Closes the blocking progress dialog opened by setAsDefaultCard before any
                // message is shown.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                SimpleMessageResponse2 message = response.body();
                if (response.isSuccessful() && message != null) {
                    // Success needs a resultFlag of "1" (compared ignoring case) together with
                    // non-null messageData. A flag of "1" with null data still ends in the generic
                    // error.
                    if (!TextUtils.isEmpty(message.getResultFlag()) && message.getResultFlag().equalsIgnoreCase("1")) {
                        if (message.getMessageData() != null) {
                            // The argument cardId is stored as the default. onOptionsItemSelected
                            // later compares this preference with cardId to decide whether to
                            // offer set-default.
                            prefs.edit().putString(getString(R.string.pref_default_cardid), cardId).apply();
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message.getMessageData().getMessage());
                            CardDao.getInstance().setDefaultCard(cardId);

                            /* Get latest card by LMD */
                            Intent bizIntent = new Intent(context, GetLatestCardByLmd.class);
                            // Starts the GetLatestCardByLmd service, from a fresh intent, after
                            // the default changes.
                            context.startService(bizIntent);

                            // Marks department "true" only on the entries whose card id matches
                            // this card, ignoring case, and "false" on all others. Example: with
                            // cards A, B and C, setting B gives A=false, B=true, C=false.
                            for (int i = 0; i < activity.cards.size(); i++) {
                                ContactDetails bizCard = activity.cards.get(i);
                                if (cardData.getCompanyName().equalsIgnoreCase(bizCard.getCompanyName())) {
                                    bizCard.setDepartment("true");
                                } else {
                                    bizCard.setDepartment("false");
                                }
                                // Writes back the same object, so the list's entries stay in
                                // place.
                                activity.cards.set(i, bizCard);
                            }
                            // Tells listeners that the data has changed so they can redraw the
                            // default marker.
                            app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastLoadDataFinished)));
                        } else {
                            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                        }
                    } else if (response.body().getMessageData() != null && !TextUtils.isEmpty(message.getMessageData().getMessage())) {
                        // The server's own message is preferred whenever the result flag is not
                        // "1" but a message text is present.
                        AppUtils.showSnackBar(mainLayout, message.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                }
            }
        }

        @Override
        public void onFailure(Call<SimpleMessageResponse2> call, Throwable t) {
            // On a transport failure the dialog is cancelled rather than dismissed, and the
            // generic error is shown.
            if (getActivity() != null && isAdded()) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }
    };
    /**
     * Created on the first call to showRequestTooltip and reused afterwards. Each show only resets
     * its text and position.
     */
    private Dialog tooltipDialog = null;
    /**
     * dimBackgroundView is handed to each phone view. The two edge views are shown or hidden by
     * updateNavigationArrows.
     */
    private View dimBackgroundView, leftEdgeView, rightEdgeView;
    private TextView privacyDescriptionText;
    /**
     * A new dialog is created on each setAsDefaultCard call. The callback closes it only while the
     * fragment is attached.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered in populateCard once a cursor row exists. On each broadcast it re-reads the count
     * held by the activity.
     */
    private final BroadcastReceiver mutualCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mutualCountText.setText(activity.mutulFriendCount);
        }
    };
    /**
     * Holds the profile image's measured height and stays 0 until the first pre-draw. While it is
     * 0, any scroll position, including 0, meets the collapse test.
     */
    private int scrollThreshold = 0;
    /**
     * Same object as activity.cards.get(position). Flags stored as "true"/"false" strings:
     * lastName = favourite, middleName = following, salutation = request sent, zipCode = set after a
     * save, department = default card, website = shared card, fullName = private access.
     * getZipCode() is parsed as the flag that gates saveToContacts(). getCompanyName() is used as the
     * card id.
     */
    private ContactDetails cardData;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist; all setup comes from the arguments instead.
     */
    public CardDetailFragment4() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context is taken from the activity here and again in onViewCreated. Later code uses it
        // to build views, dialogs and intents.
        this.context = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        super.onCreate(savedInstanceState);
        // this tells the fragment to send onCreateOptionsMenu()
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first because every view lookup in this class searches
        // contentView.
        contentView = inflater.inflate(R.layout.fragment_detail_personal_card_new, container, false);
        // The host must be an ActivityCardDetail; any other activity makes this cast throw
        // ClassCastException.
        activity = (ActivityCardDetail) getActivity();
        toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        titleText = contentView.findViewById(R.id.textview_title);
        cardTypeText = contentView.findViewById(R.id.cardTypeLabel);
        mutualCountText = contentView.findViewById(R.id.tvMutualCount);
        privacyDescriptionText = contentView.findViewById(R.id.tvPrivacyDescription);
        // bindViews also attaches the scroll and pre-draw listeners, so it must run after the view
        // fields it reads have been found.
        bindViews();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the defaults stay: sourceScreen and cardId are empty and position is
        // 0.
        Bundle args = getArguments();
        if (args != null) {
            sourceScreen = args.getString("FromFragmentToDetail");
            cardId = args.getString("CardId");
            position = args.getInt("BUNDLE_KEY_POSITION");
            showRegistrationAddress = args.getBoolean("registrationlocationAddress");
        }

        context = getActivity();
        if (context != null) {
            prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            app = (MyApplication) context.getApplicationContext();
            // cardData must be set before populateCard, which reads the string flags from it. A
            // position outside activity.cards throws IndexOutOfBoundsException here.
            cardData = activity.cards.get(position);
            // populateCard fills the views from the cursor, and updateNavigationArrows then uses
            // position against the list size.
            populateCard();
            updateNavigationArrows();
        }
    }

    @Override
    public void onDestroy() {
        // broadcastManager is set only when populateCard found a row, so both receivers are
        // unregistered only in that case.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(tagUpdateReceiver);
            broadcastManager.unregisterReceiver(mutualCountReceiver);
        }

        // The card cursor stays open for the fragment's lifetime because save-contact and
        // share-as-vCard read it after population.
        if (cardCursor != null) cardCursor.close();

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used and the menu is cleared first, so only the inflated
        // items remain.
        setUserVisibleHint(true);
        if (getActivity() != null) {
            // get menu from resources
            MenuInflater menuInflater = getActivity().getMenuInflater();
            // remove past items
            menu.clear();
            // inflate
            menuInflater.inflate(R.menu.menu_actionbar_personalcard, menu);

            // menuResId stays 0 when populateCard found no row for the card; the more item is then
            // hidden.
            if (menuResId == 0) {
                menu.findItem(R.id.menu_actionbar_personalcard_more).setVisible(false);
            } else {
                // enable more option
                menu.findItem(R.id.menu_actionbar_personalcard_more).setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the more item is handled here; every other item goes straight to the superclass.
        if (item.getItemId() == R.id.menu_actionbar_personalcard_more) {
            // The popup is anchored to the more item's view if it can be found in contentView.
            // When it is null, the popup is not shown.
            View view = contentView.findViewById(R.id.menu_actionbar_personalcard_more);
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(getActivity(), view);
            //Inflating the Popup using xml file
            popup.inflate(menuResId);

            // REMOVE ANY MENUS AS PER CASES
            String defaultCardId = prefs.getString(getString(R.string.pref_default_cardid), "");
            // A replaced set-default item becomes a plain "Default card" entry added without an
            // id, so tapping it matches no branch in the click listener.
            if (!TextUtils.isEmpty(defaultCardId)) {
                // Worked case: the saved default id equals cardId (ignoring case) and this is the
                // user's own card, so set-default is swapped for the label.
                if (defaultCardId.equalsIgnoreCase(cardId) && isMyCard) {
                    popup.getMenu().removeItem(R.id.action_set_default);
                    popup.getMenu().add("Default card");
                } else if (isMyCard) {
                    // The user's own card that is not the default still loses set-default when it
                    // is the only card under its parent.
                    if (hasSingleLinkedCard()) {
                        popup.getMenu().removeItem(R.id.action_set_default);
                        popup.getMenu().add("Default card");
                    }
                }
            } else {
                // No default card saved: hide the set-default option if only one linked card exists
                if (isMyCard) {
                    if (hasSingleLinkedCard()) {
                        popup.getMenu().removeItem(R.id.action_set_default);
                        popup.getMenu().add("Default card");
                    }
                }
            }

            // Save is removed for the user's own card, and also when some verified number of the
            // card already exists in the local contacts.
            if (isMyCard || hasVerifiedNumber()) {
                popup.getMenu().removeItem(R.id.action_save_user);
            }
            // Unshare is only offered for another user's card that is not marked as shared.
            if (isMyCard || isSharedCard) {
                popup.getMenu().removeItem(R.id.action_unshare_card);
            }

            // A non-empty firstName also removes the save option, whatever the checks above
            // decided.
            if (!TextUtils.isEmpty(cardData.getFirstName())) {
                popup.getMenu().removeItem(R.id.action_save_user);
            }

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (getActivity() != null && isAdded()) {
                        // In card preview every menu action is ignored, although the popup still
                        // opens.
                        if (!sourceScreen.equalsIgnoreCase("CardPreview")) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.action_block_user) {
                                if (app.isNetworkAvailable()) {

                                    // The block dialog names the person when the contact list has
                                    // a name for the parent card id. Otherwise it uses the generic
                                    // message.
                                    String name = ContactListQuery.getInstance().getContactName(activity.mParentCardId);
                                    String message = "";
                                    if (!TextUtils.isEmpty(name)) {
                                        message = String.format(getActivity().getResources().getString(R.string.dialog_message_block_with_name),
                                                AppUtils.toTitleCase(name));
                                    } else {
                                        message = getActivity().getResources().getString(R.string.dialog_message_block);
                                    }
                                    AppUtils.showDialog((AppCompatActivity) getActivity(),
                                            getActivity().getString(R.string.block_contact_title),
                                            message,
                                            true,
                                            false,
                                            getActivity().getString(R.string.text_cancel),
                                            getActivity().getString(R.string.block),
                                            new DialogHelper.DialogCallback() {
                                                @Override
                                                public void onClick(Dialog dialog) {
                                                    dialog.cancel();
                                                }
                                            },
                                            new DialogHelper.ButtonClickListener() {
                                                // Confirming the dialog hands blocking to the host
                                                // activity's blockCard; cancelling only closes the
                                                // dialog.
                                                @Override
                                                public void onClick(Dialog dialog) {
                                                    ((ActivityCardDetail) getActivity()).blockCard();

                                                }
                                            },
                                            null);
                                } else {
                                    app.showNoConnectionDialog(getActivity());
                                }
                            } else if (itemId == R.id.action_set_default) {
                                setAsDefaultCard();
                            } else if (itemId == R.id.action_save_user) {
                                // Saving is delegated to the parent fragment with the card cursor
                                // kept open by populateCard.
                                if (getParentFragment() != null) {
                                    ((CardDetailFragment) getParentFragment()).saveContact(cardCursor);
                                }
                            } else if (itemId == R.id.action_report_junk) {
                                // Reporting uses the argument cardId and needs a network
                                // connection.
                                reportJunk(cardId);
                            } else if (itemId == R.id.action_unshare_card) {
                                // Unsharing goes through the parent fragment, and unshareCallback
                                // then updates local data.
                                if (getParentFragment() != null) {
                                    ((CardDetailFragment) getParentFragment()).unshareCard(cardId, unshareCallback);
                                }
                            }
                        }
                    }

                    return true;
                }
            });

            //displaying the popup
            if (getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                // Showing is skipped when the anchor view is missing or the activity is finishing.
                if (view != null) popup.show();
            }
        }
        // The popup is shown, and the return value is still whatever the superclass gives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the left and right edge hints from the position. With three cards, position 0
     * hides left and shows right, and position 2 shows left and hides right. A single card hides
     * both.
     */
    private void updateNavigationArrows() {
        //here we can set arrows visiblity
        if (position == 0) {
            // hide left arrow
            leftEdgeView.setVisibility(View.INVISIBLE);
        } else if (position >= 1) {
            leftEdgeView.setVisibility(View.VISIBLE);
        }
        // The right edge is visible only when at least one card follows this position.
        if (position == activity.cards.size() - 1) {
            rightEdgeView.setVisibility(View.INVISIBLE);
        } else if ((activity.cards.size() - 1 - position) >= 1) {
            rightEdgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view from contentView and registers this fragment as the click listener for
     * icons and preview buttons. The request button is registered later, and only on the
     * limited-detail branch.
     */
    private void bindViews() {
        dimBackgroundView = contentView.findViewById(R.id.viewDimBg);
        defaultCardIcon = contentView.findViewById(R.id.iv_default);
        designationText = contentView.findViewById(R.id.textview_designation_dept_company);
        leftEdgeView = contentView.findViewById(R.id.viewLeftEdge);
        rightEdgeView = contentView.findViewById(R.id.viewRightEdge);
        addIcon = contentView.findViewById(R.id.iv_add);
        editIcon = contentView.findViewById(R.id.iv_edit);
        toolbarImage = contentView.findViewById(R.id.toolbar_image);
        addTagButton = contentView.findViewById(R.id.tv_add_new_tag);
        junkText = contentView.findViewById(R.id.textview_junk);
        tagLayout = contentView.findViewById(R.id.relative_tag_main);
        tagsDivider = contentView.findViewById(R.id.view_tags_divider);
        tagRecycler = contentView.findViewById(R.id.recycler_tag);
        scrollView = contentView.findViewById(R.id.scrollview);
        progressBar = contentView.findViewById(R.id.progress_detail);
        favouriteIcon = contentView.findViewById(R.id.iv_favourite);
        shareIcon = contentView.findViewById(R.id.iv_share);
        mutualIcon = contentView.findViewById(R.id.ivMutualConnection);
        followIcon = contentView.findViewById(R.id.iv_follow);
        backButton = contentView.findViewById(R.id.detail_back);
        addIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        favouriteIcon.setOnClickListener(this);
        followIcon.setOnClickListener(this);
        mutualIcon.setOnClickListener(this);
        defaultCardIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);

        infoIcon = contentView.findViewById(R.id.iv_info);
        detailLayout = contentView.findViewById(R.id.linear_detail);
        userImage = contentView.findViewById(R.id.user_image_round);
        nameText = contentView.findViewById(R.id.textview_name_value);
        phoneLayout = contentView.findViewById(R.id.ll_secondary_phone);
        emailLayout = contentView.findViewById(R.id.ll_emails);
        addressLayout = contentView.findViewById(R.id.ll_personal_address);
        detailGroupLayout = contentView.findViewById(R.id.linear_detail_group);
        dobText = contentView.findViewById(R.id.textview_dob_value);
        bloodGroupText = contentView.findViewById(R.id.textview_blood_group_value);
        emergencyNameText = contentView.findViewById(R.id.textview_emergency_name_value);
        emergencyNumberText = contentView.findViewById(R.id.textview_emergency_number_value);
        lorraRenText = contentView.findViewById(R.id.textview_lorraren_value);
        publishByText = contentView.findViewById(R.id.textview_publishby_value);
        lastUpdatedText = contentView.findViewById(R.id.textview_lmd_value);
        privacyText = contentView.findViewById(R.id.textview_privacy_value);
        emergencyLayout = contentView.findViewById(R.id.linear_emergency_main);
        publishLayout = contentView.findViewById(R.id.linear_publish_lmd_privacy);
        dobDivider = contentView.findViewById(R.id.view_dob_divider);
        bloadGroupDivider = contentView.findViewById(R.id.view_blood_group_divider);
        emergencyDivider = contentView.findViewById(R.id.view_emergency_divider);
        lorraRenDivider = contentView.findViewById(R.id.view_lorraren_divider);
        dobLayout = contentView.findViewById(R.id.linear_dob_main);
        bloodGroupLayout = contentView.findViewById(R.id.linear_bloodgroup_main);
        lorraRenLayout = contentView.findViewById(R.id.linear_lorraren_main);

        requestButton = contentView.findViewById(R.id.btn_send_request);
        previewEditButton = contentView.findViewById(R.id.btnPreviewEdit);
        previewPublishButton = contentView.findViewById(R.id.btnPreviewPublish);
        previewPublishButton.setOnClickListener(this);
        previewEditButton.setOnClickListener(this);

        sendRequestLayout = contentView.findViewById(R.id.linear_send_request_main);
        emergencyNameLabel = contentView.findViewById(R.id.textview_emergency_name_label);
        mainLayout = contentView.findViewById(R.id.relative_main);

        ImageView ivHome = contentView.findViewById(R.id.iv_home);
        ivHome.setOnClickListener(this);

        // apply scroll listener
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // With a threshold of 240 px, scrolling to 250 collapses: the small toolbar image
                // and title appear and the card type hides. Scrolling back to 100 reverses this.
                // The flag makes each switch happen once per crossing.
                if (scrollView.getScrollY() >= scrollThreshold) {
                    // Collapsed
                    if (!isToolbarCollapsed) {
                        isToolbarCollapsed = true;
                        toolbarImage.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        cardTypeText.setVisibility(View.GONE);
                    }
                } else {
                    // Expanded
                    if (isToolbarCollapsed) {
                        isToolbarCollapsed = false;
                        toolbarImage.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.GONE);
                        cardTypeText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // measure imageview height
        userImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // The listener removes itself on first use, so the height is measured once. Returning
            // true lets that frame draw.
            @Override
            public boolean onPreDraw() {
                userImage.getViewTreeObserver().removeOnPreDrawListener(this);
                // The measured height of the profile image becomes the scroll position at which
                // the toolbar collapses.
                scrollThreshold = userImage.getMeasuredHeight();
                return true;
            }
        });
    }

    /**
     * Everything here depends on the card cursor having a first row. Without one, the views stay
     * empty, no receivers are registered and menuResId stays 0. The activity's isFlagged is set at
     * the end in both cases.
     */
    private void populateCard() {

        // The cursor is kept in a field rather than closed here, because populateDetails, the menu
        // and share read it later.
        cardCursor = CardDao.getInstance().getCardCursor(cardId, sourceScreen);

        if (cardCursor != null && cardCursor.moveToFirst()) {
            isFavouriteCard = Boolean.parseBoolean(cardData.getZipCode());
            // Integer.parseInt throws on a null or non-numeric isdisplayjunk value.
            junkFlag = Integer.parseInt(cardCursor.getString(cardCursor.getColumnIndex("isdisplayjunk")));
            // register receiver for mutual count
            broadcastManager = app.getBroadcastManager();
            // The mutual-count receiver is registered here, after the first row is confirmed. That
            // keeps it paired with the non-null broadcastManager that onDestroy checks.
            broadcastManager.registerReceiver(mutualCountReceiver, new IntentFilter(getString(R.string.mReceiverMutulCountViewUpdate)));
            // Private access and request status are read from the string flags in cardData, not
            // from the cursor. isFavouriteCard above comes from the zipCode flag.
            isSharedCard = Boolean.parseBoolean(cardData.getWebsite());
            isRequestSent = Boolean.parseBoolean(cardData.getSalutation());
            isPrivateAccess = Boolean.parseBoolean(cardData.getFullName());
            String picUrl = "";
            String picThumbUrl = "";
            int pH = 0;
            int pT = 0;
            // Placeholders follow the title, ignoring case: "Mr." gives the male drawables, "Mrs."
            // or "Ms." the female ones, and anything else, including null, the generic ones.
            if ("mr.".equalsIgnoreCase(cardData.getTitle())) {
                pH = R.drawable.ic_detail_placeholder_male;
            } else if ("mrs.".equalsIgnoreCase(cardData.getTitle()) || "ms.".equalsIgnoreCase(cardData.getTitle())) {
                pH = R.drawable.ic_detail_placeholder_female;
            } else {
                pH = R.drawable.profile_photo_big;
            }
            if ("mr.".equalsIgnoreCase(cardData.getTitle())) {
                pT = R.drawable.profile_male_round_small;
            } else if ("mrs.".equalsIgnoreCase(cardData.getTitle()) || "ms.".equalsIgnoreCase(cardData.getTitle())) {
                pT = R.drawable.profile_female_round_small;
            } else {
                pT = R.drawable.profile_photo;
            }
            // The pictureurl column holds either a file name or, in preview, possibly a full path.
            String pic = cardCursor.getString(cardCursor.getColumnIndex("pictureurl"));
            if (!TextUtils.isEmpty(pic)) {
                // A preview picture containing "/" is used as is for both images. Any other
                // non-empty value is appended to a base path, with a thumb sub-path for the
                // toolbar image. An empty value leaves both URLs empty.
                if (sourceScreen.equalsIgnoreCase("CardPreview") && pic.contains("/")) {
                    picUrl = pic;
                    picThumbUrl = picUrl;
                } else {
                    picUrl = "https://cards.example/assets/dp/" + pic;
                    picThumbUrl = "https://cards.example/assets/dp/thumb/" + pic;
                }
            }
            // In preview neither the disk cache nor the memory cache is used, so each load fetches
            // the picture anew. Elsewhere Glide caches the source data on disk.
            DiskCacheStrategy diskCacheStrategy;
            if (!sourceScreen.equalsIgnoreCase("CardPreview")) {
                diskCacheStrategy = DiskCacheStrategy.DATA;
            } else {
                diskCacheStrategy = DiskCacheStrategy.NONE;
            }

            // The large image uses the title placeholder for both loading and error, with a centre
            // crop.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(diskCacheStrategy)
                    .placeholder(pH)
                    .error(pH)
                    .skipMemoryCache(sourceScreen.equalsIgnoreCase("CardPreview"))
                    .centerCrop();
            // The toolbar image loads the thumbnail with its own placeholder and a circle crop.
            Glide.with(context)
                    .load(picUrl)
                    .apply(options)
                    .into(userImage);
            RequestOptions optionsT = new RequestOptions()
                    .diskCacheStrategy(diskCacheStrategy)
                    .placeholder(pT)
                    .skipMemoryCache(sourceScreen.equalsIgnoreCase("CardPreview"))
                    .error(pT)
                    .centerCrop().circleCrop();
            Glide.with(context)
                    .load(picThumbUrl)
                    .apply(optionsT)
                    .into(toolbarImage);
            //name
            String middleName = cardCursor.getString(cardCursor.getColumnIndex("middlename"));
            // Joins name, middle name and last name and title-cases the result. replaceAll then
            // turns each pair of spaces into one, so an empty middle name like "ann" + " " + "" +
            // " " + "lee" becomes "ann lee".
            String personalCardName = AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name")) +
                    " " + middleName + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")));
            personalCardName = personalCardName.replaceAll(" {2}", " ");
            // The same join without the middle name. The result feeds the phone views and the
            // mutual-friends intent.
            fullName = AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name")) + " "
                    + cardCursor.getString(cardCursor.getColumnIndex("lastname")));
            fullName = fullName.replaceAll(" {2}", " ");
            nameText.setText(personalCardName);
            // toolbar texttview
            titleText.setText(personalCardName);


            // The source string's commas are shown as bars; for example "Manager,Sales" reads
            // "Manager | Sales". An empty source hides the line.
            if (!TextUtils.isEmpty(cardData.getSource())) {
                designationText.setText(cardData.getSource().replaceAll(",", " | "));
            } else {
                designationText.setVisibility(View.GONE);
            }

            if (getActivity() != null) {
                // The first card populated finds isFlagged false and fills its details at once.
                // Once it sets the flag, later cards post populateDetails to the view's queue so
                // it runs after the current work, with a fresh check that the activity is still
                // there.
                if (((ActivityCardDetail) getActivity()).isFlagged) {
                    detailGroupLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                populateDetails();
                            }
                        }
                    });
                } else {
                    populateDetails();
                }
            }
            // The menu is chosen from sourceScreen and the flags. MyCards gets the share menu, a
            // card that is neither shared nor private, or that comes from a request notification,
            // gets the report menu, and all others get share-and-block.
            if (sourceScreen.equalsIgnoreCase("MyCards")) {
                menuResId = R.menu.menu_card_detail_share;
            } else if (!isSharedCard && (!isPrivateAccess || isNotificationRequest)) {
                menuResId = R.menu.menu_card_detail_report;
            } else {
                menuResId = R.menu.menu_card_detail_share_block;
            }
        }
        // isFlagged is set even when no row was found.
        if (getActivity() != null) {
            ((ActivityCardDetail) getActivity()).isFlagged = true;
        }
    }

    /**
     * Fills the detail body. Cards that are not the user's own, not shared, without private access
     * and not from a notification request get a limited view with a send-request button. All
     * others get full phones, emails, addresses and profile rows.
     */
    private void populateDetails() {
        if (sourceScreen.equalsIgnoreCase("CardPreview")) {
            previewPublishButton.setVisibility(View.VISIBLE);
            previewEditButton.setVisibility(View.VISIBLE);
            cardTypeText.setText("Personal Card Preview");
        }
        // The mutual count comes from the activity and is hidden for the user's own cards.
        mutualCountText.setText(activity.mutulFriendCount);
        // isMyCard is set only here, so any earlier code still sees false.
        if (sourceScreen.equalsIgnoreCase("MyCards")) {
            isMyCard = true;
            mutualCountText.setVisibility(View.GONE);
        } else {
            // The favourite and follow icons are set from lastName and middleName only when
            // isFavouriteCard, the zipCode flag, is true. Otherwise they keep their layout
            // drawables.
            if (isFavouriteCard) {

                updateFavouriteIcon(Boolean.parseBoolean(cardData.getLastName()));
                updateFollowIcon(Boolean.parseBoolean(cardData.getMiddleName()));
            }
        }

        // Reported junk
        if (junkFlag == 1) {
            // A junk report on the user's own card swaps in the own-card wording before the notice
            // is shown.
            if (isMyCard) {
                if (getActivity() != null) {
                    junkText.setText(getActivity().getResources().getString(R.string.text_reported_junk_detail_my_card));
                }
            }
            junkText.setVisibility(View.VISIBLE);
        }
        // Set before the contact section so that the branch below takes notification requests into
        // account.
        if (sourceScreen.equalsIgnoreCase("NotificationRequest")) {
            isNotificationRequest = true;
        }
        // Set emergency name
        if (!isMyCard) {
            // For cards that are not the user's own, the emergency label switches to the
            // single-name wording.
            emergencyNameLabel.setText(getString(R.string.text_emergency_single_name));
        }

        // CONTACT NUMBER SECTION
        if (!isMyCard && !isSharedCard && !isPrivateAccess && !isNotificationRequest) {
            // Limited view. From WhoHasMyCard only the row whose isprimary is "true" is shown, and
            // it is added to phoneNumbers as well.
            if (sourceScreen.equalsIgnoreCase("WhoHasMyCard")) {
                // only the primary number
                Cursor cursor = CardDao.getInstance().getNumbersCursor(cardId, sourceScreen);
                // The cursor is closed only after it was positioned on a first row.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(cursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")) {
                            TextPair phone = new TextPair();
                            phone.setSecond(cursor.getString(cursor.getColumnIndex("number")));
                            phone.setFirst(cursor.getString(cursor.getColumnIndex("numbertyoe")));
                            phoneNumbers.add(phone);
                            phoneLayout.addView(AppUtils.createMobilePhoneView(context, cursor, fullName, userImage, sourceScreen, isMyCard, dimBackgroundView));
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } else {
                // only verified numbers that are also stored locally
                Cursor cursor = CardDao.getInstance().getNumbersCursor(cardId, sourceScreen);
                // From any other source, a number is shown only when it is verified and
                // countNativeNumber finds it at least once in local contacts.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(cursor.getColumnIndex("isverified")).equalsIgnoreCase("true")
                                && CardDao.getInstance().countNativeNumber(cursor.getString(cursor.getColumnIndex("number"))) > 0) {
                            TextPair phone = new TextPair();
                            phone.setSecond(cursor.getString(cursor.getColumnIndex("number")));
                            phone.setFirst(cursor.getString(cursor.getColumnIndex("numbertyoe")));
                            phoneNumbers.add(phone);
                            phoneLayout.addView(AppUtils.createMobilePhoneView(context, cursor, fullName, userImage, sourceScreen, isMyCard, dimBackgroundView));
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
            // SEND REQUEST BUTTON
            sendRequestLayout.setVisibility(View.VISIBLE);
            // The listener is registered only on this branch. onClick then reads the button's
            // current label to choose between save, request and revoke.
            requestButton.setOnClickListener(this);
            // An earlier request switches the button to its "request sent" look, and a later tap
            // revokes it.
            if (isRequestSent) {
                requestButton.setText(R.string.button_request_sent);
                requestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));
            }
        } else {
            //register receiver for tag selection update
            broadcastManager.registerReceiver(tagUpdateReceiver, new IntentFilter(getString(R.string.broadcastTagUpdate)));

            // Tags appear only for another user's card whose zipCode flag is true.
            if (!isMyCard && isFavouriteCard) loadTags();
            // Full view: every number row is visited.
            Cursor cursor = CardDao.getInstance().getNumbersCursor(cardId, sourceScreen);
            if (cursor != null && cursor.moveToFirst()) {
                int isVerifiedColIndex = cursor.getColumnIndex("isverified");
                int numberColIndex = cursor.getColumnIndex("number");
                int numberTypeColIndex = cursor.getColumnIndex("numbertyoe");
                do {
                    // Verified numbers join phoneNumbers and get a callable view. Unverified ones
                    // get a separate view shown only to the owner or in preview.
                    if (cursor.getString(isVerifiedColIndex).equalsIgnoreCase("true")) {
                        TextPair phone = new TextPair();
                        phone.setSecond(cursor.getString(numberColIndex));
                        phone.setFirst(cursor.getString(numberTypeColIndex));
                        phoneNumbers.add(phone);
                        phoneLayout.addView(AppUtils.createMobilePhoneView(context, cursor, fullName, userImage, sourceScreen, isMyCard, dimBackgroundView));
                    } else {
                        if (isMyCard || sourceScreen.equalsIgnoreCase("CardPreview")) {
                            phoneLayout.addView(AppUtils.createUnverifiedPhoneView(context, cursor, fullName, userImage, sourceScreen, isMyCard, dimBackgroundView));
                        }
                    }

                } while (cursor.moveToNext());
                cursor.close();
            }
            // EMAILS
            Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, sourceScreen);
            // Column indexes are looked up once, outside the row loop.
            if (emailCursor != null && emailCursor.moveToFirst()) {
                int isVerifiedColIndex = emailCursor.getColumnIndex("isverified");
                int emailIdColIndex = emailCursor.getColumnIndex("email");
                int emailTypeColIndex = emailCursor.getColumnIndex("emailType");
                do {
                    if (emailCursor.getString(isVerifiedColIndex).equalsIgnoreCase("true")) {
                        TextPair email = new TextPair();
                        email.setSecond(emailCursor.getString(emailIdColIndex));
                        // The label is the first space-separated word of the title-cased type; for
                        // example, a type "work mail" gives a label starting "Work".
                        email.setFirst(AppUtils.toTitleCase(emailCursor.getString(emailTypeColIndex)).split(" ")[0]);
                        emails.add(email);
                        emailLayout.addView(AppUtils.createEmailView(context, emailCursor, sourceScreen, isMyCard));
                    } else {
                        // Unlike numbers, unverified emails are shown to every viewer, but they
                        // are not added to emails.
                        emailLayout.addView(AppUtils.createUnverifiedEmailView(context, emailCursor, sourceScreen, isMyCard));
                    }
                } while (emailCursor.moveToNext());
                emailCursor.close();
            }
            // ADDRESSES
            Cursor addressCursor = CardDao.getInstance().getAddressCursor(cardId, sourceScreen);
            // Each address row becomes a view. showRegistrationAddress is passed through to decide
            // what that view includes.
            if (addressCursor != null && addressCursor.moveToFirst()) {
                do {
                    // Add address
                    addressLayout.addView(AppUtils.createAddressView(context, addressCursor, showRegistrationAddress));
                } while (addressCursor.moveToNext());
                addressCursor.close();
            }
            // DATE OF BIRTH
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("birthdate")))) {
                // Date of birth appears, with its divider, only for a non-empty birthdate,
                // formatted by formatDateOrdinal.
                String birthdate = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                dobLayout.setVisibility(View.VISIBLE);
                dobDivider.setVisibility(View.VISIBLE);
                dobText.setText(AppUtils.formatDateOrdinal(birthdate));
            }
            // BLOOD GROUP
            String bloodGroup = "";
            // Blood group is upper-cased before display, and its row stays hidden when the value
            // is empty.
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("bloodGroup")))) {
                bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup")).toUpperCase();
                bloodGroupLayout.setVisibility(View.VISIBLE);
                bloadGroupDivider.setVisibility(View.VISIBLE);
                bloodGroupText.setText(bloodGroup);
            }
            // EMERGENCY
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber")))) {
                // The emergency block appears only when a number is present. A missing emergency
                // name hides just the name line.
                emergencyLayout.setVisibility(View.VISIBLE);
                emergencyDivider.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("emergencyName")))) {
                    emergencyNameText.setText(AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("emergencyName"))));
                } else {
                    emergencyNameText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber")))) {
                    // The emergency number is added to phoneNumbers under the fixed label
                    // "Emergency Contact".
                    TextPair phone = new TextPair();
                    phone.setSecond(cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber")));
                    phone.setFirst("Emergency Contact");
                    phoneNumbers.add(phone);
                    emergencyNumberText.setText(cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber")));
                    emergencyNumberText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Calling goes through the parent fragment. The card id and its parent
                            // id are then saved as a recent call.
                            if (getParentFragment() != null) {
                                ((CardDetailFragment) getParentFragment()).callNumber(emergencyNumberText.getText().toString());
                            }

                            // Save recent call card ids
                            String recentCardId = CardDao.getInstance().getParentCardId(cardId);
                            AppUtils.saveCallCardIds(context, cardId, recentCardId);
                        }
                    });
                } else {
                    emergencyNumberText.setVisibility(View.GONE);
                }
            }
            // LORRAREN
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("lorraren")))) {
                // The value from the lorraren column is upper-cased and prefixed with "~".
                String lorraRen = "~" + cardCursor.getString(cardCursor.getColumnIndex("lorraren")).toUpperCase();
                lorraRenLayout.setVisibility(View.VISIBLE);
                lorraRenText.setText(lorraRen);
            }
            // info click toggles publish details
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The lorraRen divider's visibility is used as the toggle state for the publish
                    // section.
                    if (lorraRenDivider.getVisibility() == View.GONE) {
                        lorraRenDivider.setVisibility(View.VISIBLE);
                        publishLayout.setVisibility(View.VISIBLE);
                        // smooth scroll scrollview
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 300 ms after the section becomes visible, then
                                // smooth-scrolls by 500 pixels on each axis toward it.
                                scrollView.smoothScrollBy(500, 500);
                            }
                        }, 300);
                    } else {
                        lorraRenDivider.setVisibility(View.GONE);
                        publishLayout.setVisibility(View.GONE);

                    }
                }
            });

            // "Published by" repeats the card's first and last name.
            publishByText.setText(AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name")) +
                    " " + cardCursor.getString(cardCursor.getColumnIndex("lastname"))));
            // The last-update column is turned into relative text by prettyTimeAgo and is left
            // unset when empty.
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate")))) {
                String lmd = AppUtils.prettyTimeAgo(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate")));
                lastUpdatedText.setText(lmd);
            }
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("visibility")))) {
                String visibility = cardCursor.getString(cardCursor.getColumnIndex("visibility"));
                // A visibility of "true" shows "Public", and any other non-empty value shows
                // "Private".
                privacyText.setText(visibility.equalsIgnoreCase("true") ? "Public" : "Private");
            }
            // isFollowing is filled only for other users' cards on this branch and is read later
            // by openScanQr.
            if (!isMyCard) isFollowing = FollowingDao.getInstance().isFollowing(cardId);

        }
        // On the user's own cards favourite and follow are hidden, and add and edit are shown
        // instead.
        if (isMyCard) {
            // HIDE FAVORITE, FOLLOW BUTTON IF MY CARD
            favouriteIcon.setVisibility(View.GONE);
            followIcon.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the QR scanner with the activity's scheme code and rating flag. It needs the
     * activity's mShowQR, a case-insensitive match between the activity's mCardId and this cardId,
     * and isFollowing.
     */
    private void openScanQr() {
        if (activity.mShowQR) {
            if (activity.mCardId.equalsIgnoreCase(cardId)) {
                if (isFollowing) {
                    // Show QR scanner
                    Intent scanIntent = new Intent(getActivity(), ActivityScanQRCode.class);
                    scanIntent.putExtra("proscheme_code", activity.mProSchemeCode).putExtra("rating_required", activity.mIsRatingRequired);
                    startActivity(scanIntent);
                }
            }
        }
    }

    /**
     * Rebuilds the tag row from TagManager's comma-separated string for this card, and wires the
     * add-tag button outside preview. The tag broadcast receiver calls it again.
     */
    private void loadTags() {
        addTagButton.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        tagsDivider.setVisibility(View.VISIBLE);

        //set tag recycleradapter
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, 0);
        // One span with orientation 0 (horizontal) lays the tags out in a single scrolling row.
        tagRecycler.setLayoutManager(layoutManager);
        //fetch card tags from storage service
        ArrayList<String> arrayList = new ArrayList<>();
        // For example, "work,family" becomes two tags. An empty or null string leaves the list
        // empty and hides the recycler.
        String tags = TagManager.getInstance().getCardTags(cardData.getCompanyName());
        if (!TextUtils.isEmpty(tags)) {
            Collections.addAll(arrayList, tags.split(","));
        }
        //send to tag adapter
        if (arrayList.size() > 0) {
            // A new adapter is created on each reload, so the row reflects the latest stored tags.
            TagAdapter adapter = new TagAdapter(context, arrayList);
            tagRecycler.setAdapter(adapter);
            tagRecycler.setVisibility(View.VISIBLE);
        } else {
            tagRecycler.setVisibility(View.GONE);
            addTagButton.setVisibility(View.VISIBLE);
        }
        //open dialog
        if (!sourceScreen.equalsIgnoreCase("CardPreview")) {
            // The listener is replaced on each reload, and in preview none is set.
            addTagButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Prevents double click
                    long now = lastClickTime;
                    // The time of every tap is recorded, including ignored ones, so taps at 1000
                    // and 1300 ms let the second through only 300 ms later, which is below 500,
                    // and it is skipped. The first tap passes because lastClickTime starts at 0.
                    long currentTime = System.currentTimeMillis();

                    lastClickTime = currentTime;
                    if (currentTime - now >= 500L) {
                        if (app.isNetworkAvailable()) {
                            // The tags sheet gets the card id under "cardid" and opens as a child
                            // fragment, so its lifecycle follows this fragment.
                            Bundle args = new Bundle();
                            args.putString("cardid", cardData.getCompanyName());
                            BottomSheetDialogFragment bottomSheetDialogFragment = new TagsBottomSheet();
                            bottomSheetDialogFragment.setArguments(args);
                            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                        } else {
                            app.showNoConnectionDialog(getActivity());
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true at the first verified number that also appears in local contacts. The save
     * option in the overflow menu depends on this result.
     */
    private boolean hasVerifiedNumber() {
        boolean hasVerified = false;
        Cursor cursor = CardDao.getInstance().getNumbersCursor(cardId, sourceScreen);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {
                    if (CardDao.getInstance().countNativeNumber(cursor.getString(cursor.getColumnIndex("number"))) > 0) {
                        hasVerified = true;
                        break;
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return hasVerified;
    }

    /**
     * Looks up the card's parent and counts the cards loaded for it. Exactly one card means there
     * is nothing else to set as default.
     */
    private boolean hasSingleLinkedCard() {
        String parentCardId = CardDao.getInstance().getParentCardId(cardId);
        return CardDao.getInstance().loadCards(parentCardId, sourceScreen).size() == 1;
    }

    /**
     * Routes each tap by the view. Favourite, follow, mutual and share do nothing in preview.
     * Network actions check connectivity first, and several of them update the icon before the
     * server answers.
     */
    @Override
    public void onClick(View v) {
        if (v == requestButton) {
            if (getActivity() != null) {
                if (app.isNetworkAvailable()) {
                    // The button's current label decides the action. The save-card label saves the
                    // contact, "send request" opens the message tooltip, and any other label, such
                    // as "request sent", revokes.
                    if (requestButton.getText().toString()
                            .equalsIgnoreCase(getActivity().getResources().getString(R.string.save_card_label))) {
                        progressBar.setVisibility(View.VISIBLE);
                        AppUtils.saveToContacts(context, "", actionCallback);
                    } else if (requestButton.getText().toString()
                            .equalsIgnoreCase(getActivity().getResources().getString(R.string.send_request))) {
                        showRequestTooltip(v);
                    } else {
                        //call revoke API
                        progressBar.setVisibility(View.VISIBLE);
                        // The button returns to "send request" before the revoke call, and
                        // revokeRequestCallback restores the sent state if the call fails.
                        requestButton.setText(R.string.send_request);
                        requestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                        privacyDescriptionText.setText(context.getResources().getString(R.string.private_access));
                        AppUtils.revokeShareCard(context, cardData.getCompanyName(), revokeRequestCallback);
                    }

                } else {
                    app.showNoConnectionDialog(getActivity());
                }

            }
        } else if (v == favouriteIcon) {
            // ignore on preview screen
            if (sourceScreen.equalsIgnoreCase("CardPreview"))
                return;
            // The preview check repeats the early return above, so only the network branches below
            // run.
            if (getActivity() != null) {

                if (sourceScreen.equalsIgnoreCase("CardPreview")) {
                    updateFavouriteIcon(!Boolean.parseBoolean(cardData.getLastName()));
                    cardData.setLastName((!Boolean.parseBoolean(cardData.getLastName())) + "");

                } else {
                    if (app.isNetworkAvailable()) {
                        // favourite will be sent with Save request if contact is not already saved
                        AppUtils.syncFavourites(getActivity());
                        // Favouriting needs the card to be shared, to have private access, or to
                        // have a first name. An unsaved contact (zipCode not "true") is saved
                        // first with action "favourite", and actionCallback then calls
                        // favouriteCard.
                        if (cardData.getWebsite().equals("true") || cardData.getFullName().equals("true") || !TextUtils.isEmpty(cardData.getFirstName())) {
                            AppUtils.syncFavourites(getActivity());
                            if (!Boolean.parseBoolean(cardData.getZipCode())) {
                                AppUtils.saveToContacts(context, "favourite", actionCallback);
                            } else {
                                favouriteCard();
                            }
                        } else {
                            if (getActivity() != null) {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                            }
                        }
                    } else {
                        // Offline, only an already saved contact can be toggled, and the change is
                        // kept locally.
                        if (cardData.getWebsite().equals("true") || cardData.getFullName().equals("true") || !TextUtils.isEmpty(cardData.getFirstName())) {
                            if (!Boolean.parseBoolean(cardData.getZipCode())) {
                                if (getActivity() != null) {
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                                }
                            } else {
                                // Save locally for now
                                updateFavouriteIcon(!Boolean.parseBoolean(cardData.getLastName()));
                                // Worked case: lastName "false" gives isFav true and switchNumber
                                // 1. Type 1 marks favourite in updateFavouriteOrFollow, and
                                // lastName then becomes "true".
                                boolean isFav = !Boolean.parseBoolean(cardData.getLastName());
                                int switchNumber = isFav ? 1 : 0;
                                // set favourite for all cardIds which have this parent card id
                                String parentCardId = CardDao.getInstance().getParentCardId(cardData.getCompanyName());
                                CardDao.getInstance().updateFavouriteOrFollow(1, cardData.getCompanyName(), parentCardId, switchNumber);
                                cardData.setLastName((!Boolean.parseBoolean(cardData.getLastName())) + "");
                                AppUtils.sendRefreshBroadcasts(getActivity());
                                // Other screens learn the card id whose favourite or follow state
                                // changed.
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastFavFollowDone))
                                        .putExtra("cardid", cardData.getCompanyName()));
                            }
                        } else {
                            if (getActivity() != null) {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                            }
                        }
                    }
                }
            }
        } else if (v == addIcon) {

            // The add icon, which only the user's own cards show, opens the email verification
            // screen.
            startActivity(new Intent(getActivity(), ActivityEmailVerificationCards.class));

        } else if (v == editIcon) {
            // open the editor matching the card type
            if (cardData.getFax().equalsIgnoreCase("personal")) {
                // A fax value of "personal" opens the personal-card editor, and any other value
                // opens the business-card editor. Both are in edit mode for this card id.
                startActivity(new Intent(getActivity(), ActivityEditPersonalCard.class)
                        .putExtra("key_is_edit", true)
                        .putExtra("CardId", cardData.getCompanyName()));
            } else {
                startActivity(new Intent(getActivity(), ActivityAddBizCard.class)
                        .putExtra("key_is_edit", true)
                        .putExtra("CardId", cardData.getCompanyName()));
            }
        } else if (v == followIcon) {
            // ignore on preview screen
            if (sourceScreen.equalsIgnoreCase("CardPreview"))
                return;
            if (getActivity() != null) {
                if (sourceScreen.equalsIgnoreCase("CardPreview")) {
                    updateFollowIcon(!Boolean.parseBoolean(cardData.getMiddleName()));
                    cardData.setMiddleName((!Boolean.parseBoolean(cardData.getMiddleName())) + "");

                } else {
                    // Follow mirrors favourite: the same three card conditions, save-first through
                    // actionCallback when unsaved, otherwise followCard.
                    if (app.isNetworkAvailable()) {
                        // follow will be sent with Save request if contact is not already saved
                        AppUtils.syncFollowing(getActivity());
                        if (cardData.getWebsite().equals("true") || cardData.getFullName().equals("true") || !TextUtils.isEmpty(cardData.getFirstName())) {
                            if (!Boolean.parseBoolean(cardData.getZipCode())) {
                                AppUtils.saveToContacts(context, "follow", actionCallback);
                            } else {
                                followCard();
                            }
                        } else {
                            if (getActivity() != null) {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            }
                        }
                    } else {
                        if (cardData.getWebsite().equals("true") || cardData.getFullName().equals("true") || !TextUtils.isEmpty(cardData.getFirstName())) {
                            if (!Boolean.parseBoolean(cardData.getZipCode())) {
                                if (getActivity() != null) {
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                                }
                            } else {
                                // The offline toggle updates the icon first, then the stored
                                // value, the counter and the flag.
                                updateFollowIcon(!Boolean.parseBoolean(cardData.getMiddleName()));
                                boolean isFollow = !Boolean.parseBoolean(cardData.getMiddleName());

                                int switchNumber = isFollow ? 1 : 0;
                                // The local following counter moves with the toggle, for example
                                // from 5 to 6 on follow and back to 5 on unfollow. It starts from
                                // 0 when the preference is absent.
                                if (switchNumber == 1) {
                                    prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter),
                                            prefs.getInt(getString(R.string.pref_following_counter), 0) + 1).apply();
                                } else {
                                    prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter),
                                            prefs.getInt(getString(R.string.pref_following_counter), 0) - 1).apply();
                                }
                                // set follow for all cardIds which have this parent card id
                                String parentCardId = CardDao.getInstance().getParentCardId(cardData.getCompanyName());
                                // Type 2 marks follow for every card under the same parent.
                                CardDao.getInstance().updateFavouriteOrFollow(2, cardData.getCompanyName(), parentCardId, switchNumber);
                                cardData.setMiddleName((!Boolean.parseBoolean(cardData.getMiddleName())) + "");
                                AppUtils.sendRefreshBroadcasts(getActivity());
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastFavFollowDone))
                                        .putExtra("cardid", cardData.getCompanyName()));
                            }
                        } else {
                            if (getActivity() != null) {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            }
                        }
                    }
                }
            }
        } else if (v == mutualIcon) {
            // ignore on preview screen
            if (sourceScreen.equalsIgnoreCase("CardPreview"))
                return;
            if (app.isNetworkAvailable()) {
                // The mutual-friends list opens only for other users' cards, keyed by the
                // activity's parent card id.
                if (!isMyCard) {
                    // show all common mutual contacts
                    Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                    intent.putExtra("userparentcardid", activity.mParentCardId);
                    intent.putExtra("name", fullName);
                    startActivity(intent);
                }
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        } else if (v == shareIcon) {
            // ignore on preview screen
            if (sourceScreen.equalsIgnoreCase("CardPreview"))
                return;
            if (isMyCard) {
                // Other Contacts option
                if (cardCursor != null && cardCursor.moveToFirst()) {
                    // The user's own card is shared as a vCard built from the kept cursor, moved
                    // back to its first row.
                    AppUtils.shareContactAsVcard(getActivity(), cardCursor);
                }
            } else {
                // Another user's card can be shared only when it is marked shared or has private
                // access. Otherwise a snackbar explains the refusal.
                if (cardData.getWebsite().equalsIgnoreCase("true") || cardData.getFullName().equalsIgnoreCase("true")) {
                    PopupMenu popupMenu = new PopupMenu(shareIcon.getContext(), shareIcon);
                    popupMenu.inflate(R.menu.menu_share_via_lorraren_more);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Taps from the share popup are still ignored in preview.
                            if (!sourceScreen.equalsIgnoreCase("CardPreview")) {
                                int action = item.getItemId();
                                if (action == R.id.action_share_other) {
                                    // Other Contacts option
                                    AppUtils.shareContactAsVcard(getActivity(), cardCursor);
                                } else if (action == R.id.action_share_lorraren) {
                                    // Share to multiple contacts
                                    Intent intent = new Intent(getActivity(), ActivityShareToMultiple.class);
                                    intent.putExtra("mParentCardId", activity.mParentCardId);
                                    startActivity(intent);
                                }
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                } else {
                    // inform user that this card can't be shared
                    if (getActivity() != null) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_share_error));
                    }
                }
            }
        } else if (v == backButton) {
            //finish activity
            if (getActivity() != null) {
                // The back control hands off to the activity's own back handling.
                getActivity().onBackPressed();
            }
        } else if (v.getId() == R.id.iv_home) {
            //Go to home / MainActivity
            if (getActivity() != null) {
                Intent openMain = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP brings an existing main screen forward, and this activity finishes
                // before the start call.
                openMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                getActivity().startActivity(openMain);

            }
        } else if (v.getId() == R.id.btnPreviewPublish) {
            if (app.isNetworkAvailable()) {
                // Publishing shows the activity's submitting dialog and then sends two broadcasts
                // in order: create the personal card, then fetch it.
                if (getActivity() != null) {
                    ((ActivityCardDetail) getActivity()).showSubmittingDialog();
                    // Create personal card
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastCallWSPersonalCreate)));
                    // Fetch personal card
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastCallWSPersonal)));
                }
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        } else if (v.getId() == R.id.btnPreviewEdit) {
            // finish activity
            if (getActivity() != null) {
                // Edit in preview simply closes the detail screen.
                getActivity().finish();
            }
        } else if (v == defaultCardIcon) {
            // The default-card icon starts the same request as the overflow menu's set-default
            // item.
            setAsDefaultCard();
        }
    }

    /**
     * Shows a dialog above the request button where the user edits a greeting and sends the
     * request. The dialog is built once, and each call then repositions it and resets its text.
     */
    private void showRequestTooltip(View v) {
        int[] v2 = new int[2];
        // The button's on-screen position is captured now, because the positioning runnable uses
        // it later.
        v.getLocationOnScreen(v2);
        final int[] location = v2;
        if (tooltipDialog == null) {
            // The dialog is untitled, closes on an outside touch, and has no background dim.
            tooltipDialog = new Dialog(context, R.style.CustomDialogTheme);
            tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tooltipDialog.setContentView(R.layout.tooltip_layout_card);

            tooltipDialog.setCanceledOnTouchOutside(true);
            tooltipDialog.setCancelable(true);

            final TextView wordCount = tooltipDialog.findViewById(R.id.word_clock);
            final EditText text = tooltipDialog.findViewById(R.id.edt_tooltip_text);

            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The counter shows the current length against 160; for example, 42 characters
                    // read "42/160". The length itself is not limited here.
                    wordCount.setText(s.toString().length() + "/" + "160");
                }
            });
            Button sendButton = tooltipDialog.findViewById(R.id.tooltip_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending closes the dialog and hands the trimmed text to the activity before
                    // the request starts.
                    if (app.isNetworkAvailable()) {
                        tooltipDialog.dismiss();
                        // The trimmed message text is stored on the activity's mPendingCardId
                        // before the request is sent.
                        activity.mPendingCardId = text.getText().toString().trim();
                        sendRequestWithMessage();
                    } else {
                        app.showNoConnectionDialog(getActivity());
                    }
                }
            });
            ImageView close = tooltipDialog.findViewById(R.id.imageview_cancel_popup);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tooltipDialog.dismiss();
                }
            });
            // A left margin of 2.4 dp is applied to the popup content.
            RelativeLayout rl = tooltipDialog.findViewById(R.id.rel_popup_content);
            ((ViewGroup.MarginLayoutParams) rl.getLayoutParams()).setMargins(AppUtils.dpToPixels(2.4d, context), 0, 0, 0);
            if (tooltipDialog.getWindow() != null) {
                tooltipDialog.getWindow().setDimAmount(0.0f);
                tooltipDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        final View root = tooltipDialog.findViewById(R.id.rootView);
        // The position is set after layout so the dialog's root height is known.
        root.post(new Runnable() {
            @Override
            public void run() {
                if (tooltipDialog.getWindow() != null) {
                    WindowManager.LayoutParams wlp = tooltipDialog.getWindow().getAttributes();
                    wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    // The width is the detail layout's width minus 20.8 dp, and the dialog is
                    // centred horizontally from the top.
                    wlp.width = detailLayout.getMeasuredWidth() - AppUtils.dpToPixels(20.8d, context);
                    // The top edge is the button's y minus the dialog height plus 30 dp. For
                    // example, a button at 1200 px, a 400 px dialog and dpToPixels(30) of 90 give
                    // y = 890.
                    wlp.y = location[1] - root.getMeasuredHeight() + AppUtils.dpToPixels(30d, context);
                    tooltipDialog.getWindow().setAttributes(wlp);
                }
            }
        });
        // set default text
        final EditText text = tooltipDialog.findViewById(R.id.edt_tooltip_text);
        // The greeting uses the first name, or the email when there is no first name, and drops
        // the name when both are empty.
        String name = "";
        if (!TextUtils.isEmpty(cardData.getFirstName())) {
            name = cardData.getFirstName();
        } else if (!TextUtils.isEmpty(cardData.getEmail())) {
            name = cardData.getEmail();
        }
        if (!TextUtils.isEmpty(name)) {
            // Only the first letter is upper-cased, so "sam" becomes "Sam".
            name = name.length() == 0 ? name : name.substring(0, 1).toUpperCase() + name.substring(1);
            text.setText("Hi " + name + ", I would like to stay in touch with you on Cardlink.");
        } else {
            text.setText("Hi, I would like to stay in touch with you on Cardlink.");
        }
        // The cursor is placed after the last character so typing continues the greeting.
        text.setSelection(text.getText().toString().length());
        // resize the window for the keyboard
        if (tooltipDialog.getWindow() != null) tooltipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The soft-input mode is set before showing, so the window resizes when the keyboard
        // opens.
        tooltipDialog.show();
    }

    /**
     * Switches the button to "request sent" before any answer arrives. An unsaved contact is saved
     * first with action "sendrequest", and actionCallback then sends the request. Otherwise the
     * request goes out at once.
     */
    private void sendRequestWithMessage() {
        progressBar.setVisibility(View.VISIBLE);
        requestButton.setText(R.string.button_request_sent);
        requestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
        privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));
        // if the contact isn't saved yet, save it first
        if (!Boolean.parseBoolean(cardData.getZipCode())) {
            AppUtils.saveToContacts(context, "sendrequest", actionCallback);
            // callback will send request
        } else {
            AppUtils.shareCardWithCallback(context, cardData.getCompanyName(), sendRequestCallback);
            //callback will update UI
        }
    }

    /**
     * Reports the given card id when online, and otherwise shows the no-connection dialog.
     */
    private void reportJunk(String cId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, cId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Opens a blocking progress dialog and sends the set-default request. Device id, app id and
     * token come from preferences and are empty strings when missing, and the body is built by
     * buildCardJson.
     */
    private void setAsDefaultCard() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_setting_as_default));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().setAsDefaultCard(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "setasdefaultcard", buildCardJson(cardId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(setDefaultCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Builds the request body, for example cardId "c1" gives cardid "c1" and cardtype "personal".
     * It returns null if JSONObject throws.
     */
    private String buildCardJson(String cardId) {
        String result = null;
        try {
            JSONObject bizcardJson = new JSONObject();
            bizcardJson.put("cardid", cardId);
            bizcardJson.put("cardtype", "personal");
            return bizcardJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The icon shows the negated favourite state before the request. lastName is left unchanged
     * until favouriteCallback writes the server's answer, so both negations here use the same
     * value.
     */
    private void favouriteCard() {
        progressBar.setVisibility(View.VISIBLE);
        updateFavouriteIcon(!Boolean.parseBoolean(cardData.getLastName()));
        // then call favourite
        AppUtils.toggleFavourite(context, cardData.getCompanyName(), !Boolean.parseBoolean(cardData.getLastName()), favouriteCallback);
    }

    /**
     * Same pattern as favouriteCard, for the follow flag kept in middleName.
     */
    private void followCard() {
        progressBar.setVisibility(View.VISIBLE);
        updateFollowIcon(!Boolean.parseBoolean(cardData.getMiddleName()));
        // then call follow
        AppUtils.toggleFollowing(context, cardData.getCompanyName(), !Boolean.parseBoolean(cardData.getMiddleName()), followCallback);
    }

    /**
     * true shows the filled favourite drawable, and false the outline one.
     */
    private void updateFavouriteIcon(boolean state) {
        if (state) {
            favouriteIcon.setImageResource(R.drawable.ic_vector_favorite_card_detail_1);
        } else {
            favouriteIcon.setImageResource(R.drawable.ic_vector_unfavorite_card_detail_1);
        }
    }

    /**
     * true shows the following drawable, and false the not-following one.
     */
    private void updateFollowIcon(boolean state) {
        if (state) {
            followIcon.setImageResource(R.drawable.ic_vector_follow_card_detail_1);
        } else {
            followIcon.setImageResource(R.drawable.ic_vector_unfollow_card_detail_1);
        }
    }
}
