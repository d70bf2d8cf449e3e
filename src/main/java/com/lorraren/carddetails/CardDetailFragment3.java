/*
 * Renders one card from the host activity's cards list, picked by the BUNDLE_KEY_POSITION
 * argument, and handles the favourite, follow, share, request, tag, default-card and delete
 * actions for it. onCreateView inflates and binds the views, then onViewCreated reads the
 * arguments and calls populateCard, which reads the card row from CardDao into cardCursor and
 * fills only the sections the viewer may see. String flags held on the ContactDetails item, read
 * through getters such as getZipCode, getLastName, getMiddleName, getWebsite, getFullName and
 * getSalutation, decide the icons, the menu and which network path runs. The callback fields write
 * results back both to cardItem and to detailActivity.cards. onDestroy releases the receivers and
 * the cursor that populateCard opened.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.SimpleMessageResponse2;
import com.lorraren.pojo.StatusMessageResponse;
import com.lorraren.pojo.TextPair;
import com.lorraren.qrcode.ActivityScanQRCode;
import com.lorraren.sharetomultiple.ActivityShareToMultiple;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.RobotoRegular;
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
 * One onClick serves every listener set with "this" in bindViews and populateCard; it tells the
 * views apart by reference or by view id.
 */
public class CardDetailFragment3 extends Fragment implements View.OnClickListener {

    // collections
    public final ArrayList<TextPair> phones = new ArrayList<>();
    /**
     * phones and emails collect (type, value) pairs as the phone and email sections fill: phones
     * takes only the numbers that pass each branch's filter, and emails takes only verified
     * addresses. This class appends to them and never clears them.
     */
    public final ArrayList<TextPair> emails = new ArrayList<>();

    // Context, System
    private Context context;
    /**
     * app and prefs are set in onViewCreated only when getActivity() is non-null; every later
     * network check, broadcast and preference read goes through them.
     */
    private MyApplication app;
    private SharedPreferences prefs;

    // Other UI
    private Dialog tooltipDialog = null;
    /**
     * Created each time the delete dialog's confirm path runs and dismissed in deleteCallback, on
     * both success and failure, while the fragment is still added.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;

    public Toolbar toolbar;
    /**
     * Inflated root kept for view lookups after onCreateView, including the lookup of the
     * toolbar's overflow item view in onOptionsItemSelected.
     */
    private View rootView;

    // cursors
    private Cursor cardCursor;
    /**
     * Shared by the number loops in populateCard; each loop re-queries it and closes it once it
     * has walked the rows.
     */
    private Cursor contactCursor;

    // variables

    private String fromScreen = "", cardId = "", displayName = "";
    /**
     * isToolbarCollapsed is driven by the scroll listener, isMyCard by a "MyCards" origin,
     * isFromNotification by a "NotificationRequest" origin, isShared by getWebsite, and
     * isConnected by FollowingDao; isConnected is read only by showQrScannerIfConnected.
     */
    private boolean isToolbarCollapsed = false, isShared = false, isMyCard = false, isFromNotification = false, isConnected = false;
    /**
     * cardPosition indexes detailActivity.cards; menuResId stays 0 until populateCard picks a
     * popup menu, and 0 hides the overflow item; headerHeight is the measured height of userImage
     * and is the scroll offset at which the toolbar collapses.
     */
    private int cardPosition = 0, menuResId = 0, headerHeight = 0;
    /**
     * Time of the last tap on the add-tag button, in epoch milliseconds, used for the 500 ms
     * debounce in loadTags.
     */
    private long lastClickTime;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Element of detailActivity.cards at cardPosition; the callbacks set their flags on it and on
     * the list entry at the same position.
     */
    private ContactDetails cardItem;

    // Views
    private RelativeLayout mainLayout, tagLayout, detailLayout;
    private LinearLayout addressContainer, phoneContainer, emailContainer, skillContainer, lorraRenContainer, detailBackLayout, publishPrivacyLayout, sendRequestContainer;
    private View lorraRenDivider, skillDivider, dimBackgroundView, leftEdgeView, rightEdgeView, tagsDivider;

    private ImageView userImage, defaultImage, infoButton, favouriteButton, followButton, toolbarImage, addButton, editButton, mutualConnectionButton, shareButton, addTagButton;
    private TextView nameText, titleText, designationText, lorraRenValueText, publishedByText, lmdText, privacyText, cardTypeLabel, skillText, mutualCountText, privacyDescriptionText, junkLabel;

    private Button sendRequestButton, previewEditButton, previewPublishButton;
    private RecyclerView tagRecycler;
    private ScrollView scrollView;
    private LinearLayout aboutCompanyLayout, documentsLayout;
    private RobotoRegular aboutDetailText;
    private View aboutDivider, documentDivider;
    private RecyclerView documentRecycler;

    // Activity Object
    private ActivityCardDetail detailActivity;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so state
     * arrives through getArguments() instead of constructor parameters.
     */
    public CardDetailFragment3() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not route onCreateOptionsMenu and
        // onOptionsItemSelected to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_detail_personalbiz_card_new, container, false);
        // The host must be an ActivityCardDetail: this cast and every read of cards, mParentCardId
        // and the mutual count depend on it.
        detailActivity = (ActivityCardDetail) getActivity();
        // The title is cleared because the card name goes into titleText, which the scroll
        // listener shows only when the toolbar is collapsed.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleText = (TextView) rootView.findViewById(R.id.textview_title);
        mutualCountText = (TextView) rootView.findViewById(R.id.tvMutualCount);
        privacyDescriptionText = (TextView) rootView.findViewById(R.id.tvPrivacyDescription);
        // bindViews must run here, before onViewCreated, because populateCard and
        // updateEdgeVisibility use the fields it assigns.
        bindViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments give the origin screen, the card id and the position in the activity's list;
        // without a bundle, fromScreen and cardId keep "" and cardPosition keeps 0.
        Bundle bundle = getArguments();

        if (bundle != null) {
            fromScreen = bundle.getString("FromFragmentToDetail");
            cardId = bundle.getString("CardId");
            cardPosition = bundle.getInt("BUNDLE_KEY_POSITION");
        }

        if (getActivity() != null) {
            // Settings come from the app's private preferences file named by R.string.pref_name;
            // device ids, token, default card id and the following counter are read from it later.
            prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            app = (MyApplication) getActivity().getApplicationContext();
        }

        context = getActivity();
        // The item must be read before populateCard, which parses its string flags; cardPosition
        // has to be a valid index into detailActivity.cards.
        cardItem = detailActivity.cards.get(cardPosition);
        populateCard();
        // Runs after populateCard and needs only the list size and the position.
        updateEdgeVisibility();
    }

    /**
     * Shows a side edge only where a neighbouring card exists. With 3 cards: position 0 hides the
     * left edge and shows the right (3 - 1 - 0 = 2); position 2 shows the left and hides the
     * right. With a single card both edges are hidden.
     */
    private void updateEdgeVisibility() {
        // Hide the edge on the first/last card
        if (cardPosition == 0) {
            leftEdgeView.setVisibility(View.INVISIBLE);
        } else if (cardPosition >= 1) {
            leftEdgeView.setVisibility(View.VISIBLE);
        }

        if (cardPosition == detailActivity.cards.size() - 1) {
            rightEdgeView.setVisibility(View.INVISIBLE);
        } else if ((detailActivity.cards.size() - 1 - cardPosition) >= 1) {
            rightEdgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view the fragment touches, wires the click listeners and installs the scroll
     * and pre-draw observers; it holds no card data.
     */
    private void bindViews() {

        dimBackgroundView = rootView.findViewById(R.id.viewDimBg);
        defaultImage = (ImageView) rootView.findViewById(R.id.iv_default);
        aboutCompanyLayout = (LinearLayout) rootView.findViewById(R.id.linear_about_company);
        aboutDetailText = (RobotoRegular) rootView.findViewById(R.id.tvAboutDetail);
        aboutDivider = rootView.findViewById(R.id.viewAboutDevider);
        documentsLayout = (LinearLayout) rootView.findViewById(R.id.linear_documents);
        documentDivider = rootView.findViewById(R.id.viewDocumentDevider);
        documentRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_image_doc_preview);
        // A one-span grid turned horizontal lays the document previews out in a single row that
        // scrolls sideways.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        documentRecycler.setLayoutManager(manager);

        // views - back,edit, add, share, more, name etc.
        designationText = (TextView) rootView.findViewById(R.id.textview_designation_dept_company);
        leftEdgeView = rootView.findViewById(R.id.viewLeftEdge);
        rightEdgeView = rootView.findViewById(R.id.viewRightEdge);
        addButton = (ImageView) rootView.findViewById(R.id.iv_add);
        editButton = (ImageView) rootView.findViewById(R.id.iv_edit);
        toolbarImage = (ImageView) rootView.findViewById(R.id.toolbar_image);
        addTagButton = (ImageView) rootView.findViewById(R.id.tv_add_new_tag);
        tagLayout = (RelativeLayout) rootView.findViewById(R.id.relative_tag_main);
        tagsDivider = rootView.findViewById(R.id.view_tags_divider);
        tagRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_tag);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_detail);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        infoButton = (ImageView) rootView.findViewById(R.id.iv_info);
        favouriteButton = (ImageView) rootView.findViewById(R.id.iv_favourite);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share);
        mutualConnectionButton = (ImageView) rootView.findViewById(R.id.ivMutualConnection);
        followButton = (ImageView) rootView.findViewById(R.id.iv_follow);
        detailBackLayout = (LinearLayout) rootView.findViewById(R.id.detail_back);


        // Clicks init
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        mutualConnectionButton.setOnClickListener(this);
        defaultImage.setOnClickListener(this);
        detailBackLayout.setOnClickListener(this);

        infoButton = (ImageView) rootView.findViewById(R.id.iv_info);

        // init basic info views
        detailLayout = (RelativeLayout) rootView.findViewById(R.id.linear_detail);
        userImage = (ImageView) rootView.findViewById(R.id.user_image_round);
        nameText = (TextView) rootView.findViewById(R.id.textview_name_value);
        junkLabel = (TextView) rootView.findViewById(R.id.textview_junk);

        // init phone container
        phoneContainer = (LinearLayout) rootView.findViewById(R.id.ll_secondary_phone);

        // init email container
        emailContainer = (LinearLayout) rootView.findViewById(R.id.ll_emails);

        // init address container
        addressContainer = (LinearLayout) rootView.findViewById(R.id.ll_personal_address);


        // Init skill views
        skillContainer = (LinearLayout) rootView.findViewById(R.id.linear_skill_main);
        skillText = (TextView) rootView.findViewById(R.id.textview_skill_value);
        skillDivider = rootView.findViewById(R.id.view_skill_divider);

        // init lorraren views
        lorraRenContainer = (LinearLayout) rootView.findViewById(R.id.linear_lorraren_main);
        lorraRenValueText = (TextView) rootView.findViewById(R.id.textview_lorraren_value);
        cardTypeLabel = (TextView) rootView.findViewById(R.id.cardTypeLabel);
        lorraRenDivider = rootView.findViewById(R.id.view_lorraren_divider);

        publishPrivacyLayout = (LinearLayout) rootView.findViewById(R.id.linear_publish_lmd_privacy);
        publishedByText = (TextView) rootView.findViewById(R.id.textview_publishby_value);
        lmdText = (TextView) rootView.findViewById(R.id.textview_lmd_value);
        privacyText = (TextView) rootView.findViewById(R.id.textview_privacy_value);
        sendRequestContainer = (LinearLayout) rootView.findViewById(R.id.linear_send_request_main);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.relative_main);
        sendRequestButton = (Button) rootView.findViewById(R.id.btn_send_request);
        previewEditButton = (Button) rootView.findViewById(R.id.btnPreviewEdit);
        previewPublishButton = (Button) rootView.findViewById(R.id.btnPreviewPublish);

        previewPublishButton.setOnClickListener(this);
        previewEditButton.setOnClickListener(this);

        // Kept as a local, so onClick matches it by view id instead of by field reference.
        final ImageView ivHome = (ImageView) rootView.findViewById(R.id.iv_home);
        ivHome.setOnClickListener(this);

        // Init toolbar
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView.getScrollY() >= headerHeight) {
                    if (!isToolbarCollapsed) {
                        isToolbarCollapsed = true;
                        toolbarImage.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        cardTypeLabel.setVisibility(View.GONE);
                    }
                } else {
                    if (isToolbarCollapsed) {
                        isToolbarCollapsed = false;
                        toolbarImage.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.GONE);
                        cardTypeLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The listener removes itself on the first pre-draw, so the header height is measured
        // once, after layout; returning true lets that frame draw.
        userImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                userImage.getViewTreeObserver().removeOnPreDrawListener(this);
                headerHeight = userImage.getMeasuredHeight();
                return true;
            }
        });


    }

    /**
     * Fills the card screen. A cardCursor without a first row leaves the views as inflated.
     * Otherwise it loads the images, picks the popup menu and sets the name, then either shows a
     * limited card with the request button or fills every section; the heavier sections are posted
     * to their views' queues. Own cards get the add and edit buttons instead of favourite and
     * follow.
     */
    private void populateCard() {

        // Preview mode shows the publish and edit buttons; the card type label set here can still
        // be replaced by the celebrity label just below.
        if (fromScreen.equalsIgnoreCase("CardPreview")) {
            previewPublishButton.setVisibility(View.VISIBLE);
            previewEditButton.setVisibility(View.VISIBLE);
            cardTypeLabel.setText("Business Card Preview");
        }

        // Initial mutual count from the host activity; mutualCountReceiver refreshes it when the
        // activity's count changes.
        mutualCountText.setText(detailActivity.mutulFriendCount);
        // getFax holds the card type: "celebrity" here, and "personal" picks the personal editor
        // in onClick.
        if (cardItem.getFax().equalsIgnoreCase("celebrity")) {
            cardTypeLabel.setText("Celebrity Card");
        }

        // getZipCode holds the flag that requestCallback sets to "true" once saveToContacts
        // succeeds. parseBoolean gives true only for "true" in any case, so null or any other text
        // reads as false.
        boolean zipCodeBoolean = Boolean.parseBoolean(cardItem.getZipCode());
        // Favourite and follow icons reflect the card's flags only for saved cards the user does
        // not own; otherwise the layout's default icons stay.
        if (!fromScreen.equals("MyCards") && zipCodeBoolean) {
            boolean lastname = Boolean.parseBoolean(cardItem.getLastName());
            setFavouriteIcon(lastname);
            boolean middlename = Boolean.parseBoolean(cardItem.getMiddleName());
            setFollowIcon(middlename);
        }


        // Kept open in a field because the menu's save action and the share button read it later;
        // onDestroy closes it.
        cardCursor = CardDao.getInstance().getCardCursor(cardId, fromScreen);
        if (cardCursor != null) {
            if (cardCursor.moveToFirst()) {

                if (fromScreen.equalsIgnoreCase("MyCards")) {
                    isMyCard = true;
                    mutualCountText.setVisibility(View.GONE);
                }

                // isdisplayjunk must hold integer text; 1 shows the junk label, and for the user's
                // own card the label gets the my-card wording.
                if (Integer.parseInt(cardCursor.getString(cardCursor.getColumnIndex("isdisplayjunk"))) == 1) {
                    if (isMyCard && getActivity() != null)
                        junkLabel.setText(getActivity().getResources().getString(R.string.text_reported_junk_detail_my_card));
                    junkLabel.setVisibility(View.VISIBLE);
                }

                if (fromScreen.equalsIgnoreCase("NotificationRequest")) {
                    isFromNotification = true;
                }

                // isShared, isFrozen and connectionStatus come from getWebsite, getSalutation and
                // getFullName. saveCallback sets getSalutation to "true" after a request is sent
                // and revokeCallback sets it back to "false", so isFrozen marks a pending request;
                // unshareCallback resets getFullName to "false".
                isShared = Boolean.parseBoolean(cardItem.getWebsite());
                final boolean isFrozen = Boolean.parseBoolean(cardItem.getSalutation());
                final boolean connectionStatus = Boolean.parseBoolean(cardItem.getFullName());

                int iamgeDrawable;

                // Placeholder by title: "mr." gives the male drawable, "mrs." or "ms." the female
                // one, and anything else the generic photo. Calling equalsIgnoreCase on the
                // literal also copes with a null title.
                if ("mr.".equalsIgnoreCase(cardItem.getTitle())) {
                    iamgeDrawable = R.drawable.ic_detail_placeholder_male;
                } else if ("mrs.".equalsIgnoreCase(cardItem.getTitle())
                        || "ms.".equalsIgnoreCase(cardItem.getTitle())) {
                    iamgeDrawable = R.drawable.ic_detail_placeholder_female;
                } else {
                    iamgeDrawable = R.drawable.profile_photo_big;
                }

                int toolbarImageDrawable;
                if ("mr.".equalsIgnoreCase(cardItem.getTitle())) {
                    toolbarImageDrawable = R.drawable.profile_male_round_small;
                } else if ("mrs.".equalsIgnoreCase(cardItem.getTitle())
                        || "ms.".equalsIgnoreCase(cardItem.getTitle())) {
                    toolbarImageDrawable = R.drawable.profile_female_round_small;
                } else {
                    toolbarImageDrawable = R.drawable.profile_photo;
                }

                // In preview, a picture value containing "/" is used as it is for both images;
                // otherwise the value is appended to the server's full-size and thumbnail image
                // paths. An empty picture value leaves both URLs empty.
                String imageUrl = "", thumbUrl = "";
                String pictureUrl = cardCursor.getString(cardCursor.getColumnIndex("pictureurl"));
                if (!TextUtils.isEmpty(pictureUrl)) {
                    if (fromScreen.equalsIgnoreCase("CardPreview")
                            && pictureUrl.contains("/")) {
                        imageUrl = pictureUrl;
                        thumbUrl = imageUrl;
                    } else {
                        imageUrl = new StringBuilder()
                                .append("https://cardapp.example/assets/dp/")
                                .append(pictureUrl).toString();
                        thumbUrl = new StringBuilder()
                                .append("https://cardapp.example/assets/dp/thumb/")
                                .append(pictureUrl).toString();
                    }
                }

                // Preview images skip both the disk cache and the memory cache, so a picture just
                // changed under the same name is fetched again; other screens cache the fetched
                // source data on disk.
                final DiskCacheStrategy diskCacheStrategy;
                if (!fromScreen.equalsIgnoreCase("CardPreview")) {
                    diskCacheStrategy = DiskCacheStrategy.DATA;
                } else {
                    diskCacheStrategy = DiskCacheStrategy.NONE;
                }

                final boolean skipMemoryCache = fromScreen.equalsIgnoreCase("CardPreview");

                final RequestOptions mainImageRequestOptions = new RequestOptions()
                        .diskCacheStrategy(diskCacheStrategy)
                        .placeholder(iamgeDrawable)
                        .error(iamgeDrawable)
                        .skipMemoryCache(skipMemoryCache)
                        .centerCrop();

                // The large header image uses the title-based placeholder for both loading and
                // error, center-cropped.
                Glide.with(context)
                        .load(imageUrl)
                        .apply(mainImageRequestOptions)
                        .into(userImage);

                // The collapsed-toolbar image loads the thumbnail with the small round placeholder
                // and a circle crop, using the same caching rules.
                final RequestOptions toolbarImageRequestOptions = new RequestOptions()
                        .diskCacheStrategy(diskCacheStrategy)
                        .placeholder(toolbarImageDrawable)
                        .error(toolbarImageDrawable)
                        .skipMemoryCache(skipMemoryCache)
                        .centerCrop()
                        .circleCrop();

                Glide.with(context)
                        .load(thumbUrl)
                        .apply(toolbarImageRequestOptions)
                        .into(toolbarImage);


                // Menu choice: own card gives share/delete; otherwise && binds tighter than ||, so
                // the share/block menu needs isShared, or a connection not opened from a
                // notification. For example, connected but opened from a notification, and not
                // shared, gives the report menu.
                if (isMyCard) {
                    menuResId = R.menu.menu_card_detail_share_delete;
                } else {
                    if (isShared || connectionStatus && !isFromNotification) {
                        menuResId = R.menu.menu_card_detail_share_block;
                    } else {
                        menuResId = R.menu.menu_card_detail_report;
                    }
                }

                // Full name joins first, middle and last name with spaces, title-cases it and
                // turns each double space into one. A missing middle name gives "ann  lee", which
                // becomes "Ann Lee".
                final String titledName = AppUtils.toTitleCase(
                        (cardCursor.getString(cardCursor.getColumnIndex("name"))
                                + " " + cardCursor.getString(cardCursor.getColumnIndex("middlename"))
                                + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")))).replaceAll(" {2}", " ");

                // Short name without the middle name; it goes to the phone views and to the
                // mutual-friends screen.
                displayName = AppUtils.toTitleCase(
                        (cardCursor.getString(cardCursor.getColumnIndex("name"))
                                + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")))).replaceAll(" {2}", " ");
                nameText.setText(titledName);
                titleText.setText(titledName);

                // getSource is shown with commas turned into separators: "Manager,Sales" becomes
                // "Manager | Sales"; an empty value hides the line.
                if (!TextUtils.isEmpty(cardItem.getSource())) {
                    designationText.setText(cardItem.getSource().replaceAll(",", " | "));
                } else {
                    designationText.setVisibility(View.GONE);
                }

                // Registered once a card row exists, so localBroadcastManager is non-null exactly
                // when onDestroy has receivers to unregister.
                localBroadcastManager = app.getBroadcastManager();
                localBroadcastManager.registerReceiver(mutualCountReceiver,
                        new IntentFilter(getString(R.string.mReceiverMutulCountViewUpdate)));

                // This branch covers a card the user can't fully see: not theirs, not shared, not
                // connected and not opened from a notification request. Only some phone numbers
                // and the request button are shown here. About, documents, emails, addresses,
                // skills and the LorraRen block are filled only in the else branch below.
                if (!isMyCard && !isShared && !connectionStatus && !isFromNotification) {
                    // Opened from the who-has-my-card list, only numbers marked primary are shown,
                    // with no check against the phone's contacts.
                    if (fromScreen.equalsIgnoreCase("WhoHasMyCard")) {
                        contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromScreen);
                        if (contactCursor != null) {
                            if (contactCursor.moveToFirst()) {
                                do {
                                    if (contactCursor.getString(contactCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")) {
                                        TextPair textPair = new TextPair();
                                        textPair.setSecond((contactCursor.getString(contactCursor.getColumnIndex("number"))));
                                        textPair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                        phones.add(textPair);
                                        phoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImage, fromScreen, isMyCard, dimBackgroundView));
                                    }
                                } while (contactCursor.moveToNext());
                                contactCursor.close();
                            }
                        }
                    } else {
                        // Other limited views get tag updates, show tags for saved cards, and list
                        // only verified numbers that CardDao also finds among the phone's own
                        // contacts (countNativeNumber above 0).
                        localBroadcastManager.registerReceiver(tagUpdateReceiver,
                                new IntentFilter(getString(R.string.broadcastTagUpdate)));

                        if (zipCodeBoolean) {
                            loadTags();
                        }

                        contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromScreen);
                        if (contactCursor != null) {
                            if (contactCursor.moveToFirst()) {
                                do {
                                    if (contactCursor.getString(contactCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {

                                        if (CardDao.getInstance().countNativeNumber(contactCursor.getString(contactCursor.getColumnIndex("number"))) > 0) {
                                            phoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImage, fromScreen, isMyCard, dimBackgroundView));
                                            TextPair textPair = new TextPair();
                                            textPair.setSecond((contactCursor.getString(contactCursor.getColumnIndex("number"))));
                                            textPair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                            phones.add(textPair);
                                        }
                                    }
                                } while (contactCursor.moveToNext());
                                contactCursor.close();
                            }
                        }
                    }
                    // show request only when user has not shared card, connected card
                    sendRequestContainer.setVisibility(View.VISIBLE);
                    sendRequestButton.setOnClickListener(this);
                    if (isFrozen) {
                        sendRequestButton.setText(R.string.button_request_sent);
                        sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                        privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));
                    }
                } else {

                    // The full view registers the tag receiver too, so both branches leave
                    // tagUpdateReceiver registered for onDestroy to remove.
                    localBroadcastManager.registerReceiver(tagUpdateReceiver,
                            new IntentFilter(getString(R.string.broadcastTagUpdate)));

                    // Tags show only on cards the user does not own and has saved.
                    if (!isMyCard && zipCodeBoolean) {
                        loadTags();
                    }

                    // Load about me and documents data, posted for fast initial display
                    aboutCompanyLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cardCursor == null || cardCursor.isClosed()) {
                                cardCursor = CardDao.getInstance().getCardCursor(cardId, fromScreen);
                            }
                            if (cardCursor != null && cardCursor.moveToFirst()) {
                                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("aboutyourbusiness")))) {
                                    aboutCompanyLayout.setVisibility(View.VISIBLE);
                                    aboutDivider.setVisibility(View.VISIBLE);
                                    aboutDetailText.setText(cardCursor.getString(cardCursor.getColumnIndex("aboutyourbusiness")));
                                }
                            }
                        }
                    });

                    // The boolean passed to getPortfolio is true only in preview; documents appear
                    // only when the list has entries.
                    ArrayList<ItemState> portfolioList;
                    if (fromScreen.equalsIgnoreCase("CardPreview")) {
                        portfolioList = CardDao.getInstance().getPortfolio(cardId, true);
                    } else {
                        portfolioList = CardDao.getInstance().getPortfolio(cardId, false);
                    }

                    if (portfolioList.size() > 0) {
                        documentsLayout.setVisibility(View.VISIBLE);
                        documentDivider.setVisibility(View.VISIBLE);
                        documentRecycler.setAdapter(new PreviewAdapter(portfolioList, getActivity()));
                    }


                    // Verified numbers go into phones and get the normal view; unverified numbers
                    // are shown only on the user's own card or in preview, and are left out of
                    // phones. The getActivity() check skips the work if the fragment was detached
                    // before the post ran.
                    phoneContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromScreen);
                                if (contactCursor != null) {
                                    if (contactCursor.moveToFirst()) {
                                        do {
                                            if (contactCursor.getString(contactCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {

                                                TextPair textPair = new TextPair();
                                                textPair.setSecond((contactCursor.getString(contactCursor.getColumnIndex("number"))));
                                                textPair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                                phones.add(textPair);
                                                phoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImage, fromScreen, isMyCard, dimBackgroundView));

                                            } else if (isMyCard || fromScreen.equalsIgnoreCase("CardPreview")) {
                                                phoneContainer.addView(AppUtils.createUnverifiedPhoneView(getActivity(), contactCursor, displayName, userImage, fromScreen, isMyCard, dimBackgroundView));
                                            }
                                        } while (contactCursor.moveToNext());
                                        contactCursor.close();
                                    }
                                }
                            }
                        }
                    });

                    // Every email row is shown, verified or not; only verified ones go into
                    // emails, with the type title-cased and cut to its first word, so "work email"
                    // is stored as "Work".
                    emailContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, fromScreen);
                                if (emailCursor != null) {
                                    if (emailCursor.moveToFirst()) {
                                        do {
                                            if (emailCursor.getString(emailCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {

                                                TextPair textPair = new TextPair();
                                                textPair.setSecond((emailCursor.getString(emailCursor.getColumnIndex("email"))));
                                                textPair.setFirst(AppUtils.toTitleCase(emailCursor.getString(emailCursor.getColumnIndex("emailType"))).split(" ")[0]);
                                                emails.add(textPair);

                                                emailContainer.addView(AppUtils.createEmailView(getActivity(), emailCursor, fromScreen, isMyCard));
                                            } else {
                                                emailContainer.addView(AppUtils.createUnverifiedEmailView(getActivity(), emailCursor, fromScreen, isMyCard));
                                            }
                                        } while (emailCursor.moveToNext());
                                        emailCursor.close();
                                    }
                                }
                            }
                        }
                    });

                    // Get company and office name
                    final String companyName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname"))) ? cardCursor.getString(cardCursor.getColumnIndex("companyname")) : "";

                    final String officeName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("officeName"))) ? cardCursor.getString(cardCursor.getColumnIndex("officeName")) : "";

                    // Each address row gets a full address view; only the row at position 0 is
                    // built with the true flag.
                    addressContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Cursor officeCursor = CardDao.getInstance().getAddressCursor(cardId, fromScreen);
                                if (officeCursor != null) {
                                    if (officeCursor.moveToFirst()) {
                                        do {
                                            if (officeCursor.getPosition() == 0) {
                                                addressContainer.addView(AppUtils.createFullAddressView(getActivity(), officeCursor, companyName, officeName, true));

                                            } else {
                                                addressContainer.addView(AppUtils.createFullAddressView(getActivity(), officeCursor, companyName, officeName, false));
                                            }

                                        } while (officeCursor.moveToNext());
                                        officeCursor.close();
                                    }
                                }
                            }
                        }
                    });

                    // show skill text
                    if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("skills")))) {
                        skillContainer.setVisibility(View.VISIBLE);
                        skillDivider.setVisibility(View.VISIBLE);
                        skillText.setText(cardCursor.getString(cardCursor.getColumnIndex("skills")));
                    }

                    // set lorraRen
                    if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("lorraren")))) {
                        lorraRenContainer.setVisibility(View.VISIBLE);
                        // The LorraRen is shown upper-cased with a "~" prefix. For example, "abc12"
                        // is shown as "~ABC12".
                        lorraRenValueText.setText("~" + cardCursor.getString(cardCursor.getColumnIndex("lorraren")).toUpperCase());
                    }

                    // toggle publish block
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (lorraRenDivider.getVisibility() == View.GONE) {
                                lorraRenDivider.setVisibility(View.VISIBLE);
                                publishPrivacyLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollBy(500, 500);
                                    }
                                }, 300);
                            } else {
                                lorraRenDivider.setVisibility(View.GONE);
                                publishPrivacyLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Published-by uses first and last name only, title-cased, without the
                    // double-space clean-up used for the header name.
                    publishedByText.setText(AppUtils.toTitleCase((cardCursor.getString(cardCursor.getColumnIndex("name"))
                            + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")))));

                    // Last-modified date is shown as relative time; it is read in a posted
                    // runnable with the same cursor re-query guard as the about section.
                    lmdText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cardCursor == null || cardCursor.isClosed()) {
                                cardCursor = CardDao.getInstance().getCardCursor(cardId, fromScreen);
                            }
                            if (cardCursor != null && cardCursor.moveToFirst()) {
                                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate")))) {
                                    lmdText.setText(AppUtils.prettyTimeAgo(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate"))));
                                }
                            }
                        }
                    });

                    // A visibility value of "true" in any case shows Public and any other
                    // non-empty value shows Private; an empty value leaves the layout text.
                    if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("visibility")))) {
                        String visibility = cardCursor.getString(cardCursor.getColumnIndex("visibility"));
                        privacyText.setText(visibility.equalsIgnoreCase("true") ? "Public" : "Private");
                    }

                    if (!isMyCard) {
                        // Read only for other people's cards; it gates the QR scanner shown after
                        // favouriting.
                        isConnected = FollowingDao.getInstance().isFollowing(cardId);
                    }
                }

                // Own cards swap favourite and follow for the add and edit buttons.
                if (isMyCard) {
                    favouriteButton.setVisibility(View.GONE);
                    followButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered together with localBroadcastManager in populateCard, so a
        // null manager means there is nothing to unregister.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(tagUpdateReceiver);
            localBroadcastManager.unregisterReceiver(mutualCountReceiver);
        }
        if (cardCursor != null) {
            cardCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Opens the QR scanner only when the host asked for it (mShowQR), this card is the host's
     * mCardId, and the user follows the card; favouriteCallback calls it after a successful
     * favourite.
     */
    private void showQrScannerIfConnected() {
        if (detailActivity.mShowQR && detailActivity.mCardId.equalsIgnoreCase(cardId) && isConnected) {
            Intent intent = new Intent(getActivity(), ActivityScanQRCode.class);
            intent.putExtra("proscheme_code", detailActivity.mProSchemeCode)
                    .putExtra("rating_required", detailActivity.mIsRatingRequired);

            startActivity(intent);
        }
    }

    /**
     * The menu is cleared and inflated again on each call, so items do not pile up; the overflow
     * item shows only once populateCard has chosen menuResId.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        setUserVisibleHint(true);

        if (getActivity() != null) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menu.clear();

            menuInflater.inflate(R.menu.menu_actionbar_personalbizcard, menu);
            if (menuResId == 0) {
                menu.findItem(R.id.menu_actionbar_personalbizcard_more).setVisible(false);
            } else {
                menu.findItem(R.id.menu_actionbar_personalbizcard_more).setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a popup from menuResId, anchored on the toolbar's overflow item view, then trims it
     * for the current card before showing it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_actionbar_personalbizcard_more) {
            View menuItemView = rootView.findViewById(R.id.menu_actionbar_personalbizcard_more);
            PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);

            popupMenu.inflate(menuResId);

            // If this own card is already the default, the set-default item is replaced by a plain
            // "Default card" item; that item has no case in the switch, so tapping it only closes
            // the menu.
            if (isMyCard) {
                String defaultCardId = prefs.getString(getString(R.string.pref_default_cardid), "");
                if (!TextUtils.isEmpty(defaultCardId) && defaultCardId.equalsIgnoreCase(cardId)) {
                    popupMenu.getMenu().removeItem(R.id.action_set_default);
                    popupMenu.getMenu().add("Default card");
                }
            }

            // Hide save contact for own card or when a verified number is already in the contacts
            if (isMyCard || hasVerifiedPhone()) {
                popupMenu.getMenu().removeItem(R.id.action_save_user);
            }

            // Unshare is offered only for other people's cards that are not shared, such as
            // connected ones.
            if (isMyCard || isShared) {
                popupMenu.getMenu().removeItem(R.id.action_unshare_card);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // In preview every popup action is ignored.
                    if (fromScreen.equalsIgnoreCase("CardPreview")) {
                        return true;
                    }

                    switch (item.getItemId()) {
                        case R.id.action_block_user:
                            // Blocking needs the network; the dialog names the contact found for
                            // the host's parent card id when there is one, and the block button
                            // hands off to the host's blockCard.
                            if (app.isNetworkAvailable()) {

                                String blockContactName = ContactListQuery.getInstance().getContactName(detailActivity.mParentCardId);
                                String blockContactMessage = "";
                                if (!TextUtils.isEmpty(blockContactName)) {
                                    if (getActivity() != null) {
                                        blockContactMessage = String.format(getActivity().getResources().getString(R.string.dialog_message_block_with_name), AppUtils.toTitleCase(blockContactName));
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        blockContactMessage = getActivity().getResources().getString(R.string.dialog_message_block);
                                    }
                                }

                                AppUtils.showDialog((AppCompatActivity) getActivity(), getActivity().getString(R.string.block_contact_title),
                                        blockContactMessage, true, false,
                                        getActivity().getString(R.string.text_cancel), getActivity().getString(R.string.block),
                                        new DialogHelper.DialogCallback() {
                                            @Override
                                            public void onClick(Dialog dialog) {
                                                dialog.cancel();
                                            }
                                        }, new DialogHelper.ButtonClickListener() {
                                            @Override
                                            public void onClick(Dialog parentDialog) {
                                                ((ActivityCardDetail) getActivity()).blockCard();
                                            }
                                        }, null);
                            } else
                                app.showNoConnectionDialog(getActivity());
                            break;
                        case R.id.action_set_default:
                            // Uses the same server call as the default-image tap, with card type
                            // "personalbiz".
                            setDefaultCard(cardId, "personalbiz");
                            break;
                        case R.id.action_delete:
                            if (app.isNetworkAvailable())
                                showDeleteDialog();
                            else
                                app.showNoConnectionDialog(context);
                            break;
                        // Save and unshare are delegated to the parent CardDetailFragment and do
                        // nothing when this fragment has no parent fragment.
                        case R.id.action_save_user:
                            if (getParentFragment() != null) {
                                ((CardDetailFragment) getParentFragment()).saveContact(cardCursor);
                            }
                            break;
                        // The report-junk item goes through shareCard, which calls
                        // AppUtils.reportSpam for this card when online.
                        case R.id.action_report_junk:
                            shareCard(cardId);
                            break;
                        case R.id.action_unshare_card:
                            if (getParentFragment() != null) {
                                ((CardDetailFragment) getParentFragment()).unshareCard(cardId, unshareCallback);
                            }
                            break;
                    }
                    return true;
                }
            });

            // The popup is shown only while the fragment is attached and the activity is not
            // finishing.
            if (getActivity() != null && isAdded() && !getActivity().isFinishing())
                popupMenu.show();
        }

        // The super result is returned even after the overflow item is handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true at the first row that is verified and whose number exists among the phone's
     * contacts; a null or empty cursor gives false. It drives hiding of the save-contact item.
     */
    private boolean hasVerifiedPhone() {
        Cursor phoneCursor = CardDao.getInstance().getNumbersCursor(cardId, fromScreen);
        if (phoneCursor != null) {
            if (phoneCursor.moveToFirst()) {
                do {
                    if (phoneCursor.getString(phoneCursor.getColumnIndex("isverified")).equalsIgnoreCase("true") &&
                            CardDao.getInstance().countNativeNumber(phoneCursor.getString(phoneCursor.getColumnIndex("number"))) > 0) {
                        return true;
                    }
                } while (phoneCursor.moveToNext());
            }
        }
        return false;
    }

    /**
     * Dispatches all clicks bound to this fragment; most actions check the network first and show
     * the no-connection dialog when it is down.
     */
    @Override
    public void onClick(View v) {

        // The request button's current text is its state. The save-card label saves first, and
        // requestCallback's default case then refreshes. The send-request text opens the message
        // tooltip. Any other text, the request-sent state, resets the button at once and revokes;
        // revokeCallback restores the sent state if the revoke fails.
        if (v == sendRequestButton) {
            if (getActivity() != null) {
                if (app.isNetworkAvailable()) {
                    // Show save contact dialog, if not friends else show request
                    if (sendRequestButton.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.save_card_label))) {
                        progressBar.setVisibility(View.VISIBLE);
                        AppUtils.saveToContacts(context, "", requestCallback);
                    } else if (sendRequestButton.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.send_request))) {
                        showRequestTooltip(v);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        sendRequestButton.setText(R.string.send_request);
                        sendRequestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                        privacyDescriptionText.setText(context.getResources().getString(R.string.private_access));
                        AppUtils.revokeShareCard(context, cardItem.getCompanyName(), revokeCallback);
                    }
                } else {
                    app.showNoConnectionDialog(getActivity());
                }
            }

        } else if (v == favouriteButton) {
            if (!fromScreen.equalsIgnoreCase("CardPreview")) {
                if (getActivity() != null) {

                    if (fromScreen.equalsIgnoreCase("CardPreview")) {
                        boolean fav = Boolean.parseBoolean(cardItem.getLastName());
                        setFavouriteIcon(!fav);
                        cardItem.setLastName("" + !fav);
                    } else {
                        if (app.isNetworkAvailable()) {
                            if (cardItem.getWebsite().equals("true") || cardItem.getFullName().equals("true") || !TextUtils.isEmpty(cardItem.getFirstName())) {

                                AppUtils.syncFavourites(getActivity());

                                if (!Boolean.parseBoolean(cardItem.getZipCode())) {
                                    AppUtils.saveToContacts(context, "favourite", requestCallback);
                                } else {
                                    toggleFavourite();
                                }

                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                            }
                        } else {
                            if (cardItem.getWebsite().equals("true") || cardItem.getFullName().equals("true") || !TextUtils.isEmpty(cardItem.getFirstName())) {
                                if (Boolean.parseBoolean(cardItem.getZipCode())) {

                                    boolean fav = Boolean.parseBoolean(cardItem.getLastName());
                                    setFavouriteIcon(!fav);
                                    int add = fav ? 0 : 1;

                                    CardDao.getInstance().updateFavouriteOrFollow(1, cardItem.getCompanyName(),
                                            CardDao.getInstance().getParentCardId(cardItem.getCompanyName()), add);
                                    cardItem.setLastName("" + !fav);

                                    AppUtils.sendRefreshBroadcasts(getActivity());
                                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources()
                                            .getString(R.string.broadcastFavFollowDone))
                                            .putExtra("cardid", cardItem.getCompanyName()));
                                } else {
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                                }
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                            }
                        }
                    }
                }
            }
        } else if (v == addButton) {
            // Opens the add-card screen for a new card of the user's own.
            startActivity(new Intent(getActivity(), ActivityEmailVerificationCards.class));
        } else if (v == editButton) {
            // getCompanyName is passed as the card id, as it is throughout this class; a
            // "personal" card type opens the personal editor and any other type the business
            // editor.
            if (cardItem.getFax().equalsIgnoreCase("personal")) {
                startActivity(new Intent(getActivity(), ActivityEditPersonalCard.class).putExtra("key_is_edit", true).putExtra("CardId", cardItem.getCompanyName()));
            } else {
                startActivity(new Intent(getActivity(), ActivityAddBizCard.class).putExtra("key_is_edit", true).putExtra("CardId", cardItem.getCompanyName()));
            }
        } else if (v == followButton) {
            if (!fromScreen.equalsIgnoreCase("CardPreview")) {
                if (getActivity() != null) {

                    if (fromScreen.equalsIgnoreCase("CardPreview")) {
                        boolean isFollow = Boolean.parseBoolean(cardItem.getMiddleName());
                        setFollowIcon(!isFollow);
                        cardItem.setMiddleName("" + !isFollow);
                    } else {
                        if (app.isNetworkAvailable()) {
                            AppUtils.syncFollowing(getActivity());
                            if (cardItem.getWebsite().equals("true") || cardItem.getFullName().equals("true") || !TextUtils.isEmpty(cardItem.getFirstName())) {
                                if (!Boolean.parseBoolean(cardItem.getZipCode())) {
                                    AppUtils.saveToContacts(context, "follow", requestCallback);
                                } else {
                                    toggleFollow();
                                }
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            }
                        } else {
                            if (cardItem.getWebsite().equals("true") || cardItem.getFullName().equals("true") || !TextUtils.isEmpty(cardItem.getFirstName())) {
                                if (Boolean.parseBoolean(cardItem.getZipCode())) {

                                    AppUtils.sendFollowingBroadcast(getActivity());

                                    boolean isFollow = Boolean.parseBoolean(cardItem.getMiddleName());
                                    setFollowIcon(!isFollow);
                                    int add = isFollow ? 0 : 1;

                                    if (add == 1) {
                                        // increase following count
                                        prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter)
                                                , prefs.getInt(getString(R.string.pref_following_counter), 0) + 1).apply();
                                    } else {
                                        prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter)
                                                , prefs.getInt(getString(R.string.pref_following_counter), 0) - 1).apply();
                                    }

                                    CardDao.getInstance().updateFavouriteOrFollow(2, cardItem.getCompanyName(),
                                            CardDao.getInstance().getParentCardId(cardItem.getCompanyName()), add);
                                    cardItem.setMiddleName("" + !isFollow);

                                    AppUtils.sendRefreshBroadcasts(getActivity());
                                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources()
                                            .getString(R.string.broadcastFavFollowDone))
                                            .putExtra("cardid", cardItem.getCompanyName()));
                                } else {
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                                }
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            }
                        }
                    }
                }
            }
        } else if (v == mutualConnectionButton) {
            // Mutual friends open for other people's cards only, outside preview, with the host's
            // parent card id and the short display name.
            if (!fromScreen.equalsIgnoreCase("CardPreview")) {
                if (app.isNetworkAvailable()) {
                    if (!isMyCard) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("userparentcardid", detailActivity.mParentCardId);
                        intent.putExtra("name", displayName);
                        startActivity(intent);
                    }
                } else {
                    app.showNoConnectionDialog(getActivity());
                }
            }
        } else if (v == shareButton) {
            // Own cards share the card row as a vCard. Other cards can be shared only when shared
            // or connected, through a popup offering a vCard to other apps or sharing to several
            // in-app contacts by the host's parent card id.
            if (!fromScreen.equalsIgnoreCase("CardPreview")) {
                if (isMyCard) {
                    if (cardCursor != null) {
                        if (cardCursor.moveToFirst()) {
                            AppUtils.shareContactAsVcard(getActivity(), cardCursor);
                        }
                    }
                } else {
                    if (cardItem.getWebsite().equalsIgnoreCase("true") || cardItem.getFullName().equalsIgnoreCase("true") || isMyCard) {

                        PopupMenu popupMenu = new PopupMenu(shareButton.getContext(), shareButton);
                        popupMenu.inflate(R.menu.menu_share_via_lorraren_more);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (fromScreen.equalsIgnoreCase("CardPreview")) {
                                    return true;
                                }

                                switch (item.getItemId()) {
                                    case R.id.action_share_other:
                                        AppUtils.shareContactAsVcard(getActivity(), cardCursor);
                                        break;
                                    case R.id.action_share_lorraren:
                                        Intent intent = new Intent(getActivity(), ActivityShareToMultiple.class);
                                        intent.putExtra("mParentCardId", detailActivity.mParentCardId);
                                        startActivity(intent);
                                        break;
                                }
                                return true;
                            }
                        });

                        popupMenu.show();
                    } else {
                        if (getActivity() != null) {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_share_error));
                        }
                    }
                }
            }
        } else if (v == detailBackLayout) {
            if (getActivity() != null) {
                // Back goes through the activity's own back handling.
                getActivity().onBackPressed();
            }
        } else if (v.getId() == R.id.iv_home) {
            if (getActivity() != null) {
                // CLEAR_TOP brings an existing main screen to the top after this activity
                // finishes.
                Intent backIntent = new Intent(getActivity(), MainActivity.class);
                backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                getActivity().startActivity(backIntent);
            }
        } else if (v.getId() == R.id.btnPreviewPublish) {
            // Publishing a preview shows the host's submitting dialog and sends the
            // broadcastCallWSPersonalBiz broadcast; the request itself is made by whatever
            // receives that broadcast.
            if (app.isNetworkAvailable()) {
                if (getActivity() != null) {
                    ((ActivityCardDetail) getActivity()).showSubmittingDialog();
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastCallWSPersonalBiz)));
                }
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        } else if (v.getId() == R.id.btnPreviewEdit) {
            if (getActivity() != null) {
                // Editing a preview just finishes the host activity.
                getActivity().finish();
            }
        } else if (v == defaultImage) {
            // The default-image tap makes this card the default, the same as the menu item.
            setDefaultCard(cardId, "personalbiz");
        }
    }

    /**
     * Builds the request-message dialog once and reuses it on later taps; each time it is placed
     * over the tapped button, prefilled with a greeting and shown with the window resizing for the
     * keyboard.
     */
    private void showRequestTooltip(View v) {

        // Screen position of the button, final so the posted runnable below can read it after
        // layout.
        final int[] location = new int[2];
        v.getLocationOnScreen(location);

        if (tooltipDialog == null) {
            tooltipDialog = new Dialog(context, R.style.CustomDialogTheme);
            tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tooltipDialog.setContentView(R.layout.tooltip_layout_card);
            tooltipDialog.setCanceledOnTouchOutside(true);
            tooltipDialog.setCancelable(true);

            final TextView counter = (TextView) tooltipDialog.findViewById(R.id.word_clock);
            final EditText text = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Counter shows the typed length over 160, so 23 characters read "23/160"; the
                    // code here sets no length limit.
                    counter.setText(s.toString().length() + "/160");
                }
            });

            Button sendBtn = (Button) tooltipDialog.findViewById(R.id.tooltip_send);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending closes the dialog and calls sendRequest only when online.
                    if (app.isNetworkAvailable()) {
                        tooltipDialog.dismiss();

                        // The trimmed message is stored in the activity's mPendingCardId before
                        // sendRequest runs.
                        detailActivity.mPendingCardId = text.getText().toString().trim();
                        sendRequest();
                    } else {
                        app.showNoConnectionDialog(getActivity());
                    }
                }
            });

            ImageView cancelBtn = (ImageView) tooltipDialog.findViewById(R.id.imageview_cancel_popup);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tooltipDialog.dismiss();
                }
            });

            final RelativeLayout tooltip = (RelativeLayout) tooltipDialog.findViewById(R.id.rel_popup_content);
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tooltip.getLayoutParams();
            // Left margin of 2.4 dp, converted to pixels for the current density.
            lp.setMargins(AppUtils.dpToPixels(2.4, context), 0, 0, 0);

            if (tooltipDialog.getWindow() != null) {
                // No dimming behind the tooltip, and the window wraps its content until the posted
                // runnable sets its position and width.
                tooltipDialog.getWindow().setDimAmount(0.0f);
                tooltipDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        final View tooltipRoot = tooltipDialog.findViewById(R.id.rootView);
        // Posted so the tooltip's measured height is known. y = button top - tooltip height + 30
        // dp; with the button at 1200 px, a 400 px tooltip and 30 dp = 90 px, y is 890. Width is
        // the detail layout width minus 20.8 dp.
        tooltipRoot.post(new Runnable() {
            @Override
            public void run() {
                if (tooltipDialog.getWindow() != null) {
                    WindowManager.LayoutParams wlp = tooltipDialog.getWindow().getAttributes();
                    wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    wlp.width = detailLayout.getMeasuredWidth() - AppUtils.dpToPixels(20.8, context);
                    wlp.y = location[1] - tooltipRoot.getMeasuredHeight() + AppUtils.dpToPixels(30.0, context);
                    tooltipDialog.getWindow().setAttributes(wlp);
                }
            }
        });

        EditText text = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
        String name = "";
        // The greeting names the card by getEmail, else getMobile, with the first letter
        // upper-cased: "jane" gives "Hi Jane, ..."; with neither, a plain greeting is used.
        if (!TextUtils.isEmpty(cardItem.getEmail())) {
            name = cardItem.getEmail();
        } else if (!TextUtils.isEmpty(cardItem.getMobile())) {
            name = cardItem.getMobile();
        }

        if (!TextUtils.isEmpty(name)) {

            String first = name.substring(0, 1).toUpperCase();
            String nameCaps = (name.length() != 0) ? (first + name.substring(1)) : name;
            text.setText("Hi " + nameCaps + ", I would like to stay in touch with you on CardLink");
        } else {
            text.setText("Hi, I would like to stay in touch with you on CardLink");
        }
        // Cursor placed after the prefilled text, so typing continues the message.
        text.setSelection(text.getText().toString().length());

        // resize the window for the soft keyboard
        if (tooltipDialog.getWindow() != null)
            tooltipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tooltipDialog.show();
    }

    /**
     * Switches the button to its sent state before any result arrives. An unsaved card is saved
     * first with action "sendrequest", and requestCallback then shares; a saved card is shared
     * directly. saveCallback reverts the button on failure.
     */
    private void sendRequest() {
        progressBar.setVisibility(View.VISIBLE);
        sendRequestButton.setText(R.string.button_request_sent);
        sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
        privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));

        if (!Boolean.parseBoolean(cardItem.getZipCode())) {
            AppUtils.saveToContacts(context, "sendrequest", requestCallback);
        } else {
            AppUtils.shareCardWithCallback(context, cardItem.getCompanyName(), saveCallback);
        }
    }

    /**
     * Despite its name, reports the given card through AppUtils.reportSpam when online.
     */
    private void shareCard(String cardId) {

        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Calls the set-default endpoint with device id, app id and token from prefs ("" when absent)
     * and a JSON body from buildCardJson. On result flag "1" with message data it stores the
     * default id, updates CardDao, starts GetLatestCardByLmd and marks the list. The response is
     * handled only while the fragment is still added.
     */
    private void setDefaultCard(final String cardId, final String cardType) {
        if (app.isNetworkAvailable()) {
            final String device_id = prefs.getString(getString(R.string.pref_device_id), "");
            final String app_id = prefs.getString(getString(R.string.pref_device_app_id), "");
            final String action = "setasdefaultcard";
            final String json = buildCardJson(cardId, cardType);
            final String version = "1.0.6";
            final String token = prefs.getString(getString(R.string.pref_device_token), "");

            app.getApiService().setAsDefaultCard(device_id, app_id, action, json, version, token).enqueue(new Callback<SimpleMessageResponse2>() {
                @Override
                public void onResponse(Call<SimpleMessageResponse2> call, Response<SimpleMessageResponse2> response) {

                    if (getActivity() != null && isAdded()) {

                        SimpleMessageResponse2 simpleResponse = response.body();
                        if (!response.isSuccessful() || simpleResponse == null) {
                            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                        } else {
                            if (!TextUtils.isEmpty(simpleResponse.getResultFlag()) && simpleResponse.getResultFlag().equalsIgnoreCase("1")) {
                                if (simpleResponse.getMessageData() != null) {
                                    prefs.edit().putString(getString(R.string.pref_default_cardid), cardId).apply();

                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), simpleResponse.getMessageData().getMessage());

                                    CardDao.getInstance().setDefaultCard(cardId);

                                    Intent i = new Intent(getActivity(), GetLatestCardByLmd.class);
                                    getActivity().startService(i);

                                    // Mark the new default card in the list of cards
                                    for (int j = 0; j < detailActivity.cards.size(); j++) {
                                        ContactDetails temp = detailActivity.cards.get(j);
                                        if (cardItem.getCompanyName().equalsIgnoreCase(temp.getCompanyName())) {
                                            temp.setDepartment("true");
                                        } else {
                                            temp.setDepartment("false");
                                        }
                                        detailActivity.cards.set(j, temp);
                                    }

                                    app.getBroadcastManager()
                                            .sendBroadcast(new Intent(getActivity().getResources()
                                                    .getString(R.string.broadcastLoadDataFinished)));
                                } else {
                                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                                }
                            } else {
                                if (simpleResponse.getMessageData() != null && !TextUtils.isEmpty(simpleResponse.getMessageData().getMessage()))
                                    AppUtils.showSnackBar(mainLayout, simpleResponse.getMessageData().getMessage());
                                else
                                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                            }
                        }

                        // Runs after any handled response whenever cardType is "personal": it
                        // deletes this fragment's cardId field from the database and broadcasts
                        // its removal.
                        if (cardType.equalsIgnoreCase("personal")) {
                            MyApplication.getDatabase().deleteCard(CardDetailFragment3.this.cardId);
                            Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
                            intent.putExtra("key_is_per_biz_removed", true);
                            intent.putExtra("CardId", CardDetailFragment3.this.cardId);
                            app.getBroadcastManager().sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleMessageResponse2> call, Throwable t) {
                    if (getActivity() != null && isAdded()) {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                }
            });
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Builds the request body, such as {"cardid":"42","cardtype":"personalbiz"}, and returns null
     * if JSONObject rejects a put.
     */
    private String buildCardJson(String cardId, String cardType) {
        try {
            JSONObject json = new JSONObject();
            json.put("cardid", cardId);
            json.put("cardtype", cardType);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On flag "1" with a non-empty message, it reassigns the default to the stored parent card
     * when the deleted own card was the default, then deletes the card locally and broadcasts its
     * removal. With message data but an empty message, only a success note shows. The progress
     * dialog is dismissed on every path while the fragment is added.
     */
    private final Callback<StatusMessageResponse> deleteCallback = new Callback<StatusMessageResponse>() {
        @Override
        public void onResponse(Call<StatusMessageResponse> call, Response<StatusMessageResponse> response) {
            if (getActivity() != null && isAdded()) {

                StatusMessageResponse statusResultResponse = response.body();
                if (response.isSuccessful() && statusResultResponse != null) {
                    if (!TextUtils.isEmpty(statusResultResponse.getResultFlag()) && statusResultResponse.getResultFlag().equals("1")) {
                        if (statusResultResponse.getMessageData() != null) {
                            if (!TextUtils.isEmpty(statusResultResponse.getMessageData().getMessage())) {
                                AppUtils.showSnackBar(mainLayout, statusResultResponse.getMessageData().getMessage());
                                String defaultParentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
                                String defaultCardId = prefs.getString(getString(R.string.pref_default_cardid), "");

                                if (!TextUtils.isEmpty(defaultCardId) && defaultCardId.equalsIgnoreCase(cardId) && isMyCard && !TextUtils.isEmpty(defaultParentCardId)) {
                                    CardDao.getInstance().setDefaultCard(defaultParentCardId);
                                }

                                MyApplication.getDatabase().deleteCard(cardId);
                                Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
                                intent.putExtra("key_is_per_biz_removed", true);
                                intent.putExtra("CardId", cardId);
                                app.getBroadcastManager().sendBroadcast(intent);
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_card_submitted_success));
                            }
                            ConstantCodes.cacheFile = null;
                        }
                    } else {
                        if (statusResultResponse.getMessageData() != null) {
                            if (!TextUtils.isEmpty(statusResultResponse.getMessageData().getMessage())) {
                                AppUtils.showSnackBar(mainLayout, statusResultResponse.getMessageData().getMessage());
                            } else {
                                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                            }
                        } else {
                            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                        }
                    }
                } else {
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
                }
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(Call<StatusMessageResponse> call, Throwable t) {
            if (getActivity() != null && isAdded()) {
                progressDialog.dismiss();
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
            }
        }
    };

    /**
     * Confirms deletion; the first label pairs with the DialogCallback, as in the block dialog, so
     * "delete" starts the request and "no" just dismisses.
     */
    private void showDeleteDialog() {
        AppUtils.showDialog((AppCompatActivity) getActivity(),
                getString(R.string.message_title_delete_biz_card), getString(R.string.message_delete_biz_card), true, false,
                getString(R.string.message_delete), getString(R.string.message_no), new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        if (app.isNetworkAvailable()) {
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(getString(R.string.message_deleting));
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            app.getApiService().deletePersonalBizCard(prefs.getString(getString(R.string.pref_device_id), "")
                                    , prefs.getString(getString(R.string.pref_device_app_id), "")
                                    , "deletecard", buildDeleteJson(), "1.0.6"
                                    , prefs.getString(getString(R.string.pref_device_token), "")).enqueue(deleteCallback);
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.cancel();

                    }
                }, new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * Body for the delete call, {"cardid": cardId}; if the put fails the empty object {} is sent.
     */
    private String buildDeleteJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Refreshes the count from the host activity, which holds the current value.
     */
    private final BroadcastReceiver mutualCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            mutualCountText.setText(detailActivity.mutulFriendCount);
        }
    };

    /**
     * Rebuilds the tag row whenever a tag-update broadcast arrives, for example after the tags
     * bottom sheet changes them.
     */
    private final BroadcastReceiver tagUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTags();
        }
    };

    /**
     * On success, removes shared data for the host's parent card and sets getFullName,
     * getMiddleName and getLastName to "false" on every card in the list, then resyncs that parent
     * card and refreshes the lists. Exceptions are printed and ignored.
     */
    private final UnshareCallback unshareCallback = new UnshareCallback() {

        @Override
        public void onResult(Boolean result, String message, String error) {
            try {
                if (result) {
                    //update local data
                    CardDao.getInstance().deleteSharedCardData(detailActivity.mParentCardId);

                    //update details activity list

                    for (int i = 0; i < detailActivity.cards.size(); i++) {
                        detailActivity.cards.get(i).setFullName("false");
                        detailActivity.cards.get(i).setMiddleName("false");
                        detailActivity.cards.get(i).setLastName("false");
                    }

                    if (context != null) {
                        HashSet<String> friendslistCards = new HashSet<>();
                        friendslistCards.add(detailActivity.mParentCardId);
                        AppUtils.syncMyContactCards(context, friendslistCards, "true");
                    }
                    // Broadcast to update lists
                    if (getActivity() != null && isAdded()) {
                        app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the server's favourite state on both cardItem and the list entry, then sets the icon
     * from it, undoing the early flip in toggleFavourite when the server disagrees.
     */
    private final FavouriteCallback favouriteCallback = new FavouriteCallback() {
        @Override
        public void onResult(Boolean result, Boolean isfav, String message) {
            cardItem.setLastName("" + isfav);
            detailActivity.cards.get(cardPosition).setLastName("" + isfav);

            try {
                if (isfav) {
                    showQrScannerIfConnected();
                }

                setFavouriteIcon(isfav);

                if (!result) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Same pattern as favouriteCallback, with the follow state taken from iscontact.
     */
    private final FollowCallback followCallback = new FollowCallback() {
        @Override
        public void onResult(Boolean result, Boolean iscontact, String message) {
            cardItem.setMiddleName("" + iscontact);
            detailActivity.cards.get(cardPosition).setMiddleName("" + iscontact);

            try {
                setFollowIcon(iscontact);

                if (!result) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * After a successful save, the saved flag is set on cardItem and every card in the list, and
     * the pending action continues: a request share, a favourite or a follow toggle; an empty
     * action refreshes the lists. The parent CardDetailFragment is told afterwards, when there is
     * one.
     */
    private final ActionCallback requestCallback = new ActionCallback() {

        @Override
        public void onResult(Boolean result, String action, String error) {
            try {
                if (result) {
                    cardItem.setZipCode("true");

                    for (int i = 0; i < detailActivity.cards.size(); i++) {
                        detailActivity.cards.get(i).setZipCode("true");
                    }

                    switch (action) {
                        case "sendrequest":
                            AppUtils.shareCardWithCallback(getActivity(), cardItem.getCompanyName(), saveCallback);
                            break;
                        case "favourite":
                            toggleFavourite();
                            break;
                        case "follow":
                            toggleFollow();
                            break;
                        default:
                            if (getActivity() != null) {
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                                progressBar.setVisibility(View.GONE);
                            }
                            break;
                    }

                    if (getParentFragment() != null) {
                        ((CardDetailFragment) getParentFragment()).onCardActionDone();
                    }
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), error);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On success, marks the request as pending on both copies and stores a CardRequest linking the
     * user's parent card, the requested card and the host's parent card. On failure it restores
     * the send-request button. The lists are refreshed in both cases while attached.
     */
    private final SendRequestCallback saveCallback = new SendRequestCallback() {
        @Override
        public void onResult(Boolean aBoolean, String message) {
            try {
                if (aBoolean) {
                    cardItem.setSalutation("true");
                    detailActivity.cards.get(cardPosition).setSalutation("true");

                    CardRequest cardRequest = new CardRequest();
                    cardRequest.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
                    cardRequest.setRequestedCardId(cardItem.getCompanyName());
                    cardRequest.setRequestedCardParentCardId(detailActivity.mParentCardId);
                    CardDao.getInstance().insertShareRequest(cardRequest);
                } else {
                    progressBar.setVisibility(View.GONE);
                    sendRequestButton.setText(R.string.send_request);
                    sendRequestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                    privacyDescriptionText.setText(context.getResources().getString(R.string.private_access));
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                if (getActivity() != null) {
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                }

                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A successful revoke clears the pending flag and deletes the stored request; a failed one
     * puts the button back in its sent state. The error text is shown in both cases.
     */
    private final RevokeRequestCallback revokeCallback = new RevokeRequestCallback() {
        @Override
        public void onResult(Boolean result, String action, String error) {
            try {
                if (result) {
                    cardItem.setSalutation("false");
                    detailActivity.cards.get(cardPosition).setSalutation("false");
                    CardDao.getInstance().deleteShareRequest(detailActivity.cards.get(cardPosition).getCompanyName());
                } else {
                    sendRequestButton.setText(R.string.button_request_sent);
                    sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                    privacyDescriptionText.setText(context.getResources().getString(R.string.message_revoke_description));
                }

                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Tags come from TagManager as comma-separated text: "work,golf" gives two entries in a
     * one-row horizontal grid, and no tags hides the list. A new layout manager and adapter are
     * set on every call, including calls from tagUpdateReceiver.
     */
    private void loadTags() {
        addTagButton.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        tagsDivider.setVisibility(View.VISIBLE);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        tagRecycler.setLayoutManager(layoutManager);
        ArrayList<String> tagArrayList = new ArrayList<>();
        String tags = TagManager.getInstance().getCardTags(cardItem.getCompanyName());
        if (!TextUtils.isEmpty(tags)) {
            Collections.addAll(tagArrayList, tags.split(","));
        }

        if (tagArrayList.size() > 0) {
            TagAdapter adapter = new TagAdapter(context, tagArrayList);
            tagRecycler.setAdapter(adapter);
            tagRecycler.setVisibility(View.VISIBLE);
        } else {
            tagRecycler.setVisibility(View.GONE);
            addTagButton.setVisibility(View.VISIBLE);
        }

        if (!fromScreen.equalsIgnoreCase("CardPreview")) {
            addTagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The click time is stored before the check, so every tap resets the window.
                    // The first tap passes because lastClickTime starts at 0, but taps at 1000 and
                    // 1300 ms are 300 ms apart and the second is ignored, as is each tap in a run
                    // 300 ms apart.
                    long lastTime = lastClickTime;
                    lastClickTime = System.currentTimeMillis();

                    // mis-clicking prevention, using threshold of 500 ms
                    if ((lastClickTime - lastTime) >= 500) {
                        if (app.isNetworkAvailable()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("cardid", cardItem.getCompanyName());
                            TagsBottomSheet tagsBottomSheet = new TagsBottomSheet();
                            tagsBottomSheet.setArguments(bundle);
                            tagsBottomSheet.show(getChildFragmentManager(), tagsBottomSheet.getTag());
                        } else {
                            app.showNoConnectionDialog(getActivity());
                        }
                    }
                }
            });
        }
    }

    /**
     * Flips the icon before the request and asks for the opposite of the current flag;
     * favouriteCallback then sets the real state. Both reads of getLastName see the same value.
     */
    private void toggleFavourite() {
        progressBar.setVisibility(View.VISIBLE);
        boolean fav = Boolean.parseBoolean(cardItem.getLastName());
        setFavouriteIcon(!fav);
        AppUtils.toggleFavourite(context, cardItem.getCompanyName(), !Boolean.parseBoolean(cardItem.getLastName()), favouriteCallback);
    }

    /**
     * Same optimistic flip as toggleFavourite, using the follow flag from getMiddleName and
     * followCallback.
     */
    private void toggleFollow() {
        progressBar.setVisibility(View.VISIBLE);
        boolean isFollow = Boolean.parseBoolean(cardItem.getMiddleName());
        setFollowIcon(!isFollow);
        AppUtils.toggleFollowing(context, cardItem.getCompanyName(), !Boolean.parseBoolean(cardItem.getMiddleName()), followCallback);
    }

    /**
     * The icon shows the favourite state only; the flag itself lives in getLastName.
     */
    private void setFavouriteIcon(boolean isFav) {
        if (isFav) {
            favouriteButton.setImageResource(R.drawable.ic_vector_favorite_card_detail_1);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_vector_unfavorite_card_detail_1);
        }
    }

    /**
     * The icon shows the follow state only; the flag itself lives in getMiddleName.
     */
    private void setFollowIcon(boolean isFollowing) {
        if (isFollowing) {
            followButton.setImageResource(R.drawable.ic_vector_follow_card_detail_1);
        } else {
            followButton.setImageResource(R.drawable.ic_vector_unfollow_card_detail_1);
        }
    }
}
