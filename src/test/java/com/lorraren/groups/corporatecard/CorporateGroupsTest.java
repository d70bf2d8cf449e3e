package com.lorraren.groups.corporatecard;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDetailFragment5;
import com.lorraren.groups.ActivityCreateGroup;
import com.lorraren.pojo.Card;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CorporateGroupsTest extends ServerBackedTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** The user (app id and parent card id "cme", with a verified number) and a company on the server. */
    private void meAndCompany(String companyId) {
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_app_id), "cme").putString(app.getString(R.string.prefParentCardId), "cme")
                .putString(app.getString(R.string.pref_device_mobile), "9800000001").putString(app.getString(R.string.pref_device_country_code), "+91").commit();
        JsonObject company = record("_id", companyId, "companyname", "acme", "domainname", "acme.in", "website", "www.acme.in", "pictureurl", companyId + ".png");
        company.add("sociallinks", new JsonArray());
        store.table("companies").put(companyId, company);
        JsonObject office = record("_id", companyId + "o", "companyid", companyId, "officename", "pune office", "landlinenumber", "2024000000");
        JsonArray address = new JsonArray();
        address.add(record("city", "pune", "state", "maharashtra", "country", "india", "pincode", "411001", "area", "camp"));
        office.add("address", address);
        store.table("offices").put(companyId + "o", office);
    }

    private static void saveCard(String json) {
        MyApplication.getDatabase().saveCard(new Gson().fromJson("{parentcardid:cme, ismycard:true, visibility:true, isactive:true, isheadoffice:false, isdeleted:false,"
                + " isnumbervisible:true, ishistory:false, isCardShared:false, isdefault:false, isjunk:false, isdisplayjunk:false, " + json + "}", Card.class));
    }

    @Test
    public void aCardMadeFromTheCompanyTemplateIsPublishedWithTheCompanyLogo() throws Exception {
        meAndCompany("k1");
        saveCard("cardid:cme, cardtype:personal, name:mia, middlename:'', lastname:rao, suffix:'', salutation:''");
        ActivityCorporateCardView template = Robolectric.buildActivity(ActivityCorporateCardView.class, new Intent(app, ActivityCorporateCardView.class)
                .putExtra("companyid", "k1").putExtra("inviteby", "").putExtra("email", "mia@acme.in")).setup().get();
        waitFor(() -> template.findViewById(R.id.button_corporate_card_view_create).getVisibility() == android.view.View.VISIBLE);
        template.findViewById(R.id.button_corporate_card_view_create).performClick();
        ActivityAddEditCorporateCard form = Robolectric.buildActivity(ActivityAddEditCorporateCard.class, shadowOf(template).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.textview_userinfo_savenext).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.edittext_corporate_designation)).setText("manager");
        form.findViewById(R.id.textview_userinfo_savenext).performClick();
        ActivityCardDetail preview = Robolectric.buildActivity(ActivityCardDetail.class, shadowOf(form).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        preview.findViewById(R.id.btnPreviewPublish).performClick();

        waitFor(form::isFinishing);
        assertEquals("k1.png", DatabaseUtils.stringForQuery(MyApplication.getDatabase().db, "SELECT pictureurl FROM card WHERE companyid = 'k1'", null));
    }

    /** The admin's office edit, with a new logo picked from the gallery and cropped, is sent; the company keeps the new logo. */
    @Test
    public void theAdminEditsTheCompanyThroughItsOfficeStepsFromTheCard() throws Exception {
        meAndCompany("k2");
        saveCard("cardid:c2, cardtype:professional, cardsubtype:corporate, companyid:k2, officeid:k2o, companyname:acme, designation:manager,"
                + " pictureurl:'k2.png', isadmin:true, isverified:false, isotherofficeaccess:false");
        ActivityCardDetail card = Robolectric.buildActivity(ActivityCardDetail.class, new Intent(app, ActivityCardDetail.class)
                .putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", "cme")).setup().get();
        waitFor(() -> card.getSupportFragmentManager().findFragmentByTag("detailPager") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment page = card.getSupportFragmentManager().findFragmentByTag("detailPager").getChildFragmentManager().getFragments().get(0);
        assertEquals(CardDetailFragment5.class, page.getClass());
        page.getView().findViewById(R.id.iv_edit).performClick();
        ActivityCreateCorporateCardOffice office = Robolectric.buildActivity(ActivityCreateCorporateCardOffice.class, shadowOf(card).getNextStartedActivity()).setup().get();
        waitFor(() -> ((EditText) office.findViewById(R.id.edittext_corporate_company)).getText().toString().equals("acme"));
        File picture = new File(app.getCacheDir(), "logo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        office.findViewById(R.id.btn_upload_from_gallery).performClick();
        shadowOf(office).receiveResult(shadowOf(office).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(office).getNextStartedActivity();
        ActivityImageCropping cropper = Robolectric.buildActivity(ActivityImageCropping.class, crop).setup().get();
        cropper.findViewById(R.id.imageview_image_cropping_yes).performClick();
        shadowOf(office).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        office.findViewById(R.id.textview_corporate_next).performClick();
        ActivityCreateCorporateCardOfficeSecond second = Robolectric.buildActivity(ActivityCreateCorporateCardOfficeSecond.class, shadowOf(office).getNextStartedActivity()).setup().get();

        assertEquals("www.acme.in", ((EditText) second.findViewById(R.id.edittext_corporate_website)).getText().toString());
        ((EditText) second.findViewById(R.id.edittext_corporate_landline_number)).setText("2024000000");
        ((EditText) second.findViewById(R.id.edittext_corporate_pincode)).setText("411001");
        ((EditText) second.findViewById(R.id.edittext_corporate_office_address)).setText("camp, pune");
        second.findViewById(R.id.textview_corporate_next).performClick();
        waitFor(second::isFinishing);
        String logo = store.table("companies").get("k2").get("pictureurl").getAsString();
        assertTrue(logo, logo.matches("[0-9a-f]+\\.jpg"));
    }

    @Test
    public void anOfficeOfTheCompanyOpensItsEmployees() {
        ContentValues office = new ContentValues();
        office.put("officeid", "o1");
        office.put("companyid", "k1");
        office.put("officeName", "pune office");
        office.put("totalemployee", "3");
        office.put("companyTotalEmployee", "3");
        MyApplication.getDatabase().db.insert("corporateCompanyOffices", null, office);

        ActivityGroupCorporateDetailNew activity = Robolectric.buildActivity(ActivityGroupCorporateDetailNew.class,
                new Intent(app, ActivityGroupCorporateDetailNew.class).putExtra("companyid", "k1").putExtra("companyname", "acme"))
                .setup().get();
        RecyclerView offices = activity.findViewById(R.id.recyclerview_corporate_detail_offices);
        offices.measure(0, 0);
        offices.layout(0, 0, 480, 800);
        offices.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGroupCorporateDetailEmployees.class.getName(), next.getComponent().getClassName());
        assertEquals("o1", next.getStringExtra("officeid"));
        assertEquals("k1", next.getStringExtra("companyid"));
    }

    @Test
    public void invitingNowOpensTheColleaguesOfTheCompany() {
        ActivityInviteLater activity = Robolectric.buildActivity(ActivityInviteLater.class,
                new Intent(app, ActivityInviteLater.class).putExtra("companyname", "acme").putExtra("companyid", "k1"))
                .setup().get();
        activity.findViewById(R.id.button_invite_later_invite_now).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCorporateAddCollegues.class.getName(), next.getComponent().getClassName());
        assertEquals("k1", next.getStringExtra("companyid"));
    }

    /** Colleagues ticked for a new group go on to the group form; ticked for an existing group, the screen closes. */
    @Test
    public void colleaguesPickedForANewGroupGoOnToTheGroupForm() {
        putMyContact("cardid", "c1", "parentcardid", "p1", "name", "asha", "firstname", "asha", "callingnumber", "9800000002");
        for (String listType : new String[]{"key_from_create_group", "key_from_group_detail"}) {
            ActivityAddColleguesNew picker = Robolectric.buildActivity(ActivityAddColleguesNew.class, new Intent(app, ActivityAddColleguesNew.class)
                    .putExtra("key_from_activity_to_add_members", listType)).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((RecyclerView) picker.findViewById(R.id.recyclerview_add_members)).findViewHolderForAdapterPosition(0)
                    .itemView.findViewById(R.id.checkbox_add_members).performClick();
            picker.findViewById(R.id.fab_fragment_create_group_next).performClick();

            Intent next = shadowOf(picker).getNextStartedActivity();
            assertEquals(listType.equals("key_from_create_group"), next != null && next.getComponent().getClassName().equals(ActivityCreateGroup.class.getName()));
            assertEquals(listType.equals("key_from_group_detail"), picker.isFinishing());
        }
    }
}
