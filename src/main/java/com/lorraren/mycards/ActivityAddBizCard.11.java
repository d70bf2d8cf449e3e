package com.lorraren.mycards;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.ContactProfile;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.PojoPhone;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Callback;

/**
 * The screen for adding or editing a business card. Phone, email and social rows are built at
 * runtime, and each list normally ends with one blank row for new input.
 */
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private JSONArray hashtagsJson;
    private SocialRowAdapter addressAdapter;
    private LocalBroadcastManager broadcastManager;
    private String cardId;
    private TwitterLoginButton twitterLoginButton;
    private LoginButton facebookLoginButton;
    private String imageUrl;
    private String cardName;
    private EditText facebookField;
    private EditText lastNameField;
    private ChipsInput tagsInput;
    private TextView addSocialLinkText;
    private TextView visibilityText;
    private ProgressDialog progressDialog2;
    private Context context;
    MyApplication app;
    private SharedPreferences prefs;
    private ImageView imageView;
    private EditText companyNameEdit;
    private EditText editText;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout socialContainer;
    private final String[] cameraPermissions;
    private final String[] emailTypes;
    private boolean editing;
    private boolean verifyPending;
    private final ArrayList<ItemState> itemStates;
    private final Stack<String> verifiedEmails;
    private final Callback<MessageCardsResponse> cardDetailsCall;

    /**
     * A single callback that reports the selected position.
     */
    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

    private void populateCard(ContactProfile contactProfile) {
        if (!TextUtils.isEmpty(contactProfile.getName())) companyNameEdit.setText(contactProfile.getName());
        if(!TextUtils.isEmpty(contactProfile.getEmail())) editText.setText(contactProfile.getEmail());
        // The label shows "Public" for a verified profile and "Private" otherwise.
        if(contactProfile.isVerified()) visibilityText.setText("Public");
        else visibilityText.setText("Private");

        for (String tag : contactProfile.getTags()) {
            tagsInput.addChip(tag);
        }
        if (!TextUtils.isEmpty(contactProfile.getDesignation())) {
            // The designation is read as an image reference in one of three forms. An "http" value
            // is used as is, and the card name is its last path segment, so ".../dp/abc.png" gives
            // "abc.png". A "file" value serves as both the URL and the name. A bare name is
            // appended to the asset base address and kept as the card name.
            if (contactProfile.getDesignation().startsWith("http")) {
                imageUrl = contactProfile.getDesignation();
                cardName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());
            } else if(contactProfile.getDesignation().startsWith("file")){
                imageUrl = contactProfile.getDesignation();
                cardName = imageUrl;
            } else {
                imageUrl = "https://cardapp.example/assets/dp/" + contactProfile.getDesignation();
                cardName = contactProfile.getDesignation();
            }
            if (imageView != null) {
                RequestOptions requestOptions = new RequestOptions()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.profile_photo)
                        .error(R.drawable.profile_photo).centerCrop().circleCrop();
                // the image view may be gone by the time the image arrives
                Glide.with(context).load(imageUrl).apply(requestOptions).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        // The image arrives asynchronously, so the view is checked again here
                        // rather than relying on the check made before the request.
                        if (imageView != null) {
                            imageView.setImageDrawable(drawable);
                        }
                    }
                });
                // Edit mode is set only when the profile carries a designation and the image view
                // exists. A profile without one leaves editing false.
                editing = true;
            }
        }

        // Phone rows skip the device's own number, built as country code followed by mobile from
        // preferences and compared ignoring case. With code "+1" and mobile "5550100", a stored
        // "+15550100" gets no row. One blank row is always appended after the loop, but only when
        // the profile has at least one phone.
        if (contactProfile.getPhones().size() > 0) {
            String mobile = prefs.getString(getString(R.string.pref_device_mobile), "");
            String countryCode = prefs.getString(getString(R.string.pref_device_country_code), "");
            String primaryMobile = countryCode + mobile;

            for (PojoPhone phone : contactProfile.getPhones()) {
                if (!phone.getNumber().equalsIgnoreCase(primaryMobile)) {
                    addPhoneRow(phoneContainer, phone);
                }
            }
            addPhoneRow(phoneContainer, (PojoPhone) null);
        }

        // Known emails are loaded before the email rows are built.
        loadKnownEmails();
        // Both branches end with one empty email row, so the user always has a blank field to type
        // a new address into.
        if (contactProfile.getCards().size() > 0) {
            for (EmailCardInfo emailCardInfo : contactProfile.getCards()) {
                addEmailRow(emailContainer, emailCardInfo);
            }
            addEmailRow(emailContainer, (EmailCardInfo) null);
        } else {
            addEmailRow(emailContainer, (EmailCardInfo) null);
        }
        if (contactProfile.getOffices().size() > 0) {
            setAddressItems(contactProfile.getOffices());
        }

        // After the stored links are added, one more call may append a trailing blank row. Setting
        // the row texts happened before any watcher was attached, so it could not trigger that
        // itself.
        if (contactProfile.getGroups().size() > 0) {
            populateSocialLinks(contactProfile.getGroups());
            addSocialRowIfFilled();
        } else {
            addSocialLinkRow();
        }
        // Focus leaves the tags input and goes to the company name once every row has been added,
        // because adding rows can move focus along the way.
        tagsInput.clearFocus();
        companyNameEdit.requestFocus();
    }

    /**
     * Requests details for a single card, and the response is handled by cardDetailsCall.
     * Preference values that are missing are sent as empty strings.
     */
    private void fetchCardDetails(String cardId) {
        app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbycardid",
                buildCardIdsJson(new String[]{cardId}),
                "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(cardDetailsCall);
    }

    /**
     * Builds {"cardids":[...]} with the ids in the given order, for example {"cardids":["42"]}. If
     * a JSONException occurs, whatever was built so far is returned, which may be "{}".
     */
    private String buildCardIdsJson(String[] strings) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray cardsArray = new JSONArray();

            for (String str : strings) {
                cardsArray.put(str);
            }
            jsonObject.put("cardids", cardsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * marks the verified email as verified by reading from verified emails stack
     */
    private void markVerifiedEmails() {
        int emailRowCount = emailContainer.getChildCount();
        for (int i = 0; i < emailRowCount; i++) {
            View rowView = emailContainer.getChildAt(i);
            EditText emailView = (EditText) rowView.findViewById(R.id.edittext_userinfo_email);
            TextView verifiedLayout = (TextView) rowView.findViewById(R.id.textview_email_verified);
            String email = emailView.getText().toString().trim();
            // Matching uses the trimmed text exactly and is case-sensitive. Rows are only ever
            // switched to the verified look here, never back.
            if (verifiedEmails.contains(email)) {
                verifiedLayout.setVisibility(View.GONE);
                rowView.findViewById(R.id.imageview_verified_email).setVisibility(View.VISIBLE);
            }
        }
    }

    private void addSocialLinkRow() {

        LayoutInflater mInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);

        final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
        final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
        final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

        // A new row starts without its remove icon. The icon appears only once the link grows past
        // 5 characters.
        removeImgview.setVisibility(View.GONE);

        socialTypeTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                String defaultSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (defaultSocialType);
                Bundle bundle = new Bundle();
                bundle.putString("selectedType", selectedType);
                addSocialDialogFragment.setArguments(bundle);
                addSocialDialogFragment.setSocialTypeView(socialTypeTextview);
                addSocialDialogFragment.setSocialLinkEditText(socialLinkEdittext);
                addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
            }
        });
        socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the link field is routed to its click handler, so reaching the field by
                // keyboard opens the same link prompt as tapping it.
                if (hasFocus) socialLinkEdittext.performClick();
            }
        });

        socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt opens only for an empty field whose type is facebook or twitter.
                // Remembering the field here is what tells the later link request which field to
                // fill or focus.
                if (socialLinkEdittext.getText().toString().length() <= 0) {
                    if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                        facebookField = socialLinkEdittext;
                        SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", (""));
                        bundle.putString("linkType", "facebook");
                        socialTypeDialogFragment.setArguments(bundle);
                        socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                    } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                        lastNameField = socialLinkEdittext;
                        SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", (""));
                        bundle.putString("linkType", "twitter");
                        socialTypeDialogFragment.setArguments(bundle);
                        socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                    }
                }
            }
        });

        socialLinkEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The 5-character threshold matches the one the remove handler uses to decide
                // whether a social session must be ended first. At 5 or fewer characters the row
                // counts as empty and its remove icon is hidden.
                if (socialLinkEdittext.getText().toString().length() <= 5) {
                    removeImgview.setVisibility(View.GONE);
                } else {
                    int socialContainerCount = socialContainer.getChildCount();
                    // With more than one row, another row is considered only when the last row
                    // already holds text. A single row always gets the chance to add one.
                    if (socialContainerCount > 1) {
                        String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                        if (!TextUtils.isEmpty(value)) {
                            addSocialRowIfFilled();
                            removeImgview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        addSocialRowIfFilled();
                        removeImgview.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        removeImgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A facebook or twitter row with a real link first ends that platform's session.
                // Logout failures are logged and ignored, and the confirmation dialog then decides
                // whether the row goes.
                if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                    try {
                        LoginManager.getInstance().logOut();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "facebook log out problem");
                    }
                    showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                    try {
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "twitter log out problem");
                    }
                    showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                } else {
                    // When this is the only row, a fresh blank row is added before removing it, so
                    // the container is never left empty.
                    if (socialContainer.getChildCount() == 1) {
                        addSocialLinkRow();
                    }
                    socialContainer.removeView(socialRowLayout);
                    // Once a single row remains, focus moves back to the last phone row.
                    if (socialContainer.getChildCount() == 1) {
                        focusLastPhoneRow();
                    }
                }
            }
        });
        // The row is only attached after all listeners are set, so it appears fully wired.
        socialContainer.addView(socialRowLayout);
    }

    /**
     * "auto" signs in with facebook (or reuses the current token), anything else focuses the link field for typing
     */
    public void requestFacebookLink(String value) {
        // The value must be non-null. On "auto", a current access token is reused directly, and
        // the login button is clicked only when none exists.
        if (value.toLowerCase().equalsIgnoreCase("auto")) {
            if (AccessToken.getCurrentAccessToken() != null) {
                handleFacebookToken(AccessToken.getCurrentAccessToken());
            } else {
                facebookLoginButton.performClick();
            }
        } else {
            // facebookField must already have been set by a click on an empty facebook row. The
            // focus change and the forced keyboard run 200 ms later, not at once.
            facebookField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facebookField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) return;
                    imm.toggleSoftInputFromWindow(
                            facebookField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /**
     * "auto" signs in with twitter, anything else focuses the link field for typing
     */
    public void requestTwitterLink(String value) {
        // The value must be non-null. "auto" always goes through the login button, because no
        // existing session is checked here.
        if (value.equalsIgnoreCase("auto"))
            twitterLoginButton.performClick();

        else {
            // lastNameField must already have been set by a click on an empty twitter row. The
            // focus change and the keyboard toggle are delayed by 200 ms.
            lastNameField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastNameField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) return;
                    imm.toggleSoftInputFromWindow(
                            lastNameField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /*
    populate social link rows from the rows of a cursor
     */
    private void populateSocialLinksFromCursor(Cursor cursor) {

        // A null or empty cursor adds no rows. The cursor is read from its first row on and is not
        // closed here.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {

                LayoutInflater mInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If the inflater is missing, the method stops and keeps the rows added so far.
                if (mInflater == null) return;
                final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);
                final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
                final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
                final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

                // The cursor must contain the "socialLink" and "socialType" columns. The texts are
                // set before the listeners are attached, so loading them adds no extra rows.
                socialLinkEdittext.setText(cursor.getString(cursor.getColumnIndex("socialLink")));
                socialTypeTextview.setText(cursor.getString(cursor.getColumnIndex("socialType")));
                socialTypeTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                        String selectedSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                        String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (selectedSocialType);
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", selectedType);
                        addSocialDialogFragment.setArguments(bundle);
                        addSocialDialogFragment.setSocialTypeView(socialTypeTextview);
                        addSocialDialogFragment.setSocialLinkEditText(socialLinkEdittext);
                        addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
                    }
                });

                removeImgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "facebook log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "twitter log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else {
                            if (socialContainer.getChildCount() == 1) {
                                addSocialLinkRow();
                            }
                            socialContainer.removeView(socialRowLayout);
                            if (socialContainer.getChildCount() == 1) {
                                focusLastPhoneRow();
                            }
                        }
                    }
                });

                socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            socialLinkEdittext.performClick();
                    }
                });

                socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (socialLinkEdittext.getText().toString().length() <= 0) {
                            if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                                facebookField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "facebook");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                                lastNameField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "twitter");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            }
                        }
                    }
                });

                socialLinkEdittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Unlike rows created blank, this watcher never hides the remove icon when
                        // the link gets short.
                        if (socialLinkEdittext.getText().toString().length() > 5) {
                            int socialContainerCount = socialContainer.getChildCount();
                            if (socialContainerCount > 1) {
                                String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                                if (!TextUtils.isEmpty(value))
                                    addSocialRowIfFilled();
                            } else
                                addSocialRowIfFilled();
                        }
                    }
                });
                socialContainer.addView(socialRowLayout);
                // The loop runs getCount() times and advances the cursor exactly once per row, so
                // each stored row becomes one view row.
                cursor.moveToNext(); // move to the next row on each iteration
            }
        }
    }

    /**
     * for social links in add business card
     *
     * @param groups list of social groups
     */
    private void populateSocialLinks(List<ContactGroup> groups) {

        // A null or empty list adds nothing, and the caller is then responsible for providing a
        // blank row.
        if (groups != null && groups.size() > 0) {

            for (int i = 0; i < groups.size(); i++) {

                LayoutInflater mInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If the inflater is missing, the method stops and keeps the rows added so far.
                if (mInflater == null) return;

                final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);

                final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
                final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
                final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

                // A group's description fills the link field and its title fills the type label.
                // Both are set before the watchers are attached, so filling them triggers no row
                // additions.
                socialLinkEdittext.setText(groups.get(i).getDescription());
                socialTypeTextview.setText(groups.get(i).getTitle());

                socialTypeTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type dialog opens on the row's current type in lower case. When the
                        // label is blank, it falls back to the first entry of the business social
                        // types.
                        BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                        String selectedSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                        String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (selectedSocialType);
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", selectedType);
                        addSocialDialogFragment.setArguments(bundle);
                        addSocialDialogFragment.setSocialTypeView(socialTypeTextview);
                        addSocialDialogFragment.setSocialLinkEditText(socialLinkEdittext);
                        addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
                    }
                });

                removeImgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "facebook log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "twitter log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else {
                            // When this is the only row, a blank row is added first so that at
                            // least one row always remains.
                            if (socialContainer.getChildCount() == 1) {
                                addSocialLinkRow();
                            }
                            socialContainer.removeView(socialRowLayout);
                            if (socialContainer.getChildCount() == 1) {
                                focusLastPhoneRow();
                            }
                        }
                    }
                });

                socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            socialLinkEdittext.performClick();
                    }
                });

                socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (socialLinkEdittext.getText().toString().length() <= 0) {
                            if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                                facebookField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "facebook");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                                lastNameField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "twitter");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            }
                        }
                    }
                });

                socialLinkEdittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Another row is considered only when the link passes 5 characters and,
                        // with several rows present, only when the last row is filled.
                        if (socialLinkEdittext.getText().toString().length() > 5) {
                            int socialContainerCount = socialContainer.getChildCount();
                            if (socialContainerCount > 1) {
                                String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                                if (!TextUtils.isEmpty(value))
                                    addSocialRowIfFilled();
                            } else
                                addSocialRowIfFilled();
                        }
                    }
                });
                socialContainer.addView(socialRowLayout);
            }
        }
    }
}
