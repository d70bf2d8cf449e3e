package com.lorraren.syncadapter;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.database.ContactDao;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.nativecard.NativeCardCleaner;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.nativecard.NativeCardSync;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardListResponse5;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.CardsResponse2;
import com.lorraren.pojo.NameValuePair;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntentServiceNativeContactUpdateByRawId extends IntentService{
    /**
     * These lists are never cleared. While one service instance handles several intents, ids and
     * numbers from earlier intents are processed again.
     */
    private final List<String> phoneNumbers = new ArrayList<>();
    private final List<String> contactIds = new ArrayList<>();
    private final JSONArray unknownNumbers = new JSONArray();
    private ArrayList<String> excludedAccountTypes = new ArrayList<>();
    private Context context;
    private SharedPreferences prefs;
    private MyApplication app;

    public IntentServiceNativeContactUpdateByRawId() {
        super("IntentServiceNativeContactUpdateByRawId");
    }

    @Override
    public void onDestroy() {
        // The static flag is cleared whenever the service stops, whatever the last intent did.
        MyApplication.isSyncEnabled = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception ends the run at that point, and the broadcasts at the end are not sent.
        try{
            // From API 23 on, contacts permission is granted at runtime, so without it the whole
            // run is skipped. Below 23 it is granted at install.
            if (Build.VERSION.SDK_INT >= 23) {
                if(checkSelfPermission( Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED){
                    syncContacts(intent);
                }
            } else {
                syncContacts(intent);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void syncContacts(Intent intent){
        excludedAccountTypes = AppUtils.getSyncAccountTypes();
        context = getApplicationContext();
        app = ((MyApplication)getApplicationContext());
        prefs = context.getSharedPreferences(
                context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);

        String contactId = intent.getStringExtra("cardid");
        // The "cardid" extra holds comma-separated contact ids, and empty pieces are skipped. For
        // "12,,40", contacts 12 and 40 are synced. A missing extra throws, and the catch in
        // onHandleIntent absorbs it.
        String[] contactIds = contactId.split(",");

        for(String id : contactIds){
            if(!TextUtils.isEmpty(id))
                syncContactById(id);
        }

        // Only numbers not already queued in the local database are collected. The request is sent
        // only if at least one is left.
        if(phoneNumbers.size() > 0){
            for(int i = 0; i < phoneNumbers.size(); i++){
                queueNewNumber(phoneNumbers.get(i));
            }

            if(unknownNumbers.length() > 0)
                postNewContactNumbers();
        }

        // This runs after the per-contact pass because that pass fills this.contactIds.
        uploadContactDetails(this.contactIds);

        NativeCardCleaner.clean(context);

        // This runs after the upload because saveNativeContact has already stored the cards
        // synchronously, so the card lookup by contact id can find them.
        refreshStarredContacts(this.contactIds);

        // The broadcasts go out right after the network calls are enqueued, before any response
        // arrives.
        app.getBroadcastManager().sendBroadcast(new Intent(app.getString(R.string.broadcastContactsSynced)));
        app.getBroadcastManager().sendBroadcast(new Intent(app.getString(R.string.broadcastEditPersonalDone)));
    }

    /**
     * Walks every raw contact of one aggregate contact. It links or updates each number in
     * NativeContactDao and collects normalised numbers for the server lookup.
     */
    private void syncContactById(String contactId){
        if (TextUtils.isEmpty(contactId))
            return;

        ContentResolver resolver = context.getContentResolver();

        String select =  "( "+ ContactsContract.RawContacts.CONTACT_ID +" = ? )";

        String[] projection = {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};

        Cursor cursor = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI, projection, select, new String[]{contactId}, null);

        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            String id = null;
            for (int i = 0; i < cursor.getCount(); i++){
                String rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                // String concatenation turns a null display name into the text "null".
                String name = "" + cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                // A raw contact with no CONTACT_ID has no aggregate, so its local link and its
                // native card record are removed instead.
                if(id != null){
                    Cursor phoneCursor = resolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // The id is added once per raw contact, so an aggregate with two raw contacts
                    // appears twice here and is uploaded and checked for starring twice.
                    contactIds.add(id);
                    if (phoneCursor != null && phoneCursor.getCount() > 0){
                        StringBuilder rawIds = new StringBuilder();
                        phoneCursor.moveToFirst();
                        for (int j  = 0; j < phoneCursor.getCount(); j++) {
                            String phone = phoneCursor.getString(
                                    phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String phoneRawId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            // Builds a quoted, comma-separated list of phone data row ids. For ids
                            // 11 and 12 it becomes '11','12'.
                            if(j == 0){
                                rawIds = new StringBuilder("'" + phoneRawId + "'");
                            }else{
                                rawIds.append(",'").append(phoneRawId).append("'");
                            }

                            phone = AppUtils.normalizePhoneNumber(phone);
                            // Empty numbers and the user's own stored number are ignored. The
                            // comparison uses the normalised form.
                            if(!TextUtils.isEmpty(phone) && !prefs.getString(context.getResources().getString(R.string.prefUserNumber), "").equalsIgnoreCase(phone)){
                                // ACCOUNT_TYPE is read from the phone data row. Numbers from
                                // excluded accounts are not linked locally, but they are still
                                // collected for the server lookup below.
                                if(!excludedAccountTypes.contains(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)))) {
                                    if(NativeContactDao.getInstance().isNumberLinked(phoneRawId, phone)){
                                        //update
                                        NativeContactDao.getInstance().updateContact(id, rawId, name, phone, phoneRawId);
                                    }else{
                                        //insert
                                        NativeContactDao.getInstance().insertContact(id, name, phone, rawId, phoneRawId);
                                    }
                                }
                                if(!phoneNumbers.contains(phone)){
                                    phoneNumbers.add(phone);
                                }
                            }
                            phoneCursor.moveToNext();
                        }

                        // rawIds is non-empty whenever the phone cursor had rows, so the contact's
                        // number list is replaced with the ids seen in this pass.
                        if(!TextUtils.isEmpty(rawIds.toString())){
                            NativeContactDao.getInstance().updateContactNumbers(id, rawIds.toString());
                        }
                        phoneCursor.close();
                    }

                    if(phoneCursor != null){
                        phoneCursor.close();
                    }
                }else{
                    NativeContactDao.getInstance().removeRawContact(rawId);
                    NativeCardStore.getInstance().deleteByContactRawId(context, rawId);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }else if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Reads every Data row of each contact and builds one JSON object per contact. Contacts with
     * numbers are saved as local native cards, and all built objects are posted in one request.
     */
    private void uploadContactDetails(List<String> cardIds){
        // This re-reads the account types into a local, shadowing the field filled in
        // syncContacts.
        ArrayList<String> excludedAccountTypes = AppUtils.getSyncAccountTypes();
        if(cardIds == null)
            return;
        // The parameter is always this.contactIds when called from syncContacts, so locking on the
        // field guards the same list that is iterated below.
        synchronized (this.contactIds){
            if(cardIds.size() <= 0)
                return;
            JSONArray jArr = new JSONArray();
            for(String cardId : cardIds){
                if(TextUtils.isEmpty(cardId))
                    continue;

                Uri allevents = ContactsContract.Data.CONTENT_URI;
                String where = ContactsContract.Data.CONTACT_ID + "=?";
                String[] params = new String[] {cardId};
                Cursor cursor = context.getContentResolver().query(allevents, null, where, params, null);
                String name = "";
                String middlename = "";
                String lastname = "";
                String suffix = "";
                String salutation = "";
                List<String> contactRawIds = new ArrayList<>();
                String companyName = "";
                int version = -1;
                String designation = "";
                String tags = "";
                String birthdate = "";
                String bloodgroup = "";

                JSONObject jContact = new JSONObject();
                // Each Data row is one item of a single mimetype, such as a name, phone, email,
                // address or one of the app's custom kinds.
                if(cursor != null && cursor.moveToFirst()){
                    JSONArray jPhoneArray = new JSONArray();
                    JSONArray jEmailArray = new JSONArray();
                    JSONArray jCustomFieldArray = new JSONArray();
                    JSONArray jAddressArray = new JSONArray();

                    do {
                        // A row passes when it has no account type or its account type is not
                        // excluded. Unlike syncContactById, rows from excluded accounts are left
                        // out of the upload entirely.
                        if(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)))
                                || !excludedAccountTypes.contains(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)))){
                            if(!contactRawIds.contains(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)))) {
                                contactRawIds.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
                            }
                            String type = "";
                            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                int v = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                                // Across all raw contacts of the aggregate, the name comes from
                                // the StructuredName row with the highest DATA_VERSION. Since
                                // version starts at -1, the first such row always wins at first.
                                // With versions 2 and 5, the name parts come from the row at 5.
                                if(version < v){
                                    version = v;
                                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                    middlename = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                                    lastname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                    salutation = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                                    suffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                                }
                            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                try {
                                    // Unknown types and any read error fall back to "Main". Custom
                                    // types send the user's own label, which can be null.
                                    int t = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                    switch (t) {
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                            type = "Home";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                            type = "Mobile";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                            type = "Work";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                            type = "Work Fax";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                            type = "Home Fax";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                            type = "Factory";
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                            type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                            type = "Main";
                                            break;
                                        default:
                                            type = "Main";
                                            break;
                                    }
                                }catch (Exception e){
                                    type = "Main";
                                }
                                JSONObject jPhone = new JSONObject();
                                boolean isPrimary = false;
                                try {
                                    // Numbers are normalised the same way as in syncContactById so
                                    // both sides compare equal. Every phone is sent as not primary
                                    // and not verified.
                                    jPhone.put("number", AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                                    jPhone.put("isprimary", isPrimary);
                                    jPhone.put("isverified", false);
                                    jPhone.put("type", type);
                                    jPhoneArray.put(jPhone);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                try{
                                    // Unknown types and read errors fall back to "Personal".
                                    // Custom types send the user's label.
                                    int t = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                    switch (t) {
                                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                            type = "Personal";
                                            break;
                                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                            type = "Work";
                                            break;
                                        case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                                            type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                                            break;
                                        default:
                                            type = "Personal";
                                            break;
                                    }
                                }catch (Exception e){
                                    type = "Personal";
                                }
                                JSONObject jEmail = new JSONObject();
                                boolean isPrimary = false;
                                try {
                                    jEmail.put("email", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                                    jEmail.put("isprimary", isPrimary);
                                    jEmail.put("type", type);
                                    jEmailArray.put(jEmail);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                try {
                                    // Unknown types and read errors fall back to "Home".
                                    int t = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                                    switch (t) {
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                                            type = "Home";
                                            break;
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                                            type = "Work";
                                            break;
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                                            type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                                            break;
                                        default:
                                            type = "Home";
                                            break;
                                    }
                                }catch (Exception e){
                                    type = "Home";
                                }
                                JSONObject jAddress = new JSONObject();
                                try {
                                    // StructuredPostal.DATA is the whole formatted address, so the
                                    // full address goes into the building field.
                                    jAddress.put("buildingnamenumber", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA)));
                                    jAddress.put("type", type);
                                    jAddressArray.put(jAddress);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                // With several organization rows, the last one read wins.
                                companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                designation = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                                try {
                                    int t = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                                    switch (t) {
                                        // Birthday, anniversary and other events all fill
                                        // birthdate, and a later event row overwrites an earlier
                                        // one. A row of any other type clears it. For a birthday
                                        // followed by a custom event, birthdate ends up "".
                                        case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                                        case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                                        case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                                            birthdate = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                            break;
                                        default:
                                            birthdate = "";
                                            break;
                                    }
                                }catch (Exception e){
                                    birthdate = "";
                                }
                            } else if("vnd.android.cursor.item/com.lorraren.tag".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))){
                                // Phone.NUMBER is the generic DATA1 column, which is where this
                                // custom tag row keeps its value.
                                tags = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            } else if("vnd.android.cursor.item/com.lorraren.custom".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))){
                                JSONObject jCustomContact = new JSONObject();
                                try {
                                    jCustomContact.put("name", cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
                                    jCustomContact.put("value", cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The object is added even if a put failed. buildContact drops
                                // entries that lack a name or a value.
                                jCustomFieldArray.put(jCustomContact);
                            } else if("vnd.android.cursor.item/com.lorraren.blood".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))){
                                // The blood group is likewise read from DATA1, and the last such
                                // row wins.
                                bloodgroup = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                        }
                    }while (cursor.moveToNext());

                    // The cursor is closed here so the continue below does not leave it open. The
                    // check after the block covers the null or empty case.
                    if(cursor != null && !cursor.isClosed()){
                        cursor.close();
                    }

                    // A contact with neither phones nor emails is skipped before anything is added
                    // to jArr, so it is neither saved locally nor posted. The cursor is already
                    // closed at this point.
                    if(jEmailArray.length() <= 0 && jPhoneArray.length() <= 0)
                        continue;

                    try{
                        // Name parts are lowercased only in the uploaded JSON.
                        if(!TextUtils.isEmpty(name))
                            jContact.put("name", name.toLowerCase());
                        if(!TextUtils.isEmpty(middlename))
                            jContact.put("middlename", middlename.toLowerCase());
                        if(!TextUtils.isEmpty(lastname))
                            jContact.put("lastname", lastname.toLowerCase());
                        if(!TextUtils.isEmpty(salutation))
                            jContact.put("salutation", salutation.toLowerCase());
                        if(!TextUtils.isEmpty(suffix))
                            jContact.put("suffix", suffix.toLowerCase());

                        jContact.put("companyname", TextUtils.isEmpty(companyName) ? "" : companyName);
                        jContact.put("designation", TextUtils.isEmpty(designation) ? "" : designation);
                        jContact.put("tags", TextUtils.isEmpty(tags) ? "" : tags);
                        jContact.put("phones", jPhoneArray);
                        jContact.put("emails", jEmailArray);
                        jContact.put("bloodgroup", TextUtils.isEmpty(bloodgroup) ? "" : bloodgroup);
                        jContact.put("birthdate", TextUtils.isEmpty(birthdate) ? "" : birthdate);
                        jContact.put("customfields", jCustomFieldArray);
                        jContact.put("address", jAddressArray);
                        jContact.put("contactid", cardId);
                        if(TextUtils.isEmpty(name) && TextUtils.isEmpty(middlename) && TextUtils.isEmpty(lastname)){
                            // Without any name part the first phone number is used as the name
                            JSONObject jFirstPhone = jPhoneArray.getJSONObject(0);
                            // If the first number is empty, nothing is saved locally, but the
                            // contact is still posted with the others.
                            if(!TextUtils.isEmpty(jFirstPhone.optString("number"))){
                                Card contact = buildContact(cardId, contactRawIds, jFirstPhone.optString("number"), "", "", salutation, suffix,
                                        companyName, designation, jPhoneArray, jEmailArray, jAddressArray, jCustomFieldArray, tags, birthdate);
                                saveNativeContact(contact);
                            }
                        }else{
                            Card contact = buildContact(cardId, contactRawIds, name, middlename, lastname, salutation, suffix,
                                    companyName, designation, jPhoneArray, jEmailArray, jAddressArray, jCustomFieldArray, tags, birthdate);
                            saveNativeContact(contact);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
                try{
                    jContact.put("visibility", true);
                }catch (JSONException e){e.printStackTrace();}
                // Each entry is the string form of the object, not a nested JSON object. A contact
                // whose Data query returned no rows still gets an entry that holds only
                // visibility.
                jArr.put(jContact.toString());
            }

            if(jArr.length() > 0)
                postNativeCards(jArr);

        }
    }

    private void postNativeCards(JSONArray nativeCards){
        String deviceId = prefs.getString(context.getString(R.string.pref_device_id), "");
        String deviceToken = prefs.getString(context.getString(R.string.pref_device_token), "");
        String appId = prefs.getString(context.getString(R.string.pref_device_app_id), "");
        JSONObject jNativeCards = new JSONObject();
        try {
            jNativeCards.put("nativecards", nativeCards);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is asynchronous, and its result is ignored by noOpCallback, so a failed
        // upload is not retried here.
        Call<CardListResponse5> call = app.getApiService().nativeCardSync(deviceId, appId, "nativecardsync", jNativeCards.toString(), "1.0.6", deviceToken);
        call.enqueue(noOpCallback);
    }

    private final Callback<CardListResponse5> noOpCallback = new Callback<CardListResponse5>() {
        @Override
        public void onResponse(Call<CardListResponse5> call, Response<CardListResponse5> response) {
        }

        @Override
        public void onFailure(Call<CardListResponse5> call, Throwable t) {
        }
    };

    /**
     * The transaction is committed even when nothing was written. Contacts whose numbers were all
     * empty after filtering in buildContact are not stored locally.
     */
    private void saveNativeContact(Card contact){
        MyApplication.getDatabase().db.beginTransaction();
        if(contact.getCardNumbers().size() > 0){
            contact.setParentCardId("");
            contact.setCardType("nativecard");
            contact.setActive(true);
            contact.setVisibility(true);
            MyApplication.getDatabase().saveCard(contact);
            NativeCardStore.getInstance().replaceContactRawLinks(contact.getCardId(), contact.getContactId(), contact.getContactRawIds());
            NativeCardStore.getInstance().updatePictureFromContacts(context, contact.getCardId(), contact.getContactId());
        }
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    /**
     * Builds a local Card from the collected values. Entries with an empty number, email or
     * address, and custom fields missing a name or value, are dropped.
     */
    private Card buildContact(String contactId, List<String> contactRawIds, String name, String middlename, String lastname, String salutation,
                              String suffix, String companyName, String designation, JSONArray phoneArray, JSONArray emailArray,
                              JSONArray addressArray, JSONArray customFieldArray, String tags, String birthdate){
        Card contact = new Card();
        // Every name part is folded into one display name, and the separate parts are cleared
        // below. For salutation "dr", name "anna" and last name "lee", the result is "dr anna lee
        // " with a trailing space, because the suffix is empty. The parts arrive here in their
        // original case; only the JSON copies are lowercased.
        contact.setName((TextUtils.isEmpty(salutation) ? "" : salutation.trim() + " ")
                + (TextUtils.isEmpty(name) ? "" : name.trim() + " ")
                + (TextUtils.isEmpty(middlename) ? "" : middlename.trim() + " ")
                + (TextUtils.isEmpty(lastname) ? "" : lastname.trim() + " ")
                + (TextUtils.isEmpty(suffix) ? "" : suffix));
        contact.setMiddleName("");
        contact.setLastName("");
        contact.setSuffix("");
        contact.setSalutation("");
        contact.setCompanyName(TextUtils.isEmpty(companyName) ? "" : companyName);
        contact.setDesignation(TextUtils.isEmpty(designation) ? "" : designation);
        contact.setBirthDate(TextUtils.isEmpty(birthdate) ? "" : birthdate);
        contact.setTags(TextUtils.isEmpty(tags) ? "" : tags);
        contact.setContactId(contactId);
        contact.setContactRawIds(contactRawIds);
        // The card id is derived only from the contact id, so the same contact always maps to the
        // same card id.
        contact.setCardId("NativeContactRawID" + contactId);
        List<CardNumber> cardNumbers = new ArrayList<>();
        for (int i = 0; i < phoneArray.length(); i++) {
            try {
                JSONObject jPhone = phoneArray.getJSONObject(i);
                if(!TextUtils.isEmpty(jPhone.optString("number"))){
                    CardNumber cardNumber = new CardNumber();
                    cardNumber.setNumber(jPhone.optString("number"));
                    cardNumber.setType(jPhone.optString("type"));
                    // Number flags are stored as the strings "false", while the email flags below
                    // are booleans.
                    cardNumber.setPrimary("false");
                    cardNumber.setVerified("false");
                    cardNumbers.add(cardNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        contact.setCardNumbers(cardNumbers);
        List<CardEmail> cardEmails = new ArrayList<>();
        for (int i = 0; i < emailArray.length(); i++) {
            try {
                JSONObject jEmail = emailArray.getJSONObject(i);
                if(!TextUtils.isEmpty(jEmail.optString("email"))){
                    CardEmail cardEmail = new CardEmail();
                    cardEmail.setEmail(jEmail.optString("email"));
                    cardEmail.setType(jEmail.optString("type"));
                    cardEmail.setPrimary(false);
                    cardEmail.setVerified(false);
                    cardEmails.add(cardEmail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        contact.setCardEmails(cardEmails);
        List<AddressDetails> addresses = new ArrayList<>();
        for (int i = 0; i < addressArray.length(); i++) {
            try {
                JSONObject jAddress = addressArray.getJSONObject(i);
                if(!TextUtils.isEmpty(jAddress.optString("buildingnamenumber"))){
                    AddressDetails address = new AddressDetails();
                    address.setBuildingNameNumber(jAddress.optString("buildingnamenumber"));
                    address.setType(jAddress.optString("type"));
                    addresses.add(address);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        contact.setAddresses(addresses);
        List<NameValuePair> customFieldValues = new ArrayList<>();
        for (int i = 0; i < customFieldArray.length(); i++) {
            try {
                JSONObject jCustomField = customFieldArray.getJSONObject(i);
                if(!TextUtils.isEmpty(jCustomField.optString("name")) && !TextUtils.isEmpty(jCustomField.optString("value"))){
                    NameValuePair customFieldValue = new NameValuePair();
                    customFieldValue.setName(jCustomField.optString("name"));
                    customFieldValue.setValue(jCustomField.optString("value"));
                    customFieldValues.add(customFieldValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        contact.setCustomFields(customFieldValues);
        contact.setCardType("nativecard");
        contact.setVisibility(true);
        contact.setCardShared(false);
        contact.setNumberVisible(true);
        contact.setActive(true);
        contact.setIsMyContact("true");
        contact.setJunk(false);
        contact.setPictureUrl("");
        contact.setDefaultCard(false);
        return contact;
    }

    /**
     * Marks as favourite the local native cards of contacts starred in the system contacts. Only
     * true is ever passed, so unstarring is not reflected here.
     */
    private void refreshStarredContacts(List<String> ids){
        List<String> starredIds = new ArrayList<>();

        // Builds a quoted IN list: ids 5 and 9 give '5','9'. An empty id list returns before
        // querying.
        StringBuilder cIds = new StringBuilder();
        for(String id : ids){
            if(cIds.length() > 0)
                cIds.append(",");
            cIds.append("'").append(id).append("'");
        }

        String selectedIds = cIds.toString();
        if(TextUtils.isEmpty(selectedIds))
            return;

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = {ContactsContract.Contacts._ID};
        final String selection = ContactsContract.Contacts._ID + " IN  (" + selectedIds + ")" + " AND " + ContactsContract.Contacts.STARRED + "='1'";

        final Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                if(!TextUtils.isEmpty(contactId))
                    starredIds.add(contactId);
            } while (cursor.moveToNext());
            cursor.close();
        }

        for(String id : starredIds){
            if(!TextUtils.isEmpty(id)){
                String cardId = NativeCardStore.getInstance().getNativeCardIdByContactId(id);
                // Contacts without a stored native card are skipped.
                if(!TextUtils.isEmpty(cardId))
                    NativeCardSync.setFavourite(context, true, cardId, null);
            }
        }
    }

    /**
     * Numbers already queued in the database are not sent again.
     */
    private void queueNewNumber(String phoneNumber){
        if(!MyApplication.getDatabase().isQueued(phoneNumber))
            unknownNumbers.put(phoneNumber);
    }

    private String getNumbersJson() {
        JSONObject jData = new JSONObject();
        try {
            jData.put("numbers", unknownNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jData.toString();
    }

    private void postNewContactNumbers(){
        // Without a network, nothing is sent and the collected numbers stay in unknownNumbers.
        if (app.isNetworkAvailable()){
            String deviceId = prefs.getString(app.getString(R.string.pref_device_id), "");
            String appId = prefs.getString(app.getString(R.string.pref_device_app_id),"");
            String token = prefs.getString(app.getString(R.string.pref_device_token),"");
            Call<CardsResponse2> call = app.getApiService().postSyncContactsDisplay(
                    deviceId, appId, "newcontactsynclist", getNumbersJson(), "1.0.6", token);
            call.enqueue(newContactSyncCallback);
        }
    }

    /**
     * Saves the cards the server matched to the posted numbers, stores their mutual-friend counts,
     * and then fetches their parent cards.
     */
    private final Callback<CardsResponse2> newContactSyncCallback = new Callback<CardsResponse2>()  {
        public void onResponse(Call<CardsResponse2> call, Response<CardsResponse2> response) {
            CardsResponse2 cardListResponse = response.body();
            // Only a successful HTTP response with result flag "1" is applied.
            if(response.isSuccessful() && cardListResponse != null && !TextUtils.isEmpty(cardListResponse.getResultFlag()) && cardListResponse.getResultFlag().equals("1")){
                if(cardListResponse.getMessageData() != null){
                    CardsResponse2.CardsData data = cardListResponse.getMessageData();
                    if(data.getCards() != null && data.getCards().size() > 0){
                        final List<ParentCardResponse.CardLinkData> mutuals = new ArrayList<>();
                        ParentCardResponse.CardLinkData mutual;
                        // On Android, Retrofit delivers this callback on the main thread, so this
                        // batch of saves runs there inside one transaction.
                        MyApplication.getDatabase().db.beginTransaction();
                        // The set removes duplicate parent ids, so each parent is requested once.
                        HashSet<String> parents = new HashSet<>();
                        for(int i = 0; i < data.getCards().size(); i++){
                            CardListResponse2.CardSummary card = data.getCards().get(i);
                            parents.add(card.getParentCardId());
                            card.setIsMyContact("true");
                            ContactDao.getInstance().saveContact(card);
                            mutual = new ParentCardResponse().new CardLinkData();
                            mutual.setCommonFriends(card.getCommonFriends() + "");
                            mutual.setParentCardId(card.getParentCardId());
                            mutuals.add(mutual);
                        }
                        MyApplication.getDatabase().db.setTransactionSuccessful();
                        MyApplication.getDatabase().db.endTransaction();
                        // The mutual counts are written on a separate thread after the cards are
                        // committed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MutualFriendDb.getInstance().saveCommonCountsByParent(mutuals);
                            }
                        }).start();
                        fetchParentCards(parents);
                    }

                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
            }
        }

        public void onFailure(Call<CardsResponse2> call, Throwable t) {
        }
    };

    /**
     * Requests the full cards for the given parent ids and stores each one marked as the user's
     * contact.
     */
    private void fetchParentCards(HashSet<String> parents){
        AppUtils.fetchCardsByParentIds(context, app, buildParentIdsJson(parents), new Callback<CardsResponse>() {
            @Override
            public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                CardsResponse cardListResponse = response.body();
                if(response.isSuccessful() && cardListResponse != null
                        && !TextUtils.isEmpty(cardListResponse.getResultFlag()) && cardListResponse.getResultFlag().equals("1")){
                    if(cardListResponse.getMessageData() != null && cardListResponse.getMessageData().getCards() != null
                            && cardListResponse.getMessageData().getCards().size() > 0){
                        // The saves run on a new thread in one transaction, off the callback
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.getDatabase().db.beginTransaction();
                                for(int i = 0; i < cardListResponse.getMessageData().getCards().size(); i++){
                                    Card card = cardListResponse.getMessageData().getCards().get(i);
                                    card.setIsMyContact("true");
                                    MyApplication.getDatabase().saveCard(card);
                                }
                                MyApplication.getDatabase().db.setTransactionSuccessful();
                                MyApplication.getDatabase().db.endTransaction();
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onFailure(Call<CardsResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Produces {"parentcardids":[...]}, with ids in the set's iteration order.
     */
    private String buildParentIdsJson(HashSet<String> cardList) {
        JSONObject jList = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for(String id : cardList){
                array.put(id);
            }
            jList.put("parentcardids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jList.toString();
    }

}
