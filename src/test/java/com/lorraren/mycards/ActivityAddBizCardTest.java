package com.lorraren.mycards;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.ActivityEmailVerificationCards;
import com.lorraren.pojo.Card;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddBizCardTest extends ServerBackedTest {

    /** The user as sign-up leaves them (pbiz), with the verified main number a business card starts from. */
    private static Context signedUp() {
        Context context = RuntimeEnvironment.getApplication();
        store.table("users").put("+919800000002", record("appid", "app-biz", "number", "+919800000002", "parentcardid", "pbiz"));
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_app_id), "app-biz")
                .putString(context.getString(R.string.pref_my_card_id), "pbiz").apply();
        ContentValues number = new ContentValues();
        number.put("cardid", "pbiz");
        number.put("number", "+919800000002");
        number.put("numbertyoe", "main");
        number.put("isverified", "true");
        number.put("isprimary", "true");
        MyApplication.getDatabase().db.insert("numbers", null, number);
        return context;
    }

    /** Fills a new business card for the company, confirms its preview and answers what the server keeps. */
    private static JsonObject makeCard(Context context, Intent intent, String company) throws Exception {
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_bizcard_companyname)).setText(company);
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Engineer");
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        // The preview's confirmation.
        ((MyApplication) context).getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastCallWSPersonalBiz)));
        waitFor(activity::isFinishing);

        JsonObject card = null;
        for (JsonObject stored : store.records("cards"))
            card = stored.has("companyname") && company.replaceAll("\\s+", " ").equals(stored.get("companyname").getAsString()) ? stored : card;
        return card;
    }

    @Test
    public void aConfirmedBusinessCardIsKeptOnTheServerAndAsTheUsersCard() throws Exception {
        Context context = signedUp();
        JsonObject card = makeCard(context, new Intent(context, ActivityAddBizCard.class).putExtra("isverifiedemail", false), "Acme  Tools");

        assertEquals("pbiz", card.get("parentcardid").getAsString());
        assertEquals("personalbiz", card.get("cardtype").getAsString());
        assertEquals(1, card.getAsJsonArray("cardnumbers").size());
        assertEquals(1, DatabaseUtils.longForQuery(MyApplication.getDatabase().db,
                "select count(*) from card where cardid=? and ismycard='true'", new String[]{card.get("cardid").getAsString()}));
    }

    @Test
    public void aCompanyEmailVerifiedByCodeGoesOnTheBusinessCardAsVerified() throws Exception {
        Context context = signedUp();
        ActivityEmailVerificationCards verify = Robolectric.buildActivity(ActivityEmailVerificationCards.class).setup().get();
        ((EditText) verify.findViewById(R.id.edittext_emilotp_email_new)).setText("Asha@Widgets.in");
        verify.findViewById(R.id.button_emailotp_next_new).performClick();
        waitFor(() -> verify.findViewById(R.id.layout_emilotp_otp).getVisibility() == View.VISIBLE);
        String code = null;
        for (JsonObject otp : store.records("otps"))
            code = "asha@widgets.in".equals(otp.get("otpagainst").getAsString()) ? otp.get("otp").getAsString() : code;
        int[] boxes = {R.id.edittext_verifyotp_one, R.id.edittext_verifyotp_two, R.id.edittext_verifyotp_three, R.id.edittext_verifyotp_four};
        for (int i = 0; i < 4; i++)
            ((EditText) verify.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        verify.findViewById(R.id.button_emilotp_verify).performClick();
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);

        JsonObject card = makeCard(context, shadowOf(verify).getNextStartedActivity(), "Widgets");
        JsonObject email = card.getAsJsonArray("cardemails").get(0).getAsJsonObject();
        assertEquals("asha@widgets.in", email.get("email").getAsString());
        assertTrue(email.get("isverified").getAsBoolean());
    }

    @Test
    public void anEditedBusinessCardIsSavedWithItsStoredAddress() throws Exception {
        ActivityAddBizCard activity = editing(", address:[{pincode:'411038', area:Kothrud, city:Pune, state:Maharashtra, country:India, type:work}]").get();
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Manager");
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        ActivityCardDetail preview = Robolectric.buildActivity(ActivityCardDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> preview.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        preview.findViewById(R.id.btnPreviewPublish).performClick();
        waitFor(activity::isFinishing);

        assertEquals("Manager", store.table("cards").get("B1").get("designation").getAsString());
        assertEquals("411038", store.table("cards").get("B1").getAsJsonArray("address").get(0).getAsJsonObject().get("pincode").getAsString());
    }

    @Test
    public void aPlaceStoredInTwoSpellingsIsFoundOnceForItsPincode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] place : new String[][]{{"K1", "Kothrud", "Pune"}, {"K2", "kothrud", "pune"}}) {
            JsonObject card = record("cardid", place[0], "parentcardid", place[0]);
            JsonArray address = new JsonArray();
            address.add(record("pincode", "411038", "area", place[1], "city", place[2], "state", "Maharashtra"));
            card.add("address", address);
            store.table("cards").put(place[0], card);
        }
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class,
                new Intent(context, ActivityAddBizCard.class).putExtra("isverifiedemail", false)).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerview_pincode);
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editTextCityState).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pincode = dialog.findViewById(R.id.editTextDialogUserInput);
        pincode.setText("41103");
        pincode.setText("411038");
        waitFor(() -> !dialog.isShowing());

        assertTrue(activity.addresses.get(0).isVerified());
        assertEquals("Kothrud", activity.addresses.get(0).getArea());
    }

    @Test
    public void discardingAnEditJustLeaves() {
        Context context = RuntimeEnvironment.getApplication();
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:B2, parentcardid:pedit, cardtype:personalbiz, ismycard:true, visibility:true}", Card.class));
        Intent intent = new Intent(context, ActivityAddBizCard.class).putExtra("key_is_edit", true).putExtra("CardId", "B2");
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class, intent).setup().get();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The edit screen of the user's business card B1, kept on the server and on the device with the given fields. */
    private static ActivityController<ActivityAddBizCard> editing(String fields) {
        Context context = RuntimeEnvironment.getApplication();
        store.table("users").put("+919800000003", record("appid", "app-edit", "number", "+919800000003", "parentcardid", "pedit"));
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_device_app_id), "app-edit").apply();
        store.table("cards").put("B1", record("cardid", "B1", "parentcardid", "pedit", "cardtype", "personalbiz", "companyname", "Acme"));
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{cardid:B1, parentcardid:pedit, cardtype:personalbiz, ismycard:true,"
                + " companyname:Acme, designation:Engineer, visibility:true, cardemails:[{email:'asha@acme.in', type:work, isverified:true}]"
                + fields + "}", Card.class));
        return Robolectric.buildActivity(ActivityAddBizCard.class, new Intent(context, ActivityAddBizCard.class)
                .putExtra("key_is_edit", true).putExtra("CardId", "B1")).setup();
    }

    /** Sends the form to its preview and confirms it there. */
    private static void save(ActivityAddBizCard activity) {
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        confirm(activity);
    }

    /** The preview's confirmation. */
    private static void confirm(ActivityAddBizCard activity) {
        ((MyApplication) activity.getApplication()).getBroadcastManager().sendBroadcast(new Intent(activity.getString(R.string.broadcastCallWSPersonalBiz)));
    }

    /** Picks the file from the gallery through the picker the view opens. */
    private static void pick(ActivityAddBizCard activity, int view, File picture) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Picks a JPEG as the card's photo and takes it as the cropper gives it. */
    private static void pickPhoto(ActivityAddBizCard activity) throws Exception {
        File picture = new File(activity.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        pick(activity, R.id.imageview_userinfo_pic, picture);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        ActivityImageCropping cropper = Robolectric.buildActivity(ActivityImageCropping.class, crop).setup().get();
        cropper.findViewById(R.id.imageview_image_cropping_yes).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void aNewBusinessCardIsKeptWithThePhotoPickedForIt() throws Exception {
        Context context = signedUp();
        ActivityAddBizCard activity = Robolectric.buildActivity(ActivityAddBizCard.class,
                new Intent(context, ActivityAddBizCard.class).putExtra("isverifiedemail", false)).setup().get();
        pickPhoto(activity);
        ((EditText) activity.findViewById(R.id.edittext_bizcard_companyname)).setText("Lens Works");
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Engineer");
        save(activity);
        waitFor(activity::isFinishing);

        JsonObject card = null;
        for (JsonObject stored : store.records("cards"))
            card = stored.has("companyname") && "Lens Works".equals(stored.get("companyname").getAsString()) ? stored : card;
        assertTrue(card.get("pictureurl").getAsString().matches("[0-9a-f]+\\.jpg"));
    }

    @Test
    public void anEditedBusinessCardTakesTheNewPhoto() throws Exception {
        ActivityAddBizCard activity = editing("").get();
        pickPhoto(activity);
        save(activity);
        waitFor(activity::isFinishing);

        assertTrue(store.table("cards").get("B1").get("pictureurl").getAsString().matches("[0-9a-f]+\\.jpg"));
    }

    @Test
    public void anEditTriedOfflineIsSavedOnceBackOnline() throws Exception {
        ActivityAddBizCard activity = editing("").get();
        ((EditText) activity.findViewById(R.id.edittext_bizcard_job_title)).setText("Manager");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        activity.findViewById(R.id.textview_userinfo_savenext).performClick();
        shadowOf(manager).setActiveNetworkInfo(null);
        confirm(activity);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).setActiveNetworkInfo(online);
        save(activity);
        waitFor(activity::isFinishing);

        assertEquals("Manager", store.table("cards").get("B1").get("designation").getAsString());
    }

    @Test
    public void aGifAddedToThePortfolioIsUploadedAndSavedWithTheCard() throws Exception {
        ActivityAddBizCard activity = editing("").get();
        File gif = new File(activity.getCacheDir(), "wave.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        pick(activity, R.id.linear_attachments, gif);
        waitFor(() -> activity.findViewById(R.id.progressbar_docs_images_uploading).getVisibility() != View.VISIBLE);
        save(activity);
        waitFor(activity::isFinishing);

        JsonObject item = store.table("cards").get("B1").getAsJsonArray("portfolio").get(0).getAsJsonObject();
        assertEquals(".gif", item.get("type").getAsString());
        assertTrue(store.table("portfolio").containsKey(item.get("token").getAsString().toLowerCase()));
    }

    @Test
    public void anEditedCardKeepsItsPortfolioWhenTheScreenIsRecreated() throws Exception {
        ContentValues file = new ContentValues();
        file.put("cardid", "B1");
        file.put("name", "Brochure");
        file.put("type", ".pdf");
        file.put("token", "B1_20240101_101010");
        file.put("pictureurl", "B1_20240101_101010.pdf");
        MyApplication.getDatabase().db.insert("portfolio", null, file);
        ActivityAddBizCard activity = editing("").recreate().get();
        save(activity);
        waitFor(activity::isFinishing);

        assertEquals("B1_20240101_101010", store.table("cards").get("B1").getAsJsonArray("portfolio").get(0).getAsJsonObject().get("token").getAsString());
    }

    @Test
    public void anEditedCardKeepsItsStoredBackground() throws Exception {
        ActivityAddBizCard activity = editing(", backgroundpicture:'blue_waves.png'").get();
        save(activity);
        waitFor(activity::isFinishing);

        assertEquals("blue_waves.png", store.table("cards").get("B1").get("backgroundpicture").getAsString());
    }
}
