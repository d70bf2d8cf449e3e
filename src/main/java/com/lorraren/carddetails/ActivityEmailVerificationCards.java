/*
 * Confirms an email address with a four-digit one-time code in two steps. First a send request
 * asks the server to mail a code. Then four single-digit boxes collect the code for a verify
 * request. The address comes from an intent extra, from typed input, or from the parent card's
 * stored email, and isOtpAgainstParentEmail records which source the current code belongs to. Both
 * requests run asynchronously through shared Retrofit callbacks; flags set before each call
 * (isEmailSend, isOTPSend, otpData) decide which controls come back on and where a result leads. A
 * successful verify opens the biz-card or corporate-card editor, shows a waiting dialog, or
 * returns RESULT_OK when the address was passed in.
 */
package com.lorraren.carddetails;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.groups.ActivityGroup;
import com.lorraren.groups.GroupRepository;
import com.lorraren.groups.corporatecard.ActivityAddEditCorporateCard;
import com.lorraren.interfaces.OnDeleteKeyPressListener;
import com.lorraren.mycards.ActivityAddBizCard;
import com.lorraren.pojo.CorporateCardResponse;
import com.lorraren.pojo.OtpResponse;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.pojo.PublicResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.CustomEditTextSingle;
import com.lorraren.utils.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen switches between emailLayout for typing an address and otpLayout for typing the code;
 * continueLayout offers the parent card's stored email as a shortcut when one exists.
 */
public class ActivityEmailVerificationCards extends AppCompatActivity {

    //Email Otp Variables
    private LinearLayout otpLayout, emailLayout, continueLayout;
    /**
     * Each box holds one character. Text watchers move focus forward, and filling the fourth box
     * submits, so the code length is fixed at four in this screen.
     */
    private CustomEditTextSingle otpDigitOne, otpDigitTwo, otpDigitThree, otpDigitFour;
    private TextView emailInfoView, resendOtpView, wrongEmailView, emailErrorView;
    private RelativeLayout mainLayout;
    private EditText emailEditText;
    private Button nextEmailButton, verifyOtpButton, continueButton;

    /**
     * The code option from the last successful send; verifyOtp takes the target address and code
     * id from it. Null means no code is pending, and a verify tap then falls back to the empty
     * email form instead of calling the server.
     */
    private OtpResponse.OtpMessageData.OtpOption otpData;
    private Context context;
    private MyApplication myApp;
    private SharedPreferences prefs;
    private ProgressBar progressBar;

    /**
     * isEmailSend selects which control a send request disables and its callback re-enables: the
     * Next button when true, the resend link when false. isDomainCheckInProgress stops the
     * continue button from starting a second domain check while one is running.
     */
    private boolean isEmailSend=true, isDomainCheckInProgress =false;
    /**
     * mParentEmail is the address stored on the parent card, if any; it is the target of every
     * send and verify while isOtpAgainstParentEmail is true.
     */
    private String emailExtra = "", codeSendExtra = "", mParentEmail;
    /**
     * extraEmail is true when the caller passed a non-empty address. isOTPSend is true from a
     * successful send until a reset, and while true Back and Up return to the email form instead
     * of closing.
     */
    private boolean extraEmail = false, fromRegistration = false, isAlreadySendOTP = false, isOTPSend = false;

    /**
     * parentEmailStatus mirrors the stored verified flag of mParentEmail: false sends a code to it
     * at once, true runs the domain check first.
     */
    private boolean fromcorporatecard = false, isOtpAgainstParentEmail = false, parentEmailStatus;
    /**
     * Non-empty only when a company id extra was passed; it is added to the send request body and
     * makes several outcomes close the screen with a toast instead of staying open.
     */
    private String mCompanyId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_email_verification_card);
        getWindow().setBackgroundDrawable(null);
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        context = this;
        myApp = (MyApplication) context.getApplicationContext();
        // Setup toolbar
        setupToolbar();
        // readExtras has to run before initViews, because initViews reads extraEmail,
        // isAlreadySendOTP and codeSendExtra to decide whether to jump straight to the code step
        // or start a send.
        readExtras();
        // Find views and assign listeners
        initViews();
        // Listeners are attached after initViews, which may already have started a send request
        // for a passed-in address.
        setListeners();
    }

    private void readExtras() {
        Intent getintent = getIntent();
        // When true, the wrong-email link and the toolbar Up action simply go back instead of
        // resetting the form.
        if (getIntent().hasExtra("fromcorporatecard")) {
            fromcorporatecard = getintent.getBooleanExtra("fromcorporatecard", false);
        }

        // Missing extras leave emailExtra, codeSendExtra and mCompanyId null; later code tests
        // them only through TextUtils.isEmpty, which treats null the same as an empty string.
        emailExtra = getintent.getStringExtra("email");
        fromRegistration = getintent.getBooleanExtra("bundle_is_from_registration", false);
        // When true, initViews opens the code step directly with the prompt and sends no new code.
        isAlreadySendOTP = getintent.getBooleanExtra("key_is_verification_code_send", false);
        codeSendExtra = getintent.getStringExtra("key_is_verification_code_send");
        mCompanyId = getintent.getStringExtra("key_companyId");

        // A non-empty passed address triggers an immediate send in initViews and later makes a
        // successful verify return RESULT_OK rather than open another screen.
        if (!TextUtils.isEmpty(emailExtra)) {
            extraEmail = true;
        }
    }

    private void initViews() {
        // Find views
        mainLayout = (RelativeLayout) findViewById(R.id.relative_email_verify_main);
        otpLayout = (LinearLayout) findViewById(R.id.layout_emilotp_otp);
        emailLayout = (LinearLayout) findViewById(R.id.linear_layout_email);
        emailEditText = (EditText) findViewById(R.id.edittext_emilotp_email_new);
        nextEmailButton = (Button) findViewById(R.id.button_emailotp_next_new);
        verifyOtpButton = (Button) findViewById(R.id.button_emilotp_verify);
        continueButton = (Button) findViewById(R.id.button_continue);
        progressBar = (ProgressBar) findViewById(R.id.progress_detail);
        otpDigitOne = (CustomEditTextSingle) findViewById(R.id.edittext_verifyotp_one);
        otpDigitTwo = (CustomEditTextSingle) findViewById(R.id.edittext_verifyotp_two);
        otpDigitThree = (CustomEditTextSingle) findViewById(R.id.edittext_verifyotp_three);
        otpDigitFour = (CustomEditTextSingle) findViewById(R.id.edittext_verifyotp_four);
        resendOtpView = (TextView) findViewById(R.id.textview_emilotp_resendotp);
        wrongEmailView = (TextView) findViewById(R.id.textview_emilotp_wrong_email);
        emailInfoView = (TextView) findViewById(R.id.textview_emilotp_email_info);
        emailErrorView = (TextView) findViewById(R.id.error_email_new);
        TextView continueText = (TextView) findViewById(R.id.textView_verified_email);
        continueLayout = (LinearLayout) findViewById(R.id.linear_layout_continue);
        // Set Texts
        ((TextView) findViewById(R.id.email_example_text_view_name)).setText(Html.fromHtml(AppUtils.htmlLabelBlue("Mr.", "Amit Sharma", "")));
        // Resend otp
        resendOtpView.setText(Html.fromHtml("<u>" + getString(R.string.text_resentotp_underline) + "</u>"));
        wrongEmailView.setText(Html.fromHtml("<u>" + getString(R.string.text_wrong_email_underline) + "</u>"));
        // The screen starts in the email-entry state; the branches below may switch it to the code
        // step.
        otpLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);

        // Typed input is limited by the app's username filter and capped at 150 characters.
        emailEditText.setFilters(new InputFilter[]{
                AppUtils.usernameFilter, new InputFilter.LengthFilter(150)});

        // The parent card id saved in preferences selects the stored email offered through the
        // continue button. With no saved id this block is skipped and continueLayout keeps the
        // visibility set in the layout file.
        String cardId = prefs.getString(getString(R.string.prefParentCardId), "");

        if (!TextUtils.isEmpty(cardId)) {
            // The result is read as an array whose first entry is the address and second the
            // verified flag, compared case-insensitively with true or false. A null result, an
            // empty address or any other flag value hides the continue option.
            String[] getEmailVerified = CardDao.getInstance().getEmailAndVerified(cardId);
            if (getEmailVerified != null && !TextUtils.isEmpty(getEmailVerified[0]) && getEmailVerified[1].equalsIgnoreCase("true")) {
                mParentEmail = getEmailVerified[0];
                parentEmailStatus = true;
                // The button's label is the stored address itself, and the check icon marks it as
                // already verified.
                continueButton.setText(getEmailVerified[0]);
                ((ImageView) findViewById(R.id.imageview_verify_icon)).setVisibility(View.VISIBLE);
                continueLayout.setVisibility(View.VISIBLE);
            } else if (getEmailVerified != null && !TextUtils.isEmpty(getEmailVerified[0]) && getEmailVerified[1].equalsIgnoreCase("false")) {
                mParentEmail = getEmailVerified[0];
                parentEmailStatus = false;
                ((ImageView) findViewById(R.id.imageview_verify_icon)).setVisibility(View.GONE);
                continueButton.setText(getEmailVerified[0]);
                continueLayout.setVisibility(View.VISIBLE);
            } else {
                continueLayout.setVisibility(View.GONE);
            }
        }

        // A passed-in address skips the form. It is shown read-only, the code step is displayed,
        // and a send starts at once with the trimmed, lower-cased text. isEmailSend true means the
        // Next button, not the resend link, is disabled while the request runs.
        if (extraEmail) {
            emailEditText.setText(emailExtra);
            emailLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            disableEmailLayout();
            isEmailSend = true;
            validateEmailinputandSendOtp_new(emailEditText.getText().toString().trim().toLowerCase());
        }
        // Only the prompt and the code step are shown here. otpData stays null, so a verify tap on
        // this path resets to the email form rather than calling the server.
        if (isAlreadySendOTP) {
            showOtpPrompt(codeSendExtra);
            emailLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            disableEmailLayout();
            otpDigitOne.requestFocus();
            // The keyboard is toggled so typing goes straight into the first digit box that just
            // took focus.
            AppUtils.toggleKeyboard(this);
        }
    }

    private void setListeners() {
        nextEmailButton.setOnClickListener(clickListener);
        verifyOtpButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        resendOtpView.setOnClickListener(clickListener);
        wrongEmailView.setOnClickListener(clickListener);

        // Done on any digit box only runs the blank check and may show its snackbar; it does not
        // submit. Returning false lets the keyboard handle the action in its usual way.
        otpDigitOne.setOnEditorActionListener(editorActionListener);
        otpDigitTwo.setOnEditorActionListener(editorActionListener);
        otpDigitThree.setOnEditorActionListener(editorActionListener);
        otpDigitFour.setOnEditorActionListener(editorActionListener);

        // The format check runs when the field loses focus, but only a non-empty, malformed
        // address shows the error; an empty field stays silent until Next is pressed.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Focus is lost
                    if (!TextUtils.isEmpty(emailEditText.getText().toString()) && AppUtils.isNotValidEmail(emailEditText.getText().toString())) {
                        findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);
                        emailErrorView.setVisibility(View.VISIBLE);
                        emailErrorView.setText(getString(R.string.error_invalid_email));
                    }
                }
            }
        });
        // Delete clears the whole box, even when it is already empty; focus is not moved back to
        // the previous box by this listener.
        otpDigitOne.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitOne.setText("");
            }
        });
        otpDigitTwo.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitTwo.setText("");
            }
        });
        otpDigitThree.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitThree.setText("");
            }
        });
        otpDigitFour.setOnDeleteKeyPressListener(new OnDeleteKeyPressListener() {
            @Override
            public void onDeleteKeyPressed() {
                otpDigitFour.setText("");
            }
        });

        // Entering one character moves focus to the next box, so a four-digit code can be typed in
        // one pass without tapping each box.
        otpDigitOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpDigitOne.getText().toString().length() == 1)
                {
                    otpDigitTwo.requestFocus();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpDigitTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpDigitTwo.getText().toString().length() == 1)
                {
                    otpDigitThree.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otpDigitThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpDigitThree.getText().toString().length() == 1)
                {
                    otpDigitFour.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpDigitFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A character in the fourth box submits through performClick, so it runs exactly
                // the same path as a manual verify tap, including the fallback when otpData is
                // null.
                if (otpDigitFour.getText().toString().length() == 1)
                {
                    // validateOtpInput checks all four boxes, so an earlier empty box blocks
                    // auto-submit and shows the blank-code snackbar instead.
                    if (validateOtpInput()) {
                        verifyOtpButton.performClick();
                        AppUtils.hideKeyboard(ActivityEmailVerificationCards.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shared by the four digit boxes; it reacts only to IME_ACTION_DONE and ignores every other
     * editor action.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateOtpInput();
            }
            return false;
        }
    };

    /**
     * One listener serves all five clickable controls by comparing view references. The keyboard
     * is hidden first on every tap, before any branch runs.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.hideKeyboard(ActivityEmailVerificationCards.this);
            if (view == nextEmailButton) {
                // Validate email
                if (validateEmailInput()) {
                    emailEditText.setEnabled(false);
                    isEmailSend = true;
                    isOtpAgainstParentEmail = false;
                    validateEmailinputandSendOtp_new(emailEditText.getText().toString().trim().toLowerCase());
                }

            } else if (view == verifyOtpButton) {
                // The four trimmed boxes are joined in order; for example 4, 7, 0 and 2 become
                // 4702, sent against the pending code option.
                if (validateOtpInput()) {
                    if (otpData != null) {
                        verifyOtp(otpData, otpDigitOne.getText().toString().trim() +
                                otpDigitTwo.getText().toString().trim() +
                                otpDigitThree.getText().toString().trim() +
                                otpDigitFour.getText().toString().trim());
                    } else {
                        // With no pending code option there is nothing to verify against, so the
                        // form goes back to an empty email entry.
                        resetEmailLayout();
                    }

                }

            } else if (view == resendOtpView) {
                // Resend first clears and unfocuses every digit box so the new code is typed from
                // scratch.
                otpDigitOne.setText("");
                otpDigitTwo.setText("");
                otpDigitThree.setText("");
                otpDigitFour.setText("");
                otpDigitOne.clearFocus();
                otpDigitTwo.clearFocus();
                otpDigitThree.clearFocus();
                otpDigitFour.clearFocus();
                // Resend targets the address the previous code went to: the typed field,
                // revalidated first, or the stored parent email. isEmailSend false makes the
                // request disable and re-enable the resend link instead of Next.
                if (!isOtpAgainstParentEmail) {
                    if (validateEmailInput()) {
                        isEmailSend = false;
                        isOtpAgainstParentEmail = false;
                        validateEmailinputandSendOtp_new(emailEditText.getText().toString().trim().toLowerCase());
                    } else {
                        resetEmailLayout();
                    }
                } else {
                    if (!TextUtils.isEmpty(mParentEmail)) {
                        isEmailSend = false;
                        isOtpAgainstParentEmail = true;
                        validateEmailinputandSendOtp_new(mParentEmail);
                    } else {
                        resetEmailLayout();
                    }
                }

            } else if (view == wrongEmailView) {
                // From the corporate-card flow the link just leaves the screen. Otherwise
                // resetEmail returns to the form with the typed address kept for correction, and
                // the link's text is saved and restored around that reset.
                if (fromcorporatecard) {
                    onBackPressed();
                    return;
                } else {
                    String wrongEmailCancel = wrongEmailView.getText().toString();
                    resetEmail();
                    wrongEmailView.setText(wrongEmailCancel);
                }

            } else if (view == continueButton) {

                // An unverified parent email gets a code at once. A verified one first goes
                // through a domain check. isDomainCheckInProgress blocks repeat taps from starting
                // a second check until checkEmailDomain clears it.
                if (!parentEmailStatus) {
                    if (!TextUtils.isEmpty(mParentEmail)) {
                        isEmailSend = false;
                        isOtpAgainstParentEmail = true;
                        validateEmailinputandSendOtp_new(mParentEmail);
                    } else {
                        resetEmailLayout();
                    }
                } else {
                    if (!TextUtils.isEmpty(mParentEmail)) {
                        if (!isDomainCheckInProgress) {
                            isDomainCheckInProgress = true;
                            checkEmailDomain(mParentEmail);
                        }

                    } else {
                        resetEmailLayout();
                    }
                }
            }
        }
    };

    /**
     * Shared by every send request: the first send, resend, the continue button and the
     * domain-check fallback. The resend link is always re-enabled, and the Next button too when
     * isEmailSend is true; then the body's success flag routes the result.
     */
    private final Callback<OtpResponse> sendOtpCallback = new Callback<OtpResponse>() {
        @Override
        public void onResponse(Call<OtpResponse> call, Response<OtpResponse> response) {
            // Views are touched only after this check, since the response arrives asynchronously
            // after the request was queued.
            if (context == null) {
                return;
            }

            if (isEmailSend) {
                nextEmailButton.setEnabled(true);
            } else {
                resendOtpView.setEnabled(true);
            }
            resendOtpView.setEnabled(true);

            OtpResponse jsonResponse = response.body();
            if (response.isSuccessful() && jsonResponse != null) {
                // Successful
                if (!TextUtils.isEmpty(jsonResponse.getSuccess()) && jsonResponse.getSuccess().equals("1")) {
                    if (jsonResponse.getMessageData() != null) {
                        // email otp send set to true
                        isOTPSend = true;
                        // Only the first option in the returned list is used, and its id must be
                        // non-empty for the code step to open.
                        otpData = jsonResponse.getMessageData().getOpts().get(0);
                        if (otpData != null && !TextUtils.isEmpty(otpData.getOtpId())) {
                            if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                                AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
                            } else {
                                AppUtils.showSnackBar(mainLayout, getString(R.string.text_success_otp_email));
                            }
                            // Show enter OTP prompt
                            showOtpPrompt(otpData.getOtpAgainst());
                            // Show otp layout
                            emailLayout.setVisibility(View.GONE);
                            otpLayout.setVisibility(View.VISIBLE);
                            // The email field and Next stay locked while a code is pending,
                            // leaving the resend and wrong-email links as the ways to change
                            // course.
                            disableEmailLayout();
                            otpDigitOne.requestFocus();
                            AppUtils.toggleKeyboard(ActivityEmailVerificationCards.this);
                        } else {
                            AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    if (jsonResponse.getMessageData() != null) {
                        if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                            // An already-member reply depends on the entry path. With a company id
                            // the screen closes and a toast shows the server message; without one,
                            // a dialog leads to the group screen.
                            if (jsonResponse.getMessageData().isAlreadyMember()) {
                                if (!TextUtils.isEmpty(mCompanyId)) {
                                    finish();
                                    AppUtils.showToast(context, jsonResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showDialog(
                                            ActivityEmailVerificationCards.this,
                                            context.getString(R.string.message_already_member),
                                            jsonResponse.getMessageData().getMessage(),
                                            true, true,
                                            "Okay", "",
                                            new DialogHelper.DialogCallback() {
                                                @Override
                                                public void onClick(Dialog dialog) {
                                                    finish();
                                                    startActivity(new Intent(context, ActivityGroup.class));
                                                }
                                            }, null, null, false);
                                }

                            } else {
                                // Other refusals follow the same split: with a company id the
                                // screen closes with a toast, otherwise a snackbar shows and the
                                // screen stays.
                                if (!TextUtils.isEmpty(mCompanyId)) {
                                    finish();
                                    AppUtils.showToast(context, jsonResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
                                }
                            }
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
            // Runs after every branch, including those that called finish(), since finish does not
            // return from this method.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            emailEditText.setEnabled(true);
        }

        @Override
        public void onFailure(Call<OtpResponse> call, Throwable t) {
            if (context == null) {
                return;
            }

            if (isEmailSend) {
                nextEmailButton.setEnabled(true);
            } else {
                resendOtpView.setEnabled(true);
            }
            resendOtpView.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            emailEditText.setEnabled(true);
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
        }
    };

    /**
     * A successful verify is routed by entry path. A passed-in address returns RESULT_OK to the
     * caller. Otherwise the server's flags choose between biz-card creation, a waiting dialog for
     * a pending template, and the corporate-card editor.
     */
    private final Callback<CorporateCardResponse> verifyOtpCallback = new Callback<CorporateCardResponse>() {
        @Override
        public void onResponse(Call<CorporateCardResponse> call, Response<CorporateCardResponse> response) {
            if (context == null) {
                return;
            }
            // Verify is re-enabled before parsing, so every error branch below leaves it usable
            // for another try.
            verifyOtpButton.setEnabled(true);

            CorporateCardResponse jsonResponse = response.body();
            if (response.isSuccessful() && jsonResponse != null) {
                // Successful
                if (!TextUtils.isEmpty(jsonResponse.getSuccess()) && jsonResponse.getSuccess().equals("1")) {
                    if (jsonResponse.getMessageData() != null) {
                        // Passed-in address: the caller gets RESULT_OK with an empty intent and
                        // decides what follows; the verified and template flags below are not
                        // checked.
                        if (extraEmail) {
                            if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                                AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
                            } else {
                                AppUtils.showSnackBar(mainLayout, getString(R.string.text_success_verify_otp_email));
                            }
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();

                        } else {
                            if (jsonResponse.getMessageData().isEmailVerified()) {
                                if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                                    AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showSnackBar(mainLayout, getString(R.string.text_success_verify_otp_email));
                                }

                                // During registration the stored registration info is forwarded,
                                // and NEW_TASK with CLEAR_TASK replaces the whole back stack with
                                // the biz-card screen, removing this screen with it.
                                if (fromRegistration) {
                                    // Redirect to add biz card
                                    Intent intent = new Intent(context, ActivityAddBizCard.class);
                                    String userInfo = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).getString(getString(R.string.pref_registration_clubbed_info), "");
                                    intent.putExtra(getString(R.string.bundleUserInformation), userInfo);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("bundle_is_from_registration", true);
                                    context.startActivity(intent);

                                } else {
                                    // The address passed on is the one the code actually went to:
                                    // the parent email when the code targeted it, otherwise the
                                    // typed field.
                                    String sentOtpToEmail = isOtpAgainstParentEmail ? mParentEmail : emailEditText.getText().toString();
                                    Intent intent = new Intent(ActivityEmailVerificationCards.this, ActivityAddBizCard.class);
                                    intent.putExtra("email", sentOtpToEmail);
                                    intent.putExtra("isverifiedemail", true);
                                    startActivity(intent);
                                    finish();
                                }

                            } else if (jsonResponse.getMessageData().isTemplatePending()) {
                                // The address is verified but the company template is not ready;
                                // the dialog explains the wait and closes the screen on OK.
                                showCongratulationsDialog();

                            } else {
                                if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                                    AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
                                } else {
                                    AppUtils.showSnackBar(mainLayout, getString(R.string.text_success_verify_otp_email));
                                }

                                // Otherwise the response's brand, company and office info are
                                // copied into a corporate-card data object used to prefill the
                                // corporate card editor.
                                PojoCorporateCardData pojoCorporateCardData = new PojoCorporateCardData();
                                PojoCorporateCardData.Messagedata messagedata = new PojoCorporateCardData.Messagedata();
                                messagedata.setBrandInfo(jsonResponse.getMessageData().getBrandInfo());
                                messagedata.setCompanyInfo(jsonResponse.getMessageData().getCompanyInfo());
                                messagedata.setOfficeInfo(jsonResponse.getMessageData().getOfficeInfo());

                                pojoCorporateCardData.setMessageData(messagedata);
                                // A card already held for the same company id is not duplicated:
                                // the user is told by name and sent back to an empty email form.
                                if (GroupRepository.getInstance().hasCompanyCard(jsonResponse.getMessageData().getCompanyInfo().getCompanyId())) {
                                    AppUtils.showSnackBar(ActivityEmailVerificationCards.this, "You are already member of " + jsonResponse.getMessageData().getCompanyInfo().getCompanyName() + " corporate group.");
                                    resetEmailLayout();
                                } else {
                                    ActivityAddEditCorporateCard.startNewCard(ActivityEmailVerificationCards.this,
                                            jsonResponse.getMessageData().getCompanyInfo().getCompanyName(), "",
                                            (isOtpAgainstParentEmail ? mParentEmail : emailEditText.getText().toString()),
                                            "", pojoCorporateCardData, false, true);
                                    finish();
                                }


                            }
                        }
                    } else {
                        AppUtils.showSnackBar(mainLayout, getString(R.string.message_something_wrong));
                    }
                } else {
                    // A failure flag shows the server's message if there is one, else a generic
                    // error; the code step stays open so the user can retry or resend.
                    if (jsonResponse.getMessageData() != null) {
                        if (!TextUtils.isEmpty(jsonResponse.getMessageData().getMessage())) {
                            AppUtils.showSnackBar(mainLayout, jsonResponse.getMessageData().getMessage());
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
            // The spinner is hidden on every response path, including the ones that finished the
            // screen.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<CorporateCardResponse> call, Throwable t) {
            if (context == null) {
                return;
            }

            verifyOtpButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            AppUtils.showSnackBar(mainLayout, getString(R.string.message_tryagain));
        }
    };

    /**
     * The Up arrow is enabled; its taps arrive in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_verification_email_new));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Full reset to an empty email form: drops the pending code option, clears all digit boxes and
     * the prompt, and clears isOTPSend so Back closes the screen again.
     */
    private void resetEmailLayout() {
        otpData = null;
        nextEmailButton.setEnabled(true);
        emailEditText.setEnabled(true);
        emailEditText.setText("");
        emailEditText.requestFocus();
        otpLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        otpDigitOne.setText("");
        otpDigitTwo.setText("");
        otpDigitThree.setText("");
        otpDigitFour.setText("");
        emailInfoView.setText("");
        isOTPSend = false;
    }

    /**
     * Same as resetEmailLayout except that the typed address is kept, so the user can correct it
     * instead of typing it again.
     */
    private void resetEmail() {
        otpData = null;
        nextEmailButton.setEnabled(true);
        emailEditText.setEnabled(true);
        emailEditText.requestFocus();
        otpLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        otpDigitOne.setText("");
        otpDigitTwo.setText("");
        otpDigitThree.setText("");
        otpDigitFour.setText("");
        emailInfoView.setText("");
        isOTPSend = false;
    }

    /**
     * Locks the address and Next while a code is pending; the resend link is not touched.
     */
    private void disableEmailLayout() {
        emailEditText.clearFocus();
        emailEditText.setEnabled(false);
        nextEmailButton.setEnabled(false);
    }

    /**
     * Starts a send request for emailId. With no network only the no-connection dialog appears,
     * and flags and controls stay as they were, so a value of isOtpAgainstParentEmail set by the
     * caller is kept.
     */
    private void validateEmailinputandSendOtp_new(final String emailId) {
        if (myApp.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            // The control chosen here by isEmailSend is the one sendOtpCallback re-enables, so the
            // flag has to keep its value while the request is in flight.
            if (isEmailSend) {
                nextEmailButton.setEnabled(false);
            } else {
                resendOtpView.setEnabled(false);
            }

            // Get credentials
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String userToken = prefs.getString(getString(R.string.pref_device_token), "");
            String versionCode = prefs.getString(getString(R.string.pref_device_app_id), "");
            // Send email to server
            Call<OtpResponse> sendOtpCall = myApp.getApiService().sendEmailOTP(deviceId, versionCode, "verifycorporateemail",
                    buildSendOtpJson(emailId), "1.0.6", userToken);

            // Retrofit's enqueue runs the call in the background and delivers sendOtpCallback on
            // the main thread, so the callback may update views.
            sendOtpCall.enqueue(sendOtpCallback);


        } else {
            myApp.showNoConnectionDialog(this);
        }
    }

    /**
     * Uses the address the server reports the code went to, falling back to the trimmed typed
     * field when that is empty. The address is appended to the prompt as coloured, underlined
     * small HTML text.
     */
    private void showOtpPrompt(String emailId) {
        String highlight = TextUtils.isEmpty(emailId) ? emailEditText.getText().toString().trim() : emailId;
        String emailHint = getString(R.string.text_enter_otp_email) + " " + "<font color=\"#8471d2\"><u><small>" + highlight + "</small></u></font>";
        emailInfoView.setText(Html.fromHtml(emailHint));
    }

    /**
     * The body carries the email and the purpose; companyid is added only when a company id was
     * passed. A JSONException is only printed, and whatever was put before it is still returned.
     */
    private String buildSendOtpJson(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("purpose", "verifycorporateemail");
            if (!TextUtils.isEmpty(mCompanyId)) {
                jsonObject.put("companyid", mCompanyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * An empty field and a malformed address set different error texts. On success the icon is
     * hidden and the error text becomes INVISIBLE, which keeps its layout space reserved.
     */
    private boolean validateEmailInput() {
        if (!TextUtils.isEmpty(emailEditText.getText().toString())) {
            if (!AppUtils.isNotValidEmail(emailEditText.getText().toString())) {
                findViewById(R.id.imageview_error_email).setVisibility(View.GONE);
                emailErrorView.setVisibility(View.INVISIBLE);
                emailErrorView.setText("");
                return true;
            } else {
                findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);
                emailErrorView.setVisibility(View.VISIBLE);
                emailErrorView.setText(getString(R.string.error_invalid_email));
                return false;
            }

        } else {
            findViewById(R.id.imageview_error_email).setVisibility(View.VISIBLE);
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setText(getString(R.string.error_email));
            return false;
        }

    }

    /**
     * Passes only when all four boxes are non-empty; any empty box shows the blank-code snackbar
     * and returns false.
     */
    private boolean validateOtpInput() {
        if (!TextUtils.isEmpty(otpDigitOne.getText().toString()) &&
                !TextUtils.isEmpty(otpDigitTwo.getText().toString()) &&
                !TextUtils.isEmpty(otpDigitThree.getText().toString()) &&
                !TextUtils.isEmpty(otpDigitFour.getText().toString())) {
            return true;
        } else {
            AppUtils.showSnackBar(mainLayout, getString(R.string.error_blank_otp));
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up from the corporate-card flow goes back. During the code step it returns to the email
        // form and keeps the typed address. Otherwise it calls onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            if (fromcorporatecard) {
                onBackPressed();
                return true;
            }
            if (isOTPSend) {
                isOTPSend = false;
                otpDigitOne.setText("");
                otpDigitTwo.setText("");
                otpDigitThree.setText("");
                otpDigitFour.setText("");
                otpDigitOne.clearFocus();
                otpDigitTwo.clearFocus();
                otpDigitThree.clearFocus();
                otpDigitFour.clearFocus();
                otpData = null;
                nextEmailButton.setEnabled(true);
                emailEditText.setEnabled(true);
                emailEditText.requestFocus();
                otpLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                otpDigitOne.setText("");
                otpDigitTwo.setText("");
                otpDigitThree.setText("");
                otpDigitFour.setText("");
                emailInfoView.setText("");
                return false;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back during the code step returns to the email form instead of closing, unless a company
        // id was passed, in which case the screen closes. Outside the code step it closes after
        // hiding the keyboard.
        if (isOTPSend) {
            if (!TextUtils.isEmpty(mCompanyId)) {
                AppUtils.hideKeyboard(this);
                super.onBackPressed();
            } else {
                isOTPSend = false;
                otpDigitOne.setText("");
                otpDigitTwo.setText("");
                otpDigitThree.setText("");
                otpDigitFour.setText("");
                otpDigitOne.clearFocus();
                otpDigitTwo.clearFocus();
                otpDigitThree.clearFocus();
                otpDigitFour.clearFocus();
                otpData = null;
                nextEmailButton.setEnabled(true);
                emailEditText.setEnabled(true);
                emailEditText.requestFocus();
                otpLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                otpDigitOne.setText("");
                otpDigitTwo.setText("");
                otpDigitThree.setText("");
                otpDigitFour.setText("");
                emailInfoView.setText("");
            }
        } else {
            AppUtils.hideKeyboard(this);
            super.onBackPressed();
        }
    }

    /**
     * Sends the joined code with the option's target address and id; the verify button stays
     * disabled until verifyOtpCallback re-enables it.
     */
    private void verifyOtp(OtpResponse.OtpMessageData.OtpOption otpData, String otp) {
        if (myApp.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            verifyOtpButton.setEnabled(false);
            // Get credentials
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String versionCode = prefs.getString(getString(R.string.pref_device_app_id), "");
            String userToken = prefs.getString(getString(R.string.pref_device_token), "");
            // Verify otp
            Call<CorporateCardResponse> verifyOtpCall = myApp.getApiService().verifyEmailOTP(deviceId, versionCode,
                    "verifyotp", buildVerifyOtpJson(otpData.getOtpAgainst(), otp, otpData.getOtpId()),
                    "1.0.6", userToken);

            verifyOtpCall.enqueue(verifyOtpCallback);

        } else {
            myApp.showNoConnectionDialog(this);
        }
    }

    /**
     * The body wraps the single code in an otps array of one object, then adds purpose, device
     * fields and values read from preferences with empty or false defaults.
     */
    private String buildVerifyOtpJson(String email, String otp, String otpId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject otpJsonObject = new JSONObject();
        JSONArray otpJsonArray = new JSONArray();
        try {

            otpJsonObject.put("otpagainst", email);
            otpJsonObject.put("otp", otp);
            otpJsonObject.put("otpid", otpId);
            otpJsonArray.put(otpJsonObject);

            jsonObject.put("otps", otpJsonArray);
            jsonObject.put("purpose", "verifyemail");
            jsonObject.put("devicetype", "Android");
            jsonObject.put("currentversioncode", 63);
            jsonObject.put("currentversionname", " 2.0.1");
            String osVersion = prefs.getString(getString(R.string.pref_version), "");
            jsonObject.put("os", osVersion);
            boolean isOldUser = prefs.getBoolean(getString(R.string.pref_isOldUser), false);
            jsonObject.put("appalreadyexists", isOldUser);
            jsonObject.put("lorraren", prefs.getString(getString(R.string.pref_my_shark_id), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * The dialog cannot be dismissed by back or an outside tap, so OK is the only way out; OK
     * finishes the activity and then cancels the dialog.
     */
    private void showCongratulationsDialog() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_congratulations);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView txtcongro = (TextView) dialog.findViewById(R.id.txtcongro);
        TextView verifyEdit = (TextView) dialog.findViewById(R.id.txt_verify_edit);
        TextView verifyOk = (TextView) dialog.findViewById(R.id.txt_verify_ok);
        TextView messagecongo = (TextView) dialog.findViewById(R.id.view);
        verifyEdit.setVisibility(View.GONE);

        messagecongo.setText(context.getString(R.string.message_congratulations_corporate));
        messagecongo.setTextSize(14);

        // Names whichever address the code went to, trimmed and lower-cased when taken from the
        // typed field.
        txtcongro.setText(AppUtils.fromHtml("Your email " + "<font color=\"#8471d2\">" + (isOtpAgainstParentEmail ? mParentEmail : emailEditText.getText().toString().trim().toLowerCase()) + "</font>" + " is verified. " +
                "Kindly wait for 72 business hours until we create your company's Verified Business Card template. " +
                "We will notify you.<br><br>OR<br><br>" +
                "Click on the link given in your verification email on desktop & create company template on your own."));

        verifyOk.setText(getString(R.string.message_ok));

        verifyOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.cancel();

            }
        });


        dialog.show();

    }

    /**
     * Asks the server whether the verified parent email's domain is public. A non-public domain
     * goes straight to biz-card creation with the address marked verified. Every other outcome,
     * including bad replies and network failure, falls back to sending a code to the parent email.
     */
    private void checkEmailDomain(final String finalParentEmail) {

        if (myApp.isNetworkAvailable()) {
            // Get credentials
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String versionCode = prefs.getString(getString(R.string.pref_device_app_id), "");
            String userToken = prefs.getString(getString(R.string.pref_device_token), "");
            // Send email to server
            Call<PublicResponse> corpCardCall = myApp.getApiService().checkEmailDomain(deviceId, versionCode, "checkemaildomain",
                    buildDomainCheckJson(finalParentEmail), "1.0.6", userToken);

            corpCardCall.enqueue(new Callback<PublicResponse>() {
                @Override
                public void onResponse(Call<PublicResponse> call, Response<PublicResponse> response) {
                    if (context == null) {
                        return;
                    }

                    PublicResponse jsonResponse = response.body();
                    if (response.isSuccessful() && jsonResponse != null) {
                        // Successful
                        if (!TextUtils.isEmpty(jsonResponse.getResultFlag()) && jsonResponse.getResultFlag().equals("1")) {
                            if (jsonResponse.getMessageData() != null) {
                                // Non-public domain: the stored verification is accepted as it is,
                                // and no new code is sent.
                                if (!jsonResponse.getMessageData().isPublic()) {
                                    Intent intent = new Intent(ActivityEmailVerificationCards.this, ActivityAddBizCard.class);
                                    intent.putExtra("email", finalParentEmail);
                                    intent.putExtra("isverifiedemail", true);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // The guard is cleared before the send, so the continue button
                                    // can start another check after this one.
                                    isDomainCheckInProgress = false;
                                    // send otp to corporate email
                                    isEmailSend = false;
                                    isOtpAgainstParentEmail = true;
                                    validateEmailinputandSendOtp_new(mParentEmail);
                                }
                            } else {
                                isDomainCheckInProgress = false;
                                // send otp to corporate email
                                isEmailSend = false;
                                isOtpAgainstParentEmail = true;
                                validateEmailinputandSendOtp_new(mParentEmail);
                            }

                        } else {
                            // send otp to corporate email
                            isDomainCheckInProgress = false;
                            isEmailSend = false;
                            isOtpAgainstParentEmail = true;
                            validateEmailinputandSendOtp_new(mParentEmail);
                        }
                    } else {
                        // something went wrong on server
                        isEmailSend = false;
                        isDomainCheckInProgress = false;
                        isOtpAgainstParentEmail = true;
                        validateEmailinputandSendOtp_new(mParentEmail);
                    }
                }

                @Override
                public void onFailure(Call<PublicResponse> call, Throwable t) {
                    // A failed request is handled like a public domain: a code is sent to the
                    // parent email.
                    isEmailSend = false;
                    isDomainCheckInProgress = false;
                    isOtpAgainstParentEmail = true;
                    validateEmailinputandSendOtp_new(mParentEmail);
                }
            });
        } else {
            // With no network the guard is cleared at once, so another continue tap can retry.
            myApp.showNoConnectionDialog(context);
            isDomainCheckInProgress = false;
        }
    }

    /**
     * The body holds only the email; a JSONException is swallowed and the object is returned
     * without it.
     */
    private String buildDomainCheckJson(String finalParentEmail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", finalParentEmail);
        } catch (JSONException e) {

        }
        return jsonObject.toString();
    }
}
