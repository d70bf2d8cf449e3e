/*
 * Collects an additional phone number with its type and a list of social media links as one
 * registration page, prefills them from saved registration data, and on Next validates them,
 * writes them back through AppUtils and asks the hosting ActivityRegistrationNew for the next
 * page. Each link is a row inflated into a container; its type field opens a picker dialog, and an
 * empty Facebook or Twitter link field opens a dialog of its own. The public focusFacebookLink and
 * focusTwitterLink methods then either fill the remembered field from an SDK login or focus it for
 * typing. Login results reach the SDK buttons through onActivityResult. The rows share two pieces
 * of state: enteredLinks, the link text of fields that have lost focus, which drives duplicate
 * warnings, and focusEnabled, which lets validation move focus without opening dialogs. Setup must
 * run in order: views are bound, listeners are set, one empty row is added, and only then are
 * saved links filled into rows.
 */
package com.lorraren.registrationnew;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.mycards.BizSocialDialogFragment;
import com.lorraren.mycards.EmailTypeDialogFragment;
import com.lorraren.mycards.SocialTypeDialogFragment;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for Next, Skip, the type field and the add-more link, and onClick
 * tells them apart by comparing view identity.
 */
public class ContactDetailsRegistrationFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private Button nextButton;
    private Button skipButton;
    private EditText mobileInput;
    private EditText additionalMobileInput;
    private EditText additionalTypeInput;
    /**
     * These point at whichever row's link field was last clicked while empty with type Facebook or
     * Twitter, and the login callbacks write into them, so each stays null until such a click has
     * happened.
     */
    private EditText twitterLinkInput, facebookLinkInput;
    private TextView addMoreLinkView;
    private LinearLayout socialLinksContainer;

    /**
     * Holds the lowercased type sent to the phone type dialog as its preselection; it is
     * recomputed on every click of the type field.
     */
    private String selectedPhoneType;

    /**
     * Maps a link type to its links in row order; Next replaces it with a new map before every
     * rebuild, so rows removed earlier leave nothing behind.
     */
    private LinkedHashMap<String, List<String>> socialLinksMap = new LinkedHashMap<>();
    /**
     * Text of link fields that have lost focus; a field removes its own text on regaining focus so
     * it is never flagged as a duplicate of itself.
     */
    private HashSet<String> enteredLinks = new HashSet<>();

    private final List<ContactGroup> items = new ArrayList<>();

    private android.content.Context activityContext;
    private MyApplication app;

    /**
     * Set as soon as the primary number is prefilled, so onViewCreated skips a second prefill if
     * setUserVisibleHint has already done one.
     */
    private boolean numberPrefilled = false;

    private CallbackManager facebookCallbackManager;
    private TwitterLoginButton twitterLoginButton;
    private LoginButton facebookLoginButton;

    /**
     * Created on first use by showLoading and reused afterwards.
     */
    private ProgressDialog progressDialog;
    /**
     * While false, a link field gaining focus does not simulate a click, so validation can focus a
     * field without opening a link dialog.
     */
    private boolean focusEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_details_registration, container, false);
        // app and activityContext are only set while attached; setUserVisibleHint uses a non-null
        // activityContext as its sign that the view exists.
        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            activityContext = getActivity();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before listeners are set and before rows are added, since both use
        // the bound fields.
        bindViews(view);
        setClickListeners();
        initSocialLinks();
        if (!numberPrefilled) {
            prefillPrimaryMobile();
        }
        // Runs after initSocialLinks because it fills the last existing row and needs at least one
        // row to be there.
        prefillSavedData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-reads the saved data whenever the page becomes visible, so a value saved after the
        // view was created is shown.
        if (isVisibleToUser && activityContext != null) {
            prefillPrimaryMobile();
        }
    }

    private void bindViews(View view) {
        mobileInput = (EditText) view.findViewById(R.id.etMobileNumber);
        additionalMobileInput = (EditText) view.findViewById(R.id.etAdditionalMobileNumber);
        additionalTypeInput = (EditText) view.findViewById(R.id.etAdditionalNumberType);
        nextButton = (Button) view.findViewById(R.id.btnNext);
        skipButton = (Button) view.findViewById(R.id.btnSkip);
        socialLinksContainer = (LinearLayout) view.findViewById(R.id.llInflateSocialMediaLinks);
        addMoreLinkView = (TextView) view.findViewById(R.id.tvAddMoreSocialLink);

        // The first entry of the phone type array is the default type until saved data or the
        // dialog replaces it.
        selectedPhoneType = getResources().getStringArray(R.array.array_phones_new)[0];
        additionalTypeInput.setText(selectedPhoneType);

        // This manager only learns of login results that onActivityResult passes on to it.
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton = (LoginButton) view.findViewById(R.id.button_facebook_login);
        facebookLoginButton.setReadPermissions("email", "public_profile");
        // Binding the button to this fragment sends the login result to this fragment's
        // onActivityResult rather than the activity's.
        facebookLoginButton.setFragment(this);
        // Uses the installed Facebook app when present and falls back to the web login dialog
        // otherwise.
        facebookLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onFacebookLoginSuccess(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });

        twitterLoginButton = (TwitterLoginButton) view.findViewById(R.id.button_twitter_login);
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // result.data is the logged-in session, from which the user name for the link is
                // taken.
                onTwitterLoginSuccess(result.data);
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
            }
        });
    }

    private void prefillSavedData() {
        UserRegistrationData registrationData = AppUtils.getUserRegistrationData(activityContext);
        String number;
        String selectedCTC;
        if (registrationData != null) {
            if (!TextUtils.isEmpty(registrationData.getState()) && registrationData.getState().contains(" ")) {
                // The saved value is the tag prefix followed by the number. With tag "+91" and
                // value "+91 9876543210", removing the prefix leaves " 9876543210", and splitting
                // on whitespace gives an empty string and "9876543210", so index 1 is the number.
                number = registrationData.getState().replace(additionalMobileInput.getTag().toString().trim(), "");
                additionalMobileInput.setText(number.split("\\s+")[1]);
            } else if (!TextUtils.isEmpty(registrationData.getState())) {
                number = registrationData.getState().replace(additionalMobileInput.getTag().toString().trim(), "");
                // With no space, everything left after the prefix is taken as the number.
                additionalMobileInput.setText(number);
            }
            if (!TextUtils.isEmpty(registrationData.getPinCode())) {
                // getPinCode holds the additional number's type, as written by Next.
                selectedCTC = registrationData.getPinCode();
                additionalTypeInput.setText(selectedCTC);
            }
            if (registrationData.getPreferences() != null && registrationData.getPreferences().size() > 0) {
                // Counts the links across all types, so the loop below knows how many rows it
                // needs in total.
                int totalLinks = 0;
                for (List<String> links : registrationData.getPreferences().values()) {
                    totalLinks += links.size();
                }
                for (Map.Entry<String, List<String>> entry : registrationData.getPreferences().entrySet()) {
                    for (String link : entry.getValue()) {
                        ((EditText) socialLinksContainer.getChildAt(socialLinksContainer.getChildCount() - 1).findViewById(R.id.etSocialMediaType))
                                .setText(entry.getKey());
                        ((EditText) socialLinksContainer.getChildAt(socialLinksContainer.getChildCount() - 1).findViewById(R.id.etSocialMediaLink))
                                .setText(link);
                        // Fills the last row, then adds one more while there are fewer rows than
                        // links. With three links: fill row 1, add row 2; fill row 2, add row 3;
                        // fill row 3, and three is not less than three, so no row is added. This needs
                        // the single row from initSocialLinks to exist already.
                        if (socialLinksContainer.getChildCount() < totalLinks) {
                            addSocialLinkRow();
                        }
                    }
                }
            }
        }
    }

    private void prefillPrimaryMobile() {
        // Set before reading, so the flag is true even when no data has been saved yet.
        numberPrefilled = true;
        UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(activityContext);
        if (userRegistrationData != null)
            mobileInput.setText(userRegistrationData.getFirstName() + " " + userRegistrationData.getMiddleName());
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        additionalTypeInput.setOnClickListener(this);
        addMoreLinkView.setOnClickListener(this);
    }

    private void initSocialLinks() {
        // Starts with one empty row, so the container is never empty after setup.
        addSocialLinkRow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result that carries an Intent goes to both SDK handlers, and results without one
        // reach neither.
        if (data != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void focusFacebookLink(String type) {
        // "auto" fills the link from a Facebook login, anything else lets the user type it
        if (type.toLowerCase().equalsIgnoreCase("auto")) {
            // An existing token is used without logging in again; otherwise the click starts a
            // login that ends in the registered callback and onFacebookLoginSuccess.
            if (AccessToken.getCurrentAccessToken() != null) {
                onFacebookLoginSuccess(AccessToken.getCurrentAccessToken());
            } else {
                facebookLoginButton.performClick();
            }
        } else {
            // Needs facebookLinkInput to have been set by a row click first. Focus and keyboard
            // are posted with a 200 ms delay instead of running at once.
            facebookLinkInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facebookLinkInput.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager)
                            activityContext.getSystemService(
                                    android.content.Context.INPUT_METHOD_SERVICE);
                    if (keyboard == null) {
                        return;
                    }
                    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; because
                    // this is a toggle, a keyboard already shown is hidden.
                    keyboard.toggleSoftInputFromWindow(
                            facebookLinkInput.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /**
     * Unlike the Facebook path, "auto" always starts a new login and never reuses an existing
     * session.
     */
    public void focusTwitterLink(String type) {
        if (type.equalsIgnoreCase("auto")) {
            // The login callback fills twitterLinkInput, so a link row must have been clicked with
            // type Twitter before this runs.
            twitterLoginButton.performClick();
        } else {
            twitterLinkInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    twitterLinkInput.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager)
                            activityContext.getSystemService(
                                    android.content.Context.INPUT_METHOD_SERVICE);
                    if (keyboard == null) {
                        return;
                    }
                    keyboard.toggleSoftInputFromWindow(
                            twitterLinkInput.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    @Override
    public void onClick(View v) {
        UserRegistrationData registrationData;
        if (v == nextButton) {
            AppUtils.hideKeyboard((Activity) activityContext);
            if (validateInputs()) {
                // Reads the saved record fresh, sets this page's fields on it and saves it back,
                // so values written by other pages stay.
                registrationData = AppUtils.getUserRegistrationData(activityContext);
                registrationData.setPinCode(additionalTypeInput.getText().toString());
                // Saved as tag prefix plus number, with no separator; prefillSavedData strips the
                // prefix again on the next load.
                registrationData.setState(additionalMobileInput.getTag().toString().trim() + additionalMobileInput.getText().toString());

                socialLinksMap = new LinkedHashMap<>();
                if (socialLinksContainer.getChildCount() > 0) {
                    for (int i = 0; i < socialLinksContainer.getChildCount(); i++) {
                        addSocialLink(((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaType)).getText().toString(),
                                ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).getText().toString());
                    }
                }
                // findViewById on the container returns the first row's link field. So links are
                // saved only when the first row's link is non-empty; with an empty first row and a
                // filled second row the preferences are cleared.
                if (socialLinksContainer.getChildCount() > 0 && !TextUtils.isEmpty(((EditText) socialLinksContainer.findViewById(R.id.etSocialMediaLink)).getText())
                        && !socialLinksMap.isEmpty()) {
                    registrationData.setPreferences(socialLinksMap);
                } else
                    registrationData.setPreferences((HashMap) null);

                // Next and Skip both store 4 through setAge before saving.
                registrationData.setAge(4);
                AppUtils.saveUserRegistrationData(activityContext, registrationData);
                ((ActivityRegistrationNew) activityContext).goToNextPage();
            }
        } else if (v == skipButton) {
            AppUtils.hideKeyboard((Activity) activityContext);
            // Skip saves the record without reading any field on this page.
            registrationData = AppUtils.getUserRegistrationData(activityContext);
            registrationData.setAge(4);
            AppUtils.saveUserRegistrationData(activityContext, registrationData);
            ((ActivityRegistrationNew) activityContext).goToNextPage();
        } else if (v == additionalTypeInput) {
            EmailTypeDialogFragment typeDialog = new EmailTypeDialogFragment();
            // The dialog is preselected with the field's own lowercased text, or with the first
            // array entry when the field is empty.
            selectedPhoneType = getResources().getStringArray(R.array.array_phones_new)[0].toLowerCase();
            if (!TextUtils.isEmpty(additionalTypeInput.getText().toString()))
                selectedPhoneType = additionalTypeInput.getText().toString().trim().toLowerCase();
            Bundle bundle = new Bundle();
            bundle.putString("selectedType", selectedPhoneType);
            typeDialog.setArguments(bundle);
            typeDialog.setTargetView(additionalTypeInput);
            typeDialog.show(getActivity().getSupportFragmentManager(), typeDialog.getTag());
        } else if (v == addMoreLinkView) {
            addSocialLinkRow();
        }
    }

    public void addSocialLink(String type, String link) {
        // Groups links by their type text: rows ("Twitter","a") and ("Twitter","b") give {Twitter:
        // [a, b]}. A blank row is stored under an empty key.
        if (socialLinksMap.get(type) == null) {
            List<String> links = new ArrayList<>();
            links.add(link);
            socialLinksMap.put(type, links);
        } else
            socialLinksMap.get(type).add(link);
    }

    private void addSocialLinkRow() {
        // Inflated with no parent and added to the container only at the end of this method, after
        // all listeners are attached.
        final View row = LayoutInflater.from(activityContext).inflate(R.layout.include_socialmedia_link_registration, null, false);
        final EditText typeInput = (EditText) row.findViewById(R.id.etSocialMediaType);
        final EditText linkInput = (EditText) row.findViewById(R.id.etSocialMediaLink);
        final ImageView removeIcon = (ImageView) row.findViewById(R.id.ivRemoveSocialLink);
        linkInput.setFilters(new InputFilter[]{AppUtils.urlCharsFilter});
        // Only the row added to an empty container hides its remove icon; every later row can be
        // removed.
        if (socialLinksContainer != null && socialLinksContainer.getChildCount() == 0) {
            removeIcon.setVisibility(View.GONE);
        }
        ((EditText) row.findViewById(R.id.etSocialMediaType)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BizSocialDialogFragment socialDialog = new BizSocialDialogFragment();
                String defaultType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                // Preselects the row's current type in lowercase, or the first social type when
                // the field is blank; after a choice the dialog is given the link field as
                // setNextField.
                String selected = !TextUtils.isEmpty(typeInput.getText().toString().trim())
                        ? typeInput.getText().toString().trim().toLowerCase() : defaultType;
                Bundle bundle = new Bundle();
                bundle.putString("selectedType", selected);
                socialDialog.setArguments(bundle);
                socialDialog.setTargetView(typeInput);
                socialDialog.setNextField(linkInput);
                socialDialog.show(getActivity().getSupportFragmentManager(), socialDialog.getTag());
            }
        });

        linkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On gaining focus, the simulated click runs the empty-field dialog path below,
                // and the field's current text is taken out of enteredLinks so it cannot clash
                // with itself.
                if (b) {
                    if (focusEnabled) {
                        linkInput.performClick();
                        if (enteredLinks.contains(linkInput.getText().toString())) {
                            enteredLinks.remove(linkInput.getText().toString());
                        }
                    }
                }
                // On losing focus the text is recorded, even when empty.
                if (!b) {
                    enteredLinks.add(linkInput.getText().toString());
                }
            }
        });
        ((EditText) row.findViewById(R.id.etSocialMediaLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link dialog only opens for an empty field, and only for Facebook or Twitter,
                // remembering the field so a login can fill it later.
                if (linkInput.getText().toString().length() == 0) {
                    if (typeInput.getText().toString().equalsIgnoreCase("facebook")) {
                        facebookLinkInput = linkInput;
                        SocialTypeDialogFragment socialDialog = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", "");
                        bundle.putString("linkType", "facebook");
                        socialDialog.setArguments(bundle);
                        socialDialog.show(getActivity().getSupportFragmentManager(), socialDialog.getTag());
                    } else if (typeInput.getText().toString().equalsIgnoreCase("twitter")) {
                        twitterLinkInput = linkInput;
                        SocialTypeDialogFragment socialDialog = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", "");
                        bundle.putString("linkType", "twitter");
                        socialDialog.setArguments(bundle);
                        socialDialog.show(getActivity().getSupportFragmentManager(), socialDialog.getTag());
                    }
                }
            }
        });
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (linkInput.getText().toString().length() > 5) {
                    if (socialLinksContainer.getChildCount() > 0) {
                        View view = socialLinksContainer.getChildAt(socialLinksContainer.getChildCount() - 1);
                        String typeText = ((EditText) view.findViewById(R.id.etSocialMediaType)).getText().toString();
                        String linkText = ((EditText) view.findViewById(R.id.etSocialMediaLink)).getText().toString();
                        if (!TextUtils.isEmpty(typeText) && !TextUtils.isEmpty(linkText)) {
                            for (String link : enteredLinks) {
                                if (link.equalsIgnoreCase(linkInput.getText().toString())) {
                                    // This error text is what later makes validateInputs stop on
                                    // this row when there is more than one row.
                                    linkInput.setError(activityContext.getString(R.string.error_sociallink_already_added));
                                    linkInput.requestFocus();
                                }
                            }
                        }
                    }
                }
            }
        });
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's text leaves enteredLinks at once, before any confirmation.
                enteredLinks.remove(((EditText) row.findViewById(R.id.etSocialMediaLink)).getText().toString());
                // A Facebook or Twitter row with a link of more than five characters ends its SDK
                // session and then asks before removing; the session is ended even if the answer
                // is No.
                if (typeInput.getText().toString().equalsIgnoreCase("facebook") && linkInput.getText().toString().length() > 5) {
                    try {
                        LoginManager.getInstance().logOut();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "facebook log out problem");
                    }
                    confirmRemoveLink(activityContext, row);
                } else if (typeInput.getText().toString().equalsIgnoreCase("twitter") && linkInput.getText().toString().length() > 5) {
                    try {
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "twitter log out problem");
                    }
                    confirmRemoveLink(activityContext, row);
                } else {
                    // When this is the only row, an empty one is added first, so the container
                    // never becomes empty; focus moves to the additional number once a single row
                    // remains.
                    if (socialLinksContainer.getChildCount() == 1) {
                        addSocialLinkRow();
                    }
                    socialLinksContainer.removeView(row);
                    if (socialLinksContainer.getChildCount() == 1) {
                        additionalMobileInput.requestFocus();
                    }
                }
            }
        });
        socialLinksContainer.addView(row);
    }

    private void confirmRemoveLink(Context context, final View row) {
        // "No" only closes the dialog; "Yes" removes the row the same way a plain removal does.
        AppUtils.showDialog((AppCompatActivity) activityContext, activityContext.getString(R.string.message_remove_link_title), getString(R.string.message_confirm_remove_link), true, false, "No", "Yes", new DialogHelper.DialogCallback() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, new DialogHelper.ButtonClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                if (socialLinksContainer.getChildCount() == 1) {
                    addSocialLinkRow();
                }
                socialLinksContainer.removeView(row);
                if (socialLinksContainer.getChildCount() == 1) {
                    additionalMobileInput.requestFocus();
                }
                dialog.dismiss();
            }
        }, null);
    }

    private boolean validateInputs() {
        // A number that is non-empty after dropping "+91" must be at least ten characters, counted
        // with any "+91" still in, and must pass isValidMobileNumber: "12345" fails on length
        // alone.
        if (!TextUtils.isEmpty(additionalMobileInput.getText().toString().replace("+91", "").trim())
                && (additionalMobileInput.getText().toString().trim().length() < 10
                || !AppUtils.isValidMobileNumber(additionalMobileInput.getText().toString()))) {
            additionalMobileInput.setError(getString(R.string.error_invalid_contact));
            additionalMobileInput.requestFocus();
            return false;
        }
        // Rejects an additional number that appears anywhere inside the primary field's text, e.g.
        // "9876543210" when the primary text contains that digit run.
        if (!TextUtils.isEmpty(additionalMobileInput.getText().toString().replace("+91", "").trim())
                && mobileInput.getText().toString().contains(additionalMobileInput.getText().toString())) {
            additionalMobileInput.setError(getString(R.string.error_duplicate_mobile));
            additionalMobileInput.requestFocus();
            return false;
        }
        if (socialLinksContainer.getChildCount() > 0) {
            // With more than one row every link is checked, and an empty link fails isValidUrl, so
            // blank rows stop Next. The first row carrying an error is focused, which includes
            // duplicate warnings from the text watcher.
            if (socialLinksContainer.getChildCount() > 1) {
                for (int i = 0; i < socialLinksContainer.getChildCount(); i++) {
                    String typeText = ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaType)).getText().toString();
                    String linkText = ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).getText().toString();
                    if (((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).getError() != null
                            && !((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).getError().toString().equalsIgnoreCase("")) {
                        ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).getError().toString();
                        // Focusing the field must not open the link dialog
                        focusEnabled = false;
                        ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).requestFocus();
                        focusEnabled = true;
                        return false;
                    } else if (!typeText.equalsIgnoreCase("Skype ID") && !isValidUrl(linkText)) {
                        ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink))
                                .setError(activityContext.getResources().getText(R.string.error_invalid_url));
                        focusEnabled = false;
                        ((EditText) socialLinksContainer.getChildAt(i).findViewById(R.id.etSocialMediaLink)).requestFocus();
                        focusEnabled = true;
                        return false;
                    }
                }
            } else {
                // With a single row an empty link is allowed, and only a non-empty one must be a
                // valid URL unless its type is "Skype ID".
                String typeText = ((EditText) socialLinksContainer.getChildAt(0).findViewById(R.id.etSocialMediaType)).getText().toString();
                String linkText = ((EditText) socialLinksContainer.getChildAt(0).findViewById(R.id.etSocialMediaLink)).getText().toString();
                if (!typeText.equalsIgnoreCase("Skype ID") && !TextUtils.isEmpty(linkText) && !isValidUrl(linkText)) {
                    ((EditText) socialLinksContainer.getChildAt(0).findViewById(R.id.etSocialMediaLink))
                            .setError(activityContext.getResources().getText(R.string.error_invalid_url));
                    focusEnabled = false;
                    ((EditText) socialLinksContainer.getChildAt(0).findViewById(R.id.etSocialMediaLink)).requestFocus();
                    focusEnabled = true;
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isValidUrl(String url) {
        // Empty input is always invalid, which is what makes blank rows fail when several rows
        // exist.
        if (TextUtils.isEmpty(url))
            return false;
        boolean isValidURL = Patterns.WEB_URL.matcher(url).matches();
        if (!isValidURL) {
            String urlString = url + "";
            if (URLUtil.isNetworkUrl(urlString)) {
                try {
                    new URL(urlString);
                    isValidURL = true;
                } catch (Exception e) {
                    Logger.logError(getClass().getSimpleName() + " checkURL", e.toString());
                }
            }
        }
        return isValidURL;
    }

    private void onTwitterLoginSuccess(TwitterSession session) {
        // The dialog is shown and hidden within this one call, since filling the field is
        // synchronous.
        showLoading();
        TwitterAuthToken authToken = session.getAuthToken();
        String token = authToken.token;
        if (!TextUtils.isEmpty(token)) {
            String userName = session.getUserName();
            // The link is built without a scheme, a form the WEB_URL check in isValidUrl accepts.
            String url = "www.twitter.com/" + userName;
            twitterLinkInput.setText(url);
        } else {
            Toast.makeText(activityContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }
        hideLoading();
    }

    private void onFacebookLoginSuccess(AccessToken accessToken) {
        showLoading();
        // The user ID serves both as the emptiness check and as the last path part of the profile
        // link.
        String token = accessToken.getUserId();
        if (!TextUtils.isEmpty(token)) {
            String profileUrl = "www.facebook.com/app_scoped_user_id/" + token;
            facebookLinkInput.setText(profileUrl);
        } else {
            Toast.makeText(activityContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }
        hideLoading();
    }

    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage("Loading");
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideLoading() {
        // Dismisses only a dialog that is showing, and not while the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing())
            progressDialog.dismiss();
    }
}
