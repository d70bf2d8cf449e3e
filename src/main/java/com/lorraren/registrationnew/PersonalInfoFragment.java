/*
 * Runs one registration page that collects gender, salutation, first, middle and last name and an
 * email address, and shows a preview card of how the user will appear to contacts. When the view
 * is created, it binds the views and attaches listeners. It then fills empty fields from the
 * stored device profile once, and restores saved registration data and the preview photo. Gender
 * choice writes the salutation text, and text watchers rebuild the preview name from cached field
 * texts. Name fields are checked on the server when they lose focus or when the page first becomes
 * visible. Tapping Next runs local checks in a fixed order, writes the values into the stored
 * registration data and asks the hosting activity to advance.
 */
package com.lorraren.registrationnew;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.PojoUserDeviceProfile;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalInfoFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private TextView genderLabel;
    private RadioGroup genderGroup;
    private RadioButton maleRadio, femaleRadio;
    private EditText firstNameField, middleNameField, lastNameField, emailField, salutationSuffix;
    private Button nextButton;
    private TextView privateProfileLabel, verifyEmailLabel, genderError, cardLookLabel;
    private LinearLayout sampleUserCard, mutualLayout;
    private ImageView contactPhoto, callIcon;
    private TextView contactName, contactTags;
    /**
     * Trimmed copies of field texts kept by the text watchers, so a change to one field can
     * rebuild displayName without reading the other fields.
     */
    private String displayName = "", salutationText = "", firstNameText = "", middleNameText = "", lastNameText = "";
    private View rootView;
    private MyApplication app;
    private ScrollView scrollView;
    private SharedPreferences preferences;
    /**
     * Set by loadDeviceProfile, so onViewCreated skips the profile fill if it already ran, for
     * example when the fragment instance outlives a destroyed view and builds a new one.
     */
    private boolean profileLoaded = false;
    /**
     * Limits the visibility-triggered profile fill and server checks to the first time the page
     * becomes visible after context is set.
     */
    private boolean visibleLoaded = false;
    /**
     * Set only in setUserVisibleHint and never cleared, so every later call to loadDeviceProfile
     * also starts the server name checks.
     */
    private boolean autoFocusPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_personal_information_registration, container, false);
        // context, app and preferences are assigned only here, and the later methods use them
        // directly, so they rely on an activity being present at inflation.
        if (getActivity() != null) {
            context = getContext();
            app = (MyApplication) getActivity().getApplicationContext();
            preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before the listeners and the loaders, because they all touch the
        // bound fields; listeners are attached first so the later setText calls already update the
        // preview name.
        initViews(view);
        setupListeners();
        setupOptionalViews();

        // The profile fill writes only into empty fields, and loadSavedData then overwrites any
        // field whose stored value is non-empty, so saved registration values take precedence over
        // profile values.
        if (!profileLoaded) {
            loadDeviceProfile();
        }
        loadSavedData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // context stays null until onCreateView has run, so visibility hints that arrive before
        // the view exists are ignored; the host is cast to ActivityRegistrationNew, so only that
        // activity may host this page.
        if (isVisibleToUser && context != null) {
            if (!((ActivityRegistrationNew) context).isSaved) {
                ((ActivityRegistrationNew) getActivity()).goToPreviousPage();
            }
            // ConstantCodes.userPhotoThumb is static shared state, so it is read again on each
            // visible event to keep the preview photo current.
            if (ConstantCodes.userPhotoThumb != null) {
                contactPhoto.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
            }
        }

        if (isVisibleToUser && context != null && !visibleLoaded) {
            // The flag is raised before the call so that this fill also starts the server name
            // checks.
            autoFocusPending = true;
            loadDeviceProfile();
            visibleLoaded = true;
        }
    }

    private void initViews(View view) {
        scrollView = view.findViewById(R.id.scrollView);
        genderLabel = view.findViewById(R.id.tvLabelGender);
        genderGroup = view.findViewById(R.id.rgGender);
        maleRadio = view.findViewById(R.id.radioMale);
        femaleRadio = view.findViewById(R.id.radioFemale);
        salutationSuffix = view.findViewById(R.id.etSalutationSuffix);
        firstNameField = view.findViewById(R.id.etFirstName);
        middleNameField = view.findViewById(R.id.etMiddleName);
        lastNameField = view.findViewById(R.id.etLastName);
        emailField = view.findViewById(R.id.etEmail);
        nextButton = view.findViewById(R.id.btnNext);
        privateProfileLabel = view.findViewById(R.id.tvLabelPrivateProfile);
        verifyEmailLabel = view.findViewById(R.id.tvVerifyEmail);
        genderError = view.findViewById(R.id.tvErrorGender);
        cardLookLabel = view.findViewById(R.id.tvLabelCardLook);
        sampleUserCard = view.findViewById(R.id.llSampleUserCard);
        contactPhoto = view.findViewById(R.id.ivContactProfile);
        callIcon = view.findViewById(R.id.ivCall);
        callIcon.setVisibility(View.VISIBLE);
        contactName = view.findViewById(R.id.tvContactName);
        contactTags = view.findViewById(R.id.tvContactTags);
        mutualLayout = view.findViewById(R.id.linear_mutual);

        // Each name field accepts only what AppUtils.nameFilter allows and at most 25 characters;
        // the email field uses AppUtils.usernameFilter and 45 characters, and LengthFilter drops
        // input past the limit.
        salutationSuffix.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
        firstNameField.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
        middleNameField.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
        lastNameField.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
        emailField.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});
    }

    private void loadSavedData() {
        // Each field is set only when its stored value is non-empty, so an empty stored value
        // leaves whatever the profile fill wrote.
        UserRegistrationData userData = AppUtils.getUserRegistrationData(context);
        if (userData != null) {
            if (!TextUtils.isEmpty(userData.getGender()))firstNameField.setText(userData.getGender());
            if (!TextUtils.isEmpty(userData.getEmail()))middleNameField.setText(userData.getEmail());
            if (!TextUtils.isEmpty(userData.getMobile()))lastNameField.setText(userData.getMobile());
            if (!TextUtils.isEmpty(userData.getAddress()))emailField.setText(userData.getAddress());
        }

        // An empty stored name means no temporary picture; otherwise the image is loaded with the
        // disk cache skipped, cropped to a circle, and the profile_photo drawable is shown on
        // error.
        String profileImageUrl = preferences.getString(getActivity().getString(R.string.prefTempProfilePictureUrl), "");
        if (!profileImageUrl.equalsIgnoreCase("")) {
            RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.profile_photo)
                .centerCrop()
                .circleCrop();

            Glide.with(context)
                .load("https://app.example/assets/dp/thumb/" + profileImageUrl)
                .apply(options)
                .into(contactPhoto);
        }

        PojoConfigurations configData = AppUtils.getConfigurations(context);
        // Every link of the chain is checked before index 3 is read; size() > 3 ensures a fourth
        // entry exists, so a list of three entries skips this and keeps the layout's default
        // label.
        if (configData != null && configData.getMessageData() != null
                && configData.getMessageData().getScreensDetails() != null
                && configData.getMessageData().getScreensDetails().size() > 3
                && configData.getMessageData().getScreensDetails().get(3) != null
                && !TextUtils.isEmpty(configData.getMessageData().getScreensDetails().get(3).getDescription().trim())) {
            cardLookLabel.setText(configData.getMessageData().getScreensDetails().get(3).getDescription());
        }

        // The static thumbnail, when present, is turned into a circular bitmap by
        // AppUtils.toCircleBitmap and set directly on the preview image.
        if (ConstantCodes.userPhotoThumb != null) {
            contactPhoto.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
        }
    }

    /**
     * Fills the fields from the stored device profile, skipping empty values and fields that
     * already have text. When
     * autoFocusPending is set, it also starts the server name checks. profileLoaded is set even
     * when no profile exists.
     */
    public void loadDeviceProfile() {
        profileLoaded = true;
        PojoUserDeviceProfile profile = AppUtils.getUserDeviceProfile(context);
        if (profile != null) {
            // The emptiness test uses the untrimmed length, so a field holding only spaces counts
            // as filled and is not replaced; title case is applied to the three name fields but
            // not to the email field.
            if (!TextUtils.isEmpty(profile.getDeviceId()) && firstNameField.getText().length() == 0) firstNameField.setText(AppUtils.toTitleCase(profile.getDeviceId()));
            if (!TextUtils.isEmpty(profile.getDeviceModel()) && middleNameField.getText().length() == 0) middleNameField.setText(AppUtils.toTitleCase(profile.getDeviceModel()));
            if (!TextUtils.isEmpty(profile.getOsVersion()) && lastNameField.getText().length() == 0) lastNameField.setText(AppUtils.toTitleCase(profile.getOsVersion()));
            if (!TextUtils.isEmpty(profile.getPushToken()) && emailField.getText().length() == 0) emailField.setText(profile.getPushToken());

            // The first name is checked at once and the last name 3000 ms later on the same
            // thread's Handler; if the activity has gone by then, validateNameOnServer's activity
            // check skips the request.
            if (autoFocusPending) {
                validateNameOnServer(firstNameField);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        validateNameOnServer(lastNameField);
                    }
                }, 3000);
            }
        }
        if (ConstantCodes.userPhotoThumb != null) {
            contactPhoto.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
        }
    }

    private void setupListeners() {
        // The fragment itself handles the Next click in onClick.
        nextButton.setOnClickListener(this);

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any selection hides the gender error that validateForm shows when nothing is
                // checked.
                genderError.setVisibility(View.INVISIBLE);

                switch (checkedId) {
                    case R.id.radioMale:
                        // Replaces any text typed into the salutation field with the label, which
                        // fires the salutation watcher and updates the preview name; the chosen
                        // radio becomes bold green and the other plain gray.
                        salutationSuffix.setText(context.getResources().getString(R.string.label_mr));
                        maleRadio.setTypeface(Typeface.DEFAULT_BOLD);
                        femaleRadio.setTypeface(Typeface.DEFAULT);
                        maleRadio.setTextColor(ContextCompat.getColor(context, R.color.colorGreenAndroid));
                        femaleRadio.setTextColor(ContextCompat.getColor(context, R.color.text_color_darker_gray));
                        break;

                    case R.id.radioFemale:
                        salutationSuffix.setText(context.getResources().getString(R.string.label_miss));
                        femaleRadio.setTypeface(Typeface.DEFAULT_BOLD);
                        maleRadio.setTypeface(Typeface.DEFAULT);
                        femaleRadio.setTextColor(ContextCompat.getColor(context, R.color.colorGreenAndroid));
                        maleRadio.setTextColor(ContextCompat.getColor(context, R.color.text_color_darker_gray));
                        break;
                }
            }
        });

        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves a field whose trimmed text has more than
                // two characters, so "Al" is not sent but "Ali" is; setText from the loaders does
                // not trigger it.
                if (!hasFocus && firstNameField.getText().toString().trim().length() > 2) {
                    validateNameOnServer(firstNameField);
                }
            }
        });

        middleNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && middleNameField.getText().toString().trim().length() > 2) {
                    validateNameOnServer(middleNameField);
                }
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && lastNameField.getText().toString().trim().length() > 2) {
                    validateNameOnServer(lastNameField);
                }
            }
        });

        salutationSuffix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher stores its trimmed text and joins the parts with single spaces, so
                // salutation "Mr.", first "Ann" and an empty last name give "Mr. Ann " with a
                // trailing space.
                salutationText = s.toString().trim();
                displayName = salutationText + " " + firstNameText + " " + lastNameText;
                contactName.setText(displayName);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        firstNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstNameText = s.toString().trim();
                displayName = salutationText + " " + firstNameText + " " + lastNameText;
                contactName.setText(displayName);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The card appears only when both first and last name are non-empty; each
                // qualifying edit resets alpha to 0 and fades it to 1 over 300 ms, so the fade
                // restarts on every keystroke, and nothing here hides the card again.
                if (firstNameField.getText().length() > 0 && lastNameField.getText().length() > 0) {
                    sampleUserCard.setVisibility(View.VISIBLE);
                    sampleUserCard.setAlpha(0f);
                    sampleUserCard.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                }
            }
        });

        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastNameText = s.toString().trim();
                displayName = salutationText + " " + firstNameText + " " + middleNameText + " " + lastNameText;
                contactName.setText(displayName);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (firstNameField.getText().length() > 0 && lastNameField.getText().length() > 0) {
                    sampleUserCard.setVisibility(View.VISIBLE);
                    sampleUserCard.setAlpha(0f);
                    sampleUserCard.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only nextButton is registered with this listener.
        if (v == nextButton) {
            // The keyboard is hidden before validation, and validateForm may then move focus to
            // the first failing field.
            AppUtils.hideKeyboard((Activity) context);

            if (validateForm()) {
                // The stored object is read, updated and saved back, so any fields not set here
                // keep the values that were read.
                UserRegistrationData userData = AppUtils.getUserRegistrationData(context);

                // Non-blank salutation text is stored untrimmed; if it is blank, "Mr." is stored
                // when male is checked, otherwise "Miss.", and validateForm has already ensured
                // one radio is checked.
                if (!TextUtils.isEmpty(salutationSuffix.getText().toString().trim()))
                    userData.setDateOfBirth(salutationSuffix.getText().toString());
                else
                    userData.setDateOfBirth(maleRadio.isChecked() ? "Mr." : "Miss.");

                // The gender word comes from maleRadio alone, so "female" is stored whenever
                // maleRadio is unchecked.
                userData.setLastName(maleRadio.isChecked() ? "male" : "female");
                userData.setGender(firstNameField.getText().toString());
                userData.setEmail(middleNameField.getText().toString());
                userData.setMobile(lastNameField.getText().toString());
                userData.setAddress(emailField.getText().toString());
                userData.setAge(2);

                // The data is saved before goToNextPage so that the next page reads the updated
                // values.
                AppUtils.saveUserRegistrationData(context, userData);
                ((ActivityRegistrationNew) context).goToNextPage();
            }
        }
    }

    private boolean validateForm() {
        // -1 means no radio button is checked; the error is shown and the page scrolls back to the
        // top.
        if (genderGroup.getCheckedRadioButtonId() == -1) {
            genderError.setVisibility(View.VISIBLE);
            scrollView.smoothScrollTo(0, 0);
            return false;
        }

        // The emptiness test is trimmed but the length test is not, so "A" fails while a space
        // followed by "A" passes with length 2.
        if (TextUtils.isEmpty(firstNameField.getText().toString().trim()) || firstNameField.getText().toString().length() < 2) {
            firstNameField.setError(context.getResources().getString(R.string.invalid_firstname));
            firstNameField.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(lastNameField.getText().toString().trim()) || lastNameField.getText().toString().length() < 2) {
            lastNameField.setError(context.getResources().getString(R.string.invalid_lastname));
            lastNameField.requestFocus();
            return false;
        }

        // The names are compared after trimming and without regard to case, so first "Lee" and
        // last "lee " are rejected, and the error goes on the last name.
        if (firstNameField.getText().toString().trim().equalsIgnoreCase(lastNameField.getText().toString().trim())) {
            lastNameField.setError(context.getResources().getString(R.string.firstname_lastname_same_error));
            lastNameField.requestFocus();
            return false;
        }

        // Only the first failing check reports, so the field that gets the error and the focus
        // follows the order of these checks.
        if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
            emailField.setError(context.getResources().getString(R.string.error_email));
            emailField.requestFocus();
            return false;
        }

        // The pattern is matched against the untrimmed text, so an address with a trailing space
        // is rejected.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
            emailField.setError(context.getResources().getString(R.string.error_invalid_email));
            emailField.requestFocus();
            return false;
        }

        return true;
    }

    // Asks the server whether the entered name is acceptable and marks the checked field if not
    private void validateNameOnServer(final EditText nameField) {
        // The request is skipped when the activity is gone or finishing or no network is
        // available; the field is then left unmarked.
        if (getActivity() != null && !getActivity().isFinishing() && app.isNetworkAvailable()) {
            // Sent with an empty device id when the preference is missing.
            String deviceId = preferences.getString(getString(R.string.pref_device_id), "");

            // The body is built from the raw field text, and buildNameValidationJson lowercases
            // it.
            Call<StatusResponse2> call = app.getApiService().validateNames(deviceId, "validatename",
                buildNameValidationJson(nameField.getText().toString()), "1.0.6");

            call.enqueue(new Callback<StatusResponse2>() {
                @Override
                public void onResponse(Call<StatusResponse2> call, Response<StatusResponse2> response) {
                    StatusResponse2 statusResponse = response.body();
                    // A field is marked only when the body is present, the HTTP call succeeded and
                    // the result flag is non-empty and not "1"; a missing or empty flag leaves the
                    // field unmarked.
                    if (statusResponse != null && response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(statusResponse.getResultFlag()) && !statusResponse.getResultFlag().equals("1")) {
                        // The field to mark is the nameField passed in, so a later check cannot
                        // redirect the error to another field.
                        if (nameField == firstNameField) {
                            firstNameField.setError(context.getResources().getString(R.string.error_inappropriate_firstname));
                            firstNameField.requestFocus();
                        } else if (nameField == middleNameField) {
                            middleNameField.setError(context.getResources().getString(R.string.error_inappropriate_middlename));
                            middleNameField.requestFocus();
                        } else if (nameField == lastNameField) {
                            lastNameField.setError(context.getResources().getString(R.string.error_inappropriate_lastname));
                            lastNameField.requestFocus();
                        }
                    }
                }

                // Network failures are ignored, so a failed check shows nothing and does not block
                // Next.
                @Override
                public void onFailure(Call<StatusResponse2> call, Throwable t) {}
            });
        }
    }

    /**
     * Builds the request body, for example "Ann" becomes {"name":"ann","type":"name"}.
     */
    private String buildNameValidationJson(String name) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name.toLowerCase());
            object.put("type", "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Has no body, so its call in onViewCreated between listener setup and the profile fill
     * changes nothing.
     */
    private void setupOptionalViews() {
    }
}
