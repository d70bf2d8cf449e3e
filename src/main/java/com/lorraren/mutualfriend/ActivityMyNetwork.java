/*
 * Shows how large the user's network is at three levels, using counts cached in SharedPreferences
 * and refreshing them from the server once per launch. onCreate must call initViews first, because
 * it opens prefs and loads the profile picture, and both fetchNetworkCount and updateCounts read
 * prefs. updateCounts shows the cached values at once. The Retrofit callback stores any new
 * counts, calls updateCounts again on the UI thread and sends an "ACTION_NETWORK_COUNT" broadcast.
 * The activity finishes with result code 1 when the contact row is tapped and 0 when Up is
 * pressed.
 */
package com.lorraren.mutualfriend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.LevelResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMyNetwork extends AppCompatActivity {

    private MyApplication app;
    private TextView friendsCountView;
    private TextView firstLevelView;
    private TextView secondLevelView;
    private ImageView profileImage;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_network);
        // Clears the window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        // The cast requires the application class to be MyApplication; fetchNetworkCount uses it
        // for the network check, the API service and the broadcast manager.
        app = (MyApplication) getApplicationContext();

        initViews();
        // Runs after initViews because the request reads device id, app id and token from prefs.
        fetchNetworkCount();
        setupToolbar();
        // Shows the cached counts straight away; the network callback calls this again when fresh
        // values are saved.
        updateCounts();
    }

    /**
     * Initialize view components
     */
    private void initViews() {
        friendsCountView = findViewById(R.id.textview_lorraren_friends);
        firstLevelView = findViewById(R.id.textview_first_level);
        secondLevelView = findViewById(R.id.textview_second_level);

        LinearLayout linearLayout = findViewById(R.id.linear_lorraren_contact);
        profileImage = findViewById(R.id.imageview_header_userprofile);

        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        loadProfilePicture();

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 tells the caller that the contact row was chosen; the Up button
                // returns 0 instead.
                setResult(1);
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /**
     * Update the network count texts
     */
    private void updateCounts() {
        // A level that was never stored falls back to "0", so the text reads "0 " followed by the
        // friends label.
        friendsCountView.setText(prefs.getString(getString(R.string.pref_zero_level), "0") + " " + getString(R.string.my_friends));
        firstLevelView.setText(prefs.getString(getString(R.string.pref_first_level), "0") + " " + getString(R.string.my_friends));
        secondLevelView.setText(prefs.getString(getString(R.string.pref_second_level), "0") + " " + getString(R.string.my_friends));
    }

    /**
     * Load the profile picture
     */
    private void loadProfilePicture() {
        // A missing or empty picture value goes to the else branch and shows the bundled default
        // photo.
        if (!TextUtils.isEmpty(prefs.getString(getString(R.string.prefPictureUrl), ""))) {
            String profile_pic_url;
            // A value starting with "http" is used as a full URL; any other value is treated as a
            // file name and appended to a fixed base path.
            if (prefs.getString(getString(R.string.prefPictureUrl), "").startsWith("http")) {
                profile_pic_url = prefs.getString(getString(R.string.prefPictureUrl), "");
            }
            else {
                profile_pic_url = "https://profiles.example/assets/dp/" + prefs.getString(getString(R.string.prefPictureUrl), "");
            }

            // The default photo is both the placeholder while loading and the fallback on error;
            // DATA caches the downloaded source data on disk, and circleCrop makes the image
            // round.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo)
                    .centerCrop()
                    .circleCrop();

            Glide.with(this).load(profile_pic_url)
                    .apply(options)
                    .into(profileImage);
        }
        else {
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_photo));
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_photo));
        }
    }

    /**
     * Setup the toolbar including title and homeup button
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar_block_list);
        toolbar.setTitle(getString(R.string.my_network));
        toolbar.setTitleTextColor(ContextCompat.getColor(ActivityMyNetwork.this, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(0);
            finish();   // close this activity and return to the previous activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * API to fetch Network count
     */
    private void fetchNetworkCount() {
        // When offline, no request is made and the cached counts stay on screen.
        if (app.isNetworkAvailable() && prefs != null) {
            // Sends device id, app id, the action name, the JSON body, a fixed client version
            // string and the device token; any pref that is missing is sent as "".
            app.getApiService().getMyNetworkCount(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmynetworkcount",
                    buildRequestData(),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(networkCallback);
        }
    }

    /**
     * Get data object for request
     * @return String
     */
    private String buildRequestData() {
        JSONObject headObj = new JSONObject();
        try {
            // The request body is the object {"data":""}; if put fails, the error is only logged
            // and "{}" is sent.
            headObj.put("data", "");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return headObj.toString();
    }

    /**
     * Callback for network count
     */
    private final Callback<LevelResponse> networkCallback = new Callback<LevelResponse>() {
        @Override
        public void onResponse(Call<LevelResponse> call, Response<LevelResponse> response) {
            final LevelResponse levelResponse = response.body();

            // Non-2xx responses and empty bodies are ignored, so the cached counts remain.
            if (response.isSuccessful() && levelResponse != null) {
                // Prefs are written on a worker thread; the view update is posted back with
                // runOnUiThread because views may only be touched on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The response counts as a success only when resultFlag is exactly "1" and
                        // message data is present.
                        if (!TextUtils.isEmpty(levelResponse.getResultFlag()) && levelResponse.getResultFlag().equals("1") &&
                                levelResponse.getMessageData() != null) {
                            String zeroLevel = levelResponse.getMessageData().getZeroLevel();
                            String firstLevel = levelResponse.getMessageData().getFirstLevel();
                            String secondLevel = levelResponse.getMessageData().getSecondLevel();

                            // Empty values do not overwrite stored ones, so a partial response
                            // updates only the levels it carries.
                            if (!TextUtils.isEmpty(zeroLevel)) {
                                prefs.edit().putString(getString(R.string.pref_zero_level), zeroLevel).apply();
                            }
                            if (!TextUtils.isEmpty(firstLevel)) {
                                prefs.edit().putString(getString(R.string.pref_first_level), firstLevel).apply();
                            }
                            if (!TextUtils.isEmpty(secondLevel)) {
                                prefs.edit().putString(getString(R.string.pref_second_level), secondLevel).apply();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateCounts();
                                }
                            });

                            // Notify listeners that the network counts changed
                            Intent networkIntent = new Intent("ACTION_NETWORK_COUNT");
                            ((MyApplication) (getApplicationContext())).getBroadcastManager().sendBroadcast(networkIntent);
                        }
                    }
                }).start();
            }
        }

        // On failure nothing changes and the cached counts stay on screen.
        @Override
        public void onFailure(Call<LevelResponse> call, Throwable throwable) {
            // Nothing to do
        }
    };
}
