/*
 * Shows one card from the hosting ActivityCardDetail's `cards` list, picked by the
 * "BUNDLE_KEY_POSITION" argument, and fills the screen from CardDao cursors keyed by the "CardId"
 * argument. onCreateView inflates and binds the views, then onViewCreated reads the arguments,
 * preferences and application object before populateCard fills the screen and updateEdgeArrows
 * sets the side arrows. Phone, email, custom-field and address rows are built in runnables posted
 * to their layouts, and the public `phones` and `emails` lists fill as those run. Toolbar taps go
 * through onClick; the overflow popup can set the card as default through an API call answered in
 * setDefaultCallback. Two local broadcast receivers refresh the mutual count and tags, and
 * onDestroy unregisters them and closes the card cursor.
 */
package com.lorraren.carddetails;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.groups.TagManager;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.nativecard.NativeCardListener;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.nativecard.NativeCardSync;
import com.lorraren.notifications.GetLatestCardByLmd;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.SimpleMessageResponse2;
import com.lorraren.pojo.TextPair;
import com.lorraren.syncadapter.IntentServiceNativeContactUpdateByRawId;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.TagsBottomSheet;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so a single onClick serves every button that bindViews registers
 * with `this`.
 */
public class CardDetailFragment2 extends Fragment implements View.OnClickListener
{
    /**
     * Assigned in populateCard only when the card cursor has a row. It stays null otherwise, which
     * is why onDestroy checks it before unregistering.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in populateCard for the mutual-count update action. It ignores the intent's
     * contents and copies whatever count the host activity currently holds.
     */
    private final BroadcastReceiver mutualCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mutualCountView.setText(cardActivity.mutulFriendCount);
        }
    };

    /**
     * Rebuilds the tag strip when the tag-update action is broadcast, so tags changed elsewhere
     * appear without reopening the card.
     */
    private final BroadcastReceiver tagUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setupTags();
        }
    };

    /**
     * Receives the result of NativeCardSync.setFavourite, called from onClick after the icon has
     * already been flipped. Only this callback changes the stored flag on the online path.
     */
    private final NativeCardListener favouriteCallback = new NativeCardListener()
    {
        @Override
        public void onSuccess(MessageOnlyResponse response) {
            // The reply can arrive after the fragment is detached. At that point getActivity() and
            // its resources are unavailable, so both handlers return early.
            if (getActivity() == null || !isAdded()) return;

            // The card's last-name field holds the favourite flag as the text "true" or "false".
            // Success stores the negation, e.g. "false" becomes "true". The broadcast then carries
            // the company-name value as "cardid" so listeners can refresh that card.
            card.setLastName("" + !Boolean.parseBoolean(card.getLastName()));
            app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().
                    getString(R.string.broadcastFavFollowDone)).putExtra("cardid", card.getCompanyName()));
        }

        @Override
        public void onFailure(String error) {
            if (getActivity() == null || !isAdded()) return;

            // The flag is unchanged on failure, so redrawing from it undoes the optimistic flip
            // made in onClick.
            updateFavouriteIcon(Boolean.parseBoolean(card.getLastName()));
        }
    };

    /**
     * Handles the server reply to the request sent by setAsDefault.
     */
    private final retrofit2.Callback<SimpleMessageResponse2> setDefaultCallback = new retrofit2.Callback<SimpleMessageResponse2>() {
        @Override
        public void onResponse(Call<SimpleMessageResponse2> call, Response<SimpleMessageResponse2> response) {
            // Returns early when detached, so nothing below touches resources or views of a dead
            // fragment.
            if (getActivity() == null || !isAdded()) return;

            // The dialog was shown non-cancelable in setAsDefault. It must be closed first on
            // every outcome, or the screen stays blocked.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            SimpleMessageResponse2 nativeCardResponse = response.body();
            if (response.isSuccessful() && nativeCardResponse != null) {
                // Success requires the result flag to equal "1", ignoring case. Any other flag
                // falls through to the error branch.
                if (!TextUtils.isEmpty(nativeCardResponse.getResultFlag()) && nativeCardResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (nativeCardResponse.getMessageData() != null) {
                        // Saves the default card id in preferences. onOptionsItemSelected compares
                        // this value to decide whether to offer "set default" or show the plain
                        // "Default card" entry.
                        prefs.edit().putString(getString(R.string.pref_default_cardid), cardId).apply();
                        AppUtils.showEmailSentDialog((AppCompatActivity) getActivity(), nativeCardResponse.getMessageData().getMessage());
                        // After the preference, the local store is updated and the
                        // GetLatestCardByLmd service is started, so the stored card data follows
                        // the new default.
                        CardDao.getInstance().setDefaultCard(cardId);
                        Intent currentCardIntent = new Intent(getActivity(), GetLatestCardByLmd.class);
                        getActivity().startService(currentCardIntent);
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // Shows the server's own error text when one is present; otherwise shows the
                    // generic message.
                    if (nativeCardResponse.getMessageData() != null && !TextUtils.isEmpty(nativeCardResponse.getMessageData().getMessage())) {
                        String errorMessage = nativeCardResponse.getMessageData().getMessage();
                        AppUtils.showSnackBar(mainLayout, errorMessage);
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                // Reached on a non-2xx HTTP status or an empty body.
                AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<SimpleMessageResponse2> call, Throwable t) {
            // Covers transport failures such as no connection or a timeout. It uses the same
            // detach guard and dialog cleanup as onResponse.
            if (getActivity() == null || !isAdded()) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
        }
    };


    //region Variables

    private Context context;
    /**
     * Set in onViewCreated only when the activity exists. Click handlers and setAsDefault use it
     * without a null check.
     */
    private MyApplication app;
    /**
     * The cast in onCreateView means this fragment only works inside ActivityCardDetail. Another
     * host throws ClassCastException there.
     */
    private ActivityCardDetail cardActivity;

    /**
     * Remembers which toolbar state is on screen, so the scroll listener changes visibility only
     * when the scroll position crosses headerHeight, not on every scroll event.
     */
    private boolean scrolledPastHeader = false;

    /**
     * True when the fragment was opened from "MyCards". Such cards get no tag strip but may get
     * the default-card handling in the popup. The flag is also passed to the phone and email row
     * builders.
     */
    private boolean isMyCard = false;

    private TextView mutualCountView;
    private View leftEdge;
    private View rightEdge;
    private View dobDivider;
    private View bloodGroupDivider;
    private View landlineDivider;
    private View tagsDivider;

    private TextView cardTypeView;

    public Toolbar toolbar;

    private View rootView;

    /**
     * Public, and filled as rows are built. The landline pair is added synchronously in
     * populateCard, so it comes before the mobile numbers that the posted runnable adds later.
     */
    public final ArrayList<TextPair> phones = new ArrayList<>();
    /**
     * Public, and filled only by the posted email runnable. It stays empty until that runnable has
     * run.
     */
    public final ArrayList<TextPair> emails = new ArrayList<>();

    private ImageView editButton;
    private ImageView userImage;
    private ImageView toolbarImage;
    private ImageView followButton;
    private ImageView favouriteButton;
    private ImageView addTagButton;
    private LinearLayout extraLayout;
    private RelativeLayout tagLayout;
    private RecyclerView tagList;
    private LinearLayout backButton;
    private View dimBackground;

    private RelativeLayout mainLayout;

    private TextView titleView;
    private TextView designationView;
    private TextView nameView;
    private LinearLayout secondaryPhoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout addressLayout;
    private TextView extensionValue;
    private TextView landlineValue;
    private TextView extensionLabel;
    private LinearLayout landlineLayout;

    private ImageView shareButton;
    private ImageView mutualButton;

    private LinearLayout dobLayout;
    private LinearLayout bloodGroupLayout;
    private TextView dobView;
    private TextView bloodGroupView;

    /**
     * The entry at `position` in the host's cards list. Its last-name field stores the favourite
     * flag, and its company-name field is used as the card id for tags and broadcasts.
     */
    private ContactDetails card;

    /**
     * Both are replaced by the "FromFragmentToDetail" and "CardId" arguments in onViewCreated.
     * cardId keys every CardDao lookup.
     */
    private String fromScreen = "";
    private String cardId = "";

    /**
     * Opened in populateCard and kept open for sharing, saving the contact and the posted
     * birth-date and blood-group runnables. Only onDestroy closes it.
     */
    private Cursor cardCursor;
    /**
     * Index into cardActivity.cards. It defaults to 0 when the argument is missing.
     */
    private int position = 0;

    /**
     * First and last name without the middle name. It is passed to each phone row, while fullName
     * goes to the visible name views.
     */
    private String displayName = "";
    

    /**
     * Time of the last tap on the add-tag button, used by the 500 ms debounce in setupTags. At 0
     * the first tap always passes.
     */
    private long lastClickTime;

    /**
     * Stays 0 until the pre-draw listener measures userImage. Until then, any scroll position
     * counts as past the header.
     */
    private int headerHeight = 0;

    private ScrollView scrollView;

    private SharedPreferences prefs;
    /**
     * Created fresh by each setAsDefault call and closed by setDefaultCallback.
     */
    private ProgressDialog progressDialog;

    //endregion


    //region Activity LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_detail_native_card_new, container, false);
        // Must be set before onViewCreated, which reads the card list and the mutual count from
        // the host.
        cardActivity = (ActivityCardDetail) getActivity();
        // bindViews assigns toolbar, so it has to run before setTitle below.
        bindViews();
        mutualCountView = (TextView) rootView.findViewById(R.id.tvMutualCount);
        // The title stays empty because the name is shown in titleView once the header scrolls
        // away.
        toolbar.setTitle("");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are optional. Without them, position stays 0 and cardId stays empty.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            fromScreen = bundle.getString("FromFragmentToDetail");
            cardId = bundle.getString("CardId");
            position = bundle.getInt("BUNDLE_KEY_POSITION");

        }

        if (getActivity() != null)
        {
            // prefs and app are read later by click handlers and setAsDefault.
            prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            app = (MyApplication) getActivity().getApplicationContext();
        }
        context = getActivity();
        // Throws IndexOutOfBoundsException if position is outside the host's list.
        card = cardActivity.cards.get(position);
        // The card must be chosen before populateCard, which reads its title and favourite flag.
        populateCard();
        updateEdgeArrows();
    }

    /**
     * Hides an arrow at either end of the list. With 3 cards, position 0 hides the left arrow and
     * shows the right; position 2 shows the left and hides the right. With a single card, position
     * 0 is also the last index, so both arrows are hidden.
     */
    private void updateEdgeArrows()
    {
        if (position == 0)
            leftEdge.setVisibility(View.INVISIBLE);
        else if (position >= 1)
            leftEdge.setVisibility(View.VISIBLE);

        if (position == cardActivity.cards.size() - 1)
            rightEdge.setVisibility(View.INVISIBLE);
        else if (cardActivity.cards.size() - 1 - position >= 1)
            rightEdge.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every view once and registers this fragment as the click listener. addButton and
     * homeButton stay local because only their clicks matter, and onClick recognises home by its
     * id.
     */
    private void bindViews()
    {
        dimBackground = rootView.findViewById(R.id.viewDimBg);
        leftEdge = rootView.findViewById(R.id.viewLeftEdge);
        rightEdge = rootView.findViewById(R.id.viewRightEdge);

        dobDivider = rootView.findViewById(R.id.view_dob_divider);
        bloodGroupDivider = rootView.findViewById(R.id.view_blood_group_divider);

        dobLayout = (LinearLayout) rootView.findViewById(R.id.linear_dob_main);
        bloodGroupLayout = (LinearLayout) rootView.findViewById(R.id.linear_bloodgroup_main);

        dobView = (TextView) rootView.findViewById(R.id.textview_dob_value);
        bloodGroupView = (TextView) rootView.findViewById(R.id.textview_blood_group_value);

        cardTypeView = (TextView) rootView.findViewById(R.id.cardTypeLabel);

        favouriteButton = (ImageView) rootView.findViewById(R.id.iv_favourite);
        addTagButton = (ImageView) rootView.findViewById(R.id.tv_add_new_tag);

        tagLayout = (RelativeLayout) rootView.findViewById(R.id.relative_tag_main);
        tagsDivider = rootView.findViewById(R.id.view_tags_divider);

        tagList = (RecyclerView) rootView.findViewById(R.id.recycler_tag);

        extraLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_extra_view);

        followButton = (ImageView) rootView.findViewById(R.id.iv_follow);
        backButton = (LinearLayout) rootView.findViewById(R.id.detail_back);

        ImageView addButton = (ImageView) rootView.findViewById(R.id.iv_add);
        editButton = (ImageView) rootView.findViewById(R.id.iv_edit);
        toolbarImage = (ImageView) rootView.findViewById(R.id.toolbar_image);

        shareButton = (ImageView) rootView.findViewById(R.id.iv_share);
        mutualButton = (ImageView) rootView.findViewById(R.id.ivMutualConnection);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        mutualButton.setOnClickListener(this);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        titleView = (TextView) rootView.findViewById(R.id.textview_title);

        designationView = (TextView) rootView.findViewById(R.id.textview_designation_dept_company);

        userImage = (ImageView) rootView.findViewById(R.id.user_image_round);

        nameView = (TextView) rootView.findViewById(R.id.textview_name_value);
        secondaryPhoneLayout = (LinearLayout) rootView.findViewById(R.id.ll_secondary_phone);
        emailLayout = (LinearLayout) rootView.findViewById(R.id.ll_emails);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.ll_personal_address);
        extensionValue = (TextView) rootView.findViewById(R.id.textview_extension_value);
        landlineValue = (TextView) rootView.findViewById(R.id.textview_landline_value);

        extensionLabel = (TextView) rootView.findViewById(R.id.textview_extension_label);
        extensionValue = (TextView) rootView.findViewById(R.id.textview_extension_value);

        landlineDivider = rootView.findViewById(R.id.view_landline_divider);
        landlineLayout = (LinearLayout) rootView.findViewById(R.id.linear_landline);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.relative_main);
        ImageView homeButton = (ImageView) rootView.findViewById(R.id.iv_home);

        homeButton.setOnClickListener(this);

        // Shows the toolbar image and title once the header image is scrolled away
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // Swaps to the compact toolbar (round image plus title) once the scroll offset
                // reaches the measured header height, and back below it.
                if (scrollView.getScrollY() >= headerHeight)
                {
                    // Acts only when the state changes, so visibility is not reset on every scroll
                    // pixel.
                    if (!scrolledPastHeader)
                    {
                        scrolledPastHeader = true;
                        toolbarImage.setVisibility(View.VISIBLE);
                        titleView.setVisibility(View.VISIBLE);
                        cardTypeView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (scrolledPastHeader)
                    {
                        scrolledPastHeader = false;
                        toolbarImage.setVisibility(View.INVISIBLE);
                        titleView.setVisibility(View.GONE);
                        cardTypeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Measured sizes exist only after layout, so the header height is read just before the
        // first draw.
        userImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {

                    @Override
                    public boolean onPreDraw()
                    {
                        // Remove after it's been called
                        userImage.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // Now the height is measured
                        headerHeight = userImage.getMeasuredHeight();
                        // The listener removes itself on its first call, so the height is measured
                        // once. Returning true lets that draw go ahead.
                        return true;
                    }
                });
    }

    /**
     * Fills the screen from the card cursor. If the cursor is null or empty, only the mutual count
     * and favourite icon are set, and no receivers are registered. Rows that need their own
     * cursors are built in runnables posted to their layouts, which run after this method returns
     * and check that the fragment is still attached.
     */
    private void populateCard()
    {
        mutualCountView.setText(cardActivity.mutulFriendCount);
        // Set before the cursor check, so the icon reflects the flag even when no row is found.
        updateFavouriteIcon(Boolean.parseBoolean(card.getLastName()));

        cardCursor = CardDao.getInstance().getCardCursor(cardId, "");

        if (cardCursor != null && cardCursor.moveToFirst())
        {
            if (fromScreen.equalsIgnoreCase("MyCards"))
            {
                isMyCard = true;
            }

            // Placeholder choice depends on the title, ignoring case. "Mr." picks the male image,
            // "Mrs." or "Ms." the female one, and anything else, including "Mr" without the dot,
            // keeps the generic image. The same rule runs twice: once for the large header and
            // once for the small round toolbar image.
            int imagePlaceHolderRes = R.drawable.profile_photo_big;

            if ("mr.".equalsIgnoreCase(card.getTitle())) {
                imagePlaceHolderRes = R.drawable.ic_detail_placeholder_male;
            } else if ("mrs.".equalsIgnoreCase(card.getTitle())
                    || "ms.".equalsIgnoreCase(card.getTitle())) {
                imagePlaceHolderRes = R.drawable.ic_detail_placeholder_female;
            }
            int imageRoundPlaceHolderRes = R.drawable.profile_photo;
            if ("mr.".equalsIgnoreCase(card.getTitle())) {
                imageRoundPlaceHolderRes = R.drawable.profile_male_round_small;
            } else if ("mrs.".equalsIgnoreCase(card.getTitle())
                    || "ms.".equalsIgnoreCase(card.getTitle())) {
                imageRoundPlaceHolderRes = R.drawable.profile_female_round_small;
            }
            String imageUrl = cardCursor.getString(cardCursor.getColumnIndex("pictureurl"));
            // DiskCacheStrategy.DATA keeps the downloaded source data on disk. The placeholder
            // doubles as the error image, so a bad or empty URL still shows it.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(imagePlaceHolderRes)
                    .error(imagePlaceHolderRes)
                    .centerCrop();
            Glide.with(context).load(imageUrl)//image url
                    .apply(options)
                    .into(userImage);
            // Same URL as the header, cropped to a circle for the compact toolbar image.
            RequestOptions imageRoundOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(imageRoundPlaceHolderRes)
                    .error(imageRoundPlaceHolderRes)
                    .centerCrop()
                    .circleCrop();
            Glide.with(context).load(imageUrl)//image url
                    .apply(imageRoundOptions)
                    .into(toolbarImage);

            // Receivers are registered only after a row is found; onDestroy relies on
            // broadcastManager being non-null to unregister them.
            broadcastManager = app.getBroadcastManager();

            if (getActivity() != null)
            {
                broadcastManager.registerReceiver(mutualCountReceiver,
                        new IntentFilter(getActivity().getResources().getString(R.string.mReceiverMutulCountViewUpdate)));
                broadcastManager.registerReceiver(tagUpdateReceiver, new IntentFilter(getActivity().getResources().getString(R.string.broadcastTagUpdate)));
            }

            // Tags are offered only for other people's cards.
            if (!isMyCard)
            {
                setupTags();
            }

            // fullName includes the middle name and is shown in both the body and the compact
            // toolbar title.
            String fullName = cardCursor.getString(cardCursor.getColumnIndex("name"))
                    + " " + cardCursor.getString(cardCursor.getColumnIndex("middlename"))
                    + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")).replaceAll(" {2}", " ");
            displayName = cardCursor.getString(cardCursor.getColumnIndex("name"))
                    + " " + cardCursor.getString(cardCursor.getColumnIndex("lastname")).replaceAll(" {2}", " ");
            nameView.setText(fullName);
            titleView.setText(fullName);

            // Combines designation and company. Designation "Manager" with company "Sales" gives
            // "Manager - Sales". Company alone gives "Sales". When both are empty, the view is
            // hidden.
            String designationText = null;

            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("designation"))))
            {
                designationText = cardCursor.getString(cardCursor.getColumnIndex("designation"));
                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname"))))
                {
                    designationText = designationText
                            + " - " + cardCursor.getString(cardCursor.getColumnIndex("companyname"));
                }
            }
            else if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname"))))
            {
                designationText = cardCursor.getString(cardCursor.getColumnIndex("companyname"));
            }

            if (!TextUtils.isEmpty(designationText))
            {
                designationView.setVisibility(View.VISIBLE);
                designationView.setText(designationText);
            }
            else
            {
                designationView.setVisibility(View.GONE);
            }

            // Posting defers the extra query and row building until after this pass. The attach
            // check prevents building rows for a fragment that has since been detached.
            secondaryPhoneLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                    {
                        Cursor phoneNumbersCursor = CardDao.getInstance().getNumbersCursor(cardId, "");
                        if (phoneNumbersCursor != null && phoneNumbersCursor.moveToFirst()) {
                            do {
                                final TextPair pair = new TextPair();
                                pair.setSecond(phoneNumbersCursor.getString(phoneNumbersCursor.getColumnIndex("number")));
                                // The type comes from the "numbertyoe" column, and the number
                                // becomes the pair's second value.
                                pair.setFirst(phoneNumbersCursor.getString(phoneNumbersCursor.getColumnIndex("numbertyoe")));
                                phones.add(pair);
                                View phoneRow = AppUtils.createMobilePhoneView(getActivity(), phoneNumbersCursor, displayName, userImage, fromScreen, isMyCard, dimBackground);
                                secondaryPhoneLayout.addView(phoneRow);
                            } while (phoneNumbersCursor.moveToNext());
                            // The cursor is closed only inside the non-empty branch.
                            phoneNumbersCursor.close();
                        }
                    }
                }
            });

            // The landline row appears only when a number exists. Commas are stripped before
            // display, and the shown text is added to `phones` labelled "Landline".
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("landlineNumber"))))
            {
                landlineLayout.setVisibility(View.VISIBLE);
                landlineDivider.setVisibility(View.VISIBLE);
                landlineValue.setText(cardCursor.getString(cardCursor.getColumnIndex("landlineNumber")).replaceAll(",", ""));
                TextPair pair = new TextPair();
                pair.setSecond(landlineValue.getText().toString());
                pair.setFirst("Landline");
                phones.add(pair);

                // The extension is shown only when it is non-empty and not "0", and only together
                // with a landline.
                if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("extension"))) &&
                        !(cardCursor.getString(cardCursor.getColumnIndex("extension")).equalsIgnoreCase("0")))
                {
                    extensionLabel.setVisibility(View.VISIBLE);
                    extensionValue.setVisibility(View.VISIBLE);
                    extensionValue.setText(cardCursor.getString(cardCursor.getColumnIndex("extension")));
                }
            }

            emailLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Cursor emailsCursor = CardDao.getInstance().getEmailCursor(cardId, "");
                        if (emailsCursor != null && emailsCursor.moveToFirst()) {
                            do {
                                final TextPair pair = new TextPair();
                                pair.setSecond(emailsCursor.getString(emailsCursor.getColumnIndex("email")));
                                // The label is the first space-separated word of the title-cased
                                // email type; a type that title-cases to "Work Email" gives
                                // "Work".
                                pair.setFirst(AppUtils.toTitleCase(emailsCursor.getString(emailsCursor.getColumnIndex("emailType"))).split(" ")[0]);
                                emails.add(pair);
                                emailLayout.addView(AppUtils.createEmailView(getActivity(), emailsCursor, fromScreen, isMyCard));
                            } while (emailsCursor.moveToNext());
                            emailsCursor.close();
                        }
                    }
                }
            });

            // Custom fields get one row each from their own cursor. There is no separate list for
            // them.
            extraLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                    {
                        Cursor extraCursor = CardDao.getInstance().getCustomFieldsCursor(cardId);
                        if (extraCursor != null && extraCursor.moveToFirst()) {
                            do {
                                View extraRow = AppUtils.createExtraFieldView(getActivity(), extraCursor);
                                extraLayout.addView(extraRow);
                            } while (extraCursor.moveToNext());
                            extraCursor.close();
                        }
                    }
                }
            });

            // Empty strings replace missing values. The variables are final so the posted address
            // runnable can capture them.
            final String companyName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("companyname")))
                    ? cardCursor.getString(cardCursor.getColumnIndex("companyname")) : "";
            final String officeName = !TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("officeName")))
                    ? cardCursor.getString(cardCursor.getColumnIndex("officeName")) : "";
            addressLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Cursor addressCursor = CardDao.getInstance().getAddressCursor(cardId, "");
                        if (addressCursor != null && addressCursor.moveToFirst()) {
                            do {
                                View addressRow = null;
                                // Only the first address row receives true as the last argument;
                                // every later row receives false.
                                if (addressCursor.getPosition() == 0) // first address
                                {
                                    addressRow = AppUtils.createFullAddressView(getActivity(), addressCursor, companyName, officeName, true);
                                }
                                else
                                {
                                    addressRow = AppUtils.createFullAddressView(getActivity(), addressCursor, companyName, officeName, false);
                                }
                                addressLayout.addView(addressRow);
                            } while (addressCursor.moveToNext());
                            addressCursor.close();
                        }
                    }
                }
            });

            // The row becomes visible at once, but its text is filled by a posted runnable. That
            // runnable reads cardCursor, which is still on its first row and stays open until
            // onDestroy.
            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("birthdate"))))
            {
                dobLayout.setVisibility(View.VISIBLE);
                dobDivider.setVisibility(View.VISIBLE);
                dobView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) // Still attached?
                        {
                            String dob = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                            dobView.setText(dob);
                        }
                    }
                });
            }

            if (!TextUtils.isEmpty(cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"))))
            {
                bloodGroupLayout.setVisibility(View.VISIBLE);
                bloodGroupDivider.setVisibility(View.VISIBLE);
                bloodGroupView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            String bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"));
                            // The blood group is shown upper-cased whatever case it is stored in.
                            bloodGroupView.setText(bloodGroup.toUpperCase());
                        }
                    }
                });
            }

            // Every card with a row ends with the follow button hidden and the edit button shown.
            followButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy()
    {
        // broadcastManager is null when populateCard found no row. In that case no receivers were
        // registered and there is nothing to unregister.
        if(broadcastManager != null)
        {
            broadcastManager.unregisterReceiver(tagUpdateReceiver);
            broadcastManager.unregisterReceiver(mutualCountReceiver);
        }

        // cardCursor is closed here rather than earlier because sharing, saving and the posted
        // runnables read it for as long as the fragment lives.
        if (cardCursor != null) {
            cardCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears whatever the host placed in the menu, then inflates the card menu and hides its
        // "more" item.
        if (getActivity() != null)
        {
            MenuInflater inflater1 = getActivity().getMenuInflater();
            menu.clear();
            inflater1.inflate(R.menu.menu_actionbar_professionalcard, menu);
            menu.findItem(R.id.menu_actionbar_professionalcard_more).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Builds a popup anchored to the "more" item and strips the entries that do not apply to
        // this screen.
        if (item.getItemId() == R.id.menu_actionbar_professionalcard_more)
        {
            View menuItemView = rootView.findViewById(R.id.menu_actionbar_professionalcard_more);
            PopupMenu popup = new PopupMenu(getActivity(), menuItemView);
            popup.inflate(0);

            // for default card
            if (isMyCard) {
                // For the user's own card that is already the saved default, the set-default entry
                // is replaced by a plain "Default card" item. That item is added without an id, so
                // the switch below ignores it.
                String defaultCard = prefs.getString(getString(R.string.pref_default_cardid), "");

                if (!TextUtils.isEmpty(defaultCard) && defaultCard.equalsIgnoreCase(cardId)) {
                    popup.getMenu().removeItem(R.id.action_set_default);
                    popup.getMenu().add("Default card");
                }
            }


            popup.getMenu().removeItem(R.id.action_report_junk);
            popup.getMenu().removeItem(R.id.action_save_user);
            popup.getMenu().removeItem(R.id.action_block_user);
            popup.getMenu().removeItem(R.id.action_unshare_card);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the set-default and save-contact cases act. Every tap returns true to
                    // mark the click as handled.
                    switch (item.getItemId()) {
                        case R.id.action_set_default:
                            setAsDefault();
                            break;

                        case R.id.action_save_user:
                            // Saving goes through the parent fragment, which receives the open
                            // card cursor.
                            if (getParentFragment() != null)
                                ((CardDetailFragment) getParentFragment()).saveContact(cardCursor);
                            break;
                    }
                    return true;
                }
            });

            // Showing a popup on a finishing or detached activity fails with a window-token error,
            // so it is shown only while the host is alive.
            if (getActivity() != null && isAdded() && !getActivity().isFinishing())
                popup.show();
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion


    //region Tags*--------

    private void setupTags() {
        // Makes the tag area and add button visible and shows the card's tags in a single
        // horizontal row. A tag-update broadcast calls this method again, and each call installs a
        // new adapter and click listener in place of the old ones.
        addTagButton.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        tagsDivider.setVisibility(View.VISIBLE);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        tagList.setLayoutManager(layoutManager);

        ArrayList<String> list = new ArrayList<>();
        // Tags are stored as one comma-separated string keyed by the card's company-name value, so
        // "home,work" becomes two chips. With no tags, the list is hidden but the add button stays
        // visible.
        String cardTags = TagManager.getInstance().getCardTags(card.getCompanyName());
        if (!TextUtils.isEmpty(cardTags)) {
            final String temp[] = cardTags.split(",");
            Collections.addAll(list, temp);
        }

        if (list.size() > 0) {
            final TagAdapter adapter = new TagAdapter(context, list);
            tagList.setAdapter(adapter);
            tagList.setVisibility(View.VISIBLE);
        } else {
            tagList.setVisibility(View.GONE);
            addTagButton.setVisibility(View.VISIBLE);
        }

        addTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debounces taps. lastClickTime updates even on ignored taps, so taps at 1000 and
                // 1300 ms drop the second (300 < 500), while a tap at 1900 ms, measured from 1300,
                // passes (600 ms).
                long mLastClickTime = lastClickTime;
                long clickTime = System.currentTimeMillis();
                lastClickTime = clickTime;
                if (clickTime - mLastClickTime < 500) {
                    return;
                }

                // The tag editor needs the network. It opens as a child bottom sheet with the
                // card's company-name value as "cardid".
                if (app.isNetworkAvailable()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("cardid", card.getCompanyName());
                    BottomSheetDialogFragment addTagDialog = new TagsBottomSheet();
                    addTagDialog.setArguments(bundle);
                    addTagDialog.show(getChildFragmentManager(), addTagDialog.getTag());
                } else {
                    app.showNoConnectionDialog(getActivity());
                }
            }
        });
    }

    //endregion


    //region Button Click handler (icons in collapsing toolbar)

    @Override
    public void onClick(View v) {
        // Fav / Unfav
        if (v == favouriteButton) {
            // Online, the icon flips at once and the negated flag is sent to the server. The
            // stored flag changes only in favouriteCallback, which reverts the icon on failure.
            if (app.isNetworkAvailable()) {
                AppUtils.setBusyState(getActivity(), true);

                AppUtils.setBusyState(getActivity(), false);
                updateFavouriteIcon(!Boolean.parseBoolean(card.getLastName()));
                NativeCardSync.setFavourite(getActivity(), !Boolean.parseBoolean(card.getLastName()),
                        cardId, favouriteCallback);
            } else {
                // Offline, the change is saved locally and the flag flipped right away. For
                // example, a flag of "false" gives status 1 and becomes "true". A contacts sync is
                // requested, and the same broadcast as the online success path is sent.
                updateFavouriteIcon(!Boolean.parseBoolean(card.getLastName()));
                int status = !Boolean.parseBoolean(card.getLastName()) ? 1 : 0;
                CardDao.getInstance().updateFavouriteOrFollow(1, card.getCompanyName(), "", status);

                card.setLastName("" + !Boolean.parseBoolean(card.getLastName()));

                app.requestContactsSync();

                if (getActivity() != null) {
                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().
                            getString(R.string.broadcastFavFollowDone)).putExtra("cardid", card.getCompanyName()));
                }
            }
        } else if (v == editButton) {
            // Request code 3211 is matched in onActivityResult.
            startActivityForResult(ActivityNativeCard.createContactIntentSimple(getActivity(), true, cardId, ""), 3211);
        } else if (v == mutualButton) {
            if (app.isNetworkAvailable()) {
                // For "NativeOnly" cards, mutual friends are looked up by the first stored number
                // of the host's card, or "" when there is none. Other cards are looked up by the
                // host's parent card id.
                if (cardActivity.from.equalsIgnoreCase("NativeOnly")) {
                    Cursor numberCursor = CardDao.getInstance().getNumbersCursor(cardActivity.mCardId, "");
                    String mobileNumber = "";
                    if (numberCursor != null && numberCursor.moveToFirst()) {
                        mobileNumber = numberCursor.getString(numberCursor.getColumnIndex("number"));
                        numberCursor.close();
                    }
                    final Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                    intent.putExtra("number", mobileNumber);
                    intent.putExtra("isNumber", true);
                    intent.putExtra("name", "" + nameView.getText().toString());
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(context, ActivityMutualFriendsList.class);
                    intent.putExtra("userparentcardid", cardActivity.mParentCardId);
                    intent.putExtra("name", "" + nameView.getText().toString());
                    startActivity(intent);
                }
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        } else if (v == shareButton) {
            // Shares the open card cursor, which is why cardCursor is kept open until onDestroy.
            AppUtils.shareContactAsVcard(getActivity(), cardCursor);
        } else if (v == backButton) {
            // Back delegates to the activity, which decides whether to pop this fragment or
            // finish.
            if (getActivity() != null)
                getActivity().onBackPressed();
        } else if (v.getId() == R.id.iv_home) {
            // Home finishes this activity and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so
            // an existing MainActivity instance is brought forward with the activities above it
            // cleared.
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                getActivity().startActivity(intent);
            }
        }
    }


    //endregion


    //region Result of editing the contact (ActivityNativeCard)

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After editing, a result code of 3 or more, or a missing native contact, sends the user
        // back to MainActivity. In every case for this request code, the update service then
        // starts with "NativeContactRawID" stripped from the card id, e.g. "NativeContactRawID42"
        // gives "42".
        if (requestCode == 3211) {
            if (resultCode >= 3 || NativeCardStore.getInstance().isNativeContactMissing(app, cardId)) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().finish();
                    getActivity().startActivity(intent);
                }
            }
            getActivity().startService(new Intent(getActivity(), IntentServiceNativeContactUpdateByRawId.class)
                    .putExtra("cardid", cardId.replaceAll("NativeContactRawID", "")));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion


    //region Set as default card

    private void setAsDefault() {
        // A non-cancelable progress dialog blocks input until setDefaultCallback closes it. Device
        // id, app id and token come from preferences, defaulting to "" when absent; the card
        // itself travels as the JSON string from buildCardJson.
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_setting_as_default));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().setAsDefaultCard(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "setasdefaultcard",
                    buildCardJson(cardId),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")).enqueue(setDefaultCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Builds the request body; for cardId "42" it gives {"cardid":"42","cardtype":"nativecard"}.
     * Returns null if JSONObject.put throws.
     */
    private String buildCardJson(final String cardId) {
        try {
            JSONObject data = new JSONObject();
            data.put("cardid", cardId);
            data.put("cardtype", "nativecard");

            return data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //endregion


    //region Favourite Icon Update / Toggle

    private void updateFavouriteIcon(final boolean isFav) {
        // Only the icon changes here. The stored flag is left untouched, which lets callers flip
        // the icon first and change or restore the flag later.
        if (isFav) {
            favouriteButton.setImageResource(R.drawable.ic_vector_favorite_card_detail_1);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_vector_unfavorite_card_detail_1);
        }
    }
    //endregion


}
