/*
 * Shows one company office's contact card, read by the office id passed in the launching intent.
 * onCreate reads that id, binds every view in initViews, then populateData fills the views from a
 * database cursor and builds the landline and address rows. The action buttons use state that
 * populateData leaves behind: primaryPhone and the mobile and email text fields. makeCall stores
 * the number in a field, so the asynchronous permission callback can still place the call after
 * the user answers the permission prompt. Scrolling swaps the large header for a compact toolbar
 * title once the profile picture has scrolled past.
 */
package com.lorraren.carddetails;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.RobotoBold;
import com.lorraren.utils.RobotoRegular;

public class ActivityBrandDetail extends AppCompatActivity implements View.OnClickListener {

    private ImageView profilePic;
    private RobotoBold brandName;
    private TextView phoneText;
    private TextView emailText;
    private TextView hashtagText;
    private LinearLayout addressContainer;
    /**
     * Key for every CardDao query in this screen; it stays null if the intent carried no extras.
     */
    private String officeId;
    private Toolbar toolbar;
    private ImageView infoButton;
    private LinearLayout publishPrivacyContainer;
    private LinearLayout socialLinksMain;
    private LinearLayout socialLinksContainer;
    private ImageView socialMoreButton;
    private LinearLayout handleContainer;
    private RobotoRegular handleText;
    private View handleDivider;
    private RobotoRegular publishByText;
    private HorizontalScrollView socialLinksScroll;
    private LinearLayout mobileContainer;
    private LinearLayout emailContainer;
    private LinearLayout backButton;
    private ImageView detailMore;
    private MyApplication app;
    /**
     * Number from the last makeCall, kept so onRequestPermissionsResult can still call it once the
     * permission answer arrives.
     */
    private String phoneNumber = "";
    /**
     * First landline after normalising, for example "0221234" becomes "+91221234". Stays empty
     * when there is no landline, so callListener falls back to the mobile number.
     */
    private String primaryPhone = "";
    private SharedPreferences prefs;
    private View dimBackground;
    private ImageView toolbarImage;
    private TextView titleText;
    private TextView cardTypeLabel;
    /**
     * Remembers which header state is showing, so visibilities change only when the scroll
     * position crosses the threshold and not on every scroll event.
     */
    private boolean titleVisible = false;
    /**
     * Set to the measured height of the profile picture on its first pre-draw. Until then it is 0,
     * so any scroll shows the compact title.
     */
    private int scrollThreshold = 0;
    private ScrollView scrollView;
    private View phoneDivider;
    private View emailDivider;
    private LinearLayout landlineContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_detail);
        // The office id must be read before populateData runs, because every query there is keyed
        // by it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            officeId = extras.getString("officeId");
        }

        // Holds the flag that callWithPermission uses to tell a first permission request from a
        // repeated refusal.
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        initViews();

        populateData();

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home or up item behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Initialize views
    private void initViews() {

        // Passed to the row builders in AppUtils together with profilePic.
        dimBackground = findViewById(R.id.viewDimBg);
        infoButton = (ImageView) findViewById(R.id.iv_info);
        publishPrivacyContainer = (LinearLayout) findViewById(R.id.linear_publish_lmd_privacy);
        socialLinksMain = (LinearLayout) findViewById(R.id.linear_social_links_main);
        socialLinksContainer = (LinearLayout) findViewById(R.id.linear_social_links);
        socialMoreButton = (ImageView) findViewById(R.id.imagview_social_more);
        socialLinksScroll = (HorizontalScrollView) findViewById(R.id.scrollview_social_links);
        // The application object shows the "unavailable" and "install" messages used by the action
        // listeners.
        app = (MyApplication) getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Cleared so the toolbar shows no default title; the company name appears in titleText
        // only after scrolling.
        toolbar.setTitle("");
        titleText = (TextView) findViewById(R.id.textview_title);
        profilePic = (ImageView) findViewById(R.id.imageview_profile_pic);
        brandName = (RobotoBold) findViewById(R.id.textview_brand_name_value);
        phoneText = (TextView) findViewById(R.id.textview_phone_value);
        emailText = (TextView) findViewById(R.id.textview_email_value);
        hashtagText = (TextView) findViewById(R.id.textview_hashtag_branddetail);
        addressContainer = (LinearLayout) findViewById(R.id.ll_address);

        handleContainer = (LinearLayout) findViewById(R.id.linear_lorraren_main);
        handleText = (RobotoRegular) findViewById(R.id.textview_lorraren_value);
        handleDivider = findViewById(R.id.view_lorraren_divider);
        phoneDivider = findViewById(R.id.view_phone_divider);
        emailDivider = findViewById(R.id.view_email_divider);
        publishByText = (RobotoRegular) findViewById(R.id.textview_publishby_value);
        mobileContainer = (LinearLayout) findViewById(R.id.linear_mobile_main);
        emailContainer = (LinearLayout) findViewById(R.id.linear_email_main);
        landlineContainer = (LinearLayout) findViewById(R.id.linear_landline);

        backButton = (LinearLayout) findViewById(R.id.detail_back);
        // Of all the views, only the back button is routed through this activity's onClick. The
        // action icons use the dedicated listener fields declared below.
        backButton.setOnClickListener(this);
        ImageView callButton = (ImageView) findViewById(R.id.detail_call);
        ImageView sendMsgButton = (ImageView) findViewById(R.id.detail_message);
        ImageView sendMailButton = (ImageView) findViewById(R.id.detail_email);
        ImageView whatsappButton = (ImageView) findViewById(R.id.detail_whatsapp);
        detailMore = (ImageView) findViewById(R.id.detail_more);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        cardTypeLabel = (TextView) findViewById(R.id.cardTypeLabel);

        callButton.setOnClickListener(callListener);
        sendMsgButton.setOnClickListener(messageListener);
        sendMailButton.setOnClickListener(emailListener);
        whatsappButton.setOnClickListener(whatsappListener);
        detailMore.setOnClickListener(socialToggleListener);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Show the toolbar title once the profile picture has scrolled out of view
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example: a picture measured at 300 px shows the compact title at scrollY 300 or
                // more and restores the label below that.
                if (scrollView.getScrollY() >= scrollThreshold) {
                    if (!titleVisible) {
                        titleVisible = true;
                        toolbarImage.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        cardTypeLabel.setVisibility(View.GONE);
                    }
                } else {
                    if (titleVisible) {
                        titleVisible = false;
                        toolbarImage.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.GONE);
                        cardTypeLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        profilePic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on its first call so the threshold is measured once, when the picture is
                // first laid out.
                profilePic.getViewTreeObserver().removeOnPreDrawListener(this);
                scrollThreshold = profilePic.getMeasuredHeight();
                return true;
            }
        });
    }

    private void populateData() {

        // The code assumes the query returns at least one row. moveToFirst is not checked, so the
        // reads below use the first row directly.
        Cursor cursor = CardDao.getInstance().getCompanyOfficeCursor(officeId);

        cursor.moveToFirst();

        // The stored picture name is appended to two base paths: the full image for the header and
        // a thumbnail for the toolbar.
        String pictureUrl = "https://media.example/assets/dp/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
        String thumbnailUrl = "https://media.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));

        // Both requests show the same drawable while loading and on failure. The toolbar request
        // also crops to a circle.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                .placeholder(R.drawable.profile_male_round_small)
                .error(R.drawable.profile_male_round_small)
                .centerCrop();

        Glide.with(this)
                .load(pictureUrl)
                .apply(options)
                .into(profilePic);

        options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                .placeholder(R.drawable.profile_male_round_small)
                .error(R.drawable.profile_male_round_small)
                .centerCrop()
                .circleCrop();

        Glide.with(this)
                .load(thumbnailUrl)
                .apply(options)
                .into(toolbarImage);

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("hashtags")))) {
            Log.e("BrandDetail", "Hashtags : " + cursor.getString(cursor.getColumnIndex("hashtags")));
            hashtagText.setVisibility(View.VISIBLE);
            // Commas become separators and each tag gets a hash, so "food,cafe" is shown as "#food
            // | #cafe".
            hashtagText.setText("#" + cursor.getString(cursor.getColumnIndex("hashtags")).replaceAll(",", " | #"));
        } else {
            hashtagText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
            brandName.setText(cursor.getString(cursor.getColumnIndex("companyname")));
            // The same name also fills titleText, which stays hidden until the compact header
            // appears.
            titleText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
        }

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("landlineNumber")))) {
            String phone = cursor.getString(cursor.getColumnIndex("landlineNumber"));

            // Several landlines are stored as one comma-separated string. Each one is normalised
            // and gets its own row, and only the first becomes primaryPhone.
            if (phone.contains(",")) {
                String[] phones = phone.split(",");

                for(int i = 0; i < phones.length; i++) {
                    // Trimming happens only when the row is built, so a number with a leading
                    // space does not match the "0" or "+91" checks.
                    phone = phones[i];

                    // Drop a leading trunk zero and prefix the +91 country code
                    if (phone.startsWith("0")) {
                        phone = phone.substring(1);
                    }

                    if (!phone.startsWith("+91")) {
                        phone = "+91" + phone;
                    }

                    // Reads the name already shown in brandName, so this must run after the
                    // company name is set above.
                    String persoName = brandName.getText().toString();
                    if (i == 0) {
                        landlineContainer.addView(AppUtils.createLandlinePhoneView(this, phone.trim(), persoName, profilePic, "BrandDetail", false, dimBackground, ""));
                    } else {
                        landlineContainer.addView(AppUtils.createLandlinePhoneView(this, phone.trim(), persoName, profilePic, "BrandDetail", false, dimBackground, ""));
                    }

                    if(i == 0) {
                        primaryPhone = phone;
                    }
                }
            } else {
                if (phone.startsWith("0")) {
                    phone = phone.substring(1);
                }

                if (!phone.startsWith("+91")) {
                    phone = "+91" + phone;
                }

                String persoName = brandName.getText().toString();
                landlineContainer.addView(AppUtils.createLandlinePhoneView(this, phone.trim(), persoName, profilePic, "BrandDetail", false, dimBackground, ""));

                primaryPhone = phone;
            }
            landlineContainer.setVisibility(View.VISIBLE);
        } else {
            landlineContainer.setVisibility(View.GONE);
        }

        // Without a mobile number, the container and divider keep the visibility set in the
        // layout.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("mobilenumber")))) {
            mobileContainer.setVisibility(View.VISIBLE);
            phoneDivider.setVisibility(View.VISIBLE);
            phoneText.setText(cursor.getString(cursor.getColumnIndex("mobilenumber")));

            mobileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the shown text at click time rather than the cursor, which may no
                    // longer be positioned on this row.
                    makeCall(phoneText.getText().toString());
                }
            });
        }

        if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("email")))) {
            emailContainer.setVisibility(View.VISIBLE);
            emailDivider.setVisibility(View.VISIBLE);
            emailText.setText(cursor.getString(cursor.getColumnIndex("email")));

            emailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses a mailto chooser, unlike the email action icon, which goes through
                    // AppUtils.sendEmail.
                    sendEmail(emailText.getText().toString());
                }
            });
        }

        // Empty strings stand in for missing names, so the first address row always receives
        // non-null values.
        String companyName = "";
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
            companyName = cursor.getString(cursor.getColumnIndex("companyname"));
        }

        String officeName = "";
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("officeName")))) {
            officeName = cursor.getString(cursor.getColumnIndex("officeName"));
        }

        Cursor addressCursor = CardDao.getInstance().getTempAddressCursor(officeId);

        View addressView;

        // Row 0 becomes the full address view with the company and office names. Later rows use
        // the short view, so one office with three addresses gives one full row and two short
        // rows.
        if (addressCursor != null && addressCursor.moveToFirst()) {

            do {
                if (addressCursor.getPosition() == 0) {
                    addressView = AppUtils.createFullAddressView(this, addressCursor, companyName, officeName, true);
                } else {
                    addressView = AppUtils.createAddressView(this, addressCursor, false);
                }
                addressContainer.addView(addressView);
            } while (addressCursor.moveToNext());
        }

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lorraren")))) {
            handleContainer.setVisibility(View.VISIBLE);
            // For example, "abc" is shown as "~ABC".
            handleText.setText("~" + cursor.getString(cursor.getColumnIndex("lorraren")).toUpperCase());
        }

        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
            publishByText.setText(cursor.getString(cursor.getColumnIndex("companyname")));
        }

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handleDivider's visibility is the toggle state for the publish and privacy
                // section.
                if (handleDivider.getVisibility() == View.GONE) {
                    handleDivider.setVisibility(View.VISIBLE);
                    publishPrivacyContainer.setVisibility(View.VISIBLE);

                    // The scroll is delayed 300 ms, so the newly shown section has been laid out
                    // before the view scrolls down by 500 px to reveal it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollBy(500, 500);
                        }
                    }, 300);

                } else {
                    handleDivider.setVisibility(View.GONE);
                    publishPrivacyContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    //Send email
    private void sendEmail(String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress ));
        startActivity(Intent.createChooser(intent, "Send Mail"));
    }

    @Override
    public void onClick(View view) {

        if (view == backButton) {
            onBackPressed();
        }
    }

    //Make call
    public void makeCall(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            callWithPermission();
        } else {
            AppUtils.callNumber(this, phoneNumber);
            AppUtils.saveCallCardIds(this, "", "");
        }
    }

    //Call Permission
    private void callWithPermission() {
        // The request happens whenever the call permission is missing; once it is granted, the
        // call starts directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // All three permissions are asked for together under request code 111, which
            // onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);

            // Checked after the request is launched. A false result here means either the first
            // ask or a permanent refusal, and the stored flag tells the two apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                // The dialog appears only if the permission was asked for before. On the first
                // attempt the flag is still false, so the dialog is skipped and the flag is then
                // set.
                if (prefs.getBoolean(getString(R.string.pref_permission_call), false)) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.message_permission_not_granted);
                    alertDialogBuilder.setMessage(R.string.message_permission_not_granted_message);
                    alertDialogBuilder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();
                }
                prefs.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            AppUtils.callNumber(this, phoneNumber);
            AppUtils.saveCallCardIds(this, "", "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            //Call if permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.callNumber(this, phoneNumber);
                AppUtils.saveCallCardIds(this, "", "");
            } else {
                AppUtils.dialNumber(this, phoneNumber);
            }
        }
    }

    //Show social Links on click
    private final View.OnClickListener socialToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening queries the social links afresh each time. Closing only hides the row and
            // turns the arrow back.
            if (socialLinksMain.getVisibility() == View.GONE) {
                Cursor cursor = CardDao.getInstance().getTempSocialCursor(officeId);
                if (cursor != null && cursor.moveToFirst()) {
                    // The arrow turns only when there is at least one link. With an empty or null
                    // cursor, a toast is shown and the row stays hidden.
                    detailMore.setRotation(-90.0f);
                    socialLinksMain.setVisibility(View.VISIBLE);

                    try {
                        // Clears links left from an earlier opening, so reopening does not add
                        // them twice.
                        socialLinksContainer.removeAllViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Add social links
                    AppUtils.showSocialLinks(ActivityBrandDetail.this, cursor, socialLinksContainer, "");

                    // Posted so canScrollHorizontally runs after the new links are laid out and their
                    // widths are known.
                    socialLinksScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if(AppUtils.canScrollHorizontally(socialLinksScroll)) {
                                socialMoreButton.setVisibility(View.VISIBLE);
                                socialMoreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Each tap moves the strip 140 px to the right.
                                        socialLinksScroll.smoothScrollBy(140, 0);
                                    }
                                });
                            } else {
                                socialMoreButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Closed after showSocialLinks has used the cursor; the posted runnable does
                    // not touch it.
                    cursor.close();
                } else {
                    AppUtils.showToast(ActivityBrandDetail.this, "No Social Link Available.");
                }
            } else {
                detailMore.setRotation(0.0f);
                socialLinksMain.setVisibility(View.GONE);
            }
        }
    };

    //Start WhatsApp communication
    private final View.OnClickListener whatsappListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The mobile number is used only if the app with this package is installed. Otherwise
            // the application object shows an install prompt.
            if (AppUtils.isAppInstalled(ActivityBrandDetail.this, "com.whatsapp")) {
                if (!TextUtils.isEmpty(phoneText.getText().toString())) {
                    AppUtils.messageViaWhatsApp(ActivityBrandDetail.this, phoneText.getText().toString(), "com.whatsapp");
                } else {
                    app.showWhatsAppUnavailableMessage(ActivityBrandDetail.this);
                }
            } else {
                app.showInstallWhatsAppMessage(ActivityBrandDetail.this);
            }
        }
    };

    //Make call
    private final View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first landline takes priority, then the mobile number. The message appears only
            // when both are empty.
            if (!TextUtils.isEmpty(primaryPhone)) {
                makeCall(primaryPhone);
            } else if (!TextUtils.isEmpty(phoneText.getText().toString())) {
                makeCall(phoneText.getText().toString());
            } else {
                app.showCallUnavailableMessage(ActivityBrandDetail.this);
            }
        }
    };

    //Send Email
    private final View.OnClickListener emailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(emailText.getText().toString())) {
                AppUtils.sendEmail(ActivityBrandDetail.this, new String[]{emailText.getText().toString()}, "", "");
            } else {
                app.showBrandEmailUnavailableMessage(ActivityBrandDetail.this);
            }
        }
    };

    //Send message / SMS
    private final View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Messages always go to the mobile number, never to a landline.
            if (!TextUtils.isEmpty(phoneText.getText().toString())) {
                AppUtils.sendSms(ActivityBrandDetail.this, phoneText.getText().toString(), "");
            } else {
                app.showBrandSmsUnavailableMessage(ActivityBrandDetail.this);
            }
        }
    };
}
