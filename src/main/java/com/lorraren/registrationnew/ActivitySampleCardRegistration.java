/*
 * Shows sample cards from the saved configuration in a swipeable pager and starts registration
 * either directly or after a Facebook login. onCreate binds the views, then sets up the toolbar,
 * the pager, the Facebook callback and the referral title, in that order. Both buttons route
 * through onClick. The Facebook path runs a login through the hidden LoginButton, and its callback
 * continues in loginWithFacebook once a login succeeds. Each path marks terms as accepted, clears
 * ConstantCodes.pendingRegistrationData, opens ActivityRegistrationNew and finishes this screen.
 */
package com.lorraren.registrationnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.PojoUserDeviceProfile;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the sample cards and lets the user start registration, either directly
 * or with the details of a Facebook login.
 */


public class ActivitySampleCardRegistration extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds this activity so that anonymous callbacks and the inner adapter can reach it for
     * context, dialogs and finish().
     */
    private Activity activity;
    private RelativeLayout rootLayout;
    /**
     * Created lazily by showProgress and reused for every later show and hide.
     */
    private ProgressDialog progressDialog;
    /**
     * createOwnButton starts registration without Facebook. fbLoginButton is the visible Facebook
     * button, which either reuses an existing token or clicks the hidden facebookLoginButton.
     */
    private Button createOwnButton,fbLoginButton;
    private Toolbar toolbar;
    /**
     * Receives the Facebook login result. onActivityResult must forward to it, or the registered
     * callback never fires.
     */
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private MyApplication app;
    private SharedPreferences sharedPreferences;
    /**
     * Stays null when the configuration has no sample cards, because no adapter is built in that
     * case.
     */
    SampleCardPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Starts as an empty list, so it is never null. Once setupViewPager runs it is the same list
     * the adapter shows, which lets onPageSelected index it by pager position.
     */
    List<PojoConfigurations.CardData> sampleCards=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters. bindViews fills the fields that every later step
        // reads, and setupToolbar must run before the pager listener, which uses toolbar.
        // applyReferralInfo runs last, so its referral title replaces the default title.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_card_registration);
        activity = this;

        bindViews();
        setupToolbar();
        setupViewPager();
        setupFacebookLogin();
        applyReferralInfo();
    }

    /**
     * Sets the default title to the sample_card string in white. setSupportActionBar makes this
     * toolbar the action bar.
     */
    private void setupToolbar() {
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(activity.getResources().getString(R.string.sample_card));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity,android.R.color.white));
        setSupportActionBar(toolbar);
    }

    /**
     * Caches the application, the private preferences file and the views that later setup steps
     * use. It must run before any other setup method.
     */
    private void bindViews() {
        app = (MyApplication) activity.getApplicationContext();
        sharedPreferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        createOwnButton = (Button) findViewById(R.id.btn_create_your_own);
        fbLoginButton = (Button) findViewById(R.id.btn_fb_login);
        facebookLoginButton = (LoginButton) findViewById(R.id.button_facebook_login);
        viewPager=(ViewPager)findViewById(R.id.viewpager);
    }

    /**
     * Builds the adapter only when the configuration, its message data and its sample card list
     * are all present. Otherwise the pager has no adapter and shows nothing.
     */
    private void setupViewPager() {
         PojoConfigurations configurations= AppUtils.getConfigurations(activity);
        if (configurations !=null && configurations.getMessageData() != null && configurations.getMessageData().getSampleCards() != null) {
            sampleCards = configurations.getMessageData().getSampleCards();
             pagerAdapter= new SampleCardPagerAdapter(activity,sampleCards);
            viewPager.setAdapter(pagerAdapter);
        }

        // The listener is attached even when no adapter was set. onPageSelected only fires when
        // there are pages, so sampleCards.get(position) is only called with a position from the
        // adapter's list.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Retitles the toolbar from the card type of the selected page, as "Sample " + the
                // title-cased type + " Card".
                toolbar.setTitle("Sample "+AppUtils.toTitleCase(sampleCards.get(position).getCardType())+" Card");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Selects the first page. This has no effect when there are no cards.
        viewPager.setCurrentItem(0);
    }

    /**
     * Wires both visible buttons to onClick, then sets up the hidden LoginButton. It asks for
     * email and public_profile and uses the native app, with a fallback when the app is missing.
     */
    private void setupFacebookLogin() {
        createOwnButton.setOnClickListener(this);
        fbLoginButton.setOnClickListener(this);

        callbackManager = CallbackManager.Factory.create();

        facebookLoginButton.setReadPermissions("email", "public_profile");
        facebookLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        // Only a successful login moves on, into loginWithFacebook. Cancelling does nothing, and
        // an error shows a generic snackbar.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                AppUtils.showSnackBar(rootLayout, getString(R.string.message_something_wrong));
                error.printStackTrace();
            }

            @Override
            public void onSuccess(LoginResult result) {
                loginWithFacebook();
            }
        });
    }

    /**
     * Runs only when the stored referral value is a non-empty string. It then reads the inviter
     * profile from the configuration.
     */
    private void applyReferralInfo() {
        String referredBy = sharedPreferences.getString(getString(R.string.pref_referral_by), "");

        if (!referredBy.equalsIgnoreCase("")) {
            PojoConfigurations configData = AppUtils.getConfigurations(activity);

            String hashTag;
            if (configData != null && configData.getMessageData() != null && configData.getMessageData().getInviteBy() != null) {
                PojoConfigurations.ProfileInfo profileInfo = configData.getMessageData().getInviteBy();
                if(profileInfo.getName()!=null) {
                    // Builds the title as the sample_card string + " of " + the first
                    // space-separated word of the title-cased inviter name. For a two-word name,
                    // only the first word is kept.
                    toolbar.setTitle(activity.getResources().getString(R.string.sample_card)+" of " + AppUtils.toTitleCase(profileInfo.getName()).toString().split(" ")[0]);
                }

                if (profileInfo.getHashTags() != null && profileInfo.getHashTags().size() > 0) {
                    hashTag = "";
                    for (int i = 0; i < profileInfo.getHashTags().size(); i++) {
                        if (i == 0)
                            hashTag = profileInfo.getHashTags().get(i);
                        else
                            hashTag = hashTag + ", " + profileInfo.getHashTags().get(i);
                    }

                }

                if (profileInfo.getPictureUrl() != null && !TextUtils.isEmpty(profileInfo.getPictureUrl())) {
                    new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(R.drawable.profile_photo)
                            .centerCrop();

                }
            }
        }
    }

    /**
     * The dialog is indeterminate and shows "Loading". It is not shown while the activity is
     * finishing, since showing a dialog on a finishing activity can fail.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading");
            progressDialog.setIndeterminate(true);
        }
        if(!activity.isFinishing())
            progressDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing, and only while the activity is not
     * finishing.
     */
    private void hideProgress() {
        if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity's result to the Facebook SDK. This is how the callback
        // registered in setupFacebookLogin gets its success, cancel or error call.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Shows progress, then fetches the logged-in user's profile asynchronously with the current
     * access token. It is called either right after a successful login or directly from onClick
     * when a token already exists.
     */
    private void loginWithFacebook() {

        showProgress();
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {


                if (activity == null) {
                    return;
                }

                // Progress is hidden before the null check, so the dialog is closed even when the
                // response has no object.
                hideProgress();

                if (object == null) {
                    return;
                }


                String firstName = "",lastName="",gender="",id="",email="",link="";
                // All fields are read in one try block. The first missing key throws and leaves
                // every later field as an empty string. For example, a response without "gender"
                // also leaves id, email and link empty.
                try {
                    firstName = object.getString("first_name");
                    lastName = object.getString("last_name");
                    gender = object.getString("gender");
                    id = object.getString("id");
                    email = object.getString("email");
                    link = object.getString("link");
                    boolean verified = object.getBoolean("verified");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Clears any pending registration data, as the createOwnButton path also does,
                // before the registration screen is opened.
                ConstantCodes.pendingRegistrationData = null;



                if (activity != null && !activity.isFinishing()) {

                    if (activity.isFinishing())
                        return;

                    // Writes values from the Facebook response into the saved device profile. It
                    // then marks terms as accepted in the saved registration data, which the next
                    // screen reads back.
                    PojoUserDeviceProfile deviceData = AppUtils.getUserDeviceProfile(activity);
                    deviceData.setDeviceId(firstName);
                    deviceData.setOsVersion(lastName);
                    deviceData.setAppVersion(firstName + " " + lastName);
                    deviceData.setPushToken(email);
                    AppUtils.saveUserDeviceProfile(activity, deviceData);

                    UserRegistrationData userData = AppUtils.getUserRegistrationData(activity);
                    userData.setTermsAccepted(true);
                    AppUtils.saveUserRegistrationData(activity, userData);

                    // Passes the Facebook id under the "FaceBookId" extra, which is empty if the
                    // response lacked it. finish() removes this screen from the back stack.
                    Intent intent = new Intent(activity, ActivityRegistrationNew.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("FaceBookId",id);
                    startActivity(intent);
                    activity.finish();
                }
            }
        });


        // The fields parameter lists exactly the keys read in onCompleted. Without it the request
        // would not return all of them.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,gender,email,link,verified");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onClick(View view) {
        // The direct path marks terms as accepted, clears the pending data and opens registration
        // with no Facebook id extra.
        if (view == createOwnButton) {
            UserRegistrationData userData = AppUtils.getUserRegistrationData(activity);
            userData.setTermsAccepted(true);
            AppUtils.saveUserRegistrationData(activity, userData);

            ConstantCodes.pendingRegistrationData = null;
            startActivity(new Intent(activity, ActivityRegistrationNew.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            activity.finish();

        } else if (view == fbLoginButton) {

            // With no network, only the no-connection dialog is shown. With an existing token, the
            // login step is skipped and the profile is fetched at once. Otherwise the hidden
            // LoginButton is clicked to start a login.
            if (app.isNetworkAvailable()) {
                if ( AccessToken.getCurrentAccessToken() != null) {
                    loginWithFacebook();
                } else {
                    facebookLoginButton.performClick();
                }
            } else {
                app.showNoConnectionDialog(activity);
            }


        }
    }

    /**
     * Creating a SampleCardPagerAdapter for viewpager which show sample card
     */
    class SampleCardPagerAdapter extends PagerAdapter {


        /**
         * The constructor replaces this initial list with the list that was passed in.
         */
        ArrayList<PojoConfigurations.CardData> cards=new ArrayList<>();
        Context context;

        public SampleCardPagerAdapter(Activity activity, List<PojoConfigurations.CardData> sampleCards) {
            this.context=activity;
            // Keeps the caller's list rather than a copy, so the activity's sampleCards and the
            // pager see the same list. The list must be an ArrayList at runtime, or this cast
            // throws.
            this.cards=(ArrayList)sampleCards;
        }

        /**
         * Inflates a fresh page view each time and fills it from the card at this position. It
         * adds the view to the container and returns it as the page key that isViewFromObject
         * compares.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sample_card_pager, container, false);
            ImageView ivLeftTop = (ImageView) view.findViewById(R.id.iv_left_top);
            ImageView ivRightTop=(ImageView)view.findViewById(R.id.iv_right_top);
            ImageView userImageView = (ImageView) view.findViewById(R.id.user_image);
            TextView tvUserName = (TextView) view.findViewById(R.id.user_name);
            TextView tvHashTag = (TextView) view.findViewById(R.id.user_hash_tag);
            TextView tvDesignation=(TextView)view.findViewById(R.id.tvDesignation);
            TextView tvCompanyName=(TextView)view.findViewById(R.id.tvCompanyName);
            LinearLayout llInflateSampleCardDetails=(LinearLayout)view.findViewById(R.id.llInflateCardDetails);
            LinearLayout linearSendRequestMain = (LinearLayout) view.findViewById(R.id.linear_send_request_main);
            final LinearLayout linearPublishLmdPrivacy=(LinearLayout)view.findViewById(R.id.linear_publish_lmd_privacy);
            TextView tvPublishBy=(TextView)view.findViewById(R.id.textview_publishby_value);
            TextView tvLmd=(TextView)view.findViewById(R.id.textview_lmd_value);
            TextView tvPrivacy=(TextView)view.findViewById(R.id.textview_privacy_value);


            // The two top arrows act as swipe hints. The left one is hidden on the first page and
            // the right one on the last. With 3 cards, page 0 hides the left arrow, page 2 hides
            // the right one and page 1 shows both. With a single card, both are hidden.
            if(position==0){
                ivLeftTop.setVisibility(View.INVISIBLE);
            }else {
                ivLeftTop.setVisibility(View.VISIBLE);
            }

            if(position==getCount()-1){
                ivRightTop.setVisibility(View.INVISIBLE);
            }else {
                ivRightTop.setVisibility(View.VISIBLE);
            }

            PojoConfigurations.CardData cardData=cards.get(position);

            // The image name is appended to a fixed base path. Disk caching is off, centerCrop
            // scales the image, and profile_photo is shown if loading fails.
            if (!TextUtils.isEmpty(cardData.getPictureUrl())) {
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.profile_photo)
                        .centerCrop();

                Glide.with(activity)
                        .load("https://app.example/assets/dp/" + cardData.getPictureUrl())
                        .apply(requestOptions)
                        .into(userImageView);
            }

            if (!TextUtils.isEmpty(cardData.getName())) {
                // Joins salutation, name, middle name and last name with single spaces and trims
                // the ends, then title-cases the result. This only happens when the name is
                // non-empty.
                tvUserName.setText(AppUtils.toTitleCase((cardData.getSalutation()+" "+cardData.getName()+" "+cardData.getMiddleName()+" "+cardData.getLastName()).trim()));
            }
            if (cardData.getHasTags() != null && cardData.getHasTags().size() > 0) {
                // The list's toString gives "[a, b]". The first replaceAll removes brackets, dots,
                // plus signs and all whitespace, which gives "a,b", and the second turns each
                // comma into ", ". Spaces or dots inside a tag are therefore dropped as well.
                tvHashTag.setText(cardData.getHasTags().toString().replaceAll("[\\[.\\].\\s+]", "").replaceAll(",", ", "));
                tvHashTag.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(cardData.getDesignation())) {
                tvDesignation.setText(cardData.getDesignation());
                tvDesignation.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(cardData.getCompanyName())) {
                tvCompanyName.setText(cardData.getCompanyName());
                tvCompanyName.setVisibility(View.VISIBLE);
            }

            // A visible card hides the send-request section and fills the details list. Otherwise
            // only the send-request section is shown and the details stay empty.
            if(cardData.getVisibility()){
                linearSendRequestMain.setVisibility(View.GONE);
                llInflateSampleCardDetails.setVisibility(View.VISIBLE);

                // Every detail row is the same label/value layout, inflated without a parent and
                // appended in a fixed order: numbers, emails, addresses, birth date, blood group,
                // emergency contact and finally the id row. Rows do not pile up across pages,
                // because each page inflates a new view.
                LayoutInflater inflater = LayoutInflater.from(context);
                if (cardData.getCardNumbers() != null && cardData.getCardNumbers().size() > 0) {
                    for(int i=0;i<cardData.getCardNumbers().size();i++){
                        View inflaterView = inflater.inflate(R.layout.item_inflate_sample_card_detail, null, false);
                        TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                        TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                        tvLabel.setText(AppUtils.toTitleCase(cardData.getCardNumbers().get(i).getType()));
                        tvValue.setText(AppUtils.toTitleCase(cardData.getCardNumbers().get(i).getNumber()));
                        llInflateSampleCardDetails.addView(inflaterView);
                    }
                }

                if(cardData.getCardEmails()!=null && cardData.getCardEmails().size()>0){
                    for(int i=0;i<cardData.getCardEmails().size();i++){
                        View inflaterView=inflater.inflate(R.layout.item_inflate_sample_card_detail,null,false);
                        TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                        TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                        tvLabel.setText(AppUtils.toTitleCase(cardData.getCardEmails().get(i).getType()));
                        tvValue.setText(AppUtils.toTitleCase(cardData.getCardEmails().get(i).getEmail()));
                        llInflateSampleCardDetails.addView(inflaterView);
                    }

                }

                if(cardData.getAddress()!=null && cardData.getAddress().size()>0){
                    for(int i=0;i<cardData.getAddress().size();i++){
                        View inflaterView=inflater.inflate(R.layout.item_inflate_sample_card_detail,null,false);
                        TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                        TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                        // Uses the address type as the label when there is one, and the generic
                        // address string otherwise.
                        if(!TextUtils.isEmpty(cardData.getAddress().get(i).getType())) {
                            tvLabel.setText(AppUtils.toTitleCase(cardData.getAddress().get(i).getType()));
                        }else {
                            tvLabel.setText(context.getResources().getString(R.string.text_address));
                        }
                        // Concatenates building, city, state and country. Each non-empty part is
                        // title-cased and the first three are followed by ", ". For example, all
                        // four present give "Building, City, State, Country", and empty parts are
                        // skipped.
                        tvValue.setText("" + (!TextUtils.isEmpty(cardData.getAddress().get(i).getBuildingNameNumber()) ? AppUtils.toTitleCase(cardData.getAddress().get(i).getBuildingNameNumber())+", ": "")
                        +(!TextUtils.isEmpty(cardData.getAddress().get(i).getCity()) ? AppUtils.toTitleCase(cardData.getAddress().get(i).getCity())+", ":"")
                        +(!TextUtils.isEmpty(cardData.getAddress().get(i).getState()) ? AppUtils.toTitleCase(cardData.getAddress().get(i).getState())+", ":"")
                        +(!TextUtils.isEmpty(cardData.getAddress().get(i).getCountry()) ? AppUtils.toTitleCase(cardData.getAddress().get(i).getCountry()):""));
                        llInflateSampleCardDetails.addView(inflaterView);
                    }
                }

                if (!TextUtils.isEmpty(cardData.getBirthDate())) {
                    View inflaterView = inflater.inflate(R.layout.item_inflate_sample_card_detail, null, false);
                    TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                    TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                    tvLabel.setText(context.getResources().getString(R.string.dob));
                    // The raw birth date is shown through AppUtils.formatDateOrdinal.
                    tvValue.setText(AppUtils.formatDateOrdinal(cardData.getBirthDate()));
                    llInflateSampleCardDetails.addView(inflaterView);
                }

                if (!TextUtils.isEmpty(cardData.getBloodGroup())) {
                    View inflaterView = inflater.inflate(R.layout.item_inflate_sample_card_detail, null, false);
                    TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                    TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                    tvLabel.setText(context.getResources().getString(R.string.text_bloog_group));
                    // The blood group is shown in upper case and is not title-cased like the other
                    // values.
                    tvValue.setText(cardData.getBloodGroup().toUpperCase());
                    llInflateSampleCardDetails.addView(inflaterView);
                }

                if(!TextUtils.isEmpty(cardData.getEmergencyName()) && TextUtils.isEmpty(cardData.getEmergencyNo())){
                    View inflaterView = inflater.inflate(R.layout.item_inflate_sample_card_detail, null, false);
                    TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                    TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                    tvLabel.setText(context.getResources().getString(R.string.text_emergency_single_name));
                    tvValue.setText(AppUtils.toTitleCase(cardData.getEmergencyName()+"\n"+cardData.getEmergencyNo()));
                    llInflateSampleCardDetails.addView(inflaterView);
                }
                if(cardData.getVisibility()){
                    tvPrivacy.setText("Public");
                }else {
                    tvPrivacy.setText("Private");
                }

                // The last-modified value is shown as a relative time from AppUtils.prettyTimeAgo,
                // and only when an updated date exists.
                if(!TextUtils.isEmpty(cardData.getUpdatedDate())) {
                    tvLmd.setText(AppUtils.prettyTimeAgo(cardData.getUpdatedDate()));
                }
                if(!TextUtils.isEmpty(cardData.getName())){
                    tvPublishBy.setText(AppUtils.toTitleCase(cardData.getName()));
                }

                // This row is added last and is the only one whose info icon is shown. The icon
                // toggles the publisher, last-modified and privacy panel. That panel's variable is
                // final, so the click listener can capture it.
                if(!TextUtils.isEmpty(cardData.getLorraRen())) {
                    View inflaterView = inflater.inflate(R.layout.item_inflate_sample_card_detail, null, false);
                    TextView tvLabel = (TextView) inflaterView.findViewById(R.id.tvLabel);
                    TextView tvValue = (TextView) inflaterView.findViewById(R.id.tvValue);
                    ImageView ivInfo=(ImageView)inflaterView.findViewById(R.id.iv_info);
                    ivInfo.setVisibility(View.VISIBLE);
                    ivInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(linearPublishLmdPrivacy.getVisibility()==View.VISIBLE){
                                linearPublishLmdPrivacy.setVisibility(View.GONE);
                            }else {
                                linearPublishLmdPrivacy.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    tvLabel.setText(context.getResources().getString(R.string.shark_id_label));
                    // The id is shown in upper case with a leading "~".
                    tvValue.setText("~"+cardData.getLorraRen().toUpperCase());
                    llInflateSampleCardDetails.addView(inflaterView);
                }

            }else {
                linearSendRequestMain.setVisibility(View.VISIBLE);
            }

            // The page view must be added to the container here. The pager only keeps the returned
            // object, and destroyItem removes the same view later.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // The page count follows the shared card list, so changes to that list change the
            // count.
            return cards.size();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this page, which the pager passes
            // back as object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Because instantiateItem returns the view itself as the key, an identity check is
            // enough to match a view to its page.
            return view==object;
        }
    }

}
