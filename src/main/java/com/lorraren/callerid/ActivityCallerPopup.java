/*
 * Shows a caller-identification popup for a phone number passed in by intent. The popup is a
 * dialog drawn over an otherwise empty activity that closes along with it. The activity sends its
 * first intent and every later one through onNewIntent, which replaces any earlier dialog, arms a
 * three-second auto-close and shows the new one. The dialog first looks the caller up in the local
 * database; when no row matches, it asks the server, and the lookup callback redraws the same
 * views through showCallerInfo. Its buttons call, text, invite, save as a native contact or save
 * the caller's card, and the network-backed ones close the popup from their Retrofit callbacks.
 */
package com.lorraren.callerid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.database.ContactDao;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.nativecard.ActivityNativeCardList;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardsPageResponse;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity draws nothing of its own; its only visible content is the CallerPopupDialog it
 * owns, and each close path pairs finish() with overridePendingTransition(0, 0) so the activity
 * leaves without an animation.
 */
public class ActivityCallerPopup extends Activity {

    private MyApplication app;

    /**
     * Number of the call being shown, copied from the "callerNumber" extra; the action buttons and
     * both network requests read it, so it must be set before the dialog is shown.
     */
    private String callerNumber = "";
    /**
     * Native contact name of the caller, set by showCallerInfo and reset to an empty string when
     * none is known; the save option passes it to the native insert screen.
     */
    private String callerName = "";
    /**
     * Instant at which the popup was drawn, kept so refreshCallTime can format the same instant
     * again and keep its relative-time text current.
     */
    private long callTimeMillis = 0;
    /**
     * Parent card id for the save-card button. It is non-null only when a named card is present
     * and the caller is not yet among the user's contacts; the click handler ignores the button
     * otherwise.
     */
    private String cardParentId = null;
    /**
     * Call direction code from the "call_state" extra: 4 selects the outgoing icon, 2 the incoming
     * icon, and any other value, including the default of 1, the missed-call icon.
     */
    private int callState = -1;
    /**
     * Private preferences hold the device id, app id and token sent with each API request, and the
     * user's own parent card id, which is used to recognise the user's own card.
     */
    private SharedPreferences prefs;
    /**
     * Runs hideRunnable. It is recreated for each intent that carries a number, and the runnable
     * is removed from it when the dialog stops or is dismissed.
     */
    private Handler handler;
    private Runnable hideRunnable;

    /**
     * These view references live on the activity but are assigned in the dialog's onCreate, which
     * runs when show() is first called, so they are null until then.
     */
    private View spacer0, spacer1, spacer2, spacer3, spacer4;
    private TextView companyText, nameText, nativeNameText, maybeNameText, mutualText;
    private ImageView profileImage;
    private ViewGroup profileContainer, callerDetailLayout;

    /**
     * Self reference that the callbacks test before touching any views.
     */
    private ActivityCallerPopup activity;
    private LinearLayout mutualLayout;
    private LinearLayout callOptionView;
    private LinearLayout inviteOptionView;
    private LinearLayout smsOptionView;
    private LinearLayout saveCardOptionView;
    private LinearLayout saveOptionView;
    /**
     * The one live popup; onNewIntent dismisses any earlier instance before replacing it, and
     * onDestroy dismisses it and clears the field.
     */
    private CallerPopupDialog callerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // The launch intent takes the same path as later intents, so a first call and a repeat
        // call build the popup the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing intent, or an activity already on its way out, gets no popup; the activity
        // just closes.
        if (intent == null || this.isFinishing()) {
            ActivityCallerPopup.this.finish();
            this.overridePendingTransition(0, 0);
            return;
        }

        // Only an intent with a non-empty number shows a popup; anything else falls through to the
        // else branch and closes the activity.
        if (!TextUtils.isEmpty(intent.getStringExtra("callerNumber"))) {
            callerNumber = intent.getStringExtra("callerNumber");
            callState = intent.getIntExtra("call_state", 1);

            // Dropping the previous dialog first keeps a single popup on screen when a second call
            // event arrives while the first is still showing.
            if (callerDialog != null) {
                callerDialog.dismiss();
                callerDialog = null;
            }
            callerDialog = new CallerPopupDialog(this);

            // Touching outside or pressing back cancels the dialog, and the cancel listener then
            // finishes the activity as well.
            callerDialog.setCanceledOnTouchOutside(true);
            callerDialog.setCancelable(true);
            callerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The finish is skipped when the activity is already finishing or the dialog
                    // field has been cleared.
                    if (!ActivityCallerPopup.this.isFinishing() && ActivityCallerPopup.this.activity != null && callerDialog != null) {
                        callerDialog.dismiss();
                        ActivityCallerPopup.this.finish();
                        ActivityCallerPopup.this.overridePendingTransition(0, 0);
                    }
                }
            });

            handler = new Handler();
            // After three seconds this closes the popup, but only if the dialog is still showing.
            // The activity is finished before the dialog is dismissed, and any exception thrown
            // along the way is only printed.
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callerDialog != null && callerDialog.isShowing()) {
                            ActivityCallerPopup.this.finish();
                            ActivityCallerPopup.this.overridePendingTransition(0, 0);

                            callerDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The timer is armed before show(); the dialog's onStop and dismissPopup remove it if
            // the popup closes earlier.
            handler.postDelayed(hideRunnable, 3000);
            callerDialog.show();
        } else {
            ActivityCallerPopup.this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog window is removed here, while the activity still exists, and clearing the
        // field makes any later cancel callback skip its finish.
        if (callerDialog != null) {
            callerDialog.dismiss();
            callerDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Dialog holding all the popup logic. It inflates the caller layout, resolves the caller and
     * draws one of three states: a named card, an entry without a named card, or no entry at all.
     * It also handles the option buttons, acting as their click listener itself.
     */
    private class CallerPopupDialog extends Dialog implements View.OnClickListener {
        /**
         * Posts dismissRunnable every five minutes. refreshCallTime puts a new Handler in this
         * field on each run, so removeCallbacks on the field reaches the run that is pending.
         */
        Handler timeoutHandler;
        /**
         * Pending server lookup, set only when the local database has no row for the number.
         * onStop and dismissPopup cancel it, and showCallerInfo stops drawing once it has been
         * canceled.
         */
        private Call<ContactResponse2> lookupCall;

        CallerPopupDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature must be requested before setContentView, so the popup has no title
            // bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_caller_popup);

            // A transparent window background lets the layout's own shape show through, and full
            // width with wrapped height makes the popup span the screen horizontally.
            if (this.getWindow() != null) {
                this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // These lookups run after setContentView so they find views in the popup layout; the
            // outer fields they fill are read by showCallerInfo and by the click handler.
            profileImage = findViewById(R.id.imageview_contacts_profile);
            callerDetailLayout = findViewById(R.id.layout_caller_detail);
            nameText = findViewById(R.id.textview_caller_name);
            nativeNameText = findViewById(R.id.textview_caller_native_name);
            maybeNameText = findViewById(R.id.textview_name_maybe);
            companyText = findViewById(R.id.textview_caller_companyname);
            mutualText = findViewById(R.id.textview_caller_mutual);
            mutualLayout = findViewById(R.id.linear_mutual);
            callOptionView = findViewById(R.id.layout_option_call);
            inviteOptionView = findViewById(R.id.layout_option_invite);
            smsOptionView = findViewById(R.id.layout_option_sms);
            saveCardOptionView = findViewById(R.id.layout_option_save_card);
            saveOptionView = findViewById(R.id.layout_option_save);
            profileContainer = findViewById(R.id.relative_contacts_profile);

            // Spacers are shown and hidden together with the neighbouring option buttons in
            // showCallerInfo.
            spacer0 = findViewById(R.id.spacer_0);
            spacer1 = findViewById(R.id.spacer_1);
            spacer2 = findViewById(R.id.spacer_2);
            spacer3 = findViewById(R.id.spacer_3);
            spacer4 = findViewById(R.id.spacer_4);

            callOptionView.setOnClickListener(this);
            inviteOptionView.setOnClickListener(this);
            smsOptionView.setOnClickListener(this);
            saveCardOptionView.setOnClickListener(this);
            saveOptionView.setOnClickListener(this);

            // Starting state before drawing: the called-number strip is hidden and the option row
            // is shown; showCallerInfo reveals the strip only for a named card.
            findViewById(R.id.layout_call_no_detail).setVisibility(View.GONE);
            findViewById(R.id.layout_caller_option).setVisibility(View.VISIBLE);

            // loadCallerInfo returns a filled CallerInfo when the local database knows the number.
            // Otherwise it returns null, which draws the unknown-caller state at once, and it
            // starts a server lookup whose callback calls showCallerInfo again.
            showCallerInfo(loadCallerInfo(callerNumber), callerNumber, callState);

            // The close control goes through dismissPopup, so the timers and the lookup stop along
            // with the popup.
            findViewById(R.id.layout_caller_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup();
                }
            });
        }

        @Override
        protected void onStop() {
            // Stopping the dialog removes the call-time refresh and the three-second auto-close,
            // and cancels an in-flight lookup, so none of them runs against a closed popup.
            super.onStop();

            if (timeoutHandler != null)
                timeoutHandler.removeCallbacks(dismissRunnable);

            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }

            // Only a call that has been enqueued is canceled; a canceled lookup also makes later
            // showCallerInfo calls return early.
            if (lookupCall != null && lookupCall.isExecuted())
                lookupCall.cancel();
        }

        /**
         * Draws the popup for one caller. It can run twice for the same dialog, once with the
         * local result or null and again from the lookup callback, so each branch sets
         * visibilities explicitly instead of relying on what the last run left.
         */
        public void showCallerInfo(final CallerInfo info, final String phoneNumber, final int callState) {
            // Returns early when the activity is gone or finishing, when the lookup was canceled,
            // or, on API 17 and later where isDestroyed exists, when the activity is destroyed, so
            // a late network callback leaves the views alone.
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            if (lookupCall != null && lookupCall.isCanceled()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return;
            }

            // Each part starts empty rather than null, so the TextUtils.isEmpty checks below treat
            // a missing part and an empty part alike.
            String displayBnpCardImgUrl = "";
            String name = "";
            String displayName = "";

            if (info != null) {
                // The first name is title-cased only for entries with a parent card id; entries
                // without one keep the stored spelling. The last name is always title-cased.
                if (!TextUtils.isEmpty(info.getFirstName())) {
                    if (!TextUtils.isEmpty(info.getParentCardId()))
                        name = AppUtils.toTitleCase(info.getFirstName());
                    else
                        name = info.getFirstName();
                }

                if (!TextUtils.isEmpty(info.getLastName()))
                    displayName = AppUtils.toTitleCase(info.getLastName());

                // hasSalutation records whether a salutation was given; further down it decides
                // whether the joined full name is title-cased once more.
                boolean hasSalutation;
                String salutation;
                if (!TextUtils.isEmpty(info.getSalutation())) {
                    hasSalutation = true;
                    salutation = AppUtils.toTitleCase(info.getSalutation());
                } else {
                    salutation = "";
                    hasSalutation = false;
                }

                // A picture reference comes in one of three forms. A content URI and a full
                // http(s) URL are used as they are; anything else is taken as a file name and
                // appended to a fixed thumbnail base URL.
                if (!TextUtils.isEmpty(info.getPictureUrl())) {
                    if (info.getPictureUrl().startsWith("content"))
                        displayBnpCardImgUrl = info.getPictureUrl();
                    else if (info.getPictureUrl().startsWith("http"))
                        displayBnpCardImgUrl = info.getPictureUrl();
                    else
                        displayBnpCardImgUrl = "https://acme.example/assets/dp/thumb/" + info.getPictureUrl();
                }

                // With a picture, the container gets a gray circular border and Glide loads the
                // image; without one, the container background is cleared and a default icon is
                // shown.
                if (!TextUtils.isEmpty(displayBnpCardImgUrl)) {
                    profileContainer.setBackgroundResource(R.drawable.drawable_caller_circle_gray_border);

                    if (activity != null && profileImage != null && !activity.isFinishing()) {
                        // Remote images use the DATA disk-cache strategy so the downloaded bytes
                        // are reused, while content URIs are read with no disk caching.
                        if (!displayBnpCardImgUrl.startsWith("content")) {
                            // Both loads show profile_photo while loading and on error, then crop
                            // the result to a circle.
                            RequestOptions options = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(R.drawable.profile_photo)
                                    .error(R.drawable.profile_photo)
                                    .centerCrop()
                                    .circleCrop();
                            // Glide delivers into a SimpleTarget rather than straight into the
                            // view, and the callback sets the drawable only while profileImage is
                            // non-null.
                            Glide
                                    .with(getContext())
                                    .load(displayBnpCardImgUrl)
                                    .apply(options)
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                            if (profileImage != null)
                                                profileImage.setImageDrawable(drawable);
                                        }
                                    });
                        } else {
                            RequestOptions options = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .placeholder(R.drawable.profile_photo)
                                    .error(R.drawable.profile_photo)
                                    .centerCrop()
                                    .circleCrop();
                            Glide
                                    .with(getContext())
                                    .load(displayBnpCardImgUrl)
                                    .apply(options)
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                            if (profileImage != null)
                                                profileImage.setImageDrawable(drawable);
                                        }
                                    });
                        }
                    }
                } else {
                    profileContainer.setBackgroundColor(0);
                    profileImage.setImageResource(R.drawable.ic_fin_white);
                }

                // A card counts as present only when it has a parent card id and at least a first
                // or a last name. The same test picks the mutual-friends target and the option
                // buttons further down.
                if (!TextUtils.isEmpty(info.getParentCardId()) && (!TextUtils.isEmpty(info.getFirstName()) || !TextUtils.isEmpty(info.getLastName()))) {
                    if (TextUtils.isEmpty(salutation))
                        salutation = "";

                    // Builds "salutation first last" from whichever parts are present
                    if (!TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(salutation))
                            name = salutation + " " + name;
                    } else {
                        name = salutation;
                    }

                    // Worked through: salutation S, first F and last L give name "S F" and then "S
                    // F L". With no last name the result is "S F", with no first name it is "S L",
                    // and with no salutation and only F it is "F".
                    if (!TextUtils.isEmpty(displayName)) {
                        if (!TextUtils.isEmpty(name))
                            displayName = name + " " + displayName;
                    } else {
                        displayName = name;
                    }

                    // When a salutation was given, the joined string is title-cased again as a
                    // whole; otherwise it is shown exactly as joined.
                    if (!TextUtils.isEmpty(displayName)) {
                        if (hasSalutation) {
                            nameText.setText(AppUtils.toTitleCase(displayName));
                        } else {
                            nameText.setText(displayName);
                        }
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    // Opens the card detail screen: as the user's own card when the stored parent
                    // card id matches ignoring case, otherwise as a contact or as a search result
                    // depending on myContact. Both values are captured now, and a later draw
                    // installs a new listener.
                    callerDetailLayout.setOnClickListener(new View.OnClickListener() {
                        final String parentCardId = info.getParentCardId();
                        final boolean myContact = info.isMyContact();

                        @Override
                        public void onClick(View v) {
                            if ((prefs.getString(activity.getResources().getString(R.string.prefParentCardId), "")).equalsIgnoreCase(parentCardId)) {
                                startActivity(new Intent(ActivityCallerPopup.this, ActivityCardDetail.class)
                                        .putExtra("FromFragmentToDetail", "MyCards")
                                        .putExtra("ParentCardId", parentCardId));
                            } else if (!TextUtils.isEmpty(parentCardId)) {
                                if (myContact) {
                                    //Some card within MyContacts
                                    startActivity(new Intent(ActivityCallerPopup.this, ActivityCardDetail.class)
                                            .putExtra("FromFragmentToDetail", "MyContacts")
                                            .putExtra("ParentCardId", parentCardId));
                                } else {
                                    startActivity(new Intent(ActivityCallerPopup.this, ActivityCardDetail.class)
                                            .putExtra("FromFragmentToDetail", "Search")
                                            .putExtra("ParentCardId", parentCardId));
                                }
                            }
                        }
                    });
                } else {
                    // Without a named card, the number stored with the entry becomes the heading,
                    // and a tap opens the detail screen only for a native-only entry.
                    if (!TextUtils.isEmpty(info.getNumber())) {
                        nameText.setText(info.getNumber());
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    callerDetailLayout.setOnClickListener(new View.OnClickListener() {
                        final String parentCardId = info.getParentCardId();
                        final String cardId = info.getCardId();
                        final String number = phoneNumber;

                        @Override
                        public void onClick(View v) {
                            // Entries that have a parent card id but no name also reach this
                            // listener, and their taps do nothing.
                            if (TextUtils.isEmpty(parentCardId)) {
                                //Probably native only card, check for Id and number to open detail
                                if (!TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(number)) {
                                    startActivity(new Intent(ActivityCallerPopup.this, ActivityCardDetail.class)
                                            .putExtra("FromFragmentToDetail", "NativeOnly")
                                            .putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", number)
                                            .putExtra("CardId", cardId));
                                }
                            }
                        }
                    });
                }

                // The native contact name also becomes callerName for the save option, and the
                // maybe-name line is shown only under a native name.
                if (!TextUtils.isEmpty(info.getNativeName())) {
                    nativeNameText.setText(info.getNativeName());
                    callerName = info.getNativeName();

                    if (!TextUtils.isEmpty(info.getMaybeName())) {
                        maybeNameText.setText(info.getMaybeName());
                        maybeNameText.setVisibility(View.VISIBLE);
                    } else {
                        maybeNameText.setVisibility(View.GONE);
                    }

                    nativeNameText.setVisibility(View.VISIBLE);
                } else {
                    callerName = "";
                    nativeNameText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(info.getCompanyName())) {
                    companyText.setText(info.getCompanyName());
                    companyText.setVisibility(View.VISIBLE);
                } else {
                    companyText.setVisibility(View.GONE);
                }

                // Built from the first known friend or mutual friend plus the total count, then
                // blanked when the caller is the user's own card, so no mutual line is shown for
                // oneself.
                String mutualString = buildMutualText(info.friends, info.mutualFriends, info.getTotalFriends());
                if ((prefs.getString(activity.getResources().getString(R.string.prefParentCardId), "")).equalsIgnoreCase(info.getParentCardId()))
                    mutualString = "";
                if (!TextUtils.isEmpty(mutualString)) {
                    mutualText.setText(mutualString);
                    mutualLayout.setVisibility(View.VISIBLE);
                    mutualText.setVisibility(View.VISIBLE);

                    // A named card opens the mutual-friends list by parent card id. Otherwise the
                    // list is opened by number and titled with the native name, or with the number
                    // itself when there is none; with neither id nor number the tap does nothing.
                    mutualLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String mutualParentCardId = info.getParentCardId();
                            String mutualCardNumber = info.getNumber();
                            String mutualNativeName = info.getNativeName();

                            if (!TextUtils.isEmpty(info.getParentCardId()) && (!TextUtils.isEmpty(info.getFirstName()) || !TextUtils.isEmpty(info.getLastName()))) {
                                Intent intent = new Intent(activity, ActivityMutualFriendsList.class);
                                intent.putExtra("userparentcardid", mutualParentCardId);
                                startActivity(intent);
                            } else if (!TextUtils.isEmpty(mutualCardNumber)) {
                                Intent intent = new Intent(activity, ActivityMutualFriendsList.class);
                                intent.putExtra("number", mutualCardNumber);
                                intent.putExtra("isNumber", true);
                                if (!TextUtils.isEmpty(mutualNativeName))
                                    intent.putExtra("name", mutualNativeName);
                                else
                                    intent.putExtra("name", mutualCardNumber);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    mutualLayout.setVisibility(View.GONE);
                    mutualText.setVisibility(View.GONE);
                }

                // A present card always offers call and SMS, hides invite and save-as-contact, and
                // adds save-card only for non-contacts. Otherwise call, SMS and invite are shown,
                // and save-as-contact appears only for callers not already in the contacts.
                boolean isCardPresent = !TextUtils.isEmpty(info.getParentCardId()) && (!TextUtils.isEmpty(info.getFirstName()) || !TextUtils.isEmpty(info.getLastName()));
                boolean isMyContact = info.isMyContact();

                if (isCardPresent) {
                    callOptionView.setVisibility(View.VISIBLE);
                    spacer2.setVisibility(View.VISIBLE);

                    smsOptionView.setVisibility(View.VISIBLE);

                    spacer1.setVisibility(View.GONE);
                    inviteOptionView.setVisibility(View.GONE);

                    spacer4.setVisibility(View.GONE);
                    saveOptionView.setVisibility(View.GONE);

                    if (isMyContact) {
                        spacer3.setVisibility(View.GONE);
                        // Clearing cardParentId for existing contacts stops an id from an earlier
                        // draw from reaching the save-card handler.
                        cardParentId = null;
                        saveCardOptionView.setVisibility(View.GONE);
                    } else {
                        cardParentId = info.getParentCardId();
                        spacer3.setVisibility(View.VISIBLE);
                        saveCardOptionView.setVisibility(View.VISIBLE);
                    }

                    // A named card shows the called-number strip with the number, plus the detail
                    // row with the call time and a direction icon; the unknown variant of that row
                    // is hidden.
                    findViewById(R.id.layout_call_no_detail).setVisibility(View.VISIBLE);

                    spacer0.setVisibility(View.VISIBLE);
                    findViewById(R.id.textview_call_no).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.textview_called_no)).setText(phoneNumber);
                    findViewById(R.id.textview_called_no).setVisibility(View.VISIBLE);

                    callTimeMillis = System.currentTimeMillis();
                    ((TextView) findViewById(R.id.textview_called_detail)).setText(formatCallTime(callTimeMillis));
                    // Any pending refresh is removed before posting again, because showCallerInfo
                    // can run twice and would otherwise start a second refresh chain.
                    if (timeoutHandler == null) timeoutHandler = new Handler(); else timeoutHandler.removeCallbacks(dismissRunnable);
                    // 300000 ms is five minutes, the interval at which refreshCallTime redraws the
                    // call time.
                    timeoutHandler.postDelayed(dismissRunnable, 300000L);

                    // The direction icon is set on both row variants: 4 is outgoing, 2 is
                    // incoming, and anything else is missed.
                    if (callState == 4) {
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail)).setImageResource(R.drawable.ic_vector_out_call);
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_out_call);
                    } else if (callState == 2) {
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail)).setImageResource(R.drawable.ic_vector_in_call);
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_in_call);
                    } else {
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail)).setImageResource(R.drawable.ic_vector_missed_call);
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_missed_call);
                    }

                    findViewById(R.id.layout_called_detail).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_called_detail_unknown).setVisibility(View.GONE);
                } else {
                    // Entries without a named card use the unknown detail row and hide the
                    // called-number strip.
                    spacer0.setVisibility(View.GONE);

                    callOptionView.setVisibility(View.VISIBLE);
                    spacer2.setVisibility(View.VISIBLE);

                    smsOptionView.setVisibility(View.VISIBLE);
                    spacer1.setVisibility(View.VISIBLE);
                    inviteOptionView.setVisibility(View.VISIBLE);

                    cardParentId = null;
                    spacer3.setVisibility(View.GONE);
                    saveCardOptionView.setVisibility(View.GONE);

                    if (isMyContact) {
                        spacer4.setVisibility(View.GONE);
                        saveOptionView.setVisibility(View.GONE);
                    } else {
                        spacer4.setVisibility(View.VISIBLE);
                        saveOptionView.setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.layout_call_no_detail).setVisibility(View.GONE);

                    spacer0.setVisibility(View.GONE);

                    // This replaces the heading set earlier from the stored number with the number
                    // passed in.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        nameText.setText(phoneNumber);
                        nameText.setVisibility(View.VISIBLE);
                    } else {
                        nameText.setVisibility(View.GONE);
                    }

                    findViewById(R.id.textview_call_no).setVisibility(View.GONE);
                    findViewById(R.id.textview_called_no).setVisibility(View.GONE);

                    findViewById(R.id.layout_called_detail).setVisibility(View.GONE);
                    callTimeMillis = System.currentTimeMillis();
                    ((TextView) findViewById(R.id.textview_called_detail_unknown)).setText(formatCallTime(callTimeMillis));
                    if (timeoutHandler == null) timeoutHandler = new Handler(); else timeoutHandler.removeCallbacks(dismissRunnable);
                    timeoutHandler.postDelayed(dismissRunnable, 300000L);

                    if (callState == 4)
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_out_call);
                    else if (callState == 2)
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_in_call);
                    else
                        ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_missed_call);

                    findViewById(R.id.layout_called_detail_unknown).setVisibility(View.VISIBLE);
                }
            } else {
                // No entry at all: default icon, the number as heading, the native, company and
                // mutual lines hidden, and every option except save-card offered.
                profileContainer.setBackgroundColor(0);
                profileImage.setImageResource(R.drawable.ic_fin_white);

                if (!TextUtils.isEmpty(phoneNumber)) {
                    nameText.setText(phoneNumber);
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }

                nativeNameText.setVisibility(View.GONE);

                companyText.setVisibility(View.GONE);
                mutualLayout.setVisibility(View.GONE);
                mutualText.setVisibility(View.GONE);
                spacer0.setVisibility(View.GONE);

                callOptionView.setVisibility(View.VISIBLE);
                spacer2.setVisibility(View.VISIBLE);

                smsOptionView.setVisibility(View.VISIBLE);
                spacer1.setVisibility(View.VISIBLE);
                inviteOptionView.setVisibility(View.VISIBLE);
                // cardParentId is cleared so that a save-card click left from an earlier draw does
                // nothing.
                cardParentId = null;
                spacer3.setVisibility(View.GONE);
                saveCardOptionView.setVisibility(View.GONE);

                spacer4.setVisibility(View.VISIBLE);
                saveOptionView.setVisibility(View.VISIBLE);

                findViewById(R.id.layout_called_detail).setVisibility(View.GONE);
                findViewById(R.id.layout_called_detail_unknown).setVisibility(View.VISIBLE);

                callTimeMillis = System.currentTimeMillis();
                ((TextView) findViewById(R.id.textview_called_detail_unknown)).setText(formatCallTime(callTimeMillis));
                if (timeoutHandler == null) timeoutHandler = new Handler(); else timeoutHandler.removeCallbacks(dismissRunnable);
                timeoutHandler.postDelayed(dismissRunnable, 300000L);

                if (callState == 4)
                    ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_out_call);
                else if (callState == 2)
                    ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_in_call);
                else
                    ((AppCompatImageView) findViewById(R.id.imageview_called_detail_unknown)).setImageResource(R.drawable.ic_vector_missed_call);

                findViewById(R.id.layout_called_detail_unknown).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example: friendList ["a"] with totalKnown 4 gives "Friends with ", the database name for
         * "a", then " + 3 more.". With totalKnown 1 there is no suffix. Empty lists with
         * totalKnown 5 give "5 " plus the mutual_connections string, and empty lists with 0 give
         * "". Both lists must be non-null.
         */
        String buildMutualText(List<String> friendList, List<String> mutualFriendList, int totalKnown) {
            String nameString = "";

            // A null first entry, which loadCallerInfo stores when the friend column is null,
            // counts as no name and falls through to the count-only text.
            if (friendList.size() > 0)
                nameString = friendList.get(0);
            else if (mutualFriendList.size() > 0)
                nameString = mutualFriendList.get(0);

            if (!TextUtils.isEmpty(nameString)) {
                String mutualPlusString = "Friends with " + MyApplication.getDatabase().getFriendName(nameString);

                // The named friend is one of the total, so the remainder leaves it out; a total of
                // 0 or 1 adds no suffix.
                int knownCount = totalKnown - 1;
                if (knownCount > 0) {
                    mutualPlusString = mutualPlusString + " + " + knownCount + " more.";
                }

                return mutualPlusString;
            } else if (totalKnown > 0) {
                return totalKnown + " " + ActivityCallerPopup.this.getResources().getString(R.string.mutual_connections);
            }

            return "";
        }

        /**
         * Formats as the date, a space, then the relative age in parentheses, using AppUtils for
         * both parts.
         */
        String formatCallTime(long callTimeMillis) {
            Date date = new Date(callTimeMillis);
            return AppUtils.formatDate(date) + " ( " + AppUtils.prettyTimeAgo(date) + " )";
        }

        /**
         * Caller details taken from a local database row or from a server lookup result. Strings
         * default to empty, and setters may store null, which the TextUtils.isEmpty checks in
         * showCallerInfo treat as empty.
         */
        class CallerInfo {
            private String cardId = "";
            private String firstName = "";
            private String lastName = "";
            private String salutation = "";
            private String nativeName = "";
            private String number = "";
            private String companyName = "";
            private String pictureUrl = "";
            private boolean myContact;

            String getCardId() {
                return cardId;
            }

            void setCardId(String cardId) {
                this.cardId = cardId;
            }

            boolean isMyContact() {
                return myContact;
            }

            void setMyContact(boolean myContact) {
                this.myContact = myContact;
            }

            String getFirstName() {
                return firstName;
            }

            void setFirstName(String firstName) {
                this.firstName = firstName;
            }

            String getLastName() {
                return lastName;
            }

            void setLastName(String lastName) {
                this.lastName = lastName;
            }

            String getSalutation() {
                return salutation;
            }

            void setSalutation(String salutation) {
                this.salutation = salutation;
            }

            String getNativeName() {
                return nativeName;
            }

            void setNativeName(String nativeName) {
                this.nativeName = nativeName;
            }

            String getNumber() {
                return number;
            }

            void setNumber(String number) {
                this.number = number;
            }

            String getCompanyName() {
                return companyName;
            }

            void setCompanyName(String companyName) {
                this.companyName = companyName;
            }

            String getPictureUrl() {
                return pictureUrl;
            }

            void setPictureUrl(String pictureUrl) {
                this.pictureUrl = pictureUrl;
            }

            private String extraText = "";

            private String parentCardId = "";

            String getParentCardId() {
                return parentCardId;
            }

            void setParentCardId(String parentCardId) {
                this.parentCardId = parentCardId;
            }

            /**
             * Friend names read directly by buildMutualText; the database path stores one entry
             * here, the server path stores the lookup's friends list.
             */
            private List<String> friends = new ArrayList<>();

            void setFriends(List<String> friends) {
                this.friends = friends;
            }

            /**
             * Mutual contacts, used by buildMutualText only when friends is empty; only the server
             * path fills this list.
             */
            private List<String> mutualFriends = new ArrayList<>();

            void setMutualFriends(List<String> mutualFriends) {
                this.mutualFriends = mutualFriends;
            }

            /**
             * Total known connections, including the one buildMutualText names; 0 when the source
             * gives none.
             */
            private int totalFriends = 0;

            int getTotalFriends() {
                return totalFriends;
            }

            void setTotalFriends(int totalFriends) {
                this.totalFriends = totalFriends;
            }

            void setOwnCard(boolean ownCard) {
                this.ownCard = ownCard;
            }

            private boolean ownCard;
            private String spareText = "";
            private String maybeName = "";

            String getMaybeName() {
                return maybeName;
            }

            void setMaybeName(String maybeName) {
                this.maybeName = maybeName;
            }
        }

        // Refreshes the displayed call time periodically
        private final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                refreshCallTime();
            }
        };

        /**
         * Handles the server lookup started by loadCallerInfo. Only a result flag of "1" with at
         * least one common friend that has a parent card id produces a CallerInfo; every other
         * outcome draws the unknown-caller state.
         */
        private final Callback<ContactResponse2> lookupCallback = new Callback<ContactResponse2>() {
            @Override
            public void onResponse(Call<ContactResponse2> call, Response<ContactResponse2> response) {
                if (activity == null || isFinishing())
                    return;

                ContactResponse2 responseObject = response.body();
                if (response.isSuccessful() && responseObject != null) {
                    // The server reports success with a result flag of exactly "1"; a successful
                    // HTTP response alone is not enough.
                    if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equals("1")) {
                        // Only the first common friend is used, and it is saved to the local
                        // contact store before drawing, whether or not it has a parent card id.
                        if (responseObject.getMessageData() != null && responseObject.getMessageData().getCommonFriends().size() > 0) {
                            //Extract first name and parent cardId (if available) to display caller popup
                            ContactResponse2.ContactCardData contact = responseObject.getMessageData().getCommonFriends().get(0);
                            ContactDao.getInstance().saveInvitedContact(contact);
                            final ContactResponse2.ContactCardData contactCardData = responseObject.getMessageData().getCommonFriends().get(0);
                            if (!TextUtils.isEmpty(contactCardData.getParentCardId())) {
                                CallerInfo info = new CallerInfo();
                                info.setFirstName(contactCardData.getName());
                                info.setLastName(contactCardData.getLastName());
                                info.setSalutation(contactCardData.getSalutation());
                                info.setParentCardId(contactCardData.getParentCardId());
                                info.setCardId(contactCardData.getId());
                                info.setPictureUrl(contactCardData.getPictureUrl());
                                info.setCompanyName(contactCardData.getCompanyName());

                                info.setFriends(contactCardData.getFriends());
                                info.setMutualFriends(contactCardData.getContacts());
                                // totalFriends arrives as text. An empty value means 0, and a
                                // non-empty one must be a decimal integer for Integer.parseInt.
                                info.setTotalFriends(!TextUtils.isEmpty(contactCardData.getTotalFriends()) ? Integer.parseInt(contactCardData.getTotalFriends()) : 0);
                                info.setOwnCard(contactCardData.isLorraRenUser());
                                info.setNativeName(AppUtils.toTitleCase(contactCardData.getDisplayName()));
                                info.setMaybeName(contactCardData.getPrefixText());

                                // The result is tied to the number of the call and marked as not a
                                // contact, so the save-card option is offered when the card has a
                                // name.
                                info.setNumber(callerNumber);
                                info.setMyContact(false);

                                showCallerInfo(info, callerNumber, callState);
                            } else {
                                showCallerInfo(null, callerNumber, callState);
                            }
                        } else {
                            showCallerInfo(null, callerNumber, callState);
                        }
                    } else {
                        showCallerInfo(null, callerNumber, callState);
                    }
                } else {
                    showCallerInfo(null, callerNumber, callState);
                }
            }

            @Override
            public void onFailure(Call<ContactResponse2> call, Throwable t) {
                // A failed request still draws the unknown-caller state with all its options.
                Log.e("CallerPopupAcmeAct", "onFailure: ");
                if (activity == null)
                    return;

                showCallerInfo(null, callerNumber, callState);
            }
        };

        /**
         * Handles the invitation request. A "1" result stores the returned configurations and,
         * when the result asks for an invite and the app checked by package name is installed,
         * opens that app with the returned message. The popup then closes on success and on
         * failure alike.
         */
        private final Callback<WhatsAppResponse> inviteCallback = new Callback<WhatsAppResponse>() {
            @Override
            public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
                if (activity == null)
                    return;

                WhatsAppResponse responseObject = response.body();
                if (response.isSuccessful() && responseObject != null) {
                    if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equalsIgnoreCase("1")) {
                        if (responseObject.getMessageData() != null) {
                            AppUtils.saveConfigurations(getApplicationContext(), responseObject.getMessageData().getConfigurations());
                            if (AppUtils.isAppInstalled(ActivityCallerPopup.this, "com.whatsapp") && responseObject.getMessageData().isWhatsAppInvite())
                                AppUtils.inviteViaWhatsApp(activity, callerNumber, responseObject.getMessageData().getWhatsAppMessage());
                        }
                    }
                }
                dismissPopup();
            }

            @Override
            public void onFailure(Call<WhatsAppResponse> call, Throwable t) {
                if (activity == null)
                    return;

                dismissPopup();
            }
        };

        /**
         * Reads only the first matching row and closes the cursor on both paths. With no row, a
         * server lookup is enqueued and null is returned, so the caller draws the unknown-caller
         * state while the lookup runs. An empty number returns null without any lookup.
         */
        public CallerInfo loadCallerInfo(String number) {
            if (TextUtils.isEmpty(number))
                return null;

            Cursor cursor = MyApplication.getDatabase().getCallerCursor(number);

            if (cursor != null && cursor.getCount() > 0) {
                CallerInfo info = new CallerInfo();
                cursor.moveToFirst();
                info.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
                info.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
                info.setSalutation(cursor.getString(cursor.getColumnIndex("salutation")));
                info.setNativeName(cursor.getString(cursor.getColumnIndex("nativeName")));
                info.setCompanyName(cursor.getString(cursor.getColumnIndex("companyname")));
                info.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                info.setParentCardId(cursor.getString(cursor.getColumnIndex("parentcardid")));
                info.setCardId(cursor.getString(cursor.getColumnIndex("cardid")));
                info.setPictureUrl(cursor.getString(cursor.getColumnIndex("pictureurl")));
                // Boolean.valueOf yields true only for the text "true", ignoring case, so any
                // other stored value, or null, means not a contact.
                info.setMyContact(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismycontact"))));

                // The single friend column becomes a one-element list; a null column value is kept
                // as a null entry.
                List<String> friends = new ArrayList<>();
                friends.add(cursor.getString(cursor.getColumnIndex("friend")));
                info.setFriends(friends);
                // The count is parsed only when present, and it must then be a decimal integer.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("totalFriends"))))
                    info.setTotalFriends(Integer.valueOf(cursor.getString(cursor.getColumnIndex("totalFriends"))));

                cursor.close();

                return info;
            } else {
                if (cursor != null)
                    cursor.close();

                // The request carries the stored device id, app id and token, with empty strings
                // for any that are missing; Retrofit delivers the result to lookupCallback on the
                // main thread.
                lookupCall = ((MyApplication) getApplicationContext()).getApiService().getCommonFriendsByNumber(
                        prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "getmutualfriendsbynumbers",
                        buildLookupJson(number),
                        "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), ""));
                lookupCall.enqueue(lookupCallback);
            }

            return null;
        }

        /**
         * Produces {"numbers":["<number>"],"isfromcallerid":true}; if a put fails, whatever was
         * added so far is sent.
         */
        private String buildLookupJson(String number) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray().put(number);
                jsonObject.put("numbers", jsonArray);
                jsonObject.put("isfromcallerid", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @SuppressLint("NewApi")
        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

        }

        /**
         * Call and SMS close the popup at once, invite and save-card close it from their network
         * callbacks, and save-card does nothing unless showCallerInfo set cardParentId.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_option_call:
                    AppUtils.callNumber(activity, callerNumber);
                    dismissPopup();
                    break;
                case R.id.layout_option_invite:
                    sendInvitation();
                    break;
                case R.id.layout_option_save:
                    FeatureUsageReporter.reportFeature(activity, "callunknownandsaveasnewcontact");
                    // Opens the native insert screen filled in with the number and the native
                    // name, which is empty when none was found.
                    ActivityCallerPopup.this.activity.startActivity(ActivityNativeCardList.createNamedInsertIntent(ActivityCallerPopup.this.activity, callerNumber, callerName));
                    dismissPopup();
                    break;
                case R.id.layout_option_save_card:
                    if (!TextUtils.isEmpty(cardParentId)) {
                        FeatureUsageReporter.reportFeature(activity, "callunknownandsaveasnewcontact");
                        saveCardAsContact(cardParentId);
                    }
                    break;
                case R.id.layout_option_sms:
                    AppUtils.sendSms(activity, callerNumber, "");
                    dismissPopup();
                    break;
            }
        }

        /**
         * Close path used by the buttons and callbacks. The timers and the lookup are stopped
         * first so none of them fires against a dismissed dialog; then the dialog and the activity
         * close without animation.
         */
        void dismissPopup() {
            if (timeoutHandler != null)
                timeoutHandler.removeCallbacks(dismissRunnable);

            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }

            if (lookupCall != null && lookupCall.isExecuted())
                lookupCall.cancel();

            this.dismiss();
            ActivityCallerPopup.this.finish();
            ActivityCallerPopup.this.overridePendingTransition(0, 0);
        }

        /**
         * Without a network the no-connection dialog appears and the popup stays open; with one,
         * the invite is posted for the current number and inviteCallback closes the popup.
         */
        private void sendInvitation() {
            if (app.isNetworkAvailable()) {
                Call<WhatsAppResponse> call = ActivityCallerPopup.this.app.getApiService().sendInvitation(
                        prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "sendinvitation",
                        buildInvitationNumbers(),
                        "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), "")
                );
                call.enqueue(inviteCallback);
            } else {
                ActivityCallerPopup.this.app.showNoConnectionDialog(activity);
            }
        }

        /**
         * Produces {"numbers":["<number>"]}; a JSON failure is logged and an empty string is sent
         * instead.
         */
        private String buildInvitationNumbers() {
            String urlParams = "";

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(callerNumber);
                jsonObject.put("numbers", jsonArray);

                urlParams = jsonObject.toString();
            } catch (JSONException e) {
                Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
            }

            return urlParams;
        }

        /**
         * Makes two chained requests. The first fetches the card details for the parent card id
         * and stores any unseen cards locally. The second asks the server to save those cards
         * among the user's contacts and, on success, updates the local card types, syncs,
         * broadcasts and closes. Each failure branch logs and closes.
         */
        private void saveCardAsContact(final String cardParentId) {
            if (app.isNetworkAvailable()) {
                Call<CardsPageResponse> call = app.getApiService().postGetCardsBySharkids(
                        prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""),
                        "getcarddetailsbyparentcardid",
                        buildParentCardJson(cardParentId),
                        "1.0.6",
                        prefs.getString(getString(R.string.pref_device_token), "")
                );
                call.enqueue(new Callback<CardsPageResponse>() {
                    @Override
                    public void onResponse(Call<CardsPageResponse> call, Response<CardsPageResponse> response) {
                        if (activity == null)
                            return;

                        CardsPageResponse responseObject = response.body();
                        if (response.isSuccessful() && responseObject != null) {
                            if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equals("1")) {
                                if (responseObject.getMessageData() != null) {
                                    // An empty card list means there is nothing to save, so the
                                    // popup closes without the second request.
                                    if (responseObject.getMessageData().getCards().size() > 0) {
                                        // The inserts from storeContactsIfNew run in one database
                                        // transaction, so the new cards commit together before the
                                        // save request goes out.
                                        MyApplication.getDatabase().db.beginTransaction();
                                        final CardsPageResponse.CardsPageData cardPageData = responseObject.getMessageData();
                                        storeContactsIfNew(cardPageData.getCards());
                                        MyApplication.getDatabase().db.setTransactionSuccessful();
                                        MyApplication.getDatabase().db.endTransaction();
                                        Call<MessageResponse2> inviteCall = ActivityCallerPopup.this.app.getApiService().saveCard(
                                                prefs.getString(getString(R.string.pref_device_id), ""),
                                                prefs.getString(getString(R.string.pref_device_app_id), ""),
                                                "savecardinmycontact",
                                                buildCardIdsJson(cardPageData.getCards()),
                                                "1.0.6",
                                                prefs.getString(getString(R.string.pref_device_token), "")
                                        );
                                        inviteCall.enqueue(new Callback<MessageResponse2>() {
                                            @Override
                                            public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                                                if (activity == null)
                                                    return;

                                                MessageResponse2 responseObject = response.body();
                                                if (response.isSuccessful() && responseObject != null) {
                                                    // As with the first request, only a result flag of
                                                    // "1" counts as success; anything else logs and
                                                    // closes the popup.
                                                    if (!TextUtils.isEmpty(responseObject.getResultFlag()) && responseObject.getResultFlag().equals("1")) {
                                                        // The card list comes from the first response, so
                                                        // the local update covers exactly the cards whose
                                                        // ids were sent.
                                                        cacheContacts(cardPageData.getCards());
                                                        // A broadcast with the broadcastUpdateContacts
                                                        // action string is sent before the popup closes.
                                                        ActivityCallerPopup.this.app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateContacts)));
                                                        dismissPopup();
                                                    } else {
                                                        Log.e("CallerPopupAcmeAct", "onFailure: saveCard_Resultflag");
                                                        dismissPopup();
                                                    }
                                                } else {
                                                    Log.e("CallerPopupAcmeAct", "onFailure: saveCard_response");
                                                    dismissPopup();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<MessageResponse2> call, Throwable t) {
                                                if (activity == null)
                                                    return;

                                                Log.e("CallerPopupAcmeAct", "onFailure: saveCard");
                                                dismissPopup();
                                            }
                                        });
                                    } else {
                                        Log.e("CallerPopupAcmeAct", "onFailure: postGetCardsBySharkids_getMessagedata");
                                        dismissPopup();
                                    }
                                } else {
                                    Log.e("CallerPopupAcmeAct", "onFailure: postGetCardsBySharkids_getMessagedata");
                                    dismissPopup();
                                }
                            } else {
                                Log.e("CallerPopupAcmeAct", "onFailure: postGetCardsBySharkids_Resultflag");
                                dismissPopup();
                            }
                        } else {
                            Log.e("CallerPopupAcmeAct", "onFailure: postGetCardsBySharkids_response");
                            dismissPopup();
                        }
                    }

                    @Override
                    public void onFailure(Call<CardsPageResponse> call, Throwable t) {
                        if (activity == null)
                            return;

                        Log.e("CallerPopupAcmeAct", "onFailure: postGetCardsBySharkids");
                        dismissPopup();
                    }
                });
            } else {
                app.showNoConnectionDialog(ActivityCallerPopup.this.activity);
            }
        }

        /**
         * Marks each card's type as "CallerID", then syncs the first card's parent card as a
         * contact. The list must be non-empty, which the size check before the second request
         * ensures.
         */
        private void cacheContacts(List<Card> cards) {
            for (int i = 0; i < cards.size(); i++) {
                MyApplication.getDatabase().updateCardType(cards.get(i).getCardId(), "CallerID");
            }

            HashSet<String> cardIds = new HashSet<>();
            cardIds.add(cards.get(0).getParentCardId());
            AppUtils.syncMyContactCards(ActivityCallerPopup.this.activity, cardIds, "true");
        }

        /**
         * The id is lower-cased before sending, so "AbC12" goes out as {"parentcardid":"abc12"}.
         */
        private String buildParentCardJson(String cardParentId) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("parentcardid", cardParentId.toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        /**
         * Saves only cards whose id is not yet in the database and marks them as neither a contact
         * nor the user's own card. Existing rows are left as they are, and a null or empty list
         * does nothing.
         */
        private void storeContactsIfNew(List<Card> cardData) {
            if (cardData != null && cardData.size() > 0) {
                for (int ii = 0; ii < cardData.size(); ii++) {
                    if (!MyApplication.getDatabase().cardExists(cardData.get(ii).getCardId())) {
                        Card card = cardData.get(ii);
                        card.setIsMyContact("false");
                        card.setIsMyCard("false");
                        MyApplication.getDatabase().saveCard(card);
                    }
                }
            }
        }

        /**
         * Produces {"cardids":[id1,id2,...]} in list order.
         */
        private String buildCardIdsJson(List<Card> cards) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < cards.size(); i++) {
                    jsonArray.put(cards.get(i).getCardId());
                }
                jsonObject.put("cardids", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject.toString();
        }

        /**
         * Rewrites both detail texts from the stored callTimeMillis, so whichever row is visible
         * shows a fresh relative time. It then posts itself again on a new Handler, and the chain
         * runs until onStop or dismissPopup removes it.
         */
        void refreshCallTime() {
            ((TextView) findViewById(R.id.textview_called_detail)).setText(formatCallTime(callTimeMillis));
            ((TextView) findViewById(R.id.textview_called_detail_unknown)).setText(formatCallTime(callTimeMillis));

            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(dismissRunnable, 300000L);
        }
    }
}
