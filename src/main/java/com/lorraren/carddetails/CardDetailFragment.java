/*
 * Shows a swipeable pager of contact cards taken from the host ActivityCardDetail's cards list,
 * with one child fragment per card picked by card type, and drives the action row (call, SMS,
 * WhatsApp, email, social links and save) for whichever page is current. The host's from string
 * selects the mode: MyCards grays out the contact buttons and attaches no listeners to them,
 * CardPreview turns outgoing actions into no-ops and registers no receivers, NotificationRequest
 * shows accept and reject buttons, and WhoHasMyCard finishes the activity after a save. Contact
 * actions read phone lists straight from the current page's fragment through
 * CardPagerAdapter.getFragment, so they depend on the adapter that setupViewPager installs after a
 * delay. Local broadcasts registered in onCreateView and removed in onDestroyView rebuild the
 * pages and show junk-card warnings. Saving a card, saving to phone contacts and unsharing a card
 * each end by sending further local broadcasts.
 */
package com.lorraren.carddetails;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.callbacks.ActionCallback;
import com.lorraren.callbacks.UnshareCallback;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.pojo.StatusMessageResponse3;
import com.lorraren.pojo.TextPair;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.CachedFragmentPagerAdapter;
import com.lorraren.utils.DialogHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/* Representing the whole contact along with swipe pager for different kinds of cards.
* From This fragment we call the other fragments for different types of cards*/
public class CardDetailFragment extends Fragment {

    private HorizontalScrollView socialScroll;
    private LinearLayout bottomLayout;
    private TextView saveText,acceptText,rejectText;
    private View dividerView, rootView;

    private ImageView moreButton,callButton,emailButton, messageButton, whatsappButton, socialMoreButton;
    private LinearLayout socialLinks,socialLinksMain;
    private RelativeLayout detailsLayout;
    public ViewPager viewPager;
    private MyApplication app;
    private Context context;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    /**
     * Assigned in onCreateView. Every listener, receiver and callback below reads its from, cards,
     * mScan or mParentCardId, so none of them may run before onCreateView.
     */
    private ActivityCardDetail cardDetailActivity;
    /**
     * Holds the number between callNumber and the permission result, because the grant arrives
     * later in onRequestPermissionsResult and must still know which number to call or dial.
     */
    private String pendingPhoneNumber="";
    /**
     * Page index from the viewpagerPosition argument, 0 when there are no arguments. It is
     * selected once the adapter is set, used for the first toolbar and bottom-bar update, and
     * names the card read at the start of emailListener.
     */
    private int initialPosition=0;
    /**
     * callListener and emailListener return early when the current card id equals this value,
     * ignoring case.
     */
    private String excludedCardId="";
    /**
     * Assigned only outside CardPreview, and onDestroyView uses it under the same condition, so
     * the two checks must stay in step.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * On a refresh-list broadcast, except in WhoHasMyCard mode, rebuilds all pages and re-installs
     * the toolbar of the current page. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged makes the pager drop and recreate every page rather than keep the old
     * fragments.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null && viewPager.getAdapter() != null) {
                if(!cardDetailActivity.from.equalsIgnoreCase("WhoHasMyCard")){
                    viewPager.destroyDrawingCache();
                viewPager.getAdapter().notifyDataSetChanged();
                updateActionBar(viewPager.getCurrentItem());
                // Outside CardPreview, when the current card fails CardDao.isCardVisible, an open
                // social-links row is collapsed and the arrow reset to rotation 0, the same closed
                // state the more button uses.
                if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                    if(!CardDao.getInstance().isCardVisible(cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName()))
                        if (socialLinksMain.getVisibility() == View.VISIBLE) {
                            moreButton.setRotation(0);
                            socialLinksMain.setVisibility(View.GONE);
                        }
                }

            }
        }
    };
    /**
     * Read from the registrationlocationAddress argument and passed on only to personal card pages
     * in getItem.
     */
    private boolean hasLocationAddress=false;

    @Override
    public void onDestroyView() {
        // A cancelled call reports through onFailure, which skips its UI work when the failure
        // message is Canceled, so no snackbar or callback follows from leaving the screen.
        if (unshareCall != null) {
            unshareCall.cancel();
        }
        // Mirrors the registration condition in onCreateView, so both receivers are removed
        // exactly in the modes where they were added.
        if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
            broadcastManager.unregisterReceiver(refreshReceiver);
            broadcastManager.unregisterReceiver(junkCardReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters, and the view
        // is returned to the framework at the end.
        rootView = inflater.inflate(R.layout.fragment_card_detail_second, container, false);
        // The host must be ActivityCardDetail. Its `from`, cards and mParentCardId fields drive
        // almost every branch here.
        cardDetailActivity = (ActivityCardDetail) getActivity();
        if(getActivity()!=null) prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        app=(MyApplication)getActivity().getApplicationContext();
        context=getActivity();
        // Arguments are optional; without them the pager opens on page 0 and personal pages get
        // false for the location flag.
        if(getArguments()!=null){
            initialPosition=getArguments().getInt("viewpagerPosition");
            hasLocationAddress=getArguments().getBoolean(("registrationlocationAddress"));
        }

        // Receivers are registered only outside CardPreview, so a preview never rebuilds pages or
        // shows junk warnings.
        if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
           broadcastManager = app.getBroadcastManager();
            broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(getString(R.string.broadcastRefreshList)));
            broadcastManager.registerReceiver(junkCardReceiver, new IntentFilter(getString(R.string.prefJunkCardBroadcast)));
        }
        // bindViews must run before setupViewPager, because the delayed runnable in setupViewPager
        // uses the viewPager field that bindViews assigns.
        bindViews();
        setupViewPager();

        // Matched case-sensitively here, unlike most mode checks in this class, which use
        // equalsIgnoreCase.
        if (cardDetailActivity.from.equals("NotificationRequest"))
            showRequestButtons();

        return rootView;
    }

    private void setupViewPager() {

        // A Handler created with no argument binds to the calling thread's looper, the main thread
        // in onCreateView, so these runnables touch views on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached during the 50 ms wait; without this check
                // getChildFragmentManager and the view calls could run on a dead fragment.
                if (getActivity() != null && isAdded()) {
                    // Pages are held by the child fragment manager, so they belong to this
                    // fragment and are torn down with it.
                    viewPager.setAdapter(new CardPagerAdapter(getChildFragmentManager()));
                    viewPager.setCurrentItem(initialPosition);
                    rootView.findViewById(R.id.tv_please_wait).setVisibility(View.GONE);

                    // Posted to the pager's message queue so the toolbar and bottom-bar updates
                    // run after setAdapter and setCurrentItem above have been handled.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            updateActionBar(initialPosition);
                            refreshBottomBar(initialPosition);
                        }
                    });
                    // Raising the offscreen limit to 4 keeps up to four pages on each side of the
                    // current one alive; with 10 cards and page 5 showing, pages 1 through 9 stay
                    // created. The finishing check stops this from running on an activity that is
                    // closing.
                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity()!= null && !getActivity().isFinishing())
                                viewPager.setOffscreenPageLimit(4);
                        }
                    }, 10);
                }
            }
        }, 50);
    }

    private void bindViews() {

        moreButton=(ImageView)rootView.findViewById(R.id.detail_more);
        socialLinksMain=(LinearLayout)rootView.findViewById(R.id.linear_social_links_main);
        socialLinks=(LinearLayout)rootView.findViewById(R.id.linear_social_links);
        socialMoreButton=(ImageView)rootView.findViewById(R.id.imagview_social_more);
        socialScroll=(HorizontalScrollView)rootView.findViewById(R.id.scrollview_social_links);
        detailsLayout=(RelativeLayout)rootView.findViewById(R.id.relative_details);
        progressBar=(ProgressBar)rootView.findViewById(R.id.progress_detail);

        bottomLayout=(LinearLayout)rootView.findViewById(R.id.linear_bottom);
        saveText=(TextView)rootView.findViewById(R.id.textview_save);
        acceptText=(TextView)rootView.findViewById(R.id.textview_accept);
        dividerView=rootView.findViewById(R.id.view_divider);
        rejectText=(TextView)rootView.findViewById(R.id.textview_reject);

        viewPager=(ViewPager)rootView.findViewById(R.id.viewpager);
        // Every page selection swaps in that page's toolbar, collapses the social-links row with
        // its arrow reset, and recalculates the bottom save bar for the new card.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateActionBar(position);
                socialLinksMain.setVisibility(View.GONE);
                moreButton.setRotation(0);
                refreshBottomBar(position);

            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        callButton=(ImageView)rootView.findViewById(R.id.detail_call);
        messageButton=(ImageView)rootView.findViewById(R.id.detail_message);
        emailButton=(ImageView)rootView.findViewById(R.id.detail_email);
        whatsappButton=(ImageView)rootView.findViewById(R.id.detail_whatsapp);

        // Contact buttons get listeners only outside MyCards; in MyCards the else branch below
        // only tints them.
        if(!cardDetailActivity.from.equalsIgnoreCase("MyCards")) {
            whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled for the duration of this handler and enabled again at
                    // its end.
                    whatsappButton.setEnabled(false);
                    Fragment fragment = null;
                    // With no adapter, or no cached fragment at this position, fragment stays
                    // null, none of the branches match, and the tap has no effect besides
                    // re-enabling the button.
                    if (viewPager.getAdapter() != null)
                        fragment = ((CardPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

                    // Each of the four page types keeps its phone list in its own field; all
                    // branches apply one rule. For example, [Mobile, Landline, Work] becomes
                    // [Mobile, Work], size 2, so the options sheet opens; [Landline, Mobile]
                    // becomes [Mobile], which is messaged directly.
                    if (fragment instanceof CardDetailFragment4) {
                        // A copy is filtered so the page fragment's own list is left untouched.
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment4) fragment).phoneNumbers);

                        // The break ends the scan after the first entry labelled Landline, so
                        // removing by index never shifts an unvisited element under the loop; any
                        // further Landline entry stays in the list.
                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1){
                            // In CardPreview a single number leads to nothing; the multi-number
                            // sheet and the no-number snackbar are not gated by this check.
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendWhatsappMessage(phones.get(0).getSecond());
                           }
                        else if (phones.size() > 1) {
                            showWhatsappOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(),getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment3) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment3) fragment).phones);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1){
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendWhatsappMessage(phones.get(0).getSecond());
                            
                        }
                        else if (phones.size() > 1) {
                            showWhatsappOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment5) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment5) fragment).contactList);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1){
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendWhatsappMessage(phones.get(0).getSecond());
                         }
                        else if (phones.size() > 1) {
                            showWhatsappOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment2) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment2) fragment).phones);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1){
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendWhatsappMessage(phones.get(0).getSecond());
                         }
                        else if (phones.size() > 1) {
                            showWhatsappOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    }
                    whatsappButton.setEnabled(true);
                }
            });

            // callListener and emailListener are fields declared at the end of the class and pick
            // the current card when tapped.
            callButton.setOnClickListener(callListener);

            emailButton.setOnClickListener(emailListener);

            // Same selection logic as the WhatsApp handler, page type by page type, but the
            // outcome is sendSms for one number and the SMS options sheet for several.
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageButton.setEnabled(false);
                    Fragment fragment = null;
                    if (viewPager.getAdapter() != null)
                        fragment = ((CardPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

                    if (fragment instanceof CardDetailFragment4) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment4) fragment).phoneNumbers);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        // One mobile number is texted at once; several open the sheet in SMS mode;
                        // none shows the no-number snackbar.
                        if (phones.size() == 1) {
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendSms(phones.get(0).getSecond());
                            
                        } else if (phones.size() > 1) {
                            showSmsOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(),getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment3) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment3) fragment).phones);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1) {
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendSms(phones.get(0).getSecond());

                        } else if (phones.size() > 1) {
                            showSmsOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment5) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment5) fragment).contactList);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1) {
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendSms(phones.get(0).getSecond());

                        } else if (phones.size() > 1) {
                            showSmsOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    } else if (fragment instanceof CardDetailFragment2) {
                        ArrayList<TextPair> phones = new ArrayList<>();
                        phones.addAll(((CardDetailFragment2) fragment).phones);

                        for (int i = 0; i < phones.size(); i++) {
                            if(phones.get(i).getFirst().equalsIgnoreCase("Landline"))
                            {
                                phones.remove(i);
                                break;
                            }
                        }
                        if (phones.size() == 1) {
                            if (!cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                                sendSms(phones.get(0).getSecond());

                        } else if (phones.size() > 1) {
                            showSmsOptionsDialog();
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.no_number_available_add_friend_to_access_card));
                        }
                    }
                    messageButton.setEnabled(true);
                }
            });
        }else  {
       // In MyCards the four contact icons are tinted gray with a multiply filter and keep no
       // click listeners, so taps on them do nothing.
       if(getActivity()!=null) {
           int color= ContextCompat.getColor(getActivity(), R.color.colorGray);
               callButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
               emailButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
               messageButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
               whatsappButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
           }
        }

        // In CardPreview the social-links row is opened immediately instead of on a tap. The
        // adapter is not yet set here, so getCurrentItem() returns 0 and the first card's links
        // are shown.
        if (cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
            Cursor cursor = CardDao.getInstance().getSocialCursor(cardDetailActivity.cards.get(this.viewPager.getCurrentItem()).getCompanyName(), cardDetailActivity.from);
            // moveToFirst is false for an empty cursor, so a card with no social rows leaves the
            // row as the layout defined it.
            if (cursor != null && cursor.moveToFirst()) {
                moreButton.setRotation(-90);
                socialLinksMain.setVisibility(View.VISIBLE);
                // Old link views are cleared before showSocialLinks fills the container again, so
                // reopening never duplicates icons.
                try {
                    socialLinks.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtils.showSocialLinks(getActivity(), cursor, socialLinks,cardDetailActivity.from);
                // Posted so the scrollability check runs after the new link views have been laid
                // out; before layout the scroll view cannot yet measure its content.
                socialScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.canScrollHorizontally(socialScroll)) {
                            socialMoreButton.setVisibility(View.VISIBLE);
                            socialMoreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each tap on the arrow scrolls the link strip 140 pixels to
                                    // the right.
                                    socialScroll.smoothScrollBy(140, 0);
                                }
                            });
                        }else {
                            socialMoreButton.setVisibility(View.GONE);
                        }
                    }
                });
                // The cursor is closed here, right after showSocialLinks returns.
                cursor.close();
            }
        }

        // Toggles the social-links row for the current card; rotation -90 on the arrow marks the
        // open state and 0 the closed one.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cardId = cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName();

                // The preview row was opened in bindViews and cannot be toggled.
                if(cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                    return;
                // For a card that fails isCardVisible outside MyCards, a tap only closes an open
                // row, or, when it is closed, tells the user to request the social handles.
                if(!CardDao.getInstance().isCardVisible(cardId) && !cardDetailActivity.from.equalsIgnoreCase("MyCards")){
                    if (socialLinksMain.getVisibility() == View.VISIBLE) {
                        moreButton.setRotation(0);
                        socialLinksMain.setVisibility(View.GONE);
                    }else {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_request_for_social_handlers));
                    }
                    return;
                }
                // Only a GONE row is opened; any other visibility is treated as open, so the tap
                // closes it.
                if (socialLinksMain.getVisibility() == View.GONE) {
                    Cursor cursor = CardDao.getInstance().getSocialCursor(cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName(),cardDetailActivity.from);
                    if (cursor != null && cursor.moveToFirst()) {
                        moreButton.setRotation(-90);
                        socialLinksMain.setVisibility(View.VISIBLE);
                        try {
                            socialLinks.removeAllViews();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        AppUtils.showSocialLinks(getActivity(), cursor, socialLinks,cardDetailActivity.from);
                        socialScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.canScrollHorizontally(socialScroll)) {
                                    socialMoreButton.setVisibility(View.VISIBLE);
                                    socialMoreButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            socialScroll.smoothScrollBy(140, 0);
                                        }
                                    });
                                }else {
                                    socialMoreButton.setVisibility(View.GONE);
                                }
                            }
                        });
                        cursor.close();
                    } else {
                        // An empty or null cursor leaves the row closed and shows a fixed message
                        // instead.
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), "No Social Link Available.");
                    }
                } else {
                    moreButton.setRotation(0);
                    socialLinksMain.setVisibility(View.GONE);
                }
            }
        });
    }

        /**
         * Decides whether the bottom bar shows the save button for the card at position. Example:
         * outside MyCards and NotificationRequest, a card whose getZipCode() is not "true" and
         * whose getWebsite() is "true" gets the save button; if neither getWebsite() nor
         * getFullName() is "true" the bar is hidden. A card whose getZipCode() is "true" leaves
         * the bar unchanged.
         */
        private void refreshBottomBar(int position) {
            // A null or empty cards list returns early, so cards.get(position) never runs on an
            // empty list.
            if(cardDetailActivity.cards==null || cardDetailActivity.cards.size()<=0) return;
            ContactDetails contactDetails = cardDetailActivity.cards.get(position);

                if(!contactDetails.getZipCode().equalsIgnoreCase("true") &&
                        !cardDetailActivity.from.equalsIgnoreCase("MyCards") &&
                        !cardDetailActivity.from.equalsIgnoreCase("NotificationRequest")) {
                    if (contactDetails.getWebsite().equalsIgnoreCase("true") || contactDetails.getFullName().equalsIgnoreCase("true")) {
                        showSaveButton();
                    } else if (!cardDetailActivity.from.equals("NotificationRequest")) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
        }

    /**
     * Installs the toolbar of the page at position as the activity's action bar.
     */
    private void updateActionBar(int position) {
        if (getActivity() != null && isAdded()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(null);
            Fragment fragment =null;
            if(viewPager.getAdapter()!=null)
            fragment= ((CardPagerAdapter)viewPager.getAdapter()).getFragment(position);

            // Only the four known page types carry a toolbar field; any other fragment, or null,
            // leaves no action bar set.
            if (fragment instanceof CardDetailFragment4) {
                Toolbar toolbar = ((CardDetailFragment4) fragment).toolbar;
                if (toolbar != null) {
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                }
            } else if (fragment instanceof CardDetailFragment3) {
                Toolbar toolbar = ((CardDetailFragment3) fragment).toolbar;
                if (toolbar != null) {
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                }
            } else if (fragment instanceof CardDetailFragment5) {
                Toolbar toolbar = ((CardDetailFragment5) fragment).toolbar;
                if (toolbar != null) {
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                }
            } else if (fragment instanceof CardDetailFragment2) {
                Toolbar toolbar = ((CardDetailFragment2) fragment).toolbar;
                if (toolbar != null) {
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                }
            }
        }
    }

    /**
     * Opens the phone options sheet in SMS mode, passing the mode string under the offerid key;
     * showWhatsappOptionsDialog below does the same with KEY_WHATSAPP.
     */
    private void showSmsOptionsDialog() {
        if(getActivity()!=null) {
            PhoneOptionsSheet fragmentBottomDialog = new PhoneOptionsSheet();
            Bundle args = new Bundle();
            args.putString("offerid", "KEY_SMS");
            fragmentBottomDialog.setArguments(args);
            // getTag() of a fragment that has not been added yet is null, so the sheet is shown
            // without a tag.
            fragmentBottomDialog.show(getActivity().getSupportFragmentManager(), fragmentBottomDialog.getTag());
        }
    }

    private void showWhatsappOptionsDialog() {
        if(getActivity()!=null) {
            PhoneOptionsSheet fragmentBottomDialog = new PhoneOptionsSheet();
            Bundle args = new Bundle();
            args.putString("offerid", "KEY_WHATSAPP");
            fragmentBottomDialog.setArguments(args);
            fragmentBottomDialog.show(getActivity().getSupportFragmentManager(), fragmentBottomDialog.getTag());
        }
    }

    // Private Classes
    class CardPagerAdapter extends CachedFragmentPagerAdapter {

        /**
         * Builds one page per entry in the host's cards list and caches the created fragments,
         * which the listeners above read back through getFragment.
         */
        private CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Reads the host's list at call time, so a rebuild after notifyDataSetChanged picks up
            // any change to the cards.
            ContactDetails card = cardDetailActivity.cards.get(position);
            Fragment fragment;
            Bundle bundle;

            // The card type comes from getFax() and must not be null, since a string switch on
            // null throws NullPointerException. Every page receives the mode, the card id from
            // getCompanyName() and its position.
            switch (card.getFax()) {
                case "professional":
                    fragment = new CardDetailFragment5();
                    bundle = new Bundle();
                    bundle.putString("FromFragmentToDetail", cardDetailActivity.from);
                    bundle.putString("CardId", card.getCompanyName());
                    bundle.putInt("BUNDLE_KEY_POSITION", position);
                    fragment.setArguments(bundle);
                    break;
                case "personal":
                    fragment = new CardDetailFragment4();
                    bundle = new Bundle();
                    bundle.putString("FromFragmentToDetail", cardDetailActivity.from);
                    bundle.putString("CardId", card.getCompanyName());
                    bundle.putInt("BUNDLE_KEY_POSITION", position);
                    // Only personal pages receive the location-address flag that this fragment got
                    // in its own arguments.
                    bundle.putBoolean("registrationlocationAddress",hasLocationAddress);
                    fragment.setArguments(bundle);
                    break;
                case "nativecard":
                    fragment = new CardDetailFragment2();
                    bundle = new Bundle();
                    bundle.putString("FromFragmentToDetail", cardDetailActivity.from);
                    bundle.putString("CardId", card.getCompanyName());
                    bundle.putInt("BUNDLE_KEY_POSITION", position);
                    fragment.setArguments(bundle);
                    break;
                default:
                    fragment = new CardDetailFragment3();
                    bundle = new Bundle();
                    bundle.putString("FromFragmentToDetail", cardDetailActivity.from);
                    bundle.putString("CardId", card.getCompanyName());
                    // Any type not matched above falls through to CardDetailFragment3, which also
                    // receives the raw type string.
                    bundle.putString("BUNDLE_KEY_CARD_TYPE", card.getFax());
                    bundle.putInt("BUNDLE_KEY_POSITION", position);
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return cardDetailActivity.cards.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes notifyDataSetChanged recreate all
            // pages, which refreshReceiver relies on to show updated card data.
            return PagerAdapter.POSITION_NONE;
        }
    }


    // Mobile contact
    public void sendSms(String number) {
        // Opens the SMS app for the number with an empty body; does nothing in CardPreview.
        if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"+number));
            sendIntent.putExtra("sms_body", "");
            startActivity(sendIntent);
        }
    }

    public void sendEmail(String email) {
        if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
            // The mailto URI carries the address, and the chooser lets the user pick the mail app;
            // does nothing in CardPreview.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+ email));
            startActivity(Intent.createChooser(sendIntent, "Send Mail"));
        }
    }

    private void sendWhatsappMessage(String number){
        if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {

            // WhatsApp is addressed by its package name; when the app is not installed a snackbar
            // says so instead.
            if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                            AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");
                        } else {
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.text_whatsapp_not_installed));
                        }
            }
    }

    /**
     * Stores the number before any permission request, because the result handler and
     * requestCallPermissions both call pendingPhoneNumber rather than the argument.
     */
    public void callNumber(String phoneNumber){
        if(!cardDetailActivity.from.equalsIgnoreCase("CardPreview")) {
            pendingPhoneNumber = phoneNumber;
            // Runtime permissions exist from API 23 (M); below that the permission granted at
            // install is enough, so the number is called directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestCallPermissions();
            } else {
                AppUtils.callNumber(context, phoneNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 111 matches the one used in requestCallPermissions. CALL_PHONE is first in
        // the requested array, so grantResults[0] is its result; when granted the number is
        // called, otherwise it is only dialed.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                AppUtils.callNumber(context, pendingPhoneNumber);
            else
                AppUtils.dialNumber(context, pendingPhoneNumber);
        }
    }

    private void requestCallPermissions() {
        // The request is made whenever the call permission is missing. Otherwise the number is
        // called at once.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // CALL_PHONE, PROCESS_OUTGOING_CALLS and READ_PHONE_STATE are requested together under
            // request code 111.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}
                    , 111);
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user has chosen not to be asked again; the stored preference tells these
            // cases apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {

                // On the first pass the flag is still false, so no dialog appears and the flag is
                // set below; on later passes the dialog offers the app's settings page so the user
                // can grant the permission there.
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    // Show permission denied dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // Written on every pass through this branch, so from the second time on the denied
                // dialog is shown.
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            // With the permission already granted the pending number is called at once, with no
            // prompt.
            AppUtils.callNumber(context, pendingPhoneNumber);
        }
    }

    private void showSaveButton() {
        // The save button never appears in NotificationRequest or CardPreview, even when
        // refreshBottomBar asks for it.
        if (!cardDetailActivity.from.equals("NotificationRequest") && !cardDetailActivity.from.equals("CardPreview")) {
            bottomLayout.setVisibility(View.VISIBLE);
            saveText.setVisibility(View.VISIBLE);
            // Changing onclick to save button
            saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The save result comes back through cardShareCallback, which updates the
                    // cards and the bar.
                    AppUtils.saveToContacts(getActivity(),"",cardShareCallback);
                }
            });
        }
    }

    /**
     * Runs after a successful save: reports which flow led to it, hides the bottom bar and, in
     * WhoHasMyCard, closes the screen.
     */
    public void onCardActionDone(){
        // mScan picks the feature key: scanqrcodeandsave after a scan, searchsharkidandsave
        // otherwise.
        if(!cardDetailActivity.mScan) {
            FeatureUsageReporter.reportFeature(getActivity(),"searchsharkidandsave");
        }else {
            FeatureUsageReporter.reportFeature(getActivity(),"scanqrcodeandsave");
        }
        // The NotificationRequest bar holds the accept and reject buttons and so stays visible.
        if (!cardDetailActivity.from.equals("NotificationRequest")) {
            bottomLayout.setVisibility(View.GONE);
        }
        if(cardDetailActivity.from.equalsIgnoreCase("WhoHasMyCard")){
            if(getActivity()!=null)
                getActivity().finish();
        }
    }

    /**
     * Handles the save result; a failed save changes nothing.
     */
    private final ActionCallback cardShareCallback = new ActionCallback() {
        @Override
        public void onResult(Boolean success, String cardId, String message) {
            if (success) {
                onCardActionDone();
                if(!cardDetailActivity.from.equalsIgnoreCase("WhoHasMyCard")) {
                    // Setting getZipCode() to "true" on every card makes refreshBottomBar's first
                    // condition fail, so the save button does not come back when the pages
                    // rebuild.
                    for(int i=0;i<cardDetailActivity.cards.size();i++){
                            cardDetailActivity.cards.get(i).setZipCode("true");
                    }
                    // The refresh broadcast also reaches this fragment's own refreshReceiver,
                    // which rebuilds the pages with the updated cards.
                    if (getActivity() != null && isAdded())
                        app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastRefreshList)));
                }else {
                    // In WhoHasMyCard the activity is finished here as well as in
                    // onCardActionDone; no broadcast is sent in this mode.
                    if(getActivity() != null)
                        getActivity().finish();
                }
            }
        }
    };

    private final BroadcastReceiver junkCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both flags and the card id are read from the same preference file that onCreateView
            // opens for prefs.
            boolean isAnyJunked=app.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).getBoolean(getString(R.string.pref_is_any_junked_card), false);
            boolean isMandatoryFields=app.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).getBoolean(getString(R.string.pref_is_mandatory_fields), false);

            // The warning needs either flag set and a non-empty stored card id; with both flags
            // false, or an empty id, nothing is shown.
            if(isAnyJunked || isMandatoryFields) {
                String junkedCardId = app.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).getString(getString(R.string.pref_junked_card_id), "");
                if(!TextUtils.isEmpty(junkedCardId))
                    AppUtils.showJunkWarning(getActivity(),junkedCardId);
            }
        }
    };

    /**
     * Shown only in NotificationRequest mode; both buttons send a local broadcast carrying no
     * extras and then close the screen.
     */
    private void showRequestButtons() {
        bottomLayout.setVisibility(View.VISIBLE);
        acceptText.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        rejectText.setVisibility(View.VISIBLE);

        acceptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // Listeners for ACTION_ACCEPT_REQUEST and ACTION_REJECT_REQUEST must be
                    // registered on the same LocalBroadcastManager to receive these intents.
                    Intent intent = new Intent("ACTION_ACCEPT_REQUEST");
                    ((MyApplication) getActivity().getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

                    // Changing the host's mode before finishing means later checks of from, such
                    // as refreshReceiver and onDestroyView, see WhoHasMyCard.
                    cardDetailActivity.from= "WhoHasMyCard";
                    getActivity().finish();
                }
            }
        });

        rejectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent("ACTION_REJECT_REQUEST");
                    ((MyApplication) getActivity().getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

                    cardDetailActivity.from= "WhoHasMyCard";
                    getActivity().finish();
                }
            }
        });
    }

    //Saving contact on phone
    public void saveContact(final Cursor cursor) {
        // Asks whether to create a new phone contact or add to an existing one. The cursor must
        // stay open and on a row with name, lastname, cardid and landlineNumber columns until a
        // button is tapped, since it is read only then.
        AppUtils.showDialog((AppCompatActivity) getActivity(), context.getString(R.string.menu_save), getString(R.string.message_save_contact),
                true,false, getString(R.string.new_contact),getString(R.string.existing_contact),
                new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // Type 0 creates a new contact; the second button passes 1 to insert into
                        // or edit an existing one.
                        launchContactIntent(cursor, 0);
                    }
                },
                new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        launchContactIntent(cursor, 1);
                    }
                }
                , null,true);
    }

    private void launchContactIntent(Cursor cursor, int type) {
        Intent saveContactIntent;
        // Type 0 inserts a new raw contact; any other type uses ACTION_INSERT_OR_EDIT, which lets
        // the user pick an existing contact to add the data to.
        if (type == 0) {
            saveContactIntent= new Intent(Intent.ACTION_INSERT);
            saveContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        } else {
            saveContactIntent= new Intent(Intent.ACTION_INSERT_OR_EDIT);
            saveContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        }
        // The full name is first and last name joined by a space, then title-cased.
        saveContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("name"))
                + " " + cursor.getString(cursor.getColumnIndex("lastname"))));
        // Numbers are looked up by the card id held in the cursor's cardid column.
        Cursor numberCursor = CardDao.getInstance().getNumbersCursor(cursor.getString(cursor.getColumnIndex("cardid")), "");
        ArrayList<ContentValues> data = new ArrayList<>();
        int phoneNumberCount = 0;
        if (numberCursor.moveToFirst()) {
            do {
                if (!TextUtils.isEmpty(numberCursor.getString(numberCursor.getColumnIndex("number")))) {
                    // Only non-empty numbers whose isverified column is "true" are added, and only
                    // those raise phoneNumberCount.
                    if (numberCursor.getString(numberCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {
                        // phoneNumberCount picks the slot. Example with two verified numbers: the
                        // first fills PHONE (count 0 to 1), the second fills SECONDARY_PHONE
                        // (count 1 to 2). A number that reaches none of the named slots becomes a
                        // ContentValues row in the DATA list.
                        if (phoneNumberCount == 0) {
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, numberCursor.getString(numberCursor.getColumnIndex("number")));
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")));
                        } else if (phoneNumberCount == 1) {
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, numberCursor.getString(numberCursor.getColumnIndex("number")));
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")));
                        } else if (phoneNumberCount == 3) {
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, numberCursor.getString(numberCursor.getColumnIndex("number")));
                            saveContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")));
                        } else {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                            contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numberCursor.getString(numberCursor.getColumnIndex("number")));
                            contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")));
                            data.add(contentValues);
                        }
                        phoneNumberCount++;
                    }
                }

            } while (numberCursor.moveToNext());
        }
        // Only the first comma-separated part of the landline column is added; "111,222" adds
        // "111". Its slot follows the same count rules, with type TYPE_CUSTOM, which is 0, as the
        // DATA row uses.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("landlineNumber")))) {
            String number = cursor.getString(cursor.getColumnIndex("landlineNumber"));
            String[] nums = number.split(",");
            if (phoneNumberCount == 0) {
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, nums[0]);
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            } else if (phoneNumberCount == 1) {
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, nums[0]);
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            } else if (phoneNumberCount == 3) {
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, nums[0]);
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nums[0]);
                contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
                data.add(contentValues);
            }
        }
        // The DATA list is attached even when empty, carrying any numbers that did not fit the
        // named phone slots.
        saveContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        // Request code 111 is checked in onActivityResult when the contacts app returns.
        startActivityForResult(saveContactIntent, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The contacts-synced broadcast is sent whatever the result code, so a cancelled save also
        // triggers it.
        if (requestCode == 111 && getActivity() != null && isAdded()) {
            app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastContactsSynced)));
        }
    }

    /**
     * Kept so onDestroyView can cancel a pending unshare request.
     */
    private Call<StatusMessageResponse3> unshareCall=null;
    /**
     * Sends an unshare request for cardId and reports the outcome through callback. Without a
     * network connection only the no-connection dialog appears and callback is never called.
     */
    public void unshareCard(final String cardId, final UnshareCallback callback) {
        if(app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
             // Device id, app id and token come from prefs, defaulting to empty strings; the body
             // is built by buildRequestJson.
             unshareCall = app.getApiService().unshareCard(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "undosharecardrequest", buildRequestJson(cardId), "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""));
            unshareCall.enqueue(new Callback<StatusMessageResponse3>() {
                @Override
                public void onResponse(Call<StatusMessageResponse3> call, Response<StatusMessageResponse3> response) {
                    // The response may arrive after the fragment has gone; returning early stops
                    // getString and view calls on a detached fragment, and callback is then not
                    // called.
                    if (getActivity() == null || !isAdded())
                        return;
                    try {
                        StatusMessageResponse3 unshareCardResponse = response.body();
                        if (response.isSuccessful() && unshareCardResponse != null) {
                            // Only a result flag of "1" counts as success; any other flag shows
                            // the server's message and reports failure with it.
                            if (!TextUtils.isEmpty(unshareCardResponse.getResultFlag()) && unshareCardResponse.getResultFlag().equals("1")) {
                                callback.onResult(true, cardId, unshareCardResponse.getMessageData().getMessage());
                                if (isAdded()) {
                                    // On success the update-contacts broadcast follows the
                                    // callback.
                                    app.getBroadcastManager().sendBroadcast(new Intent(getActivity().getResources().getString(R.string.broadcastUpdateContacts)));
                                }
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), unshareCardResponse.getMessageData().getMessage());
                                callback.onResult(false, cardId, unshareCardResponse.getMessageData().getMessage());
                            }
                        } else {
                            // An unsuccessful HTTP status or an empty body reports failure with an
                            // empty message.
                            AppUtils.showSnackBar(detailsLayout, getString(R.string.message_something_wrong));
                            callback.onResult(false, cardId, "");
                        }
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<StatusMessageResponse3> call, Throwable t) {
                    if (getActivity() == null || !isAdded()) return;
                    t.printStackTrace();
                    // A failure whose message is Canceled, as from onDestroyView, neither hides
                    // the progress bar nor calls callback; any other failure does both.
                    if(!"Canceled".equalsIgnoreCase(t.getMessage())) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSnackBar(detailsLayout, getString(R.string.message_something_wrong));
                        callback.onResult(false, cardId, "");
                    }
                }
            });
        }else {
            app.showNoConnectionDialog(getActivity());
        }
    }

    /**
     * Builds the unshare request body, for example
     * {"requestedcardid":"C1","requestedparentcardid":"P1"} for card C1 with parent P1.
     */
    private String buildRequestJson(String cardId) {

        // The parent id lookup runs only while the activity's mParentCardId is empty. Once set, the
        // value stays on the activity.
        if (TextUtils.isEmpty(cardDetailActivity.mParentCardId)) {
            cardDetailActivity.mParentCardId = CardDao.getInstance().getParentCardId(cardId);
        }
        // A JSONException is only printed; the string returned then lacks the keys not yet added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestedcardid", cardId);
            jsonObject.put("requestedparentcardid", cardDetailActivity.mParentCardId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Calls the current card using the first source that yields a number:
     * CardDao.getVerifiedNumber, then the first number in the page fragment's list, then
     * CardDao.getNativeNumber. Otherwise a private-number message is shown.
     */
    private final View.OnClickListener callListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String cardId=cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName();
            // An empty card id, or one equal to excludedCardId, ends the tap with no call.
            if(TextUtils.isEmpty(cardId) || cardId.equalsIgnoreCase(excludedCardId))return;

            Fragment fragment =null;
            if(viewPager.getAdapter()!=null)
                fragment= ((CardPagerAdapter)viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
            // The page's list is copied up front but used only when the verified number is empty.
            ArrayList<TextPair> phones=new ArrayList<>();
            if(fragment instanceof CardDetailFragment4){
                CardDetailFragment4 fragment4=(CardDetailFragment4) fragment;
                if(fragment4.phoneNumbers.size()>0)
                    phones.addAll(fragment4.phoneNumbers);

            }else if(fragment instanceof CardDetailFragment3){
                CardDetailFragment3 fragment3=(CardDetailFragment3) fragment;
                if(fragment3.phones.size()>0)
                    phones.addAll(fragment3.phones);
            }else if(fragment instanceof CardDetailFragment5){
                CardDetailFragment5 fragment5=(CardDetailFragment5) fragment;
                if(fragment5.contactList.size()>0)
                    phones.addAll(fragment5.contactList);
            }else if(fragment instanceof CardDetailFragment2){
                CardDetailFragment2 fragment2=(CardDetailFragment2) fragment;
                if(fragment2.phones.size()>0)
                    phones.addAll(fragment2.phones);
            }
            String phoneNumber= CardDao.getInstance().getVerifiedNumber(cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName());

            String toCardId=cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName();
            String toParentCardId=CardDao.getInstance().getParentCardId(toCardId);
            // A verified number is called and the card and parent ids are recorded with
            // saveCallCardIds.
            if (!TextUtils.isEmpty(phoneNumber)) {
                callNumber(phoneNumber);
                AppUtils.saveCallCardIds(context, toCardId, toParentCardId);
            }
            else {
                // A number from the page list is called without recording card ids, and the tap
                // ends here.
                if(phones.size()>0){
                    callNumber(phones.get(0).getSecond());
                    return;
                }
                // The native number is the last source; when it is empty too the user sees that
                // the number is private.
                phoneNumber= CardDao.getInstance().getNativeNumber(cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName());
                if (!TextUtils.isEmpty(phoneNumber)) {
                    callNumber(phoneNumber);
                    AppUtils.saveCallCardIds(context, toCardId, toParentCardId);
                }else {
                    app.showNumberPrivateMessage(context);
                }
            }
        }
    };

    /**
     * Emails the current card when an email is found through CardDao.getVisibleEmail; does nothing
     * in CardPreview.
     */
    private final View.OnClickListener emailListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(cardDetailActivity.from.equalsIgnoreCase("CardPreview"))
                return;
            String cardId=cardDetailActivity.cards.get(viewPager.getCurrentItem()).getCompanyName();
            // An empty card id, or one equal to excludedCardId, ends the tap before any lookup.
            if(TextUtils.isEmpty(cardId) || cardId.equalsIgnoreCase(excludedCardId))return;

            ContactDetails contact=cardDetailActivity.cards.get(initialPosition);
            String email= CardDao.getInstance().getVisibleEmail(cardId);
            if(!TextUtils.isEmpty(email)) {
                AppUtils.sendEmail(context, new String[]{email}, "", "");
            }
            else {
                // When no email is found, card ids beginning with Native get the unavailable
                // message and all others the private-email message.
                if(cardId.startsWith("Native")){
                    app.showEmailUnavailableMessage(context);
                }else {
                    app.showPrivateEmailMessage(context);
                }
            }
        }
    };
}
