package com.lorraren.mycards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.PrefixEditText;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for entering a business card with repeatable phone and email rows. Each row tracks its
 * own verified state.
 */
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    private final String[] emailTypes;
    private final String[] cameraPermissions;
    private String countryCode;
    private String company;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialog2;
    private Context context;
    private SharedPreferences prefs;
    MyApplication app;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private String cardId;
    private final List<String> enteredPhoneKeys = new ArrayList<>();
    private ArrayList<String> phoneNumbers;
    private boolean editing;
    private ArrayList<String> parentCardIds;
    private final ArrayList<ItemState> attachments;
    private int addressCount;
    private EditText companyNameEdit;
    private EditText editText;
    private boolean ready;
    private int emailCount;
    private boolean awaitingOtp;

    /**
     * Returns the invalid-email message for the first row that is empty or malformed, and "" when
     * all rows pass. An empty container also returns "".
     */
    private String validateEmails() {
        int childCount = emailContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            String email = ((EditText) emailContainer.getChildAt(i).findViewById(R.id.edittext_userinfo_email)).getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                return getResources().getString(R.string.error_invalid_email);
            }
            if (AppUtils.isNotValidEmail(email)) {
                return getResources().getString(R.string.error_invalid_email);
            }
        }
        return "";
    }

    private void addPhoneRow(LinearLayout layout, PojoPhone pojoPhone) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {return;}

        // Inflated without a parent, so the root's layout parameters from XML are not applied. The
        // email row below passes its parent for that reason.
        final View row = inflater.inflate(R.layout.row_add_number, null);

        final ImageView removeImageView = (ImageView) row.findViewById(R.id.imageview_remove_number);
        final ImageView verifiedImageView = (ImageView) row.findViewById(R.id.imageview_verified_number);
        final PrefixEditText userInfoEditText = (PrefixEditText) row.findViewById(R.id.edittext_userinfo_number);

        // Rows after the first get the additional-number hint.
        if (layout.getChildCount() >= 1) {
            userInfoEditText.setHint(context.getResources().getString(R.string.enter_additional_number));
        }

        row.findViewById(R.id.imageview_verified_number).setVisibility(View.GONE);
        final TextView textViewVerifyLabel = (TextView) row.findViewById(R.id.textview_mobiles_verified);
        removeImageView.setVisibility(View.GONE);
        // The tag holds the device country code plus a trailing space. Every reader trims it
        // before joining it with the digits.
        userInfoEditText.setTag(prefs.getString(getString(R.string.pref_device_country_code), "") + " ");
        userInfoEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        userInfoEditText.setSingleLine(true);
        userInfoEditText.setMaxLines(1);
        userInfoEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {return;}
        inputMethodManager.showSoftInput(userInfoEditText, InputMethodManager.SHOW_IMPLICIT);

        final TextView textViewPhoneTpe = (TextView) row.findViewById(R.id.selected_phone_type);
        textViewPhoneTpe.setText("Work");
        textViewPhoneTpe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneTypeDialogFragment fragment = new PhoneTypeDialogFragment();
                String selectedPhoneType = getResources().getStringArray(R.array.array_phones_new)[0].toLowerCase();
                if (pojoPhone == null || TextUtils.isEmpty(pojoPhone.getType())) {
                    if (!TextUtils.isEmpty(textViewPhoneTpe.getText().toString())) {
                        selectedPhoneType = textViewPhoneTpe.getText().toString().trim().toLowerCase();
                    }
                } else {
                    // "Work Fax" maps to "work Fax", keeping that mixed case. Any other type maps
                    // to "work".
                    selectedPhoneType = pojoPhone.getType().trim().equalsIgnoreCase("Work") ? "work" : (pojoPhone.getType().trim().equalsIgnoreCase("Work Fax") ? "work Fax" : "work");
                }
                // The label text was set to "Work" or "Work Fax" above. Whenever it is non-empty
                // it overrides the value derived from pojoPhone, so the dialog opens on what the
                // row currently shows.
                if (!TextUtils.isEmpty(textViewPhoneTpe.getText().toString())) {
                    selectedPhoneType = textViewPhoneTpe.getText().toString().trim().toLowerCase();
                }
                Bundle args = new Bundle();
                args.putString("selectedType", selectedPhoneType);
                fragment.setBizMode(true);
                fragment.setArguments(args);
                fragment.setTargetView(textViewPhoneTpe);
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        boolean isLiteralEmpty = false;

        if (pojoPhone != null) {
            // A stored number like "+1 5551234567" splits into the prefix, which goes to the tag,
            // and the digits, which go to the text.
            final String[] numbers = pojoPhone.getNumber().split("\\s+");
            removeImageView.setVisibility(View.VISIBLE);
            if (numbers.length == 1) {
                String number = numbers[0].trim();
                // A single token is read as a three-character prefix followed by the local number,
                // and only the part after the prefix is shown. The tag keeps the device country
                // code set above. A token shorter than three characters makes substring throw.
                userInfoEditText.setText(number.substring(3, number.length()));
            } else {
                userInfoEditText.setTag(numbers[0].trim());
                userInfoEditText.setText(numbers[1].trim());
            }

            // An empty stored number leaves the row out of the layout.
            isLiteralEmpty = pojoPhone.getNumber().length() > 0 ? false : true;

            if (pojoPhone.getType().equalsIgnoreCase("work fax")) {
                textViewPhoneTpe.setText("Work Fax");
            } else {
                textViewPhoneTpe.setText("Work");
            }

            boolean phoneVerified = pojoPhone.isVerified();

            // This length counts the whole stored string, including the prefix and any space. It
            // is not just the local digits.
            if (pojoPhone.getNumber().length() > 9) {
                if (phoneVerified) {
                    if (numbers.length == 1) {
                        phoneNumbers.add(numbers[0].trim());
                    } else {
                        // Prefix and digits are joined without a space so the entry matches the
                        // keys built in the text watcher.
                        String phoneNumber = numbers[0].trim() + numbers[1].trim();
                        phoneNumbers.add(phoneNumber);
                    }
                    textViewVerifyLabel.setVisibility(View.GONE);
                    verifiedImageView.setVisibility(View.VISIBLE);
                } else {
                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                    verifiedImageView.setVisibility(View.GONE);
                }
            } else {
                textViewVerifyLabel.setVisibility(View.GONE);
            }
        }

        userInfoEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // The field is capped at ten characters, so checks run only once the number is
                // complete.
                if (userInfoEditText.getText().toString().length() > 9) {
                    removeImageView.setVisibility(View.VISIBLE);
                    onPhoneNumberEntered();
                    boolean verified_old = false;
                    // Keys are built as trimmed prefix plus digits with no space between them.
                    // This matches the entries in phoneNumbers and enteredPhoneKeys, so contains()
                    // can compare them.
                    String number = userInfoEditText.getTag().toString().trim() + userInfoEditText.getText().toString();
                    String enteredPhoneNumber = userInfoEditText.getText().toString().trim();
                    String localNumberInfo = prefs.getString(getString(R.string.pref_device_mobile), "");
                    // enteredPhoneKeys is rebuilt only in collectEnteredNumbers, which runs when
                    // some row drops below ten characters. So duplicates are caught only against
                    // the numbers that were complete at that moment.
                    if (!enteredPhoneKeys.contains(number)) {
                        if (phoneNumbers.contains(number)) {
                            // localNumberInfo holds the device mobile without the country code, so
                            // it is compared with the digits alone.
                            if (!localNumberInfo.equalsIgnoreCase(enteredPhoneNumber)) {
                                textViewVerifyLabel.setVisibility(View.GONE);
                                verifiedImageView.setVisibility(View.VISIBLE);
                                verified_old = false;
                            } else {
                                if (parentCardIds.contains(number)) {
                                    textViewVerifyLabel.setVisibility(View.GONE);
                                    verifiedImageView.setVisibility(View.VISIBLE);
                                    verified_old = true;
                                } else {
                                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                                    verified_old = false;
                                }
                            }
                        } else {
                            if (parentCardIds.contains(number)) {
                                textViewVerifyLabel.setVisibility(View.GONE);
                                verifiedImageView.setVisibility(View.VISIBLE);
                                verified_old = true;
                            } else {
                                if (!localNumberInfo.equalsIgnoreCase(enteredPhoneNumber)) {
                                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                                } else {
                                    textViewVerifyLabel.setVisibility(View.GONE);
                                }
                                verified_old = false;
                            }
                        }
                        String mobileRaw = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");
                        // The device's own number (country code plus mobile, with no space) always
                        // counts as verified. This overrides whatever the branches above decided.
                        // Those branches only matter for other numbers.
                        boolean verified = !mobileRaw.equalsIgnoreCase(number) ? verified_old : true;
                        if (verified) {
                            textViewVerifyLabel.setVisibility(View.GONE);
                            verifiedImageView.setVisibility(View.VISIBLE);
                        } else {
                            textViewVerifyLabel.setVisibility(View.VISIBLE);
                            verifiedImageView.setVisibility(View.GONE);
                        }
                    } else {
                        userInfoEditText.requestFocus();
                        AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_same_number), false);
                    }
                } else {
                    collectEnteredNumbers();
                    textViewVerifyLabel.setVisibility(View.GONE);
                    // Exactly nine characters means a digit was just removed from a complete
                    // number. Only then are the verified rows rechecked for locking.
                    if (userInfoEditText.getText().toString().length() == 9) {
                        lockVerifiedNumbersIfSingle();
                    }
                }
            }
        });

        textViewVerifyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = userInfoEditText.getTag().toString().trim() + userInfoEditText.getText().toString();
                if (!phoneNumbers.contains(number)) {
                    showVerifyContactDialog(userInfoEditText.getTag().toString().trim(), userInfoEditText.getText().toString());
                } else {
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_number_already_verified), false);
                }
            }
        });

        // A ten-character limit, matching the "> 9" completeness checks throughout.
        AppUtils.setMaxLength(userInfoEditText, 10);

        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one phone row always stays.
                if (layout.getChildCount() > 1) {
                    layout.removeView(row);
                }
            }
        });

        // The primary number and its type cannot be edited.
        if (pojoPhone != null && pojoPhone.isPrimary()) {
            userInfoEditText.setEnabled(false);
            textViewPhoneTpe.setEnabled(false);
        }

        if (!isLiteralEmpty) {
            layout.addView(row);
        }
    }

    // When exactly one complete number is verified, a second pass locks the verified rows.
    private void lockVerifiedNumbersIfSingle() {
        // Two passes over the rows. The first pass counts the rows holding a complete
        // ten-character number with the verified icon showing. If that count is exactly one at the
        // last index, the loop restarts and the second pass disables those rows. Any other count
        // leaves every row editable.
        int secNum = 0;
        boolean removed = false;
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View childView = phoneContainer.getChildAt(i);
            EditText userInfoEditText = (EditText) childView.findViewById(R.id.edittext_userinfo_number);
            int phoneNumberLength = userInfoEditText.getText().length();
            if (phoneNumberLength == 10 && childView.findViewById(R.id.imageview_verified_number).getVisibility() == View.VISIBLE) {
                secNum++;
                if (removed) {
                    childView.findViewById(R.id.edittext_userinfo_number).setEnabled(false);
                    childView.findViewById(R.id.selected_phone_type).setEnabled(false);
                }
            }
            if (i >= (phoneContainer.getChildCount() - 1) && !removed) {
                if (secNum == 1) {
                    removed = true;
                    // Set to -1 because the loop's i++ turns it into 0. The removed flag keeps
                    // this restart to a single extra pass.
                    i = -1;
                }
            }
        }
    }

    /**
     * Rebuilds the duplicate-check list from scratch. It takes every row with more than nine
     * characters, keyed as trimmed prefix plus digits.
     */
    private void collectEnteredNumbers() {
        enteredPhoneKeys.clear();
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View childView = phoneContainer.getChildAt(i);
            PrefixEditText userInfoEditText = (PrefixEditText) childView.findViewById(R.id.edittext_userinfo_number);
            // Runs of whitespace collapse to one space before the length test.
            String phoneNumber = userInfoEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(phoneNumber)) {
                String number = userInfoEditText.getTag().toString().trim() + phoneNumber.trim();
                if (phoneNumber.trim().length() > 9) {
                    enteredPhoneKeys.add(number);
                }
            }
        }
    }

    private void showVerifyContactDialog(final String countrycode, final String phoneNumber) {

        String localNumber = prefs.getString(getString(R.string.pref_device_country_code), "").trim();
        String localPhone = prefs.getString(getString(R.string.pref_device_mobile), "").trim();

        // Numbers of nine characters or fewer are rejected before any dialog is shown.
        if (phoneNumber.length() > 9) {
            // The device's own registered number cannot be sent for OTP verification.
            if (localNumber.equalsIgnoreCase(countrycode.trim()) && localPhone.equalsIgnoreCase(phoneNumber)) {
                AppUtils.showSnackBar(this, getString(R.string.error_reg_entered_num_cant_same), false);
            } else {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_verify_contact);
                dialog.setCancelable(true);

                TextView textViewPhoneNum = (TextView) dialog.findViewById(R.id.textview_verify_contact_phone);
                TextView textViewEdit = (TextView) dialog.findViewById(R.id.textview_verify_contact_edit);
                TextView textViewOk = (TextView) dialog.findViewById(R.id.textview_verify_contact_ok);

                textViewPhoneNum.setText(countrycode + phoneNumber);

                textViewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                textViewOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both fields must be set before sendOtpRequest, because buildNumberJson
                        // reads them. The phone digits are kept in company.
                        countryCode = countrycode;
                        company = phoneNumber;
                        sendOtpRequest();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        } else {
            AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_invalid_contact), false);
        }
    }

    private void sendOtpRequest() {
        if (app.isNetworkAvailable()) {
            // The dialog cannot be dismissed by back press or outside touch while the request is
            // pending.
            progressDialog = new ProgressDialog(ActivityAddBizCard.this);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The response is handled by otpCallback.
            app.getApiService().setOtpSecondaryNumber(prefs.getString(getString(R.string.pref_device_id), ""),
                    "setotpforsecondarynumber", buildNumberJson(), prefs.getString(getString(R.string.pref_device_app_id), ""), prefs.getString(getString(R.string.pref_device_token), ""), "1.0.6")
                    .enqueue(otpCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    private String buildNumberJson() {

        JSONObject number = new JSONObject();
        try {
            // Country code and digits are concatenated with no separator, e.g.
            // {"number":"+15551234567"}.
            number.put("number", countryCode + company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return number.toString();
    }

    private void addEmailRow(final LinearLayout layout, final EmailCardInfo emailCardInfo) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {return;}

        final View row = inflater.inflate(R.layout.row_add_email, layout, false);
        final ImageView imageViewRemove = (ImageView) row.findViewById(R.id.imageview_remove_email);
        final TextView textViewVerified = (TextView) row.findViewById(R.id.textview_email_verified);
        final ImageView imageViewVerified = (ImageView) row.findViewById(R.id.imageview_verified_email);
        final EditText userInfoEditText = (EditText) row.findViewById(R.id.edittext_userinfo_email);
        final TextView textViewEmailType = (TextView) row.findViewById(R.id.selected_email_type);
        textViewEmailType.setText("Work");

        // Rows after the first get the additional-email hint.
        if (layout.getChildCount() >= 1) {
            userInfoEditText.setHint(context.getResources().getString(R.string.enter_additional_email));
        }

        final TextView textViewRecoveryLabel = (TextView) row.findViewById(R.id.textview_email_recovery_label);
        textViewRecoveryLabel.setText(getString(R.string.text_don_t_forget_to_verify_email));
        if (layout.getChildCount() > 0) {
            if (layout.getChildAt(0) == row) {
                textViewRecoveryLabel.setVisibility(View.GONE);
            }
        }
        userInfoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        userInfoEditText.setSingleLine(true);
        userInfoEditText.setMaxLines(1);

        // Replaces any existing filters. Input is limited to AppUtils.usernameFilter and 45
        // characters.
        userInfoEditText.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});
        imageViewRemove.setVisibility(View.GONE);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {return;}
        inputMethodManager.showSoftInput(userInfoEditText, InputMethodManager.SHOW_IMPLICIT);

        if (emailCardInfo != null) {
            userInfoEditText.setText(emailCardInfo.getEmails());
            if (emailCardInfo.getCardType().equalsIgnoreCase("work")) {
                textViewEmailType.setText("Work");
            } else if (emailCardInfo.getCardType().equalsIgnoreCase("work fax")) {
                textViewEmailType.setText("Work Fax");
            }
        }

        userInfoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty result shows the duplicate-email message. It then returns before the
                // remove icon or submit state can be changed to enabled.
                if (!TextUtils.isEmpty(validateEmails2())) {
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_same_email), false);
                    disableSubmitButton();
                    textViewVerified.setVisibility(View.GONE);
                    return;
                }
                imageViewRemove.setVisibility(View.VISIBLE);
                onEmailEntered();
                // Empty or malformed input hides the verify link and disables submit.
                if (editable.length() > 0 && !AppUtils.isNotValidEmail(editable.toString().trim())) {
                    if (isKnownEmail(editable.toString().trim())) {
                        textViewVerified.setVisibility(View.GONE);
                        imageViewVerified.setVisibility(View.VISIBLE);
                    } else {
                        textViewVerified.setVisibility(View.VISIBLE);
                        imageViewVerified.setVisibility(View.GONE);
                        // The verify link is offered only when cardId is set. The click handler
                        // below is attached under the same condition.
                        if (TextUtils.isEmpty(cardId)) {
                            textViewVerified.setVisibility(View.GONE);
                        } else {
                            textViewVerified.setVisibility(View.VISIBLE);
                        }
                    }
                    // Submit needs both companyNameEdit and editText to be non-empty, in addition
                    // to a valid email in this row.
                    if (companyNameEdit.getText().toString().length() > 0 && editText.getText().toString().length() > 0) {
                        enableSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                } else {
                    textViewVerified.setVisibility(View.GONE);
                    disableSubmitButton();
                }
            }
        });

        textViewEmailType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EmailTypeDialog fragment = new EmailTypeDialog();
                String selectedEmailType = getResources().getStringArray(R.array.array_email)[0].toLowerCase();
                // An existing card type containing "work" always selects "work". The label text is
                // used only when there is no stored type.
                if (emailCardInfo != null && !TextUtils.isEmpty(emailCardInfo.getCardType())) {
                    if (emailCardInfo.getCardType().toLowerCase().contains("work")) {
                        selectedEmailType = "work";
                    }
                } else {
                    if (!TextUtils.isEmpty(textViewEmailType.getText().toString())) {
                        selectedEmailType = textViewEmailType.getText().toString().trim().toLowerCase();
                    }
                }
                Bundle args = new Bundle();
                args.putString("selectedEmailType", selectedEmailType);
                fragment.setArguments(args);
                fragment.setBizMode(true);
                fragment.setTargetText(textViewEmailType);
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        if (emailCardInfo != null) {
            if (isKnownEmail(userInfoEditText.getText().toString())) {
                textViewVerified.setVisibility(View.GONE);
                imageViewVerified.setVisibility(View.VISIBLE);
            } else {
                textViewVerified.setVisibility(View.VISIBLE);
                imageViewVerified.setVisibility(View.GONE);
            }
            // A primary email is locked only once it is also a known email.
            if (emailCardInfo.isPrimary() && isKnownEmail(emailCardInfo.getEmails())) {
                userInfoEditText.setEnabled(false);
            }
            imageViewRemove.setVisibility(View.VISIBLE);
        }
        layout.addView(row);

        imageViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one email row always stays. After removal the remaining rows are
                // revalidated to set the submit button.
                if (layout.getChildCount() > 1) {
                    decrementPendingUploads();
                    layout.removeView(row);
                    // An empty string means every remaining row is non-empty and a valid address.
                    String emailValidation = validateEmails();
                    if (TextUtils.isEmpty(emailValidation)) {
                        enableSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                }
            }
        });

        if (TextUtils.isEmpty(cardId)) {
            textViewVerified.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cardId)) {
            textViewVerified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String userInfo = userInfoEditText.getText().toString().trim();
                    if (AppUtils.isNotValidEmail(userInfo)) {return;}
                    // Nothing is sent when the label already reads as verified.
                    if (getString(R.string.text_verified).equalsIgnoreCase(textViewVerified.getText().toString())) {return;}
                    if (!app.isNetworkAvailable()) {
                        app.showNoConnectionDialog(context);
                        return;
                    }
                    // The link is hidden while the request is pending. Every failure path shows it
                    // again so the user can retry. On success it stays hidden.
                    textViewVerified.setVisibility(View.GONE);
                    app.getApiService().checkVerifyEmail(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                            "verifyemail", buildEmailJson(userInfo), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(new Callback<MessageOnlyResponse>() {
                        @Override
                        public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                            // Nothing is shown when the context field is null.
                            if (context == null) {return;}
                            if (response.isSuccessful() && response.body() != null) {
                                MessageOnlyResponse emailResponse = response.body();
                                // Only a result flag of "1" counts as success. The server message
                                // is then shown in the email-sent dialog.
                                if (!TextUtils.isEmpty(emailResponse != null ? emailResponse.getResultFlag() : null) && emailResponse.getResultFlag().equals("1")) {
                                    if (emailResponse.getMessageData() != null) {
                                        AppUtils.showEmailSentDialog(context, emailResponse.getMessageData().getMessage());
                                    } else {
                                        textViewVerified.setVisibility(View.VISIBLE);
                                        AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                                    }
                                } else {
                                    textViewVerified.setVisibility(View.VISIBLE);
                                    if (emailResponse != null && emailResponse.getMessageData() != null) {
                                        AppUtils.showToast(ActivityAddBizCard.this, emailResponse.getMessageData().getMessage());
                                    } else {
                                        AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                                    }
                                }
                            } else {
                                textViewVerified.setVisibility(View.VISIBLE);
                                AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                            if (context == null) {return;}
                            textViewVerified.setVisibility(View.VISIBLE);
                            AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.try_again));
                        }
                    });
                }
            });
        }
    }

    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

    /**
     * Receives the response to the "setotpforsecondarynumber" request sent in sendOtpRequest.
     */
    private final Callback<OtpIdResponse> otpCallback;
}
