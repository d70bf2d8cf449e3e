/*
 * Runs as an IntentService that sends the profile picture and card details kept in preferences to
 * the server as one multipart request. onHandleIntent marks an upload as pending and calls
 * uploadImage, which builds the parts and enqueues the call. uploadCallback records the outcome in
 * preferences and in the static uploadPending; on success it also stores the returned picture URL
 * and updates the card with id cardId. Retries go through retryUploadLater, which reschedules
 * uploadImage on the main looper, so later attempts run on that thread rather than on the
 * service's worker thread.
 */
package com.lorraren.registration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.PictureResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uploads the profile picture whose path is stored in preferences. Every failed or rejected
 * response triggers another upload after a wait that doubles each time (from 5 seconds up to 15
 * minutes), until the server answers with result flag "1".
 */
public class IntentServiceUserImageUpload extends IntentService {

    /**
     * Static flag readable by other code: true from the moment an intent is handled until a
     * response carries result flag "1".
     */
    public static boolean uploadPending = false;
    private MyApplication application;
    private SharedPreferences prefs;
    /**
     * Sent inside the card JSON; kept in preferences so retries and later runs send the same
     * value.
     */
    private String imageToken;
    /**
     * Kept here so the callback updates the same card the request was built for.
     */
    private String cardId;
    /**
     * Wait in milliseconds before the next attempt: 5 s, 10 s, 20 s and so on up to 640 s, then
     * 900 s from the ninth wait on.
     */
    private long retryDelay = 5000;

    public IntentServiceUserImageUpload(String name) {
        super(name);
    }

    public IntentServiceUserImageUpload() {
        super("IntentServiceUserImageUpload");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before uploadImage because every retry path reads application and prefs.
        application = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        if (!uploadPending) {
            uploadPending = true;
        }

        uploadImage();
    }

    private void uploadImage() {
        // Without a network nothing is sent now, and it is tried again after a wait.
        if (!application.isNetworkAvailable()) {
            retryUploadLater();
        } else {
            // A missing preference reads as an empty string.
            String userImagePath = prefs.getString(getString(R.string.pref_user_image_path), "");
            prefs.getString(getString(R.string.pref_user_fb_image_path), "");
            String parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
            cardId = parentCardId;
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String deviceAppId = prefs.getString(getString(R.string.pref_device_app_id), "");
            String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
            imageToken = prefs.getString(getString(R.string.pref_user_image_personal_token), "");

            // Generated only on the first attempt, as the device id plus the local time in
            // yyyyMMdd_HHmmss form, and saved so later attempts reuse it.
            if (TextUtils.isEmpty(imageToken)) {
                imageToken = deviceId + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                prefs.edit().putString(getString(R.string.pref_user_image_personal_token), imageToken).apply();
            }

            prefs.getBoolean(getString(R.string.pref_is_from_fb_image), false);

            // With no stored image path nothing is sent and no retry is scheduled, so
            // uploadPending stays true.
            if (!TextUtils.isEmpty(userImagePath)) {
                File imageFile = new File(userImagePath);
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The upload name is the ANDROID_ID plus the current Unix time in seconds; ".jpg"
                // is appended below.
                String imgName = android_id + "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString();
                MultipartBody.Part bodyFileImage
                        = MultipartBody.Part.createFormData("picture", imgName + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), imageFile));

                // The stored path's extension including the dot, sent as its own text part:
                // "/sdcard/p/me.png" gives ".png".
                String imagePath = userImagePath.substring(userImagePath.lastIndexOf("."), userImagePath.length());

                Call<PictureResponse> call = application.getApiService().postUserImage(
                        RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId),
                        RequestBody.create(MediaType.parse("text/plain"), "uploadprofilepicture"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson(parentCardId,"")),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                        RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), imagePath),
                        bodyFileImage);
                // Asynchronous: the outcome is handled in uploadCallback, not here.
                call.enqueue(uploadCallback);
            }
        }
    }

    /**
     * An empty parentCardId is sent as an empty cardid; imageToken must already be set, which
     * uploadImage does before calling this.
     */
    private String buildCardJson(String parentCardId,String siblingId) {
        JSONObject jsonCard = new JSONObject();
        try {
            jsonCard.put("cardtype", "personal");
            jsonCard.put("os", "19");
            jsonCard.put("cardid", TextUtils.isEmpty(parentCardId) ? "" : parentCardId);
            jsonCard.put("devicetype", "Android");
            jsonCard.put("imagetoken", imageToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonCard.toString();
    }

    /** Runs uploadImage again after retryDelay, then doubles the wait for the next failure. */
    private void retryUploadLater() {
        // The scheduled attempt uses the current delay, before the doubling below.
        new Handler(Looper.getMainLooper()).postDelayed(this::uploadImage, retryDelay);
        retryDelay = Math.min(retryDelay * 2, 15 * 60 * 1000);
    }

    private final retrofit2.Callback<PictureResponse> uploadCallback = new retrofit2.Callback<PictureResponse>() {
        @Override
        public void onResponse(Call<PictureResponse> call, Response<PictureResponse> response) {
            // A non-2xx status or an empty body counts as a failure and is retried.
            if (response.body() != null && response.isSuccessful()) {
                PictureResponse pictureResponse = response.body();

                // A body without message data is retried before the result flag is read.
                if (pictureResponse.getMessageData() == null) {
                    uploadPending = true;
                    prefs.edit().putBoolean(getString(R.string.pref_is_image_uploaded), false).apply();
                    retryUploadLater();
                } else if (pictureResponse.getResultFlag().equalsIgnoreCase("1")) {
                    uploadPending = false;
                    prefs.edit().putBoolean(getString(R.string.pref_is_image_uploaded), true).apply();
                    prefs.edit().putString(getString(R.string.prefTempProfilePictureUrl), pictureResponse.getMessageData().getPictureUrl()).apply();

                    // The card record is updated only when a parent card id was stored.
                    if (!TextUtils.isEmpty(cardId)) {
                        CardDao.getInstance().updatePictureUrl(pictureResponse.getMessageData().getPictureUrl() , cardId);
                    }
                } else {
                    uploadPending = true;
                    prefs.edit().putBoolean(getString(R.string.pref_is_image_uploaded), false).apply();
                    retryUploadLater();
                }
            } else {
                uploadPending = true;
                prefs.edit().putBoolean(getString(R.string.pref_is_image_uploaded), false).apply();
                retryUploadLater();
            }
        }

        @Override
        public void onFailure(Call<PictureResponse> call, Throwable t) {

            // Network and conversion errors take the same path as rejected responses.
            uploadPending = true;
            prefs.edit().putBoolean(getString(R.string.pref_is_image_uploaded), false).apply();
            retryUploadLater();
        }
    };
}
