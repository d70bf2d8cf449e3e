/*
 * Lets the user replace their saved ID in one of three ways: keep the current one, pick a server
 * suggestion, or type a new one and check it. onCreate fetches suggestions, which set keepAmount
 * and claimAmount and fill a pager of suggestion fragments. Typed input is filtered and counted,
 * then sent for an availability check. Each route to a change goes through showCongratsDialog,
 * which records pendingLorraRen, and then changeLorraRen, whose setCallback opens a success
 * dialog. Only that dialog's OK button writes the new ID to SharedPreferences, broadcasts, starts
 * a service and opens MainActivity.
 */
package com.lorraren.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.FragmentTabAdapter;
import com.lorraren.listeners.LorraRenSelectListener;
import com.lorraren.notifications.GetLatestCardByLmd;
import com.lorraren.pojo.LorraRenAvailabilityResponse;
import com.lorraren.pojo.OptionItem;
import com.lorraren.pojo.MessageStatusResponse;
import com.lorraren.pojo.SuggestedAmountResponse;
import com.lorraren.social.SuggestionFragment;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNewChangeLorraren extends AppCompatActivity {

    private MyApplication app;
    private Context context;
    /**
     * Assigned in bindViews, which onCreate runs before loadSuggestions, so the device values that
     * loadSuggestions reads from it are available.
     */
    private SharedPreferences prefs;

    private ViewPager viewPager;
    private CircleIndicator pageIndicator;
    private TextView suggestionLabel;
    private TextView messageText;
    private TextView availableText;
    private TextView noSuggestionText;
    private RelativeLayout pagerContainer;
    private ImageView expandArrow;
    private TextView checkButton;
    private TextView availableStatus;
    private TextView takenStatus;
    private TextView charCountText;
    private EditText lorraRenInput;

    /**
     * One field serves all three requests, and each new request replaces it. dismissProgress and
     * the callbacks therefore act on whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    private Dialog congratsDialog;

    /**
     * Replaced as a whole by a successful suggestion response that holds at least one item.
     * Otherwise it stays empty, and showSuggestionPager then shows the empty-state text.
     */
    private List<SuggestedAmountResponse.LorraRenAmount> suggestions = new ArrayList<>();
    /**
     * Starts false, so the first tap on the suggestion header shows the pager; each later tap
     * flips it.
     */
    private boolean suggestionsExpanded;

    /**
     * Copied into messageText after every suggestion response or failure. It stays empty unless a
     * response with suggestions set it.
     */
    private String suggestionMessage = "";
    /**
     * Amounts sent with a change request until the suggestion response overwrites them. keepAmount
     * goes with keeping the saved ID, and claimAmount with an ID that was typed and checked.
     */
    private String keepAmount = "2500";
    private String claimAmount = "2500";

    /**
     * Set by showSuggestion: first to the first item of group 1 when the pager is built, then to
     * each tapped item. The claim-grid button does nothing while it is null.
     */
    private OptionItem selectedSuggestion;
    /**
     * The option last shown in the confirmation dialog. The success dialog saves its title as the
     * new ID.
     */
    private OptionItem pendingLorraRen;
    /**
     * Kept so the loading dialog's Cancel button can cancel the suggestion request.
     */
    private Call<SuggestedAmountResponse> suggestCall = null;

    /**
     * Held as fields so updateFragmentSelections can push a selection to all four, including
     * groups whose page was left out of the pager because the group was empty.
     */
    private SuggestionFragment group1Fragment;
    private SuggestionFragment group2Fragment;
    private SuggestionFragment group3Fragment;
    private SuggestionFragment group4Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the soft keyboard from opening by itself when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_new_change_lorraren);
        app = (MyApplication) getApplicationContext();
        context = this;

        // Order matters: bindViews sets prefs and the views that loadSuggestions and its callback
        // use, and setupEditorAction needs lorraRenInput from bindViews.
        setupToolbar();
        bindViews();
        setupEditorAction();
        loadSuggestions();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_getsharkid);
        toolbar.setTitle(getString(R.string.text_change_my_lorraren));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void bindViews() {
        viewPager = findViewById(R.id.viewpager_grabsharkid);
        pageIndicator = findViewById(R.id.pageindicators_grabsharkid);
        suggestionLabel = findViewById(R.id.textViewSuggest);
        messageText = findViewById(R.id.textview_message);
        availableText = findViewById(R.id.available_first_lorraren);
        noSuggestionText = findViewById(R.id.textview_no_suggestion_available);
        pagerContainer = findViewById(R.id.relative_pager);

        LinearLayout suggestionHeader = findViewById(R.id.linear_suggestion);
        expandArrow = findViewById(R.id.imageview_suggest);
        checkButton = findViewById(R.id.textview_check_available);

        TextView keepButton = findViewById(R.id.textview_keep_exisitng);
        TextView claimGridButton = findViewById(R.id.textview_claim_grid);
        availableStatus = findViewById(R.id.textview_claim_edit_text);
        takenStatus = findViewById(R.id.textview_lorraren_taken);

        charCountText = findViewById(R.id.tv_lorraren_count);
        TextView currentLorraRenView = findViewById(R.id.textview_current_lorraren);

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        lorraRenInput = findViewById(R.id.edittext_grabsharkid);
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        // Filters run in array order. The character filter first rejects any insertion that holds
        // a disallowed character, then the length filter caps the field at 10, the top of the 6 to
        // 10 range checked later.
        lorraRenInput.setFilters(new InputFilter[]{ lorraRenFilter, new InputFilter.LengthFilter(10) });

        lorraRenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every change. For example, typing a sixth character shows "6" and
                // makes the check button appear.
                int length = s.toString().length();
                charCountText.setText("" + length);

                if (length == 0) {
                    AppUtils.hideKeyboard(ActivityNewChangeLorraren.this);
                }

                // Any edit hides the result of the last availability check, so a shown "available"
                // always refers to the text that was actually checked.
                availableStatus.setVisibility(View.INVISIBLE);
                takenStatus.setVisibility(View.INVISIBLE);

                // The check button is offered only for 6 to 10 characters, the same range
                // submitTypedLorraRen enforces. The count turns green inside it and red outside it,
                // including at 0.
                if (length > 5 && length < 11) {
                    checkButton.setVisibility(View.VISIBLE);
                    checkButton.setText("Check Availability");
                    charCountText.setTextColor(Color.parseColor("#004d00"));
                } else {
                    checkButton.setVisibility(View.INVISIBLE);
                    charCountText.setTextColor(Color.RED);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (!s.toString().equals(input)) {
                    lorraRenInput.setText(input);
                    lorraRenInput.setSelection(input.length());
                }
            }
        });

        suggestionHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionsExpanded = !suggestionsExpanded;
                if (suggestionsExpanded) {
                    viewPager.setVisibility(View.VISIBLE);
                    pagerContainer.setVisibility(View.VISIBLE);
                    expandArrow.setRotation(90);
                } else {
                    viewPager.setVisibility(View.GONE);
                    pagerContainer.setVisibility(View.GONE);
                    expandArrow.setRotation(0);
                }
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is tested here. The button is visible only for 6 to 10
                // characters, but the length is not rechecked the way submitTypedLorraRen rechecks
                // it.
                if (!TextUtils.isEmpty(lorraRenInput.getText().toString())) {
                    OptionItem option = new OptionItem();
                    option.setSubtitle(claimAmount);
                    option.setTitle(lorraRenInput.getText().toString());
                    checkAvailability(option);
                }
            }
        });

        claimGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isNetworkAvailable()) {
                    // With no suggestion selected, for example after the suggestion request
                    // failed, the tap does nothing.
                    if (selectedSuggestion != null) {
                        showCongratsDialog(selectedSuggestion);
                    }
                } else {
                    app.showNoConnectionDialog(context);
                }
            }
        });

        availableStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isNetworkAvailable()) {
                    // This view is visible only after a check reports the text as available, and
                    // any edit hides it again, so the text sent here is the one that was checked,
                    // paired with claimAmount.
                    if (!TextUtils.isEmpty(lorraRenInput.getText().toString())) {
                        OptionItem option = new OptionItem();
                        option.setSubtitle(claimAmount);
                        option.setTitle(lorraRenInput.getText().toString());
                        showCongratsDialog(option);
                    }
                } else {
                    app.showNoConnectionDialog(context);
                }
            }
        });

        keepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isNetworkAvailable()) {
                    // Reads the saved ID; if none is stored, the button does nothing.
                    String savedLorraRen = prefs.getString(getString(R.string.pref_my_shark_id), "");
                    if (!TextUtils.isEmpty(savedLorraRen)) {
                        OptionItem option = new OptionItem();
                        option.setTitle(savedLorraRen);
                        option.setSubtitle(keepAmount);
                        showCongratsDialog(option);
                    }
                } else {
                    app.showNoConnectionDialog(context);
                }
            }
        });

        // Shows the saved ID with a "~" prefix, or just "~" when nothing is saved.
        currentLorraRenView.setText("~" + prefs.getString(getString(R.string.pref_my_shark_id), ""));
    }

    private void setupEditorAction() {
        lorraRenInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs after the check starts.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitTypedLorraRen();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so back leaves them too instead of returning to the previous screen.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // Clearing context is the signal the callbacks check, so a response arriving after
        // destruction returns before touching views.
        context = null;
        super.onDestroy();
    }

    private void loadSuggestions() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancel stops the request, closes the dialog and finishes this screen, so the user
            // can leave while the request is still pending.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (suggestCall != null) {
                        suggestCall.cancel();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                }
            });

            // Shown before enqueue so it covers the whole request; suggestCallback dismisses it on
            // both response and failure.
            progressDialog.show();

            // Device id, app id and token come from SharedPreferences and default to empty strings
            // when missing.
            suggestCall = app.getApiService().getSpecialLorraRen(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getsuggestsharkidspecial",
                    buildSuggestionBody(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            );

            suggestCall.enqueue(suggestCallback);
        } else {
            app.showNoConnectionDialog(this);
        }
    }

    /**
     * Always yields {"data":""}; a JSONException is only logged, and the body built so far is
     * still returned.
     */
    private String buildSuggestionBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showSuggestionMessage() {
        messageText.setText(suggestionMessage);
    }

    private void showSuggestionPager() {
        // Builds the pager only when there is at least one suggestion; otherwise only the
        // empty-state text is shown.
        if (suggestions != null && suggestions.size() > 0) {
            noSuggestionText.setVisibility(View.GONE);
            List<Fragment> fragments = createSuggestionFragments(suggestions);
            FragmentTabAdapter pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
            // Bound after setAdapter, so the indicator is attached to a pager that already holds
            // these fragments.
            pageIndicator.setViewPager(viewPager);
        } else {
            noSuggestionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the server returns no usable suggestions: it hides the suggestion label, the
     * available line and the pager, and shows the empty-state text.
     */
    private void showNoSuggestions() {
        suggestionLabel.setVisibility(View.GONE);
        availableText.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.GONE);
        pagerContainer.setVisibility(View.GONE);
        noSuggestionText.setVisibility(View.VISIBLE);
    }

    private void showAvailableMessage(String lorraRen) {
        // Wrapped in HTML so AppUtils.fromHtml can color the ID. For example, "abc123" shows as
        // "abc123 is available." with only abc123 colored.
        String line = "<font color='#1B75BB'>" + lorraRen + "</font> is available.";
        availableText.setText(AppUtils.fromHtml(line));
    }

    private List<Fragment> createSuggestionFragments(List<SuggestedAmountResponse.LorraRenAmount> amounts) {
        // AppUtils.chunkItems splits the amounts into four groups, one per pager page; a group
        // that comes back empty gets no page below.
        List<OptionItem> group1 = AppUtils.chunkItems(amounts, 1);
        List<OptionItem> group2 = AppUtils.chunkItems(amounts, 2);
        List<OptionItem> group3 = AppUtils.chunkItems(amounts, 3);
        List<OptionItem> group4 = AppUtils.chunkItems(amounts, 4);

        // Preselects the first item of group 1, so the label, the available line and the
        // claim-grid button have a value as soon as the pager appears.
        showSuggestion(group1.get(0));

        List<Fragment> fragments = new ArrayList<>();
        group1Fragment = new SuggestionFragment(group1, selectListener);
        group2Fragment = new SuggestionFragment(group2, selectListener);
        group3Fragment = new SuggestionFragment(group3, selectListener);
        group4Fragment = new SuggestionFragment(group4, selectListener);

        if (group1.size() > 0) {
            fragments.add(group1Fragment);
        }
        if (group2.size() > 0) {
            fragments.add(group2Fragment);
        }
        if (group3.size() > 0) {
            fragments.add(group3Fragment);
        }
        if (group4.size() > 0) {
            fragments.add(group4Fragment);
        }
        return fragments;
    }

    /**
     * Sends one selection to all four pages so each can mark it. The fragments already exist,
     * because selections only come from pages built in createSuggestionFragments.
     */
    private void updateFragmentSelections(OptionItem selected) {
        group1Fragment.selectSuggestion(selected);
        group2Fragment.selectSuggestion(selected);
        group3Fragment.selectSuggestion(selected);
        group4Fragment.selectSuggestion(selected);
    }

    /**
     * Updates the label and the available line, and records the option the claim-grid button will
     * confirm.
     */
    private void showSuggestion(OptionItem option) {
        suggestionLabel.setText("~" + option.getTitle());
        suggestionLabel.setVisibility(View.VISIBLE);
        showAvailableMessage(option.getTitle());
        selectedSuggestion = option;
    }

    private void submitTypedLorraRen() {
        String typed = lorraRenInput.getText().toString().trim();
        // Valid lengths are 6 to 10 characters. For example, 5 characters shows the error toast,
        // while 6 starts the availability check.
        if (!typed.isEmpty() && typed.length() > 5 && typed.length() < 11) {
            OptionItem option = new OptionItem();
            option.setSubtitle(claimAmount);
            option.setTitle(lorraRenInput.getText().toString());
            checkAvailability(option);
        } else {
            AppUtils.showToast(context, getString(R.string.error_valid_lorraren));
        }
    }

    /**
     * Only the option's title goes into the request body; checkCallback dismisses the dialog and
     * sets the result through setAvailabilityState.
     */
    private void checkAvailability(OptionItem option) {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_requesting_grabsharkid));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().postClaim(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "checkuniqueid",
                    buildCheckBody(option.getTitle()),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(checkCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Serializes to {"lorraren":"<typed id>"}.
     */
    private String buildCheckBody(String lorraRen) {
        JSONObject body = new JSONObject();
        try {
            body.put("lorraren", lorraRen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * When available, shows the tappable status and relabels the button. Otherwise shows the taken
     * status, resets the label and hides the keyboard. checkCallback passes false for every
     * outcome except an explicit availability, so errors also show as taken.
     */
    private void setAvailabilityState(boolean available) {
        if (available) {
            availableStatus.setVisibility(View.VISIBLE);
            takenStatus.setVisibility(View.INVISIBLE);
            checkButton.setText("Available");
        } else {
            takenStatus.setVisibility(View.VISIBLE);
            availableStatus.setVisibility(View.INVISIBLE);
            checkButton.setText("Check Availability");
            AppUtils.hideKeyboard(this);
        }
    }

    private void showCongratsDialog(final OptionItem option) {
        // Recorded before the dialog opens so that, after a successful change, the success dialog
        // knows which ID to save.
        pendingLorraRen = option;
        // A new dialog is created on each call; the field holds the latest one so its button
        // handlers can cancel it.
        congratsDialog = new Dialog(context);
        congratsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        congratsDialog.setContentView(R.layout.dialog_congratulations);
        congratsDialog.setCancelable(false);
        congratsDialog.setCanceledOnTouchOutside(false);

        TextView messageView = (TextView) congratsDialog.findViewById(R.id.txtcongro);
        TextView cancelView = (TextView) congratsDialog.findViewById(R.id.txt_verify_edit);
        TextView okView = (TextView) congratsDialog.findViewById(R.id.txt_verify_ok);

        messageView.setText(AppUtils.fromHtml(
                "Your global ID to share all your personal or professional contact coordinates is <font color='#56af37'>~" +
                        option.getTitle() + "</font>."));

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                congratsDialog.cancel();
            }
        });

        // Only OK sends the change request. Cancel just closes the dialog and leaves
        // pendingLorraRen set.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                congratsDialog.cancel();
                changeLorraRen(option);
            }
        });

        congratsDialog.show();
    }

    /**
     * Sends the option's title and its subtitle as the amount. setCallback shows the success
     * dialog or a toast, then closes this progress dialog.
     */
    private void changeLorraRen(final OptionItem option) {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_changing_lorraren));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().setLorraren(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "setsharkid",
                    buildChangeBody(option),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            ).enqueue(setCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Both values are sent as strings, for example {"lorraren":"abc123","amount":"2500"}.
     */
    private String buildChangeBody(OptionItem option) {
        JSONObject body = new JSONObject();
        try {
            body.put("lorraren", option.getTitle());
            body.put("amount", option.getSubtitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Not cancelable, so its OK button is the only way to close it, and that tap is what applies
     * the change locally.
     */
    private void showSetSuccessDialog(String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_lorraren_msg);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView messageView = (TextView) dialog.findViewById(R.id.txtcongro);
        TextView okView = (TextView) dialog.findViewById(R.id.txt_verify_ok);
        TextView hiddenView = (TextView) dialog.findViewById(R.id.view);

        // This layout view is hidden, leaving only the server message and the OK button.
        hiddenView.setVisibility(View.GONE);
        messageView.setText(message);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The new ID is saved only after the user taps OK, not when the server replies. It
                // comes from pendingLorraRen, the option last passed to showCongratsDialog.
                prefs.edit().putString(getString(R.string.pref_my_shark_id), pendingLorraRen.getTitle()).apply();
                prefs.edit().putBoolean(getString(R.string.pref_is_lorraren_claim), true).apply();

                // After saving, notifies other screens through the app's broadcast manager, starts
                // GetLatestCardByLmd, and replaces this screen with MainActivity.
                Intent imageIntent = new Intent(getString(R.string.broadcastEditPersonalDone));
                ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(imageIntent);

                startService(new Intent(getApplicationContext(), GetLatestCardByLmd.class));

                Intent mainIntent = new Intent(ActivityNewChangeLorraren.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        dialog.show();
    }

    private final Callback<SuggestedAmountResponse> suggestCallback = new Callback<SuggestedAmountResponse>() {
        @Override
        public void onResponse(Call<SuggestedAmountResponse> call, Response<SuggestedAmountResponse> response) {
            // The early return skips dismissProgress too, which is harmless because this only
            // happens after the activity is gone.
            if (context == null) {
                return;
            }
            SuggestedAmountResponse body = response.body();
            if (response.isSuccessful() && body != null) {
                // Only a result flag of "1" with a non-empty list replaces the amounts and
                // suggestions. For example, flag "1" with an empty list calls showNoSuggestions,
                // and both amounts stay at 2500.
                if (!TextUtils.isEmpty(body.getResultFlag()) && body.getResultFlag().equals("1")) {
                    if (body.getData() != null && body.getData().getSuggestions() != null
                            && body.getData().getSuggestions().size() > 0) {
                        keepAmount = body.getData().getKeepAmount();
                        claimAmount = body.getData().getClaimAmount();
                        suggestions = body.getData().getSuggestions();
                        suggestionMessage = body.getData().getMessage();
                        showSuggestionPager();
                    } else {
                        showNoSuggestions();
                    }
                } else {
                    // With another flag, a server message leads to the empty-state layout rather
                    // than a toast, and a missing message leads to a generic toast.
                    // suggestionMessage is not updated on this path.
                    if (body.getData() != null) {
                        if (!TextUtils.isEmpty(body.getData().getMessage())) {
                            showNoSuggestions();
                        } else {
                            AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
                    }
                }
            }
            // Runs for every delivered response, including unsuccessful HTTP replies, which
            // otherwise change nothing on screen.
            dismissProgress();
            showSuggestionMessage();
        }

        @Override
        public void onFailure(Call<SuggestedAmountResponse> call, Throwable t) {
            dismissProgress();
            showSuggestionMessage();
        }
    };

    /**
     * Suggestion fragments report taps here. The selection is first mirrored across all pages and
     * then shown in the header.
     */
    private final LorraRenSelectListener selectListener = new LorraRenSelectListener() {
        @Override
        public void onOptionSelected(OptionItem selectedOption) {
            updateFragmentSelections(selectedOption);
            showSuggestion(selectedOption);
        }
    };

    private final Callback<LorraRenAvailabilityResponse> checkCallback = new Callback<LorraRenAvailabilityResponse>() {
        @Override
        public void onResponse(Call<LorraRenAvailabilityResponse> call, Response<LorraRenAvailabilityResponse> response) {
            if (context == null) {
                return;
            }
            dismissProgress();
            LorraRenAvailabilityResponse body = response.body();
            // Only a flag of "1" with message data reporting available reaches
            // setAvailabilityState(true); every other branch shows the ID as taken.
            if (response.isSuccessful() && body != null) {
                if (!TextUtils.isEmpty(body.getResultFlag()) && body.getResultFlag().equals("1")) {
                    if (body.getMessageData() != null) {
                        if (body.getMessageData().isAvailable()) {
                            setAvailabilityState(true);
                        } else {
                            setAvailabilityState(false);
                        }
                    } else {
                        setAvailabilityState(false);
                    }
                } else {
                    setAvailabilityState(false);
                }
            } else {
                setAvailabilityState(false);
            }
        }

        @Override
        public void onFailure(Call<LorraRenAvailabilityResponse> call, Throwable t) {
            dismissProgress();
            setAvailabilityState(false);
        }
    };

    private final InputFilter lorraRenFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Allows letters, digits and @ # $ & * + - : /. Returning null accepts the insertion
            // unchanged, and "" drops all of it. For example, pasting "ab c" inserts nothing
            // because the space is not allowed.
            String allowed = "^[a-zA-Z0-9@#$&*+\\-:/]*$";
            if (source.toString().matches(allowed)) {
                return null;
            }
            return "";
        }
    };

    /**
     * On flag "1" with data, shows the server message in the success dialog. Otherwise shows the
     * server's message as a toast when present, or a generic one.
     */
    private final Callback<MessageStatusResponse> setCallback = new Callback<MessageStatusResponse>() {
        @Override
        public void onResponse(Call<MessageStatusResponse> call, Response<MessageStatusResponse> response) {
            if (context == null) {
                return;
            }
            MessageStatusResponse body = response.body();
            if (response.isSuccessful() && body != null) {
                if (!TextUtils.isEmpty(body.getResultFlag()) && body.getResultFlag().equals("1")) {
                    if (body.getData() != null) {
                        showSetSuccessDialog(body.getData().getMessage());
                    }
                } else {
                    if (body.getData() != null) {
                        if (!TextUtils.isEmpty(body.getData().getMessage())) {
                            AppUtils.showToast(ActivityNewChangeLorraren.this, body.getData().getMessage());
                        } else {
                            AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
                        }
                    } else {
                        AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
            }
            // Dismissed after the outcome dialog or toast is shown. Checking isShowing keeps a
            // second dismiss from running if the dialog is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(Call<MessageStatusResponse> call, Throwable t) {
            progressDialog.dismiss();
            AppUtils.showToast(ActivityNewChangeLorraren.this, getString(R.string.message_something_wrong));
        }
    };
}
