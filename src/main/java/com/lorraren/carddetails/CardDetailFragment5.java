/*
 * Shows one professional business card as a page inside the card-detail activity. It fills the
 * header, phone, landline, email, address, tag and info sections from CardDao cursors, and chooses
 * which action icons and which overflow menu apply. onViewCreated takes the ContactDetails at
 * cardPosition from the host ActivityCardDetail, and populateCard then shows either the full
 * sections or a limited view with a send-request button. Favourite, follow and send-request clicks
 * first save the card to contacts when the zip-code flag is false, then call AppUtils network
 * helpers. Their callbacks write the result into both cardModel and the activity's cards list.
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
import com.lorraren.groups.corporatecard.ActivityAddEditCorporateCard;
import com.lorraren.groups.corporatecard.ActivityCreateCorporateCardOffice;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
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
 * Registers itself as the click listener for the header icons, the preview buttons and the
 * send-request button, and onClick tells them apart by view identity or view id. The host activity
 * must be an ActivityCardDetail, because its cards list, parent card id and QR fields are read
 * directly.
 */
public class CardDetailFragment5 extends Fragment implements View.OnClickListener {
    /**
     * Time of the last accepted tap on the add-tag view, used to drop taps that come less than
     * clickIntervalMs apart. For example, taps at 1000 ms and 1300 ms give a gap of 300, which is
     * under 500, so the second tap is ignored. The stored time is updated on every tap, ignored or
     * not.
     */
    private long lastClickTime = 0;
    private final long clickIntervalMs = 500;
    /**
     * Records whether the scroll listener has already swapped the big header for the compact
     * toolbar image and title. Because of this flag, visibility changes run only when the scroll
     * position crosses headerHeight, not on every scroll event.
     */
    private boolean headerScrolled = false;
    private RelativeLayout mainLayout, detailLayout, tagLayout;
    private LinearLayout lorraRenContainer, emailsContainer, landlineContainer, skypeContainer, publishLmdContainer, personalAddressContainer;
    /**
     * cardCursor is positioned on the card's row and stays open while the fragment lives, since
     * click handlers and the overflow menu read it later; onDestroy closes it. emailCursor is
     * reopened where it is needed and closed after its loop.
     */
    private Cursor emailCursor, cardCursor;
    private Button previewEditButton, previewPublishButton, sendRequestButton;
    public Toolbar toolbar;
    private LinearLayout backLayout, sendRequestLayout;
    private ImageView addIcon, editIcon, infoButton, addTagView, userImageRound, followIcon, shareIcon, favouriteIcon, mutualConnectionIcon, toolbarImage;
    private TextView titleView, mutualCountView;
    private TextView designationView, companyView, nameView, skypeView, lorraRenView, publishByView, lmdView;
    private TextView junkView;
    private View skypeDivider, landlineDivider, lorraRenDivider, tagsDivider;
    private ScrollView scrollView;
    private LinearLayout secondaryPhoneContainer;
    private RecyclerView tagRecycler;
    private ProgressBar progressBar;
    /**
     * Each pair holds the number type as first and the number as second, and one is added beside
     * each mobile row placed in secondaryPhoneContainer.
     */
    public final ArrayList<TextPair> contactList = new ArrayList<>();
    /**
     * Each pair holds the first word of the title-cased email type as first and the address as
     * second, added beside each email row.
     */
    public final ArrayList<TextPair> emailList = new ArrayList<>();
    LinearLayout companyNameContainer;
    private ImageView verifiedIcon;
    /**
     * Both default to empty strings and are replaced from the fragment arguments. populateCard
     * calls string methods on fromFragment, so a bundle that is present must carry
     * FromFragmentToDetail. The values CardPreview, MyCards, NotificationRequest and WhoHasMyCard
     * each switch on different behaviour.
     */
    private String fromFragment = "", cardId = "";
    private TextView cardTypeView, privacyView, extensionLabelView, extensionView, landlineView, privacyDescriptionView;
    private View rootView;
    private Cursor contactCursor, addressCursor;
    /**
     * isRestricted comes from the website flag of cardModel. isMyCard is set in populateCard when
     * the page was opened from MyCards. isFollowing is read from FollowingDao in populateSections
     * and is consulted before opening the QR scanner.
     */
    private boolean isRestricted = false, isMyCard = false, isFollowing = false, fromNotification = false;
    private ContactDetails cardModel;
    private LocalBroadcastManager broadcastManager;
    private View dimBgView, leftEdgeView, rightEdgeView;
    /**
     * cardPosition indexes cardDetailActivity.cards. menuResId stays 0 until populateCard picks a
     * popup menu, and 0 hides the overflow item. headerHeight is the measured height of the
     * profile image and is the scroll point where the compact header appears.
     */
    private int cardPosition = 0, menuResId = 0, headerHeight = 0;
    private ActivityCardDetail cardDetailActivity;
    private ProgressDialog progressDialog;
    private String displayName = "";
    private MyApplication app;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Created on the first showTooltip call and reused afterwards, so its listeners are attached
     * only once while its text and position are set on each call.
     */
    private Dialog tooltipDialog = null;
    public CardDetailFragment5() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the activity would not route onCreateOptionsMenu and
        // onOptionsItemSelected to this fragment, and the overflow popup could not open.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail_professional_card_new, container, false);
        // The cast makes the host's cards list and request fields available, so the fragment can
        // only be hosted by ActivityCardDetail.
        cardDetailActivity = (ActivityCardDetail) getActivity();
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleView = rootView.findViewById(R.id.textview_title);
        mutualCountView = rootView.findViewById(R.id.tvMutualCount);
        privacyDescriptionView = rootView.findViewById(R.id.tvPrivacyDescription);
        // bindViews reads from rootView, so it has to run after the inflation above.
        bindViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read in onViewCreated, not in onCreateView, and nothing below uses them
        // before this point.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FromFragmentToDetail");
            cardId = bundle.getString("CardId");
            cardPosition = bundle.getInt("BUNDLE_KEY_POSITION");
        }
        if(getActivity()!=null) {
            // prefs, app and context are set only while an activity is attached, and populateCard
            // and the click handlers use them without further checks.
            prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            app = (MyApplication) getActivity().getApplicationContext();
            context = getActivity();
            // cardPosition must be a valid index into the activity's cards.
            cardModel = cardDetailActivity.cards.get(cardPosition);
            // populateCard depends on cardModel, prefs and app, so the order here matters: first
            // the fields, then the card, then the edge hints.
            populateCard();
            // The edge views are placed after the card is filled, and they are not updated again
            // if the activity's list changes size.
            updateEdgeVisibility();
        }
    }

    /**
     * Hides the left edge hint on the first page and the right edge hint on the last page. With 3
     * cards, position 0 hides the left edge and shows the right one, and position 2 does the
     * opposite. With a single card both edges are hidden, because position 0 is both the first
     * index and size minus 1.
     */
    private void updateEdgeVisibility(){
        if(cardPosition == 0)
            leftEdgeView.setVisibility(View.INVISIBLE);
        else if (cardPosition >= 1)
            leftEdgeView.setVisibility(View.VISIBLE);

        if(cardPosition == cardDetailActivity.cards.size() - 1)
            rightEdgeView.setVisibility(View.INVISIBLE);
        else if ((cardDetailActivity.cards.size() - 1) - cardPosition >= 1)
            rightEdgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every view the fragment touches and wires the shared click listener. It also
     * installs the scroll listener that switches between the large header and the compact toolbar,
     * using a height measured once before the first draw.
     */
    private void bindViews() {
        dimBgView = rootView.findViewById(R.id.viewDimBg);
        leftEdgeView = rootView.findViewById(R.id.viewLeftEdge);
        rightEdgeView = rootView.findViewById(R.id.viewRightEdge);
        sendRequestButton = rootView.findViewById(R.id.btn_send_request);
        sendRequestLayout = rootView.findViewById(R.id.linear_send_request_main);

        addIcon = rootView.findViewById(R.id.iv_add);
        editIcon = rootView.findViewById(R.id.iv_edit);
        toolbarImage = rootView.findViewById(R.id.toolbar_image);
        addTagView = rootView.findViewById(R.id.tv_add_new_tag);
        junkView = rootView.findViewById(R.id.textview_junk);
        tagLayout = rootView.findViewById(R.id.relative_tag_main);
        tagsDivider = rootView.findViewById(R.id.view_tags_divider);
        tagRecycler = rootView.findViewById(R.id.recycler_tag);
        progressBar = rootView.findViewById(R.id.progress_detail);
        detailLayout = rootView.findViewById(R.id.linear_detail);

        scrollView = rootView.findViewById(R.id.scrollview);

        companyNameContainer = rootView.findViewById(R.id.ll_company_name);
        verifiedIcon = rootView.findViewById(R.id.iv_verified);
        favouriteIcon = rootView.findViewById(R.id.iv_favourite);
        followIcon = rootView.findViewById(R.id.iv_follow);
        backLayout = rootView.findViewById(R.id.detail_back);
        shareIcon = rootView.findViewById(R.id.iv_share);
        mutualConnectionIcon = rootView.findViewById(R.id.ivMutualConnection);
        cardTypeView = rootView.findViewById(R.id.cardTypeLabel);
        addIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        favouriteIcon.setOnClickListener(this);
        followIcon.setOnClickListener(this);
        mutualConnectionIcon.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        infoButton = rootView.findViewById(R.id.iv_info);

        designationView = rootView.findViewById(R.id.textview_designation);
        companyView = rootView.findViewById(R.id.textview_company);
        userImageRound = rootView.findViewById(R.id.user_image_round);
        nameView = rootView.findViewById(R.id.textview_name_value);
        secondaryPhoneContainer = rootView.findViewById(R.id.ll_secondary_phone);

        emailsContainer = rootView.findViewById(R.id.ll_emails);
        personalAddressContainer = rootView.findViewById(R.id.ll_personal_address);

        skypeContainer = rootView.findViewById(R.id.linear_skype_main);
        skypeView = rootView.findViewById(R.id.textview_skype_value);
        skypeDivider = rootView.findViewById(R.id.view_skype_divider);

        lorraRenContainer = rootView.findViewById(R.id.linear_lorraren_main);
        lorraRenView = rootView.findViewById(R.id.textview_lorraren_value);
        lorraRenDivider = rootView.findViewById(R.id.view_lorraren_divider);

        publishLmdContainer = rootView.findViewById(R.id.linear_publish_lmd_privacy);
        publishByView = rootView.findViewById(R.id.textview_publishby_value);
        lmdView = rootView.findViewById(R.id.textview_lmd_value);
        privacyView = rootView.findViewById(R.id.textview_privacy_value);

        extensionView = rootView.findViewById(R.id.textview_extension_value);
        landlineView = rootView.findViewById(R.id.textview_landline_value);
        extensionLabelView = rootView.findViewById(R.id.textview_extension_label);
        extensionView = rootView.findViewById(R.id.textview_extension_value);

        landlineDivider = rootView.findViewById(R.id.view_landline_divider);
        landlineContainer = rootView.findViewById(R.id.linear_landline);

        mainLayout = rootView.findViewById(R.id.relative_main);

        previewEditButton = rootView.findViewById(R.id.btnPreviewEdit);
        previewPublishButton = rootView.findViewById(R.id.btnPreviewPublish);
        previewEditButton.setOnClickListener(this);
        previewPublishButton.setOnClickListener(this);
        ImageView backHome = rootView.findViewById(R.id.iv_home);
        backHome.setOnClickListener(this);

        // When the scroll position reaches the profile image height, the round toolbar image and
        // the name title appear and the card-type label is removed. Below that point the reverse
        // happens. Until the pre-draw listener sets headerHeight, the threshold is 0, so any
        // scroll event shows the compact header.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example: with headerHeight 300, scrolling to 310 shows the toolbar image and
                // title once. Scrolling back to 120 restores the card-type label once. Repeated
                // events on the same side change nothing.
                if (scrollView.getScrollY() >= headerHeight) {
                    if (!headerScrolled) {
                        headerScrolled = true;
                        toolbarImage.setVisibility(View.VISIBLE);
                        titleView.setVisibility(View.VISIBLE);
                        cardTypeView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerScrolled) {
                        headerScrolled = false;
                        toolbarImage.setVisibility(View.INVISIBLE);
                        titleView.setVisibility(View.GONE);
                        cardTypeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        userImageRound.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the height is captured once,
                // after layout has measured the image. It returns true so that frame is still
                // drawn.
                userImageRound.getViewTreeObserver().removeOnPreDrawListener(this);
                headerHeight = userImageRound.getMeasuredHeight();
                return true;
            }
        });

    }

    /**
     * Sets data to all views here
     */
    private void populateCard() {

        // In preview mode the publish and edit buttons appear and the label gets a preview
        // wording. The later checks for an unverified card may replace this wording with a shorter
        // one.
        if(fromFragment.equalsIgnoreCase("CardPreview")){
            previewPublishButton.setVisibility(View.VISIBLE);
            previewEditButton.setVisibility(View.VISIBLE);
            cardTypeView.setText("Professional Business Card Preview");
        }
        // The mutual count is copied from the activity here and again each time cardUpdateReceiver
        // fires.
        mutualCountView.setText(cardDetailActivity.mutulFriendCount);
        // Boolean.parseBoolean gives true only for the text true in any case, so null or any other
        // value counts as not saved. This flag decides whether favourite, follow and send-request
        // must first save the card to contacts.
        boolean isZipcodeSaved = Boolean.parseBoolean(cardModel.getZipCode());
        // Icons for cards that are not the user's own reflect the last-name flag as favourite and
        // the middle-name flag as follow, and only once the card is saved.
        if(!fromFragment.equals("MyCards") && isZipcodeSaved) {
            updateFavIcon(Boolean.parseBoolean(cardModel.getLastName()));
            updateFollowIcon(Boolean.parseBoolean(cardModel.getMiddleName()));
        }
        // Everything below needs this row. If the query returns nothing, no receivers are
        // registered, menuResId stays 0 and the page keeps only its header values.
        cardCursor = CardDao.getInstance().getCardCursor(cardId, fromFragment);
        if (cardCursor!=null && cardCursor.moveToFirst()) {

            // Any value other than true, compared without case, counts as unverified and switches
            // the label to the plain business card wording.
            if (!"true".equalsIgnoreCase(cardCursor.getString(cardCursor.getColumnIndex("isverified")))) {
                if(fromFragment.equalsIgnoreCase("CardPreview"))
                    cardTypeView.setText("Business Card Preview");
                else
                    cardTypeView.setText("Business Card");
            }
            // isdisplayjunk is parsed as an integer, so the column must hold a number. A value of
            // 1 shows the junk notice.
            if (Integer.parseInt( cardCursor.getString(cardCursor.getColumnIndex("isdisplayjunk")))==1) {
                if(isMyCard && getActivity()!=null)
                    junkView.setText(getActivity().getResources().getString(R.string.text_reported_junk_detail_my_card));
                junkView.setVisibility(View.VISIBLE);
            }
            // isMyCard becomes true only here. The checks that follow, and populateSections, rely
            // on it.
            if (fromFragment.equalsIgnoreCase("MyCards")) {
                isMyCard = true;
                mutualCountView.setVisibility(View.GONE);
            }
            if (fromFragment.equalsIgnoreCase("NotificationRequest")) {
                fromNotification = true;
            }
            // Both receivers are registered on the app's local broadcast manager, and onDestroy
            // unregisters them. One refreshes the mutual count and one rebuilds the tags.
            broadcastManager = app.getBroadcastManager();
            broadcastManager.registerReceiver(cardUpdateReceiver, new IntentFilter(getString(R.string.mReceiverMutulCountViewUpdate)));
            broadcastManager.registerReceiver(tagUpdateReceiver, new IntentFilter(getString(R.string.broadcastTagUpdate)));
            if (!isMyCard && isZipcodeSaved) {
                loadTags();
            }
            int placeHolderSmallResourceID;
            // The title chooses the placeholder. mr. gives the male image, mrs. or ms. the female
            // image, and anything else, including null, the generic photo. The next block chooses
            // the matching small round image the same way.
            if ("mr.".equalsIgnoreCase(cardModel.getTitle())) {
                placeHolderSmallResourceID = R.drawable.ic_detail_placeholder_male;
            } else if ("mrs.".equalsIgnoreCase(cardModel.getTitle()) || "ms.".equalsIgnoreCase(cardModel.getTitle())) {
                placeHolderSmallResourceID = R.drawable.ic_detail_placeholder_female;
            } else {
                placeHolderSmallResourceID = R.drawable.profile_photo_big;
            }

            int placeHolderRoundResourceID;
            if ("mr.".equalsIgnoreCase(cardModel.getTitle())) {
                placeHolderRoundResourceID = R.drawable.profile_male_round_small;
            } else if ("mrs.".equalsIgnoreCase(cardModel.getTitle()) || "ms.".equalsIgnoreCase(cardModel.getTitle())) {
                placeHolderRoundResourceID = R.drawable.profile_female_round_small;
            } else {
                placeHolderRoundResourceID = R.drawable.profile_photo;
            }

            // Both URLs start empty and stay empty when the cursor has no picture name, so Glide
            // is given an empty source.
            String smallPictureUrl = "";
            String largePictureUrl = "";
            String cursorPictureUrl = cardCursor.getString(cardCursor.getColumnIndex("pictureurl"));

            if (!TextUtils.isEmpty(cursorPictureUrl)) {
                // In preview mode a picture value that contains a slash is used unchanged for both
                // images. Otherwise the bare name is appended to a fixed base path for the large
                // image and to its thumbnail sub-path for the small one. For example, a.jpg
                // becomes the base path plus a.jpg, and the thumb path plus a.jpg.
                if (fromFragment.equalsIgnoreCase("CardPreview") && cursorPictureUrl.contains("/")) {
                    largePictureUrl = cursorPictureUrl;
                    smallPictureUrl = largePictureUrl;
                } else {
                    largePictureUrl = "https://cards.example/assets/dp/" + cursorPictureUrl;
                    smallPictureUrl = "https://cards.example/assets/dp/thumb/" + cursorPictureUrl;
                }
            }
            DiskCacheStrategy diskCacheStrategyValue;
            // Outside preview, the downloaded source data is kept on disk. In preview, both the
            // disk and memory caches are skipped, so the picture being edited is fetched again
            // instead of being served from cache.
            if(!fromFragment.equalsIgnoreCase("CardPreview")){
                diskCacheStrategyValue = DiskCacheStrategy.DATA;
            }else{
                diskCacheStrategyValue = DiskCacheStrategy.NONE;
            }
            boolean preview = fromFragment.equalsIgnoreCase("CardPreview");
            RequestOptions options = new RequestOptions().diskCacheStrategy(diskCacheStrategyValue).placeholder(placeHolderSmallResourceID).error(placeHolderSmallResourceID).skipMemoryCache(preview).centerCrop();
            // The large image goes into the header's round view with a centre crop. The thumbnail
            // goes into the toolbar image, which is also circle-cropped and stays invisible until
            // the header scrolls away.
            Glide.with(context).load(largePictureUrl).apply(options).into(userImageRound);
            RequestOptions optionsRound = new RequestOptions().diskCacheStrategy(diskCacheStrategyValue).placeholder(placeHolderRoundResourceID).error(placeHolderRoundResourceID).skipMemoryCache(preview).centerCrop().circleCrop();
            Glide.with(context).load(smallPictureUrl).apply(optionsRound).into(toolbarImage);

                        // Joins first, middle and last names and then replaces each pair of spaces
                        // with one. For example, ann, an empty middle name and lee give ann  lee,
                        // which ends as a single-spaced name after title casing.
                        String tempName=AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name"))+ " " +cardCursor.getString(cardCursor.getColumnIndex("middlename"))+ " " +cardCursor.getString(cardCursor.getColumnIndex("lastname"))).replaceAll(" {2}", " ");
            // displayName leaves out the middle name. It is passed to the phone and landline views
            // and to the mutual-friends screen, while the full name goes to the two name views.
            displayName = AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("name")) + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname"))).replaceAll(" {2}", " ");
            nameView.setText(tempName);
            titleView.setText(tempName);
            // The website, salutation and full-name fields hold flags in text form. They mean
            // restricted access, a request already sent, and favourite-or-follow access
            // respectively, as the checks below use them.
            isRestricted = Boolean.parseBoolean(cardModel.getWebsite());
            boolean isSaved = Boolean.parseBoolean(cardModel.getSalutation());
            boolean isFavFollow = Boolean.parseBoolean(cardModel.getFullName());
            if (isMyCard) {
                menuResId = R.menu.menu_card_detail_share_delete;
            } else {
                // Other people's cards get the share-and-block menu when access is restricted, or
                // when the fav/follow flag is set and the page was not opened from a notification.
                // Otherwise they get the report menu. For example, isFavFollow true with
                // fromNotification true gives the report menu.
                menuResId = (isRestricted || (isFavFollow && !fromNotification)) ? R.menu.menu_card_detail_share_block : R.menu.menu_card_detail_report;
            }
            // Empty strings are turned into null so the checks below treat missing and blank
            // values the same way.
            String jobTitle = TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("designation"))) ? null : cardCursor.getString(cardCursor.getColumnIndex("designation"));
            String company = TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname"))) ? null : cardCursor.getString(cardCursor.getColumnIndex("companyname"));

            if (!TextUtils.isEmpty(jobTitle)){
                designationView.setVisibility(View.VISIBLE);
                designationView.setText(jobTitle);
            }else {
                designationView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(company)){
                companyView.setVisibility(View.VISIBLE);
                companyView.setText(company);
            // The verified badge is hidden only inside the company branch. When there is no
            // company name, the whole container holding the badge is hidden instead.
            if(!"true".equalsIgnoreCase(cardCursor.getString(cardCursor.getColumnIndex("isverified")))){
                verifiedIcon.setVisibility(View.GONE);
            }
            }else {
                companyNameContainer.setVisibility(View.GONE);
            }
            // Full sections are shown for the user's own card, restricted access,
            // favourite-or-follow access, or a notification request. Every other case gets only a
            // few numbers and the send-request panel.
            if (isMyCard || isRestricted || isFavFollow || fromNotification) {
                populateSections();
            } else {
                // From WhoHasMyCard, only numbers marked primary are listed, and each one adds
                // both a pair and a row.
                if(fromFragment.equalsIgnoreCase("WhoHasMyCard")){
                    contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromFragment);
                    if (contactCursor!=null && contactCursor.moveToFirst()) {
                        do {
                            if(contactCursor.getString(contactCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")){
                                TextPair pair = new TextPair();
                                pair.setSecond(contactCursor.getString(contactCursor.getColumnIndex("number")));
                                pair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                contactList.add(pair);
                                secondaryPhoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImageRound, fromFragment, isMyCard, dimBgView));
                            }
                        } while (contactCursor.moveToNext());
                        contactCursor.close();
                    }
                }else {
                    broadcastManager.registerReceiver(tagUpdateReceiver, new IntentFilter(getString(R.string.broadcastTagUpdate)));
                    if (isZipcodeSaved) {
                        loadTags();
                    }

                    // In the limited view a number appears only if it is verified and
                    // countNativeNumber finds it at least once, so only numbers already known
                    // outside this card are shown.
                    contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromFragment);

                    if (contactCursor!=null && contactCursor.moveToFirst()) {
                        do {
                            if (contactCursor.getString(contactCursor.getColumnIndex("isverified")).equalsIgnoreCase("true") && CardDao.getInstance().countNativeNumber(contactCursor.getString(contactCursor.getColumnIndex("number"))) > 0) {
                                secondaryPhoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImageRound, fromFragment, isMyCard, dimBgView));
                                TextPair pair = new TextPair();
                                pair.setSecond(contactCursor.getString(contactCursor.getColumnIndex("number")));
                                pair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                contactList.add(pair);
                            }
                        } while (contactCursor.moveToNext());
                        contactCursor.close();
                    }
                }
                // Prepare Send Request Button UI
                sendRequestLayout.setVisibility(View.VISIBLE);
                sendRequestButton.setOnClickListener(this);
                if (isSaved) {
                    sendRequestButton.setText(R.string.button_request_sent);
                    sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                    privacyDescriptionView.setText(context.getResources().getString(R.string.message_revoke_description));
                }

            }
        }
    }

    /**
     * Fills the full contact sections. Phones, landlines, emails, addresses and the last-modified
     * time are posted to their containers, so they run later on the main thread. Each posted task
     * returns early if the fragment is no longer attached by then. Skype, the lorraren value, the
     * info toggle, the publisher, privacy and the own-card icons are set right away from
     * cardCursor, which must still be on its row.
     */
    private void populateSections() {
        secondaryPhoneContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                contactCursor = CardDao.getInstance().getNumbersCursor(cardId, fromFragment);
                if (contactCursor!=null&&contactCursor.moveToFirst()) {
                    int isVerifiedColumn=contactCursor.getColumnIndex("isverified");
                    do {
                        // A primary number is shown only when the card's isnumbervisible column is
                        // true. A non-primary number is shown when verified. An unverified number
                        // gets a distinct view, and only on the user's own card or in preview.
                        if(contactCursor.getString(contactCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")){
                            // This reads the shared cardCursor when the task runs, so the cursor
                            // must still be open and on its row at that time.
                            if (cardCursor.getString(cardCursor.getColumnIndex("isnumbervisible")).equalsIgnoreCase("true")) {
                                TextPair pair = new TextPair();
                                pair.setSecond(contactCursor.getString(contactCursor.getColumnIndex("number")));
                                pair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                contactList.add(pair);
                                secondaryPhoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImageRound, fromFragment, isMyCard, dimBgView));
                            }
                        }else {
                            if (contactCursor.getString(isVerifiedColumn).equalsIgnoreCase("true")) {
                                TextPair pair = new TextPair();
                                pair.setSecond(contactCursor.getString(contactCursor.getColumnIndex("number")));
                                pair.setFirst(contactCursor.getString(contactCursor.getColumnIndex("numbertyoe")));
                                contactList.add(pair);
                                secondaryPhoneContainer.addView(AppUtils.createMobilePhoneView(getActivity(), contactCursor, displayName, userImageRound, fromFragment, isMyCard, dimBgView));
                            } else {
                                if(isMyCard||fromFragment.equalsIgnoreCase("CardPreview"))
                                    secondaryPhoneContainer.addView(AppUtils.createUnverifiedPhoneView(context, contactCursor, displayName, userImageRound, fromFragment, isMyCard, dimBgView));
                            }
                        }
                    } while (contactCursor.moveToNext());

                    contactCursor.close();
                }
            }
        });

        landlineContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                // The shared cursor is queried again only when it is null, then moved to its first
                // row before reading the landline fields.
                if (cardCursor == null)
                    cardCursor = CardDao.getInstance().getCardCursor(cardId, fromFragment);
                if (cardCursor!=null && cardCursor.moveToFirst()) {
                    if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("landlineNumber")))) {

                        String landLineNumber = cardCursor.getString(cardCursor.getColumnIndex("landlineNumber"));
                        String extension = cardCursor.getString(cardCursor.getColumnIndex("extension"));
                        // A comma-separated value becomes one row per number, and only the first
                        // row carries the extension. Each number loses one leading 0 and gains +91
                        // unless it already starts with it. For example, 0221111,0222222 with
                        // extension 12 gives +91221111 with 12 and +91222222 with none.
                        if (landLineNumber.contains(",")) {
                            String[] landlineNumberList = landLineNumber.split(",");
                            for (int i = 0; i < landlineNumberList.length; i++) {
                                String phone = landlineNumberList[i];

                                if (phone.startsWith("0")) {
                                    phone = phone.substring(1);
                                }
                                if (!phone.startsWith("+91")) {
                                    phone = "+91" + phone;
                                }
                                if (i == 0) {
                                    landlineContainer.addView(AppUtils.createLandlinePhoneView(getActivity(), phone.trim(), displayName, userImageRound, fromFragment, isMyCard, dimBgView, extension));
                                } else {
                                    landlineContainer.addView(AppUtils.createLandlinePhoneView(getActivity(), phone.trim(), displayName, userImageRound, fromFragment, isMyCard, dimBgView, ""));
                                }
                            }
                        } else {
                            // A single number goes through the same 0 and +91 handling and keeps
                            // the extension.
                            String phone = landLineNumber;

                            if (phone.startsWith("0")) {
                                phone = phone.substring(1);
                            }
                            if (!phone.startsWith("+91")) {
                                phone = "+91" + phone;
                            }
                            landlineContainer.addView(AppUtils.createLandlinePhoneView(getActivity(), phone.trim(), displayName, userImageRound, fromFragment, isMyCard, dimBgView, extension));
                        }
                        landlineContainer.setVisibility(View.VISIBLE);
                    } else {
                        landlineContainer.setVisibility(View.GONE);
                    }
                }
            }
        });

        emailsContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                emailCursor = CardDao.getInstance().getEmailCursor(cardId, fromFragment);
                if (emailCursor!=null && emailCursor.moveToFirst()) {
                    do {
                        TextPair pair = new TextPair();
                        pair.setSecond(emailCursor.getString(emailCursor.getColumnIndex("email")));
                        // The type is title-cased and cut at its first space. For example, a type
                        // of work email gives Work as the pair's first value.
                        pair.setFirst(AppUtils.toTitleCase(emailCursor.getString(emailCursor.getColumnIndex("emailType"))).split(" ")[0]);
                        emailList.add(pair);
                        emailsContainer.addView(AppUtils.createEmailView(getActivity(), emailCursor, fromFragment, isMyCard));
                    } while (emailCursor.moveToNext());

                    emailCursor.close();
                }
            }
        });


        // The Skype id is read now, while cardCursor is on its row, and captured as a final value
        // so the posted task does not read the cursor later.
        if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("skypeid")))) {
            final String skypeId = cardCursor.getString(cardCursor.getColumnIndex("skypeid"));
            skypeContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    skypeContainer.setVisibility(View.VISIBLE);
                    skypeDivider.setVisibility(View.VISIBLE);
                    skypeView.setText(skypeId);
                }
            });
        }

        // Company and office names are captured now as final values, with empty strings for
        // missing ones, because the posted address task cannot read cardCursor safely later.
        final String tempCompanyName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname"))) ? cardCursor.getString(cardCursor.getColumnIndex("companyname")) : "";
        final String tempOfficeName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("officeName"))) ? cardCursor.getString(cardCursor.getColumnIndex("officeName")) : "";

        personalAddressContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                addressCursor = CardDao.getInstance().getAddressCursor(cardId, fromFragment);
                if(addressCursor!=null && addressCursor.moveToFirst()) {
                    do {
                        // Only the row at cursor position 0 passes true to createFullAddressView.
                        // Every later address passes false.
                        if( addressCursor.getPosition()==0)
                            personalAddressContainer.addView(AppUtils.createFullAddressView(getActivity(), addressCursor, tempCompanyName, tempOfficeName, true));
                        else
                            personalAddressContainer.addView(AppUtils.createFullAddressView(getActivity(), addressCursor, tempCompanyName, tempOfficeName, false));

                    } while (addressCursor.moveToNext());
                    addressCursor.close();
                }
            }
        });

        if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("lorraren")))) {
            lorraRenContainer.setVisibility(View.VISIBLE);
            // The value is shown in upper case after a tilde, for example abc becomes ~ABC.
            lorraRenView.setText("~" + cardCursor.getString(cardCursor.getColumnIndex("lorraren")).toUpperCase());
        }

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The divider's visibility serves as the toggle state. When the info block opens,
                // the scroll waits 300 ms so the block has been laid out, then smoothly scrolls
                // the ScrollView by 500 pixels to bring it into view.
                if (lorraRenDivider.getVisibility() == View.GONE) {
                    lorraRenDivider.setVisibility(View.VISIBLE);
                    publishLmdContainer.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollBy(500, 500);
                        }
                    }, 300);
                } else {
                    lorraRenDivider.setVisibility(View.GONE);
                    publishLmdContainer.setVisibility(View.GONE);
                }
            }
        });

        // For a corporate card the publisher is the full name CardDao finds for the inviteby id,
        // and stays blank if there is none. Any other card shows its company name.
        if ("corporate".equalsIgnoreCase(cardCursor.getString(cardCursor.getColumnIndex("cardsubtype")))) {
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("inviteby")))) {
                final String inviteByName = CardDao.getInstance().getCardFullName(cardCursor.getString(cardCursor.getColumnIndex("inviteby")));
                publishByView.setText(AppUtils.toTitleCase(inviteByName));
            }
        } else {
            publishByView.setText(AppUtils.toTitleCase(cardCursor.getString(cardCursor.getColumnIndex("companyname"))));
        }

        lmdView.post(new Runnable() {
            @Override
            public void run() {
                // This task can run after the shared cursor has been closed, so it queries it
                // again when it is null or closed.
                if (cardCursor == null || cardCursor.isClosed())
                    cardCursor = CardDao.getInstance().getCardCursor(cardId, fromFragment);
                if (cardCursor!=null && cardCursor.moveToFirst() && !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate")))) {
                    lmdView.setText(AppUtils.prettyTimeAgo(cardCursor.getString(cardCursor.getColumnIndex("cardLastUpdateDate"))));
                }
            }
        });
        if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("visibility")))) {
            final String privacy = cardCursor.getString(cardCursor.getColumnIndex("visibility"));
            // Only the text true, in any case, is shown as Public, and any other non-empty value
            // as Private.
            privacyView.setText(privacy.equalsIgnoreCase("true")? "Public":"Private");
        }
        // For other people's cards, the follow state is read here so openQrScanIfNeeded can use
        // it. The user's own card swaps the favourite and follow icons for the add icon, and shows
        // the edit icon only for corporate cards.
        if (!isMyCard)
            isFollowing = FollowingDao.getInstance().isFollowing(cardId);
        else {
            followIcon.setVisibility(View.GONE);
            favouriteIcon.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
            if ("corporate".equalsIgnoreCase(cardCursor.getString(cardCursor.getColumnIndex("cardsubtype"))))
                editIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // broadcastManager is set only after the card row is found, so the null check covers pages
        // whose row was missing.
        if (broadcastManager!= null) {
            broadcastManager.unregisterReceiver(tagUpdateReceiver);
            broadcastManager.unregisterReceiver(cardUpdateReceiver);
        }

        // Closing here ends the long-lived cursor that the click handlers and the overflow menu
        // read.
        if (cardCursor!=null)
            cardCursor.close();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and inflated again each time, so items from other pages are not
        // stacked. The more item is shown only after populateCard has chosen a popup resource.
        setUserVisibleHint(true);
        if(getActivity()!=null) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menu.clear();
            menuInflater.inflate(R.menu.menu_actionbar_professionalcard, menu);
            if (menuResId == 0)
                menu.findItem(R.id.menu_actionbar_professionalcard_more).setVisible(false);
            else
                menu.findItem(R.id.menu_actionbar_professionalcard_more).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void openQrScanIfNeeded() {
        // Opens the QR scanner with the scheme code and rating flag only when the activity asked
        // for it, its card id matches this card, and the card was being followed when the sections
        // loaded. It is called when a favourite request comes back as favourited.
        if (cardDetailActivity.mShowQR && cardDetailActivity.mCardId.equalsIgnoreCase(cardId) && isFollowing) {
            Intent intent = new Intent(getActivity(), ActivityScanQRCode.class);
            intent.putExtra("proscheme_code", cardDetailActivity.mProSchemeCode).putExtra("rating_required", cardDetailActivity.mIsRatingRequired);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_actionbar_professionalcard_more) {
            // The popup is anchored to the toolbar's more item view and filled from the resource
            // chosen in populateCard. Items that do not apply are then removed.
            View menuItemView = rootView.findViewById(R.id.menu_actionbar_professionalcard_more);
            PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
            popupMenu.inflate(menuResId);
            if (isMyCard) {
                String defaultCardId = prefs.getString(getString(R.string.pref_default_cardid), "");
                // When this card is the stored default card, the set-default action is replaced by
                // a plain Default card entry with no id. That entry falls to the default branch of
                // the switch when clicked.
                if (!TextUtils.isEmpty(defaultCardId) && defaultCardId.equalsIgnoreCase(cardId)) {
                    popupMenu.getMenu().removeItem(R.id.action_set_default);
                    popupMenu.getMenu().add("Default card");
                }
            }
            if ("true".equalsIgnoreCase(cardCursor.getString(cardCursor.getColumnIndex("isverified")))) {
                popupMenu.getMenu().removeItem(R.id.action_report_junk);
            }
            // Save is removed for the user's own card, or when a verified number is already in
            // native contacts. hasVerifiedContact runs a query every time the menu opens.
            if (isMyCard || hasVerifiedContact()) {
                popupMenu.getMenu().removeItem(R.id.action_save_user);
            }
            if (isMyCard || isRestricted) {
                popupMenu.getMenu().removeItem(R.id.action_unshare_card);
            }
            if (isMyCard) {
                popupMenu.getMenu().removeItem(R.id.action_delete);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // In preview mode every item only closes the popup, because the switch is
                    // skipped.
                    if(!fromFragment.equalsIgnoreCase("CardPreview")) {
                        switch (item.getItemId()) {
                            case R.id.action_block_user:
                                if (app.isNetworkAvailable()) {
                                    // The block dialog names the contact when ContactListQuery
                                    // finds a name for the parent card id, and uses the generic
                                    // message when it does not. Confirming calls blockCard on the
                                    // activity, and cancelling closes the dialog.
                                    String name = ContactListQuery.getInstance().getContactName(cardDetailActivity.mParentCardId);
                                    String message = "";
                                    if (!TextUtils.isEmpty(name)) {
                                        if(getActivity()!=null)
                                           message =  String.format(getActivity().getResources().getString(R.string.dialog_message_block_with_name), AppUtils.toTitleCase(name));
                                    } else {
                                        if(getActivity()!=null)
                                            message =  getActivity().getResources().getString(R.string.dialog_message_block);
                                    }
                                    AppUtils.showDialog((AppCompatActivity) getActivity(), getActivity().getString(R.string.block_contact_title), message, true, false, getActivity().getString(R.string.text_cancel), getActivity().getString(R.string.block), new DialogHelper.DialogCallback() {
                                        @Override
                                        public void onClick(final Dialog dialog) {
                                            dialog.cancel();
                                        }
                                    }, new DialogHelper.ButtonClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            ((ActivityCardDetail) getActivity()).blockCard();
                                        }
                                    }, null);

                                } else {
                                    app.showNoConnectionDialog(getActivity());
                                }
                                break;
                            case R.id.action_set_default:
                                // A card whose ishistory column is true cannot be made default,
                                // and the snackbar explains that only a corporate admin can do it.
                                if (!cardCursor.getString( cardCursor.getColumnIndex("ishistory")).equalsIgnoreCase("true"))
                                    setAsDefault();
                                else
                                    AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_corporate_admin_only_can_perform));
                                break;
                            case R.id.action_save_user:
                                // Saving and unsharing are handed to the parent fragment, which
                                // must be a CardDetailFragment. Unshare results come back through
                                // unshareCallback.
                                if (getParentFragment() != null) {
                                    ((CardDetailFragment) getParentFragment()).saveContact(cardCursor);
                                }
                                break;
                            case R.id.action_report_junk:
                                reportCard(cardId);
                                break;
                            case R.id.action_unshare_card:
                                if (getParentFragment() != null) {
                                    ((CardDetailFragment) getParentFragment()).unshareCard(cardId, unshareCallback);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return true;
                }
            });
            // The popup is shown only while the fragment is attached and the activity is not
            // finishing.
            if (getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                popupMenu.show();
            }

        }
        // The superclass result is returned even when the more item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the network before reporting, and otherwise shows the no-connection dialog.
     */
    private void reportCard(String cardId) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, cardId);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Refreshes only the count text, reading it again from the activity field when the
     * mutual-count broadcast arrives.
     */
    private final BroadcastReceiver cardUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mutualCountView.setText(cardDetailActivity.mutulFriendCount);
        }
    };
    /**
     * Builds the tag strip as a one-row horizontal staggered grid from the comma-separated tags
     * that TagManager stores under the card's company-name value. For example, a,b gives two tags,
     * and an empty value hides the recycler but keeps the add-tag view. The receiver calls this
     * again, so each call sets a new layout manager, adapter and click listener.
     */
    private void loadTags() {
        addTagView.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        tagsDivider.setVisibility(View.VISIBLE);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        tagRecycler.setLayoutManager(layoutManager);
        String tempTags;
        ArrayList<String> cardTagList = new ArrayList<>();
        tempTags = TagManager.getInstance().getCardTags(cardModel.getCompanyName());
        if (!TextUtils.isEmpty(tempTags))
            Collections.addAll(cardTagList, tempTags.split(","));
        if (cardTagList.size() > 0) {
            TagAdapter tagAdapter = new TagAdapter(context, cardTagList);
            tagRecycler.setAdapter(tagAdapter);
            tagRecycler.setVisibility(View.VISIBLE);
        } else {
            tagRecycler.setVisibility(View.GONE);
            addTagView.setVisibility(View.VISIBLE);
        }
        // In preview mode the add-tag view is shown without a click listener.
        if(!fromFragment.equalsIgnoreCase("CardPreview")) {
            addTagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The previous time is stored before the new one, so the gap measured is
                    // between this tap and the last one.
                    long time = lastClickTime;
                    lastClickTime = System.currentTimeMillis();
                    if (lastClickTime - time >= clickIntervalMs) {
                        if (app.isNetworkAvailable()) {

                            Bundle bundle = new Bundle();
                            // The bottom sheet is given the same company-name value under the
                            // cardid key, and it is shown in the child fragment manager.
                            bundle.putString("cardid", cardModel.getCompanyName());
                            TagsBottomSheet editTagBottom = new TagsBottomSheet();
                            editTagBottom.setArguments(bundle);
                            editTagBottom.show(getChildFragmentManager(), editTagBottom.getTag());
                        } else {
                            app.showNoConnectionDialog(getActivity());
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads the tag strip when a tag update is broadcast, for example after the tags bottom
     * sheet changes them.
     */
    private final BroadcastReceiver tagUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTags();
        }
    };

    /**
     * Walks the card's numbers and stops at the first verified number that countNativeNumber finds
     * at least once. It returns false when there are no rows or no such number, and closes the
     * cursor when there are rows.
     */
    private boolean hasVerifiedContact() {
        boolean hasNativeNumber = false;
        Cursor cursor = CardDao.getInstance().getNumbersCursor(cardId, fromFragment);
        if(cursor!=null && cursor.moveToFirst()){
            do {
                if (cursor.getString(cursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {
                    if (CardDao.getInstance().countNativeNumber(cursor.getString(cursor.getColumnIndex("number"))) > 0) {
                        hasNativeNumber = true;
                        break;
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
            return hasNativeNumber;
        }
        return hasNativeNumber;
    }
    /**
     * Success sets the salutation flag to true in cardModel and in the activity's entry, and
     * stores a CardRequest linking the user's parent card, the requested card and its parent card.
     * Failure restores the send state that sendRequest replaced. Both paths refresh lists and hide
     * the progress bar. Exceptions are printed and dropped.
     */
    private final SendRequestCallback sendRequestCallback = new SendRequestCallback() {
        @Override
        public void onResult(Boolean status, String message) {
            try {
                if (status) {
                    cardModel.setSalutation("true");
                    cardDetailActivity.cards.get(cardPosition).setSalutation("true");
                    CardRequest cardRequest = new CardRequest();
                    cardRequest.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
                    cardRequest.setRequestedCardId(cardModel.getCompanyName());
                    cardRequest.setRequestedCardParentCardId(cardDetailActivity.mParentCardId);
                    CardDao.getInstance().insertShareRequest(cardRequest);
                } else {
                    progressBar.setVisibility(View.GONE);
                    sendRequestButton.setText(R.string.send_request);
                    sendRequestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                    privacyDescriptionView.setText(context.getResources().getString(R.string.private_access));
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                }

                if(getActivity()!=null)
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Stores the favourite state from the server in the last-name flag of both cardModel and the
     * activity's entry, so the next toggle starts from that state. The icon is set from it too,
     * which undoes the optimistic toggle when the request fails.
     */
    private final FavouriteCallback favouriteCallback = new FavouriteCallback() {
        @Override
        public void onResult(Boolean status, Boolean isFavourite, String message) {
            try {
                cardModel.setLastName(""+isFavourite);
                cardDetailActivity.cards.get(cardPosition).setLastName("" + isFavourite);
                if (isFavourite)
                    openQrScanIfNeeded();
                updateFavIcon(isFavourite);
                if (!status)
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The middle-name flags are written before the try block, so they are updated even if the icon
     * or snackbar step throws.
     */
    private final FollowCallback followCallback = new FollowCallback() {
        @Override
        public void onResult(Boolean status, Boolean isFollowing, String message) {
            cardModel.setMiddleName(""+isFollowing);
            cardDetailActivity.cards.get(cardPosition).setMiddleName(""+isFollowing);
            try {
                    updateFollowIcon(isFollowing);
                    if (!status)
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                    progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs after saveToContacts. On success the zip-code flag becomes true on cardModel and on
     * every card in the activity, and then the pending action named by action is resumed. For
     * example, favourite goes on to favouriteRequest. The empty action from the save-card button
     * only refreshes lists, and the parent fragment is told the action is done.
     */
    private final ActionCallback favFollowCallback = new ActionCallback() {
        @Override
        public void onResult(Boolean status, String action, String message) {
            try {
                if (status) {
                    cardModel.setZipCode("true");
                    for (int i = 0; i < cardDetailActivity.cards.size(); i++) {
                        cardDetailActivity.cards.get(i).setZipCode("true");
                    }
                    switch (action) {
                        case "sendrequest":
                            AppUtils.shareCardWithCallback(getActivity(), cardModel.getCompanyName(), sendRequestCallback);
                            break;
                        case "favourite":
                            favouriteRequest();
                            break;
                        case "follow":
                            followRequest();
                            break;
                        default:
                            if (getActivity() != null) {
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                                progressBar.setVisibility(View.GONE);
                            }
                            break;
                    }
                    if(getParentFragment()!=null)
                        ((CardDetailFragment)getParentFragment()).onCardActionDone();
                } else {
                    // On failure the pending favourite, follow or request is dropped, and only the
                    // message and the hidden progress bar remain.
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * On success it deletes the shared card data for the parent card id and resets the full-name,
     * middle-name and last-name flags to false on every card. It then resyncs that contact and
     * refreshes lists. A failed result changes nothing.
     */
    private final UnshareCallback unshareCallback = new UnshareCallback() {
        @Override
        public void onResult(Boolean status, String responseMessage, String errorMessage) {
            try {
                if(status) {
                    CardDao.getInstance().deleteSharedCardData(cardDetailActivity.mParentCardId);
                    for (int i = 0; i < cardDetailActivity.cards.size(); i++) {
                        cardDetailActivity.cards.get(i).setFullName("false");
                        cardDetailActivity.cards.get(i).setMiddleName("false");
                        cardDetailActivity.cards.get(i).setLastName("false");
                    }
                    if(context!=null) {
                        HashSet<String> ids=new HashSet<>();
                        ids.add(cardDetailActivity.mParentCardId);
                        AppUtils.syncMyContactCards(context, ids, "true");
                    }
                    if(getActivity()!=null && isAdded())
                        app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * onClick has already switched the button to the send state. Success clears the salutation
     * flag and deletes the stored request, while failure puts the request-sent state back. The
     * errorMessage snackbar is shown on both paths.
     */
    private final RevokeRequestCallback revokeRequestCallback = new RevokeRequestCallback() {
        @Override
        public void onResult(Boolean status, String responseMessage, String errorMessage) {
            try {
                if (status) {
                    cardModel.setSalutation("false");
                    cardDetailActivity.cards.get(cardPosition).setSalutation("false");
                    CardDao.getInstance().deleteShareRequest(cardDetailActivity.cards.get(cardPosition).getCompanyName());
                } else {
                    sendRequestButton.setText(R.string.button_request_sent);
                    sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
                    privacyDescriptionView.setText(context.getResources().getString(R.string.message_revoke_description));
                }
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), errorMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Shows a message dialog above the send-request button so the user can edit the request text
     * before it is sent. The dialog is built once, and on every call it is placed against the
     * button's current screen position and its text is prefilled again.
     */
    private void showTooltip(final View view) {
        final int location[] = new int[2];
        view.getLocationOnScreen(location);
        if (tooltipDialog == null) {
            tooltipDialog = new Dialog(context, R.style.CustomDialogTheme);
            tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tooltipDialog.setContentView(R.layout.tooltip_layout_card);
            tooltipDialog.setCanceledOnTouchOutside(true);
            tooltipDialog.setCancelable(true);
            final TextView clockText = (TextView) tooltipDialog.findViewById(R.id.word_clock);
            final EditText editText = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The counter shows the current length over 160, for example 42 characters
                    // show 42/160. The length is not limited here.
                    clockText.setText(s.toString().length() + "/" + 160);
                }
            });
            Button sendButton = (Button) tooltipDialog.findViewById(R.id.tooltip_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (app.isNetworkAvailable()) {
                        tooltipDialog.dismiss();
                        // The trimmed message is stored in the activity's mPendingCardId field
                        // before sendRequest starts, and the dialog closes only when the network
                        // is available.
                        cardDetailActivity.mPendingCardId=editText.getText().toString().trim();
                        sendRequest();
                    } else {
                        app.showNoConnectionDialog(getActivity());
                    }
                }
            });
            ImageView cancelButton = (ImageView) tooltipDialog.findViewById(R.id.imageview_cancel_popup);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tooltipDialog.dismiss();
                }
            });
            RelativeLayout relativeLayout = (RelativeLayout) tooltipDialog.findViewById(R.id.rel_popup_content);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
            // Sets a 2.4 dp left margin on the popup content. The window gets no dim and
            // wrap-content size, so the page behind stays visible.
            params.setMargins(AppUtils.dpToPixels(2.4, context), 0, 0, 0);
            if (tooltipDialog.getWindow() != null){
                tooltipDialog.getWindow().setDimAmount(0f);
                tooltipDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        final View rootLayout = tooltipDialog.findViewById(R.id.rootView);
        // Position is set after the dialog root has been measured. Its width is the detail layout
        // width minus 20.8 dp, and its top is the button's screen y minus the dialog height plus
        // 30 dp. For example, a button at 1500 px, a dialog 400 px tall and 30 dp equal to 90 px
        // give y 1190.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (tooltipDialog.getWindow() != null) {
                    WindowManager.LayoutParams layoutParams = tooltipDialog.getWindow().getAttributes();
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    layoutParams.width = detailLayout.getMeasuredWidth() - AppUtils.dpToPixels(20.8, context);
                    layoutParams.y = location[1] - rootLayout.getMeasuredHeight() + AppUtils.dpToPixels(30, context);
                    tooltipDialog.getWindow().setAttributes(layoutParams);
                }
            }
        });
        EditText editText = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
        String prefilled = "";
        // The greeting uses the email if present, otherwise the mobile, with the first letter
        // upper-cased. It falls back to a greeting with no name.
        if(!TextUtils.isEmpty(cardModel.getEmail())) {
            prefilled = cardModel.getEmail();
        } else if(!TextUtils.isEmpty(cardModel.getMobile())) {
            prefilled = cardModel.getMobile();
        }
        if(!TextUtils.isEmpty(prefilled)) {
            prefilled = prefilled.length() == 0 ? prefilled : prefilled.substring(0, 1).toUpperCase() + prefilled.substring(1);
            editText.setText("Hi " + prefilled + ", I would like to stay in touch with you on CardLink");
        } else {
            editText.setText("Hi, I would like to stay in touch with you on CardLink");
        }
        // The cursor is placed at the end of the prefilled text, and the window resizes for the
        // keyboard.
        editText.setSelection(editText.getText().toString().length());
        if (tooltipDialog.getWindow() != null)
            tooltipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tooltipDialog.show();
    }

    /**
     * Switches the button to request-sent before the server answers, and sendRequestCallback puts
     * it back on failure. An unsaved card is saved first with the sendrequest action, so
     * favFollowCallback sends the share afterwards.
     */
    private void sendRequest() {
        progressBar.setVisibility(View.VISIBLE);
        sendRequestButton.setText(R.string.button_request_sent);
        sendRequestButton.setBackgroundResource(R.drawable.drawable_button_revoke_request_sent);
        privacyDescriptionView.setText(context.getResources().getString(R.string.message_revoke_description));
        if (!Boolean.parseBoolean(cardModel.getZipCode())) {
            AppUtils.saveToContacts(context, "sendrequest", favFollowCallback);
        } else {
            AppUtils.shareCardWithCallback(context, cardModel.getCompanyName(), sendRequestCallback);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == sendRequestButton) {
            if(getActivity()!=null) {
                if (app.isNetworkAvailable()) {
                    // The button text decides the action. The save-card label only saves, the
                    // send-request label opens the message dialog, and any other text, such as
                    // request sent, revokes. The revoke path switches the button to the send state
                    // first.
                    if (sendRequestButton.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.save_card_label))) {
                        progressBar.setVisibility(View.VISIBLE);
                        AppUtils.saveToContacts(context, "", favFollowCallback);
                    } else if (sendRequestButton.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.send_request))) {
                        showTooltip(view);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        sendRequestButton.setText(R.string.send_request);
                        sendRequestButton.setBackgroundResource(R.drawable.drawable_button_square_sky);
                        privacyDescriptionView.setText(context.getResources().getString(R.string.private_access));
                        AppUtils.revokeShareCard(context, cardModel.getCompanyName(), revokeRequestCallback);
                    }
                } else {
                    app.showNoConnectionDialog(getActivity());
                }
            }
        } else if (view == favouriteIcon) {
            // Outside preview, favouriting needs the website or full-name flag to be true, or a
            // non-empty first name. Online, it syncs favourites and then saves the card or sends
            // the toggle. Offline, it toggles locally, but only for a saved card.
            if(!fromFragment.equalsIgnoreCase("CardPreview") && getActivity()!=null) {
                if(fromFragment.equalsIgnoreCase("CardPreview")){
                    updateFavIcon(!Boolean.parseBoolean(cardModel.getLastName()));
                    cardModel.setLastName(""+ !Boolean.parseBoolean(cardModel.getLastName()) );
                } else {
                    // getWebsite and getFullName must not return null here, because equals is
                    // called on them.
                    if (app.isNetworkAvailable()) {
                        // Favouriting is allowed only when getWebsite() or getFullName()
                        // holds "true", or getFirstName() is non-empty. The equals calls
                        // expect both getters to return non-null strings.
                        if (cardModel.getWebsite().equals("true") || cardModel.getFullName().equals("true") || !TextUtils.isEmpty(cardModel.getFirstName())) {

                            AppUtils.syncFavourites(getActivity());
                            if (!Boolean.parseBoolean(cardModel.getZipCode())) {
                                AppUtils.saveToContacts(context, "favourite", favFollowCallback);
                            } else {

                                favouriteRequest();
                            }
                        } else {
                            if(getActivity()!=null)
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                        }
                    } else {
                        if (cardModel.getWebsite().equals("true") || cardModel.getFullName().equals("true") || !TextUtils.isEmpty(cardModel.getFirstName())) {

                            if (!Boolean.parseBoolean(cardModel.getZipCode())) {
                                if(getActivity()!=null)
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            } else {
                                // The offline toggle flips the icon and writes to the database
                                // with type 1 and the parent card id, then flips the flag. For
                                // example, a last-name flag of false gives isFav 1 and ends as
                                // true. The broadcast then carries the card's company-name value
                                // as cardid.
                                updateFavIcon(!Boolean.parseBoolean(cardModel.getLastName()));
                                int isFav = !Boolean.parseBoolean(cardModel.getLastName()) ? 1 : 0;
                                CardDao.getInstance().updateFavouriteOrFollow(1, cardModel.getCompanyName(), CardDao.getInstance().getParentCardId(cardModel.getCompanyName()), isFav);
                                cardModel.setLastName(""+ !Boolean.parseBoolean(cardModel.getLastName()) );
                                AppUtils.sendRefreshBroadcasts(getActivity());
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastFavFollowDone)).putExtra("cardid", cardModel.getCompanyName()));
                            }
                        } else {
                           if(getActivity()!=null)
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_fav_error));
                        }
                    }
                }
            }
        } else if (view == addIcon) {
            // The add icon appears only on the user's own card and opens email verification for
            // cards.
            startActivity(new Intent(getActivity(), ActivityEmailVerificationCards.class));
        } else if (view == editIcon) {
            // All edit fields come from the long-lived cardCursor, which populateCard left on the
            // card's row.
            String companyId = cardCursor.getString(cardCursor.getColumnIndex("companyid"));
            String company = cardCursor.getString(cardCursor.getColumnIndex("companyname"));
            String officeId = cardCursor.getString(cardCursor.getColumnIndex("officeid"));
            String jobCode = cardCursor.getString(cardCursor.getColumnIndex("designation"));
            String landlineNo = cardCursor.getString(cardCursor.getColumnIndex("landlineNumber"));
            String isAdmin = cardCursor.getString(cardCursor.getColumnIndex("isadmin"));
            String isHistory = cardCursor.getString(cardCursor.getColumnIndex("ishistory"));
            String isVerified = cardCursor.getString(cardCursor.getColumnIndex("isverified"));
            // A history card cannot be edited. An admin with an unverified card goes to office
            // creation, and an admin with a verified card or a non-admin goes to corporate card
            // editing with the admin flag passed.
            if (!isHistory.equalsIgnoreCase("true")) {
                if (app.isNetworkAvailable()) {
                    if (isAdmin.equalsIgnoreCase("true") && isVerified.equalsIgnoreCase("false")) {
                        String email = "";
                        String brandName = cardCursor.getString(cardCursor.getColumnIndex("brandname"));
                        String brandLogoUrl = cardCursor.getString(cardCursor.getColumnIndex("pictureurl"));
                        emailCursor= CardDao.getInstance().getEmailCursor(cardId, fromFragment);
                        if (emailCursor!=null) {
                            // The email is passed on only when the card has exactly one email row.
                            // Otherwise it stays empty.
                            if (emailCursor.moveToFirst() && emailCursor.getCount() == 1)
                                email = emailCursor.getString(emailCursor.getColumnIndex("email"));
                            emailCursor.close();
                        }
                        ActivityCreateCorporateCardOffice.start((AppCompatActivity) getActivity(), email, true, brandName, brandLogoUrl, company, companyId, officeId, landlineNo, cardId, jobCode);
                    } else if (isAdmin.equalsIgnoreCase("true")) {
                        ActivityAddEditCorporateCard.startEditCard((AppCompatActivity) getActivity(), cardId, company, jobCode, "", companyId, true);
                    } else
                        ActivityAddEditCorporateCard.startEditCard((AppCompatActivity) getActivity(), cardId, company, jobCode, "", companyId, false);
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_no_connection));
                }
            } else
                AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_corporate_admin_only_can_perform));
        }
        else if (view == followIcon) {
            // Follow uses the same access rules as favourite. Online, it syncs followings first
            // and then shows the error, saves the card, or sends the toggle.
            if(!fromFragment.equalsIgnoreCase("CardPreview") && getActivity()!=null) {
                if(fromFragment.equalsIgnoreCase("CardPreview")){
                    updateFollowIcon(!Boolean.parseBoolean(cardModel.getMiddleName()));
                    cardModel.setMiddleName(""+ !Boolean.parseBoolean(cardModel.getMiddleName()) );
                }else {
                    if (app.isNetworkAvailable()) {
                        AppUtils.syncFollowing(getActivity());
                        if (!cardModel.getWebsite().equals("true") && !cardModel.getFullName().equals("true") && TextUtils.isEmpty(cardModel.getFirstName())) {
                            if (getActivity() != null)
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                        } else if (!Boolean.parseBoolean(cardModel.getZipCode())) {
                            AppUtils.saveToContacts(context, "follow", favFollowCallback);
                        } else {
                            followRequest();
                        }
                    } else {
                        if (cardModel.getWebsite().equals("true") || cardModel.getFullName().equals("true") || !TextUtils.isEmpty(cardModel.getFirstName())) {

                            if (!Boolean.parseBoolean(cardModel.getZipCode())) {
                                if (getActivity() != null)
                                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                            } else {
                                updateFollowIcon(!Boolean.parseBoolean(cardModel.getMiddleName()));
                                // The offline toggle also moves the stored following counter by
                                // one, for example from 5 to 6 when following starts. It then
                                // writes to the database with type 2, flips the middle-name flag
                                // and broadcasts.
                                int isFollow = !Boolean.parseBoolean(cardModel.getMiddleName()) ? 1 : 0;
                                if (isFollow == 1)
                                    prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter), prefs.getInt(getString(R.string.pref_following_counter), 0) + 1).apply();
                                else
                                    prefs.edit().putInt(getActivity().getResources().getString(R.string.pref_following_counter), prefs.getInt(getString(R.string.pref_following_counter), 0) - 1).apply();
                                CardDao.getInstance().updateFavouriteOrFollow(2, cardModel.getCompanyName(), CardDao.getInstance().getParentCardId(cardModel.getCompanyName()), isFollow);
                                cardModel.setMiddleName("" + !Boolean.parseBoolean(cardModel.getMiddleName()));
                                AppUtils.sendRefreshBroadcasts(getActivity());
                                app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastFavFollowDone)).putExtra("cardid", cardModel.getCompanyName()));
                            }
                        } else {
                            if (getActivity() != null)
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_follow_error));
                        }
                    }
                }
            }
        }

        else if (view == mutualConnectionIcon) {
            // Mutual friends open only for other people's cards outside preview, keyed by the
            // parent card id and displayName.
            if(!fromFragment.equalsIgnoreCase("CardPreview")) {
                if (app.isNetworkAvailable()) {
                    if (!isMyCard) {
                        Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                        intent.putExtra("userparentcardid", cardDetailActivity.mParentCardId);
                        intent.putExtra("name", displayName);
                        startActivity(intent);
                    }
                } else {
                    app.showNoConnectionDialog(getActivity());
                }
            }
        } else if (view == shareIcon) {
            if(!fromFragment.equalsIgnoreCase("CardPreview")) {
                // The user's own card is shared as a vCard after the cursor is moved back to its
                // first row.
                if (isMyCard) {
                    if(cardCursor!=null && cardCursor.moveToFirst())
                        AppUtils.shareContactAsVcard(getActivity(), cardCursor);

                } else {
                    // Sharing another person's card needs getWebsite() or getFullName() to be
                    // "true", and ishistory "true" blocks it.
                    if (cardModel.getWebsite().equalsIgnoreCase("true") || cardModel.getFullName().equalsIgnoreCase("true")) {
                        // A history card cannot be shared. Otherwise a popup offers sharing as a
                        // vCard or to several contacts inside the app, keyed by the parent card
                        // id.
                        if (cardCursor.getString(cardCursor.getColumnIndex("ishistory")).equalsIgnoreCase("true")) {
                            AppUtils.showSnackBar((AppCompatActivity) context, getString(R.string.message_corporate_admin_only_can_perform));
                        } else {
                            PopupMenu menu = new PopupMenu(shareIcon.getContext(), shareIcon);
                            menu.inflate(R.menu.menu_share_via_lorraren_more);
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if(!fromFragment.equalsIgnoreCase("CardPreview")) {
                                        switch (item.getItemId()) {
                                            case R.id.action_share_other:
                                                AppUtils.shareContactAsVcard(getActivity(), cardCursor);
                                                break;
                                            case R.id.action_share_lorraren:
                                                Intent intent = new Intent(getActivity(), ActivityShareToMultiple.class);
                                                intent.putExtra("mParentCardId", cardDetailActivity.mParentCardId);
                                                startActivity(intent);
                                                break;
                                        }
                                    }
                                    return true;
                                }
                            });
                            menu.show();
                        }
                    } else {
                       if(getActivity()!=null)
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getActivity().getResources().getString(R.string.message_share_error));
                    }
                }
            }
        } else if (view == backLayout) {
            if(getActivity()!=null)
                getActivity().onBackPressed();
        } else if (view.getId() == R.id.iv_home) {
            if(getActivity()!=null) {
                // CLEAR_TOP brings an existing MainActivity to the front with the activities above
                // it removed, and this activity is finished before the start call.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                getActivity().startActivity(intent);
            }
        }
        else if (view.getId() == R.id.btnPreviewEdit) {
            // Finishing the detail activity returns the user from the preview to the editing
            // screen.
            if(getActivity()!=null) {
                getActivity().finish();
            }
        }
        else if (view.getId() == R.id.btnPreviewPublish) {
            // Publishing shows the activity's submitting dialog and sends the
            // broadcastCallWSProfessionalCorporate broadcast. Its receiver, wherever it is
            // registered, handles the actual call.
            if (app.isNetworkAvailable()) {
                if(getActivity()!=null) {
                    ((ActivityCardDetail)getActivity()).showSubmittingDialog();
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastCallWSProfessionalCorporate)));
                }
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        }
    }

    /**
     * Blocks the screen with a non-cancellable progress dialog, then sends the set-as-default
     * request with the device id, app id, token and a JSON body for this card. saveDefaultCallback
     * handles the reply.
     */
    private void setAsDefault() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_setting_as_default));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Call<SimpleMessageResponse2> call = app.getApiService().setAsDefaultCard(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "setasdefaultcard",
                    buildCardJson(cardId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            call.enqueue(saveDefaultCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }
    /**
     * Produces a body such as {"cardid":"42","cardtype":"professional"} and returns null if JSON
     * building fails.
     */
    private String buildCardJson(String cardId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cardid", cardId);
            jsonObject.put("cardtype", "professional");
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    private final Callback<SimpleMessageResponse2> saveDefaultCallback = new Callback<SimpleMessageResponse2>() {
        @Override
        public void onResponse(Call<SimpleMessageResponse2> call, Response<SimpleMessageResponse2> response) {
            // A reply that arrives after the fragment has left its activity is ignored, and in
            // that case the progress dialog is not dismissed here.
            if(getActivity()==null||!isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            final SimpleMessageResponse2 simpleResponse = response.body();
            if (response.isSuccessful() && simpleResponse != null) {
                // Only a result flag of 1 with message data counts as success. Any other flag
                // shows the server's message or a generic error.
                if (TextUtils.isEmpty(simpleResponse.getResultFlag()) || !simpleResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (simpleResponse.getMessageData() != null && !TextUtils.isEmpty(simpleResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(mainLayout, simpleResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else if (simpleResponse.getMessageData() != null) {
                    // On success the default id is saved in prefs and in the database, and the
                    // latest cards are fetched by a service. Each card whose company-name value
                    // matches gets its department flag set to true, and every other card gets
                    // false. Finally a load-finished broadcast is sent.
                    prefs.edit().putString(getString(R.string.pref_default_cardid), cardId).apply();
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), simpleResponse.getMessageData().getMessage());
                    CardDao.getInstance().setDefaultCard(cardId);
                    Intent getCard = new Intent(getActivity(), GetLatestCardByLmd.class);
                    getActivity().startService(getCard);
                    for (int j=0; j<cardDetailActivity.cards.size(); j++ ){
                        ContactDetails contactNew=cardDetailActivity.cards.get(j);
                        if(cardModel.getCompanyName().equalsIgnoreCase(contactNew.getCompanyName())){
                            contactNew.setDepartment("true");
                        }else {
                            contactNew.setDepartment("false");
                        }
                        cardDetailActivity.cards.set(j, contactNew);
                    }
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastLoadDataFinished)));
                } else {
                    AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                }
            } else {
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<SimpleMessageResponse2> call, Throwable t) {
            if(getActivity()==null||!isAdded())
                return;
            // A failed request cancels the dialog instead of dismissing it, then shows the generic
            // error.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Flips the icon before the request, and asks the server for the opposite of the current
     * last-name flag. favouriteCallback then stores the server's answer.
     */
    private void favouriteRequest() {
        progressBar.setVisibility(View.VISIBLE);
        updateFavIcon(!Boolean.parseBoolean(cardModel.getLastName()));
        AppUtils.toggleFavourite(context, cardModel.getCompanyName(), !Boolean.parseBoolean(cardModel.getLastName()), favouriteCallback);
    }
    /**
     * Same pattern as favouriteRequest, using the middle-name flag and followCallback.
     */
    private void followRequest() {
        progressBar.setVisibility(View.VISIBLE);
        updateFollowIcon(!Boolean.parseBoolean(cardModel.getMiddleName()));
        AppUtils.toggleFollowing(context, cardModel.getCompanyName(), !Boolean.parseBoolean(cardModel.getMiddleName()), followCallback);
    }

    /**
     * Chooses the filled or empty favourite drawable. Callers pass either the stored flag or its
     * expected new value.
     */
    private void updateFavIcon(boolean isFav) {
        if (isFav)
            favouriteIcon.setImageResource(R.drawable.ic_vector_favorite_card_detail_1);
        else
            favouriteIcon.setImageResource(R.drawable.ic_vector_unfavorite_card_detail_1);
    }
    /**
     * Chooses the follow or unfollow drawable, in the same way as updateFavIcon.
     */
    private void updateFollowIcon(boolean isFollow) {
        if (isFollow)
            followIcon.setImageResource(R.drawable.ic_vector_follow_card_detail_1);
        else
            followIcon.setImageResource(R.drawable.ic_vector_unfollow_card_detail_1);
    }
}
