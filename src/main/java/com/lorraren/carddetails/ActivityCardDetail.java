/*
 * Shows all of one person's cards in a detail screen and keeps that screen in sync with local
 * storage and the server. The launching intent supplies the source screen ("from") and card ids.
 * buildCardList reads matching cards from local stores, sorts them by card type and puts them into
 * the shared cards list, and loadCards then adds CardDetailFragment to show them. Server data
 * arrives through two Retrofit callbacks: one saves it through SaveCardsTask and the other through
 * SearchCardStore, and both end by calling loadCards again. Local broadcasts trigger reloads after
 * edits and accept/reject events, or, in CardPreview mode, report create/edit results that close
 * the screen or move on. Blocking, mailing and calling with a runtime permission are also handled
 * here.
 */
package com.lorraren.carddetails;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.employeedirectory.EmployeeStore;
import com.lorraren.groups.corporatecard.ActivityInviteLater;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageResponse3;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.searchsharkid.SearchCardStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;
import com.lorraren.whohasmycard.WhoHasMyCardStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCardDetail extends AppCompatActivity {

    /**
     * The list the detail screen shows. buildCardList refills it in place rather than replacing
     * it, and SaveCardsTask is handed this same list object to compare against server data.
     */
    public ArrayList<ContactDetails> cards = new ArrayList<>();
    /**
     * from names the screen that opened this activity. It picks the local query, the server action
     * and which receivers are registered. mParentCardId is the key for lookups, server calls and
     * blocking. mCardId falls back to "default" when the intent lacks it.
     */
    public String from = "", mParentCardId = "", mPendingCardId = "", mCardId = "", mProSchemeCode = "";
    private String mOfficeId = "", mNativeOnlyNumber = "";
    /**
     * When mShowQR is true, buildCardList keeps only the card whose id matches mCardId.
     */
    public boolean mIsRatingRequired = false, mShowQR = false, mScan = false;
    /**
     * Display text for the mutual friend count, capped so that any value above 99 reads "99+".
     */
    public String mutulFriendCount = "0";
    /**
     * A count passed in by the caller. "0" means the count is looked up in MutualFriendDb instead;
     * any other value is parsed as an integer.
     */
    private String mutulFriendCountNotSavedCard = "0";
    public boolean isFlagged = false;
    private Context mContext;
    private ProgressBar mLoadingBar;
    /**
     * Counts loads that found no cards. It is only ever incremented, so across the activity's
     * whole lifetime at most two server retries are made.
     */
    private int mRetryCount;
    private SharedPreferences mPrefs;
    private String mPersonalLorraRen;
    private MyApplication mApp;
    /**
     * Keeps the number while the CALL_PHONE permission request is pending, so
     * onRequestPermissionsResult can still use it.
     */
    private String mPhoneNumberToCall = "";
    private LocalBroadcastManager manager;
    private View viewDimBg;
    /**
     * isFromRegistration starts false and is set only by brCreateCardWsResponse. It controls the
     * info menu item and where the email-verification dialog leads.
     */
    private boolean isRegistrationLocationAddress = false, isFromRegistration = false;
    private ProgressDialog progressDialog;
    private ImageView infoIcon;
    private int infoIndex = -1;
    /**
     * Starts as the info_preview string in bindViews; loadInfoPreviewText may then replace it with
     * server-configured help text.
     */
    private String toolTipText;

    /**
     * Reloads after a personal or personal-biz edit, but without adding a new fragment. It skips
     * the reload when nothing is loaded yet, so an empty list cannot start a retry from here.
     */
    private final BroadcastReceiver brEditDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cards != null && cards.size() > 0)
                loadCards(false);
        }
    };
    /**
     * Reacts only when the accepted or rejected card is the one on screen. The id comparison
     * ignores case.
     */
    private final BroadcastReceiver brAcceptReject = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cards != null && cards.size() > 0) {
                String intentParentId = intent.getStringExtra("cardid");
                if (intentParentId.equalsIgnoreCase(mParentCardId)) {
                    // After acceptance the card is a contact, so the next query runs under the
                    // MyContacts source instead of Search.
                    if (from.equalsIgnoreCase("Search")) {
                        from = "MyContacts";
                    }
                    loadCards(false);
                }
            }
        }
    };
    /**
     * Recomputes the mutual friend count whenever the shared count changes. Unlike buildCardList,
     * it always reads MutualFriendDb and ignores mutulFriendCountNotSavedCard.
     */
    private final BroadcastReceiver brMutulaCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int countOnline = 0;
            if (from.equalsIgnoreCase("NativeOnly"))
                countOnline = MutualFriendDb.getInstance().getCommonCountByNumber(mNativeOnlyNumber);
            else {
                countOnline = MutualFriendDb.getInstance().getCommonCountByParent(mParentCardId);
            }

            // For example, 150 becomes "99+" and 42 becomes "42".
            if (countOnline > 99) {
                mutulFriendCount = "99+";
            } else {
                mutulFriendCount = "" + countOnline;
            }

            // Lets the views that show the count pick up the new mutulFriendCount.
            mApp.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.mReceiverMutulCountViewUpdate)));
        }
    };
    /**
     * Handles the background refresh started by fetchCardDetailsFromServer. Only a successful
     * response with result flag "1" and message data does anything: it hands the cards to
     * SaveCardsTask. Every other outcome, including network failure, is ignored without a message.
     */
    private final Callback<MessageCardsResponse> cardsLoadingCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            // mContext is assigned in onCreate. Until then the callback does nothing.
            if (mContext == null) {
                return;
            }
            if (mLoadingBar != null) mLoadingBar.setVisibility(View.GONE);
            MessageCardsResponse mn = response.body();
            if (response.isSuccessful() && mn != null) {
                if (!TextUtils.isEmpty(mn.getResultFlag()) && mn.getResultFlag().equalsIgnoreCase("1")) {
                    if (mn.getMessageData() != null) {
                        // The live cards list is passed so the task can find cards that the server
                        // no longer returns.
                        new SaveCardsTask(ActivityCardDetail.this, mn, from, cards).execute();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
        }
    };
    /**
     * Handles the retry that refreshCardList starts after finding no cards locally. On success it
     * stores the returned cards and reloads. A server-side message is shown and the screen closes.
     * Any other outcome shows a generic error toast.
     */
    private final Callback<MessageCardsResponse> cardsRetryCallback = new Callback<MessageCardsResponse>() {
        @Override
        public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
            if (mContext == null) {
                return;
            }
            if (mLoadingBar != null) mLoadingBar.setVisibility(View.GONE);
            MessageCardsResponse mn = response.body();
            if (response.isSuccessful() && mn != null) {
                if (!TextUtils.isEmpty(mn.getResultFlag()) && mn.getResultFlag().equalsIgnoreCase("1")) {
                    if (mn.getMessageData() != null) {
                        // This local list shadows the activity's cards field inside this block
                        // only.
                        List<Card> cards = mn.getMessageData().getCards();
                        ((MyApplication) mContext.getApplicationContext()).getCookieJar();
                        for (int i = 0; i < cards.size(); i++) {
                            SearchCardStore.getInstance().insertCard(cards.get(i));
                        }

                        // The cards were just written to SearchCardStore, so a MyContacts source
                        // is switched to Search so that the next buildCardList reads them from
                        // there.
                        if (from.equalsIgnoreCase("MyContacts")) from = "Search";

                        // If the list is still empty, this goes back through refreshCardList,
                        // which raises mRetryCount and may retry again. The cap keeps this chain
                        // to a bounded length.
                        loadCards(true);
                    } else {
                        AppUtils.showToast(mContext, getString(R.string.message_something_wrong));
                    }
                } else if (mn.getMessageData() != null &&
                        !TextUtils.isEmpty(mn.getMessageData().getMessage())) {
                    // The result flag is not "1" but the server supplied a reason, so that reason
                    // is shown and the screen closes instead of staying empty.
                    AppUtils.showToast(ActivityCardDetail.this, mn.getMessageData().getMessage());
                    finish();
                } else
                    AppUtils.showToast(mContext, getString(R.string.message_something_wrong));
            } else
                AppUtils.showToast(mContext, getString(R.string.message_something_wrong));
        }

        @Override
        public void onFailure(Call<MessageCardsResponse> call, Throwable t) {
            mLoadingBar.setVisibility(View.GONE);
            AppUtils.showToast(mContext, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Adds a new CardDetailFragment on top of the container, with the pager set to page 0 and the
     * registration-address flag passed along. Each call adds one more fragment and back-stack
     * entry, and loadCards calls it only on a full load that found cards.
     */
    public void showDetailFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        CardDetailFragment fragment = new CardDetailFragment();

        Bundle bundle = new Bundle();

        bundle.putBoolean("registrationlocationAddress", isRegistrationLocationAddress);
        bundle.putInt("viewpagerPosition", 0);
        fragment.setArguments(bundle);
        transaction.add(R.id.fragment_detail_container, fragment, "detailPager").addToBackStack(null).commit();
    }

    /**
     * Which receivers to unregister must match the branch chosen in onCreate. from only ever
     * changes between MyContacts and Search after that, so the branch stays the same.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ("CardPreview".equalsIgnoreCase(from)) {
            manager.unregisterReceiver(brCreateCardWsResponse);
            manager.unregisterReceiver(brInviteLocationPermission);
        } else {
            manager.unregisterReceiver(brEditDone);
            manager.unregisterReceiver(brAcceptReject);
            manager.unregisterReceiver(brMutulaCount);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The TypeToken gives Gson the generic element type, so the list can be written out and
        // read back as ContactDetails objects.
        String json = new Gson().toJson(cards, new TypeToken<ArrayList<ContactDetails>>() {
        }.getType());
        // These keys must match the ones read in onCreate; the activity id fields use the "ID"
        // spelling in their keys.
        outState.putString("mArrCardId", json);
        outState.putString("from", from);
        outState.putString("mParentCardID", mParentCardId);
        outState.putString("mCardID", mCardId);
        outState.putString("mOfficeID", mOfficeId);
        outState.putString("mProSchemeCode", mProSchemeCode);
        outState.putString("mNativeOnlyNumber", mNativeOnlyNumber);
        outState.putString("mutulFriendCountNotSavedCard", mutulFriendCountNotSavedCard);
        outState.putBoolean("mIsRatingRequired", mIsRatingRequired);
        outState.putBoolean("mShowQR", mShowQR);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        if (savedInstanceState != null) {
            // Restored values are only a fallback. cards is cleared again below, and whenever the
            // intent carries extras, the ids and flags are overwritten from them.
            cards.clear();
            String savedCards = savedInstanceState.getString("mArrCardId");
            cards = (ArrayList<ContactDetails>) new Gson().fromJson(savedCards, new TypeToken<ArrayList<ContactDetails>>() {
            }.getType());
            from = savedInstanceState.getString("from") != null ? savedInstanceState.getString("from") : "";
            mParentCardId = savedInstanceState.getString("mParentCardID") != null ? savedInstanceState.getString("mParentCardID") : "";
            mCardId = savedInstanceState.getString("mCardID") != null ? savedInstanceState.getString("mCardID") : "";
            mOfficeId = savedInstanceState.getString("mOfficeID") != null ? savedInstanceState.getString("mOfficeID") : "";
            mProSchemeCode = savedInstanceState.getString("mProSchemeCode") != null ? savedInstanceState.getString("mProSchemeCode") : "";
            mNativeOnlyNumber = savedInstanceState.getString("mNativeOnlyNumber") != null ? savedInstanceState.getString("mNativeOnlyNumber") : "";
            mIsRatingRequired = savedInstanceState.getBoolean("mIsRatingRequired");
            mShowQR = savedInstanceState.getBoolean("mShowQR");// for showing qr corporate card
            mutulFriendCountNotSavedCard = savedInstanceState.getString("mutulFriendCountNotSavedCard") != null ? savedInstanceState.getString("mutulFriendCountNotSavedCard") : "";
        }
        // Fetched before anything else uses it, since loading and receiver registration both go
        // through mApp.
        mApp = (MyApplication) getApplicationContext();

        cards.clear();
        mContext = this;
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            from = bundle.getString("FromFragmentToDetail");
            mParentCardId = bundle.getString("ParentCardId");
            // Missing ids become "default", which matches no real card. Missing flags become
            // false.
            mCardId = bundle.containsKey("CardId") ? bundle.getString("CardId") : "default";
            mOfficeId = bundle.containsKey("officeId") ? bundle.getString("officeId") : "default";
            mNativeOnlyNumber = bundle.containsKey("BUNDLE_KEY_NATIVE_ONLY_NUMBER") ? bundle.getString("BUNDLE_KEY_NATIVE_ONLY_NUMBER") : "";
            mShowQR = bundle.containsKey("BUNDLE_KEY_SHOW_QR") ? bundle.getBoolean("BUNDLE_KEY_SHOW_QR") : false; // showing qr corporate card
            mIsRatingRequired = bundle.containsKey("rating_required") ? bundle.getBoolean("rating_required") : false;
            mProSchemeCode = bundle.containsKey("proscheme_code") ? bundle.getString("proscheme_code") : "";
            mScan = bundle.containsKey("scan") ? bundle.getBoolean("scan") : false;
            // "0" here means no count was passed, so buildCardList will look the count up itself.
            mutulFriendCountNotSavedCard = bundle.containsKey("mutualNotSavedCard") ? bundle.getString("mutualNotSavedCard") : "0";

            if (getIntent().hasExtra("registrationlocationAddress")) {
                isRegistrationLocationAddress = bundle.getBoolean("registrationlocationAddress");
            }
        }
        // Viewing your own cards is reported as a separate feature from viewing someone else's.
        if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("MyCards"))
            FeatureUsageReporter.reportFeature(this, "viewmycard");
        else
            FeatureUsageReporter.reportFeature(this, "viewcard");

        mPrefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        // Must run before loadCards, because refreshCardList hides mLoadingBar and the tooltip
        // default set here is what loadInfoPreviewText may override.
        bindViews();

        loadInfoPreviewText();

        // The first load runs before any receiver is registered. It shows the fragment if cards
        // are found, or otherwise starts the retry path.
        loadCards(true);

        // manager is kept in a field because onDestroy unregisters through it.
        manager = mApp.getBroadcastManager();

        // CardPreview only waits for create/edit results. Every other source listens for edits,
        // mutual count changes and accept/reject events, and onDestroy unregisters the matching
        // set.
        if (from.equalsIgnoreCase("CardPreview")) {
            manager.registerReceiver(brCreateCardWsResponse, new IntentFilter(getString(R.string.broadcastCallWSPersonalResponseBiz)));

            manager.registerReceiver(brInviteLocationPermission,
                    new IntentFilter(getString(R.string.broadcastCallWSProfessionalCorporateResponse)));
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getString(R.string.broadcastEditPersonalDone));
            filter.addAction(getString(R.string.broadcastEditPersonalBizDone));
            manager.registerReceiver(brEditDone, filter);
            manager.registerReceiver(brMutulaCount, new IntentFilter(getString(R.string.mReceiverMutualCountUpdate)));
            manager.registerReceiver(brAcceptReject, new IntentFilter(getString(R.string.broadcastCardAcceptReject)));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info button appears only when isFromRegistration is already true at the time the
        // menu is built.
        if (isFromRegistration) {
            getMenuInflater().inflate(R.menu.menu_registration_info, menu);
            menu.findItem(R.id.action_info);

            // The menu item's action view is used directly as an ImageView and sized to 35 by 35
            // dp.
            infoIcon = (ImageView) menu.findItem(R.id.action_info).getActionView();
            infoIcon.setImageResource(R.drawable.ic_vector_info_filled);
            int height = AppUtils.dpToPixels(35, mContext);
            int width = AppUtils.dpToPixels(35, mContext);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
            infoIcon.setLayoutParams(parms);
            infoIcon.setPadding(5, 0, 20, 0);
            infoIcon.setImageResource(R.drawable.ic_vector_info_filled);
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tooltip uses viewDimBg to dim the screen behind it.
                    AppUtils.showTooltip(ActivityCardDetail.this, v, viewDimBg, toolTipText);
                }
            });
        }


        return true;
    }


    /**
     * Called once from onCreate, before the first load. It sets the tooltip default and finds the
     * views that later methods assume are present.
     */
    private void bindViews() {
        toolTipText = mContext.getResources().getString(R.string.info_preview);
        mLoadingBar = findViewById(R.id.progress_detail);
        viewDimBg = findViewById(R.id.viewDimBg);
    }

    /**
     * Uses screen configuration entry 7 only when the list has more than 7 entries and that
     * entry's help details are not empty; otherwise the info_preview default stays.
     */
    private void loadInfoPreviewText(){
        PojoConfigurations pojoConfigurations = AppUtils.getConfigurations(mContext);
        if (pojoConfigurations != null && pojoConfigurations.getMessageData() != null &&
        pojoConfigurations.getMessageData().getScreensDetails()!=null && pojoConfigurations.getMessageData().getScreensDetails().size()>7 &&
        pojoConfigurations.getMessageData().getScreensDetails().get(7) != null &&
        !TextUtils.isEmpty(pojoConfigurations.getMessageData().getScreensDetails().get(7).getHelpContent().getDetails()))
            toolTipText = pojoConfigurations.getMessageData().getScreensDetails().get(7).getHelpContent().getDetails();
    }

    /**
     * Rebuilds cards and reports the outcome. A full load (isLoadData true) may also request fresh
     * server data and broadcasts that loading has finished; a reload broadcasts a list refresh
     * instead. An empty result counts as a failed attempt and triggers a retry.
     */
    private void refreshCardList(boolean isLoadData) {
        buildCardList();

        if (cards.size() > 0) {
            if (isLoadData) {
                // A server refresh is requested only for cards not stored as the user's own
                // contact, and never in CardPreview mode.
                if (!CardDao.getInstance().hasMyContact(mParentCardId) && !from.equalsIgnoreCase("CardPreview"))
                    fetchCardDetailsFromServer();

                mApp.getBroadcastManager().sendBroadcast(new Intent(getResources().getString((R.string.broadcastLoadDataFinished))));
            } else {
                Log.e("broadcastRefresh", "********* ActivityCardDetail");
                mApp.getBroadcastManager().sendBroadcast(new Intent(getResources().getString((R.string.broadcastRefreshList))));
            }
            mLoadingBar.setVisibility(View.GONE);
        } else {
            // Worked example: the first empty load makes the count 1 and retries, the second makes
            // it 2 and retries, and the third makes it 3 and shows the try-again toast.
            mRetryCount++;
            if (mRetryCount < 3) {
                retryFetch();
            } else {
                AppUtils.showToast(mContext, getString(R.string.message_tryagain));
            }
        }
    }

    /**
     * Rebuilds the list first. Only a full load that found cards adds the detail fragment; reloads
     * leave the existing fragment to respond to the refresh broadcast.
     */
    private void loadCards(boolean isLoadData) {
        refreshCardList(isLoadData);
        if (isLoadData) {
            // The fragment transaction is wrapped in a try block so that an exception from it,
            // such as a commit attempted after state was saved, is logged and does not crash the
            // activity.
            try {
                if (cards.size() > 0) {
                    showDetailFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds cards from local storage for the current source screen. It also sets
     * mutulFriendCount, which is shown as "99+" above 99.
     */
    private void buildCardList() {
        // NativeOnly cards are looked up by card id, not parent id, and their mutual count is
        // found by phone number.
        if (from.equalsIgnoreCase("NativeOnly")) {
            cards.clear();
            cards.addAll(CardDao.getInstance().getCardsById(mCardId));
            int countOnline = 0;
            if (mutulFriendCountNotSavedCard.equalsIgnoreCase("0"))
                countOnline = MutualFriendDb.getInstance().getCommonCountByNumber(mNativeOnlyNumber);
            else
                countOnline = Integer.parseInt(mutulFriendCountNotSavedCard);
            if (countOnline > 99) {
                mutulFriendCount = "99+";
            } else {
                mutulFriendCount = "" + countOnline;
            }

        } else {
            ArrayList<ContactDetails> arrcard = new ArrayList<>();

            // All listed sources use the same parent-card query, passing from as the second
            // argument. Any other source leaves arrcard empty.
            switch (from) {
                case "MyCards":
                case "MyContacts":
                case "EmpolyeeDirectory":
                case "Dialer":
                case "Recent":
                case "Followers":
                case "Following":
                case "Search":
                case "EmpolyeeSearch":
                case "NotificationLive":
                case "NotificationRequest":
                case "WhoHasMyCard":
                case "Favourite":
                case "PendingRequest":
                case "NearBy":
                case "CardPreview":
                    arrcard.addAll(CardDao.getInstance().loadCards(mParentCardId,from));
                    break;
                case "NotificationUpdateCard":
                    // Notifications carry a card id, so the parent id is resolved first. The
                    // resolved value replaces mParentCardId for every later server call, block and
                    // onStart lookup.
                    mParentCardId = MyApplication.getDatabase().getParentCardId(mCardId);
                    arrcard.addAll(CardDao.getInstance().loadCards(mParentCardId,from));
                    break;
                case "NotificationLocal":
                    mParentCardId = MyApplication.getDatabase().getParentCardId(mCardId);
                    arrcard.addAll(CardDao.getInstance().loadCards(mParentCardId,from));
                    break;
                default:
                    break;
            }

            // When nothing was found, cards keeps its previous contents instead of being
            // cleared.
            if (arrcard.size() > 0) {
                // loading mutual friend count
                int countOnline = 0;
                // Same count rule as the NativeOnly branch, but looked up by parent card id.
                if (mutulFriendCountNotSavedCard.equalsIgnoreCase("0"))
                    countOnline = MutualFriendDb.getInstance().getCommonCountByParent(mParentCardId);
                else
                    countOnline = Integer.parseInt(mutulFriendCountNotSavedCard);
                if (countOnline > 99) {
                    mutulFriendCount = "99+";
                } else {
                    mutulFriendCount = "" + countOnline;
                }


                cards.clear();

                // For notification sources, the card the notification was about is moved to the
                // front after sorting.
                switch (from) {
                    case "NotificationUpdateCard":
                    case "NotificationLocal":
                        cards.addAll(moveCardToFrontById(sortCardsByType(arrcard), mCardId));
                        break;
                    default:
                        cards.addAll(sortCardsByType(arrcard));
                        break;
                }
            }
            // showing qr corporate card
            if (mShowQR) {
                // getCompanyName holds the card id throughout this class. This filter also runs
                // when arrcard was empty, so it then filters whatever cards already held.
                ArrayList<ContactDetails> arrTemporary = new ArrayList<>();
                for (int i = 0; i < cards.size(); i++) {
                    if (cards.get(i).getCompanyName().equals(mCardId))
                        arrTemporary.add(cards.get(i));
                }
                cards.clear();
                cards.addAll(arrTemporary);
            }
        }
    }

    private void fetchCardDetailsFromServer() {
        // The server action depends on the source: request and pending-request sources ask for all
        // card details, and every other source uses the by-parent action. Device ids and the token
        // come from preferences, defaulting to empty strings.
        if (!from.equals("Search") || !from.equals("EmpolyeeSearch") || !from.equals("NotificationLive") ||
                !from.equals("NotificationRequest")  || !from.equals("PendingRequest")) {
            mApp.getApiService().postAppData(mPrefs.getString(getString(R.string.pref_device_id),
                    ""),
                    mPrefs.getString(getString(R.string.pref_device_app_id), ""),
                    !from.equals("NotificationRequest") && !from.equals("PendingRequest")
                            ? "getcarddetailsbyparentcardid"
                            : "getallcarddetailsbyparentcardid",
                    buildParentCardJson(), "1.0.6",
                    mPrefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(cardsLoadingCallback);
        }
    }

    /**
     * Returns a copy with the first card whose id matches moved to index 0, leaving the others in
     * their order. For example, [A, B, C] with id C gives [C, A, B]. If nothing matches, the copy
     * is returned unchanged.
     */
    private List<ContactDetails> moveCardToFrontById(List<ContactDetails> arrcard, String cardId) {
        boolean idxExists = false;
        int idx = 0;
        ArrayList<ContactDetails> results = new ArrayList<>();
        results.addAll(arrcard);
        // check if exist
        for (int cc = 0; cc < results.size(); cc++) {
            if (results.get(cc).getCompanyName().equals(cardId)) {
                idxExists = true;
                idx = cc;
                break;
            }
        }

        // move to top (0 index)
        if (idxExists) {
            ContactDetails card = results.get(idx);
            results.remove(idx);
            results.add(0, card);
        }

        return results;
    }

    /**
     * Groups cards by type in this order: cards whose department is "true", then professional,
     * then personalbiz or celebrity, then personal, then nativecard. Each insert index is the
     * total size of the groups before it plus the count already in its own group, so cards keep
     * their input order within a group. Cards with an empty or unknown fax value are dropped.
     */
    private List<ContactDetails> sortCardsByType(List<ContactDetails> arrcard) {
        ArrayList<ContactDetails> arrPersonalized = new ArrayList<ContactDetails>();

        int personalBiz = 0, personalCount = 0, celibrityCount = 0, nativeCount = 0, professionalCount = 0;

        for (int i = 0; i < arrcard.size(); i++) {
            if (!TextUtils.isEmpty(arrcard.get(i).getDepartment()) && arrcard.get(i).getDepartment().equalsIgnoreCase("true")) {
                if (from.equalsIgnoreCase("MyCards")) {
                    // For your own cards, the flagged card's id is saved as the default card id.
                    // If several are flagged, the last one wins.
                    mPrefs.edit().putString(getString(R.string.pref_default_cardid), arrcard.get(i).getCompanyName()).apply();
                }

                // For example, input [personal P, professional Q, nativecard N, flagged D] is
                // built as [P], then [Q,P], then [Q,P,N], then [D,Q,P,N].
                arrPersonalized.add(personalBiz + 0, arrcard.get(i));
                personalBiz++;
            } else if (!TextUtils.isEmpty(arrcard.get(i).getFax())) {
                if (arrcard.get(i).getFax().equalsIgnoreCase("nativecard")) {
                    ContactDetails card = arrcard.get(i);

                    // A native card borrows its title from the first non-native card in the input.
                    // This changes the card object itself, not a copy.
                    for (int iCount = 0; iCount < arrcard.size(); iCount++) {
                        if (!arrcard.get(iCount).getFax().equalsIgnoreCase("nativecard")) {
                            card.setTitle(arrcard.get(iCount).getTitle());
                            break;
                        }
                    }

                    arrPersonalized.add(nativeCount + personalCount + celibrityCount + professionalCount + personalBiz + 0, card);
                    nativeCount++;
                } else {
                    if (arrcard.get(i).getFax().equalsIgnoreCase("personal")) {
                        arrPersonalized.add(personalCount + celibrityCount + professionalCount + personalBiz + 0, arrcard.get(i));
                        personalCount++;
                    } else {
                        if (arrcard.get(i).getFax().equalsIgnoreCase("personalbiz") || arrcard.get(i).getFax().equalsIgnoreCase("celebrity")) {
                            arrPersonalized.add(celibrityCount + professionalCount + personalBiz + 0, arrcard.get(i));
                            celibrityCount++;
                        } else if (arrcard.get(i).getFax().equalsIgnoreCase("professional")) {
                            arrPersonalized.add(professionalCount + personalBiz + 0, arrcard.get(i));
                            professionalCount++;
                        }
                    }
                }
            }
        }

        // On MyCards, the first personal card is moved to the very top, ahead of the flagged
        // group.
        if (from.equalsIgnoreCase("MyCards")) {
            int index = -1;
            for (int i = 0; i < arrPersonalized.size(); i++) {
                if (arrPersonalized.get(i).getFax().equalsIgnoreCase("personal")) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                ContactDetails personal = arrPersonalized.get(index);
                arrPersonalized.remove(index);
                arrPersonalized.add(0, personal);
            }
        }

        // The result is written back into the argument list, so the caller's list is changed and
        // the same list is returned.
        arrcard.clear();
        arrcard.addAll(arrPersonalized);

        return arrcard;
    }

    /**
     * Used when local storage has no cards. It asks the server for them and stores them through
     * cardsRetryCallback. Without a network, it shows a blocking dialog that leaves the screen.
     */
    private void retryFetch() {
        if (mApp.isNetworkAvailable()) {
            AppUtils.clearCallPrefs(this);
            mLoadingBar.setVisibility(View.VISIBLE);
            mApp.getApiService().postAppData(mPrefs.getString(getString(R.string.pref_device_id),
                    ""),
                    mPrefs.getString(getString(R.string.pref_device_app_id), ""),
                    !from.equals("NotificationRequest") && !from.equals("PendingRequest")
                            ? "getcarddetailsbyparentcardid"
                            : "getallcarddetailsbyparentcardid",
                    buildParentCardJson(), "1.0.6",
                    mPrefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(cardsRetryCallback);
        } else
            showNoConnectionDialog(this);
    }

    /**
     * The dialog can't be dismissed by touching outside or pressing back, so its OK button is the
     * only way out, and that button closes the activity.
     */
    private void showNoConnectionDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_connection);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView button = dialog.findViewById(R.id.button_dialog_connection_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * Builds the request body {"parentcardid": mParentCardId}. A JSONException is printed and the
     * object is returned without the field.
     */
    private String buildParentCardJson() {
        JSONObject parent = new JSONObject();
        try {
            parent.put("parentcardid", mParentCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parent.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read each time the screen becomes visible, using whatever mParentCardId is current by
        // then.
        mPersonalLorraRen = CardDao.getInstance().getPersonalLorraRen(mParentCardId);
    }

    /**
     * Builds {"cardid": cardId}. blockCard passes the parent card id, not a single card's id.
     */
    private String buildCardIdJson(String cardId) {
        JSONObject argobj = new JSONObject();
        try {
            argobj.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return argobj.toString();
    }

    /**
     * Works only when online; offline it does nothing and gives no feedback. On success it records
     * the block, updates corporate groups, sends refresh broadcasts and closes the screen. A
     * response with a flag other than "1" shows the server message in a snackbar.
     */
    public void blockCard() {
        if (mApp.isNetworkAvailable()) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mApp.getApiService().setBlock(mPrefs.getString(getString(R.string.pref_device_id),
                    ""),
                    mPrefs.getString(getString(R.string.pref_device_app_id), ""),
                    "blockcard", buildCardIdJson(mParentCardId), "1.0.6",
                    mPrefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<MessageResponse3>() {
                        @Override
                        public void onResponse(Call<MessageResponse3> call, Response<MessageResponse3> response) {
                            if (mContext == null) {
                                return;
                            }
                            MessageResponse3 resp = response.body();
                            if (response.isSuccessful() && resp != null) {
                                if (TextUtils.isEmpty(resp.getResultFlag()) ||
                                        !resp.getResultFlag().equals("1")) {
                                    AppUtils.showSnackBar(ActivityCardDetail.this, resp.getMessageData().getMessage());
                                } else {
                                    BlockListManager.getInstance().addBlocked(mParentCardId);
                                    AppUtils.showToast(mContext, resp.getMessageData().getMessage());
                                    CorporateGroupStore.getInstance().updateCompaniesOfMember(mParentCardId);
                                    AppUtils.sendBlockUnblockBroadcast(ActivityCardDetail.this);
                                    AppUtils.sendRefreshBroadcasts(ActivityCardDetail.this);

                                    // Each broadcast has its own try block, so an exception in one
                                    // cannot skip the next broadcast or the finish() call.
                                    try {
                                        mApp.getBroadcastManager().sendBroadcast(
                                                new Intent("ACTION_YOU_MAY_KNOW_SAVE")
                                                        .putExtra("YouMayKnow_ParentCardId", mParentCardId));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        mApp.getBroadcastManager().sendBroadcast(new Intent("ACTION_NFC_GPS_REFRESH"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    finish();
                                }
                            }
                            // Reached after both the success and rejection paths, so the progress
                            // bar is hidden even when finish() was just called.
                            if (mLoadingBar != null) mLoadingBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Call<MessageResponse3> call, Throwable t) {
                            if (mContext == null) {
                                return;
                            }

                            if (mLoadingBar != null) mLoadingBar.setVisibility(View.GONE);

                        }
                    });
        }
    }

    public void sendMail(String mailId) {
        // The address is appended to the mailto: URI without encoding, and the chooser lets the
        // user pick a mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailId));
        startActivity(Intent.createChooser(intent, "Send Mail"));
    }

    public void callNumber(String phoneNumber) {
        mPhoneNumberToCall = phoneNumber;
        // From API 23, CALL_PHONE is a runtime permission, so the call waits on the permission
        // flow. Older versions grant it at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            requestCallPermissions();
        } else {
            AppUtils.callNumber(mContext, phoneNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 111 is the request code used by requestCallPermissions. Only the first result,
            // CALL_PHONE, is checked. When it is denied, the number goes to AppUtils.dialNumber
            // instead of AppUtils.callNumber.
            case 111: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.callNumber(mContext, mPhoneNumberToCall);
                } else {
                    AppUtils.dialNumber(mContext, mPhoneNumberToCall);
                }

            }
            break;
        }
    }

    private void requestCallPermissions() {
        // Permission has not been granted and must be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE},
                    111);
            // This check runs right after the request is made, without waiting for the answer. The
            // first time, the preference is false, so only the preference gets set. On later
            // requests where no rationale can be shown, the settings dialog appears alongside the
            // system prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                // no rationale can be shown; if asked before, point to the app settings instead
                if (mPrefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.message_permission_not_granted);
                    alertDialog.setMessage(R.string.message_permission_not_granted_message);
                    alertDialog.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(mContext, mPhoneNumberToCall);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of popping the fragments added by
        // showDetailFragment.
        finish();
    }


    /**
     * Each call creates a new dialog and replaces the reference that the result receivers later
     * dismiss.
     */
    public void showSubmittingDialog() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.message_submitting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * Receives the result of creating or editing a card in CardPreview mode. A non-empty message
     * always means failure and is shown in a snackbar. Success either closes the screen or moves
     * on to the claim or main screen.
     */
    private final BroadcastReceiver brCreateCardWsResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isPersonalCardEdit = intent.getBooleanExtra("bundle_key_is_personal_card_edit", false);
            boolean isPersonalCardCreate = intent.getBooleanExtra("bundle_key_is_personal_card_create", false);
            // Edit-only personal result: on success the preview simply closes.
            if (isPersonalCardEdit && !isPersonalCardCreate) { // Edit Profile
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                String message = intent.getStringExtra("bundle_key_message");
                if (!TextUtils.isEmpty(message)) { // Failure
                    AppUtils.showSnackBar(ActivityCardDetail.this, message, true);
                } else { // Success
                    finish();
                }

            } else if (isPersonalCardCreate) { // Create Profile

                String message = intent.getStringExtra("bundle_key_message");
                if (!TextUtils.isEmpty(message)) // Failure
                {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    AppUtils.showSnackBar(ActivityCardDetail.this, message, true);
                } else { // Success

                    // The verification dialog is shown first; its button clears the claim-at-start
                    // flag and then opens the claim screen.
                    if (intent.getBooleanExtra("bundle_key_is_email_verification", false)) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        AppUtils.showDialog(ActivityCardDetail.this, "", getString(R.string.message_verification_mail), true, true, false, "OK", "",
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onClick(Dialog dialog) {
                                        mPrefs.edit().putBoolean(getString(R.string.pref_is_lorraren_claim_at_start), false).apply();

                                        Intent intent = new Intent(mContext, ActivityClaimLorraRen.class);
                                        intent.putExtra("from", "Register");
                                        // NEW_TASK together with CLEAR_TASK makes the claim screen
                                        // the only activity in the task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, null, null);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // Without email verification, the claim screen opens at once.
                        Intent intentShark = new Intent(mContext, ActivityClaimLorraRen.class);
                        intentShark.putExtra("from", "Register");
                        intentShark.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentShark);
                        finish();
                    }
                }

            } else { // Create or edit of other cards
                // Stored in the field so that the dialog callback below and the options menu can
                // read it.
                isFromRegistration = intent.getBooleanExtra("bundle_key_is_from_registration", false);
                boolean isEditingCard = intent.getBooleanExtra("bundle_key_is_editing_card", false);
                String message = intent.getStringExtra("bundle_key_message");

                if (!TextUtils.isEmpty(message)) { // Failure
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    AppUtils.showSnackBar(ActivityCardDetail.this, message, true);
                } else { // Success in create
                    if (!isEditingCard) {

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        if (intent.getBooleanExtra("bundle_key_is_email_verification", false)) {
                            AppUtils.showDialog(ActivityCardDetail.this, "", getString(R.string.message_verification_mail), true, true, "OK", "",
                                    new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            // During registration the app restarts at MainActivity
                                            // as a fresh task; otherwise GetSystemNotification is
                                            // started and the preview closes.
                                            if (isFromRegistration) {
                                                Intent intent = new Intent(ActivityCardDetail.this, MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                startService(new Intent(ActivityCardDetail.this, GetSystemNotification.class));
                                                finish();
                                            }

                                        }
                                    }, null, null, false);
                        } else {
                            finish();
                        }
                    } else { // success in edit
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        finish();
                    }
                }
            }

        }
    };

    /**
     * Receives professional card create/edit results. The progress dialog is dismissed before
     * anything else, and failures show the message in a snackbar.
     */
    private final BroadcastReceiver brInviteLocationPermission = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            boolean isProfessionalCardEdit = intent.getBooleanExtra("bundle_key_is_professional_card_edit", false);
            boolean isProfessionalCardCreate = intent.getBooleanExtra("bundle_key_is_professional_card_create", false);
            String companyId = intent.getStringExtra("key_companyId");
            String companyName = intent.getStringExtra("key_companyName");
            String message = intent.getStringExtra("bundle_key_message");
            boolean isEmailDomain = intent.getBooleanExtra("key_is_email_domain", false);

            if (!isProfessionalCardEdit) { // create professional
                if (!TextUtils.isEmpty(message)) { // failure
                    AppUtils.showSnackBar(ActivityCardDetail.this, message);
                } else { // success
                    // After a successful create, the invite screen is launched only when the
                    // email-domain flag is set. The preview closes in both cases.
                    if (isProfessionalCardCreate) {
                        // launch invite screen
                        if (isEmailDomain) {
                            ActivityInviteLater.start(ActivityCardDetail.this, companyName, companyId);
                        }
                        finish();
                    } else
                        finish();
                }
            } else { // edit professional
                if (!TextUtils.isEmpty(message)) { // failure
                    AppUtils.showSnackBar(ActivityCardDetail.this, message);
                } else { // success
                    finish();
                }
            }
        }
    };


    /**
     * Saves the server's copy of a card's details off the main thread, then reloads the screen. It
     * holds the activity only through a WeakReference, so a finished activity is not kept alive
     * while the task runs. readCards is the activity's own cards list, not a copy.
     */
    static class SaveCardsTask extends AsyncTask<Void, Void, Void> {

        /**
         * activityRef is weak, and actionType is set in doInBackground and then used to pick the
         * table for deletions.
         */
        private WeakReference<ActivityCardDetail> activityRef;
        private MessageCardsResponse response;
        private String fromScreen, actionType;
        private ArrayList<ContactDetails> readCards;

        SaveCardsTask(ActivityCardDetail activity, MessageCardsResponse response, String fromScreen, ArrayList<ContactDetails> readCards) {
            this.activityRef = new WeakReference<>(activity);
            this.response = response;
            this.fromScreen = fromScreen;
            this.readCards = readCards;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // arrUnknown collects the ids in readCards that the server did not return. For
            // example, local [a, b, c] against server [a, c] gives [b].
            ArrayList<String> arrUnknown = new ArrayList<>();
            boolean isExist;
            int j;
            List<Card> cards = response.getMessageData().getCards();
            for (int i = 0; i < readCards.size(); i++) {
                isExist = false;
                for (j = 0; j < cards.size(); j++) {

                    if (readCards.get(i).getCompanyName().equals(cards.get(j).getCardId())) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist)
                    arrUnknown.add(readCards.get(i).getCompanyName());
            }

            // Each source saves into its own store. Every card is marked as neither a contact nor
            // the user's own card before saving.
            switch (fromScreen) {
                case "WhoHasMyCard":
                    actionType = "whohasmycard";
                    Card cardWHMC = null;
                    for (int i = 0; i < cards.size(); i++) {
                        cardWHMC = cards.get(i);
                        cardWHMC.setIsMyContact("false");
                        cardWHMC.setIsMyCard("false");
                        WhoHasMyCardStore.getInstance().save(cardWHMC);
                    }
                    break;

                case "EmpolyeeDirectory":
                    actionType = "employee";
                    Card cardW = null;
                    for (int i = 0; i < cards.size(); i++) {
                        cardW = cards.get(i);
                        cardW.setIsMyContact("false");
                        cardW.setIsMyCard("false");
                        EmployeeStore.getInstance().saveEmployee(cardW);
                    }

                    break;

                default:
                    actionType = "card";
                    Card card = null;
                    for (int i = 0; i < cards.size(); i++) {
                        card = cards.get(i);
                        card.setIsMyContact("false");
                        card.setIsMyCard("false");
                        MyApplication.getDatabase().saveCard(card);
                    }
                    break;
            }

            // Cards the server no longer returns are deleted from this source's table, and for
            // WhoHasMyCard also from whohasmynumber.
            for (int i = 0; i < arrUnknown.size(); i++) {
                MyApplication.getDatabase().deleteCard(actionType, arrUnknown.get(i));
                if (fromScreen.equalsIgnoreCase("WhoHasMyCard"))
                    MyApplication.getDatabase().deleteCard("whohasmynumber", arrUnknown.get(i));
            }

            // Syncs only the parent id of the first returned card, since all of them belong to the
            // one parent requested.
            if (!cards.isEmpty()) {
                HashSet<String> arrSyncCards = new HashSet<>();
                arrSyncCards.add(cards.get(0).getParentCardId());
                AppUtils.syncMyContactCards(activityRef.get(), arrSyncCards, "false");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.e("carddetail", "onpost execute");
            // onPostExecute runs on the main thread. It reloads only if the activity is still
            // reachable, and the reload adds no new fragment.
            if (activityRef.get() != null)
                activityRef.get().loadCards(false);
        }
    }
}
