package com.lorraren.nativecard;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.nativecard.contacts.Address2;
import com.lorraren.nativecard.contacts.ContactCard;
import com.lorraren.nativecard.contacts.ContactLoader;
import com.lorraren.nativecard.contacts.EmailEntry;
import com.lorraren.nativecard.contacts.NoteEntry;
import com.lorraren.nativecard.contacts.PhoneEntry;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.NameValuePair;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.FileUtils;
import com.lorraren.utils.GzipCompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads device contacts, stores them as native cards, uploads them as a compressed JSON file, and
 * reports progress and results in notifications.
 */
public class IntentServiceNativeSyncNew extends IntentService {

    private SharedPreferences preferences;
    private MyApplication application;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The progress notification uses this id. Final success or error messages use this id + 1.
     */
    private final int syncNotificationId = 7322;

    public IntentServiceNativeSyncNew() {
        super("IntentServiceNativeCard");
    }

    public IntentServiceNativeSyncNew(String name) {
        super(name);
    }

    /**
     * This count is shared by every upload attempt of this service instance. It is reset to 0 only
     * on an accepted response.
     */
    private int retryCount = 0;

    @Override
    protected void onHandleIntent(Intent intent) {
        application = (MyApplication) getApplicationContext();
        preferences = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        // A persisted in-progress flag makes the whole intent a no-op. No contacts are read and no
        // notification is shown.
        if (preferences.getBoolean("NativeCardSyncCall", false) == true) {
            return;
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Both the progress notification and the result notification of an earlier run are removed
        // before a new run starts.
        notificationManager.cancel(syncNotificationId);
        notificationManager.cancel(syncNotificationId + 1);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setContentTitle(getResources().getString(R.string.title_notification_native_sync))
                .setContentText("Sync in progress");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_notification_transparent);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.finColor));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // The service goes to the foreground before contacts are read. The update below then turns
        // the same notification into an indeterminate progress bar.
        startForeground(syncNotificationId, notificationBuilder.build());
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(syncNotificationId, notificationBuilder.build());

        JSONArray jsonContacts = buildContactsJson();
        // An empty array means no contacts were loaded. buildContactsJson has already reported
        // success in that case, so no file is written or uploaded.
        if (jsonContacts.length() > 0) {
            String parentId = preferences.getString(getString(R.string.prefParentCardId), "");
            // The timestamp has minute resolution, so two runs within one minute produce the same
            // file names. The names take the form <parentId>_<yyyyMMdd_HHmm> plus an extension. An
            // empty parent id gives names that start with "_".
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
            String filenameWithoutExt = parentId + "_" + timeStamp;
            String filenameJson = parentId + "_" + timeStamp + ".json";
            String filenameJsonGz = parentId + "_" + timeStamp + ".json.tar.gz";
            String filenameTar = parentId + "_" + timeStamp + ".tar";

            // An archiving failure is only logged. Cache clearing, favourites and the upload still
            // run afterwards.
            try {
                archiveContactData(jsonContacts.toString(), filenameJson, filenameTar, filenameJsonGz);
            } catch (Exception e) {
                e.printStackTrace();
            }

            NativeContactCache.clearCache(this);

            if (preferences.getBoolean(getString(R.string.pref_isOldUser), false)) {
                fetchMutualFriendCount();
            }

            // This must run after buildContactsJson, because it looks up native card ids through
            // NativeCardStore. saveContactToDb wrote those links during that call.
            syncStarredContacts();
            NativeCardSync.restoreFavourites();
            // The file name is sent without its extension, both as the multipart file name and
            // inside the filename JSON field.
            uploadContactFile(FileUtils.getFile(getApplicationContext(), filenameJsonGz), filenameWithoutExt);
        }

        // The block list is synced on every run, whether or not contacts were found or uploaded.
        AppUtils.syncBlockList();
    }

    /**
     * Uploads the archived contacts, retrying on failure or on an unaccepted response. The
     * persisted NativeCardSyncCall flag keeps a second upload from starting while one is in
     * progress.
     */
    private void uploadContactFile(final File file, final String filename) {

        if (preferences.getBoolean("NativeCardSyncCall", false) == true) {
            stopForeground(false);
            notificationManager.cancel(syncNotificationId);
            notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error_ip)).setProgress(0, 0, false);
            notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
            return;
        }

        // commit() writes the in-progress flag to disk before returning, so a new intent that
        // reads it at the top of onHandleIntent sees it before this upload is sent. The flag is
        // cleared as soon as a response arrives, and in onFailure.
        preferences.edit().putBoolean("NativeCardSyncCall", true).commit();
        // A stored NativeCardupload flag means an upload was already accepted. In that case no
        // request is sent: the in-progress flag is cleared and the success path runs directly.
        if (preferences.getBoolean("NativeCardupload", false) == true) {
            preferences.edit().putBoolean("NativeCardSyncCall", false).commit();
            onSyncSuccess();
            return;
        }


        if (application.isNetworkAvailable()) {

            String deviceId = preferences.getString(getString(R.string.pref_device_id), "");
            String deviceToken = preferences.getString(getString(R.string.pref_device_token), "");
            String appid = preferences.getString(getString(R.string.pref_device_app_id), "");

            MultipartBody.Part requestBodyFile = null;

            // When file is null, the request is sent with no file part.
            if (file != null) {
                requestBodyFile = MultipartBody.Part.createFormData("nativecontactfile", filename,
                        RequestBody.create(MediaType.parse("multipart/form-data"), file));

            }

            Callback<WhatsAppResponse> callback = new Callback<WhatsAppResponse>() {
                @Override
                public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {

                    try {
                        // The in-progress flag is cleared before any branch runs, as in onFailure,
                        // so a retry below passes the guard at the top of uploadContactFile.
                        preferences.edit().putBoolean("NativeCardSyncCall", false).commit();

                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                WhatsAppResponse whatsAppResponse = response.body();
                                // value holds the status, or "" when the body has no status.
                                String value = !TextUtils.isEmpty(whatsAppResponse!=null?whatsAppResponse.getResultFlag():"")?whatsAppResponse!=null?whatsAppResponse.getResultFlag():"":"";
                                // An accepted upload needs status "1" and a non-null message. Any
                                // other response goes through the same retry path.
                                if (!TextUtils.isEmpty(value) && whatsAppResponse != null && whatsAppResponse.getResultFlag().equals("1")) {


                                    if (whatsAppResponse.getMessageData() != null) {
                                        preferences.edit().putBoolean("NativeCardSyncCall", false).commit();
                                        retryCount = 0;
                                        preferences.edit().putBoolean("NativeCardupload", true).apply();
                                        preferences.edit().putBoolean(getString(R.string.pref_native_synced_synchronization), true).apply();
                                        application.getBroadcastManager().sendBroadcast(new Intent(getString(R.string.broadcastContactsSynced)));
                                        onSyncSuccess();
                                    } else {

                                        // enqueue returns before the response arrives, so the
                                        // increment after the call still takes effect before the
                                        // next callback reads retryCount. With the limit of 3,
                                        // there are three retries after the first attempt, four
                                        // attempts in all, before the error notification is
                                        // posted.
                                        if (retryCount < 3) {
                                            uploadContactFile(file, filename);
                                            retryCount++;
                                        } else {
                                            stopForeground(false);
                                            notificationManager.cancel(syncNotificationId);
                                            notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error)).setProgress(0, 0, false);
                                            notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
                                        }
                                    }
                                } else {


                                    if (retryCount < 3) {
                                        uploadContactFile(file, filename);
                                        retryCount++;
                                    } else {
                                        stopForeground(false);
                                        notificationManager.cancel(syncNotificationId);
                                        notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error)).setProgress(0, 0, false);
                                        notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
                                    }
                                }
                            } else {
                                if (retryCount < 3) {
                                    uploadContactFile(file, filename);
                                    retryCount++;
                                } else {
                                    stopForeground(false);
                                    notificationManager.cancel(syncNotificationId);
                                    notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error)).setProgress(0, 0, false);
                                    notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
                                }
                            }
                        } else {
                            if (retryCount < 3) {
                                uploadContactFile(file, filename);
                                retryCount++;
                            } else {
                                stopForeground(false);
                                notificationManager.cancel(syncNotificationId);
                                notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error)).setProgress(0, 0, false);
                                notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
                            }
                        }
                    } catch (Exception ex) {

                    }

                }

                @Override
                public void onFailure(Call<WhatsAppResponse> call, Throwable t) {

                    try {

                        // The in-progress flag is cleared before retrying. The retry re-enters
                        // uploadContactFile, and the guard at its top would otherwise stop it.
                        preferences.edit().putBoolean("NativeCardSyncCall", false).commit();
                        if (retryCount < 3) {
                            uploadContactFile(file, filename);
                            retryCount++;
                        } else {
                            stopForeground(false);
                            notificationManager.cancel(syncNotificationId);
                            notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error)).setProgress(0, 0, false);
                            notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
                        }

                    } catch (Exception ex) {

                    }
                }
            };

            application.getApiService().nativeContactSyncFile(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                    RequestBody.create(MediaType.parse("text/plain"), appid), RequestBody.create(MediaType.parse("text/plain"), "nativecardsyncwithzip"),
                    RequestBody.create(MediaType.parse("text/plain"), buildFilenameJson(filename)),
                    RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                    RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                    requestBodyFile).enqueue(callback);

        } else {
            stopForeground(false);
            notificationManager.cancel(syncNotificationId);
            notificationBuilder.setContentText(getResources().getString(R.string.message_notification_native_sync_error_ip)).setProgress(0, 0, false);
            notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
        }
    }

    private String buildFilenameJson(String filename) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("filename", filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj.toString();
    }

    private void archiveContactData(String content, String filenameJson, String filenameTar,
                                    String filenameJsonGz) throws IOException {

        FileUtils.writeStringToFile(getApplicationContext(), content + "", filenameJson);

        FileOutputStream dest = new FileOutputStream(getApplicationContext().getFilesDir().
                getPath() + "/" + filenameTar);
        org.kamranzafar.jtar.TarOutputStream out = new org.kamranzafar.jtar.TarOutputStream(
                new BufferedOutputStream(dest));
        File[] files = {new File(getApplicationContext().getFilesDir().getPath() +
                "/" + filenameJson)};

        for (File file : files) {
            org.kamranzafar.jtar.TarEntry entry = new org.kamranzafar.jtar.TarEntry(file,
                    file.getName());
            out.putNextEntry(entry);
            BufferedInputStream origin = new BufferedInputStream(
                    new FileInputStream(file));
            // The file is copied in 2048-byte chunks. count is -1 only at end of stream, and a
            // chunk may be shorter than the buffer.
            byte data[] = new byte[2048];
            int count;
            while ((count = origin.read(data)) != -1) {

                out.write(data, 0, count);
            }
            out.flush();
            origin.close();

        }
        out.close();

        // The upload in onHandleIntent looks up filenameJsonGz, so this step must produce a file
        // with that name.
        GzipCompressor.compressFile(getApplicationContext(), filenameTar, filenameJsonGz);

    }

    /**
     * Builds the upload JSON for every loaded contact, then stores the named contacts that have
     * phone numbers as local cards.
     */
    private JSONArray buildContactsJson() {
        Log.e("Robin", " -- NATIVE ALL DATA FETCHING START --");



        ContactLoader contactLoader = new ContactLoader(this);
        HashMap<String, ContactCard> listContacts = contactLoader.loadContacts();

        JSONArray returnArrayJSONArray = new JSONArray();
        // With no contacts, the success notification and broadcasts are sent here and the caller
        // skips archiving and upload.
        if (listContacts.size() == 0) {
            onSyncSuccess();
            return returnArrayJSONArray;
        }

        for (Map.Entry<String, ContactCard> entry : listContacts.entrySet()) {

            String contactId = entry.getKey();
            ContactCard contactCard = entry.getValue();
            JSONObject contactsJSONObject = new JSONObject();

            // A JSONException here drops only this contact. Failures inside the loops below drop
            // only the single phone, email, address or field.
            try {
                contactsJSONObject.put("name", contactCard.getGivenName());
                contactsJSONObject.put("middlename", contactCard.getMiddleName());
                contactsJSONObject.put("lastname", contactCard.getFamilyName());
                contactsJSONObject.put("salutation", contactCard.getPrefix());
                contactsJSONObject.put("suffix", contactCard.getSuffix());
                contactsJSONObject.put("companyname", contactCard.getCompany());
                contactsJSONObject.put("designation", contactCard.getJobTitle());
                contactsJSONObject.put("tags", contactCard.getTag());
                contactsJSONObject.put("bloodgroup", contactCard.getBloodType());
                contactsJSONObject.put("birthdate", contactCard.getEventDate());
                contactsJSONObject.put("contactid", String.valueOf(contactId));
                // Every uploaded contact is marked visible. Phones and emails are never marked
                // primary, and phones are never marked verified.
                contactsJSONObject.put("visibility", true);

                JSONArray phoneNumberJSONArray = new JSONArray();
                for (int i = 0; i < contactCard.getPhones().size(); ++i) {
                    JSONObject phoneObj = new JSONObject();
                    try {
                        phoneObj.put("number", contactCard.getPhones().get(i).getNumber());
                        phoneObj.put("isprimary", false);
                        phoneObj.put("isverified", false);
                        phoneObj.put("type", contactCard.getPhones().get(i).getType());
                        phoneNumberJSONArray.put(phoneObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray userEmails = new JSONArray();
                for (int i = 0; i < contactCard.getEmails().size(); ++i) {
                    JSONObject emailObj = new JSONObject();
                    try {
                        emailObj.put("email", contactCard.getEmails().get(i).getEmail());
                        emailObj.put("isprimary", false);
                        emailObj.put("type", contactCard.getEmails().get(i).getType());
                        userEmails.put(emailObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray userAddressJSONArray = new JSONArray();
                Iterator<Address2> iterAddressData = contactCard.getAddresses().iterator();
                while (iterAddressData.hasNext()) {
                    Address2 addressData = iterAddressData.next();
                    JSONObject addressObj = new JSONObject();
                    try {
                        addressObj.put("buildingnamenumber", addressData.getAddress());
                        addressObj.put("type", addressData.getLabel());
                        userAddressJSONArray.put(addressObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray customfieldsJSONArray = new JSONArray();
                for (int i = 0; i < contactCard.getNotes().size(); ++i) {
                    JSONObject nameValueJsonObject = new JSONObject();
                    try {
                        nameValueJsonObject.put("name", contactCard.getNotes().get(i).getName());
                        nameValueJsonObject.put("value", contactCard.getNotes().get(i).getValue());
                        customfieldsJSONArray.put(nameValueJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                contactsJSONObject.put("phones", phoneNumberJSONArray);
                contactsJSONObject.put("emails", userEmails);
                contactsJSONObject.put("address", userAddressJSONArray);
                contactsJSONObject.put("customfields", customfieldsJSONArray);

                returnArrayJSONArray.put(contactsJSONObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        Log.e("Robin", " -- NATIVE ALL DATA FETCHING END --");
        Log.e("Robin", " -- NATIVE ALL DATA ENTRY IN DB START --");



        // This second pass runs after the JSON for all contacts is built, so local storage does
        // not affect the uploaded data.
        for (Map.Entry<String, ContactCard> entry : listContacts.entrySet()) {
            String contactId = entry.getKey();
            ContactCard contactCard = entry.getValue();

            // Only contacts with a first, middle or last name are stored locally. Contacts without
            // any of these are still included in the uploaded JSON built above.
            if (!TextUtils.isEmpty(contactCard.getGivenName()) || !TextUtils.isEmpty(contactCard.getMiddleName()) || !TextUtils.isEmpty(contactCard.getFamilyName())) {
                List<String> graphid = new ArrayList<>();
                if (contactCard.getRawContactIds().size() > 0) {
                    graphid.addAll(contactCard.getRawContactIds());
                }
                saveContactToDb(createContactRecord(contactCard.getPhoto(), String.valueOf(contactId),
                        graphid, contactCard.getGivenName(), contactCard.getMiddleName(),
                        contactCard.getFamilyName(), contactCard.getPrefix(),
                        contactCard.getSuffix(), contactCard.getCompany(),
                        contactCard.getJobTitle(),
                        contactCard.getPhones(),
                        contactCard.getEmails(),
                        contactCard.getAddresses(),
                        contactCard.getNotes(),
                        contactCard.getTag(),contactCard.getEventDate()));
            }
        }

        Log.e("Robin", " -- NATIVE ALL DATA ENTRY IN DB END --");
        return returnArrayJSONArray;
    }

    private void saveContactToDb(Card contact) {
        // Only cards with at least one phone number are stored. Cards without a number get no
        // raw-contact link, so syncStarredContacts cannot mark them as favourites.
        if (contact.getCardNumbers().size() > 0) {
            contact.setParentCardId("");
            contact.setCardType("nativecard");
            contact.setSynced(true);
            contact.setNativeCard(true);
            contact.setDeleted(false);

            // Saving the card and replacing its raw-contact links share one transaction, so both
            // are committed together when the transaction is marked successful.
            MyApplication.getDatabase().db.beginTransactionNonExclusive();
            MyApplication.getDatabase().saveCard(contact);
            NativeCardStore.getInstance().replaceContactRawLinks(contact.getCardId(), contact.getContactId(),
                    contact.getContactRawIds());
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    /**
     * Converts contact fields into a Card. Empty text fields become "", and all phones and emails
     * are marked unverified and non-primary.
     */
    private Card createContactRecord(String image, String contactId, List<String> rawContactIds,
                                     String name, String middleName, String lastName,
                                     String prefix, String suffix, String company,
                                     String jobTitle, ArrayList<PhoneEntry> phoneList,
                                     ArrayList<EmailEntry> emailList,
                                     HashSet<Address2> addressSet,
                                     ArrayList<NoteEntry> notesList,
                                     String tag_, String eventDate) {

        Card contactData = new Card();
        contactData.setPictureUrl(image);
        // Each non-empty part is trimmed and followed by a space, except the suffix, which is not
        // trimmed. For example, prefix "Dr", name "Ann ", empty middle name, last name "Lee" and
        // empty suffix give "Dr Ann Lee ", with a trailing space.
        contactData.setName((TextUtils.isEmpty(prefix) ? "" : prefix.trim() + " ") +
                (TextUtils.isEmpty(name) ? "" : name.trim() + " ") +
                (TextUtils.isEmpty(middleName) ? "" : middleName.trim() + " ") +
                (TextUtils.isEmpty(lastName) ? "" : lastName.trim() + " ") +
                (TextUtils.isEmpty(suffix) ? "" : suffix));

        contactData.setTitle("");
        contactData.setNickname("");
        contactData.setPhoneticName("");
        contactData.setPhoneticNickname("");
        contactData.setCompanyName(TextUtils.isEmpty(company) ? "" : company);
        contactData.setDesignation(TextUtils.isEmpty(jobTitle) ? "" : jobTitle);
        contactData.setBirthDate(TextUtils.isEmpty(eventDate) ? "" : eventDate);
        contactData.setTags(TextUtils.isEmpty(tag_) ? "" : tag_);

        contactData.setContactId(contactId);
        contactData.setContactRawIds(rawContactIds);
        // The card id depends only on the contact id, so the same contact gets the same card id on
        // every sync. For example, contact id 42 gives "NativeContactRawID42".
        contactData.setCardId("NativeContactRawID" + contactId);

        List<CardNumber> phoneNumberList = new ArrayList<>();
        for (int i = 0; i < phoneList.size(); i++) {
            CardNumber phoneNumberData = new CardNumber();
            phoneNumberData.setNumber(phoneList.get(i).getNumber());
            phoneNumberData.setType(phoneList.get(i).getType());
            // Phone flags are stored as the strings "false", while the email flags below are
            // booleans.
            phoneNumberData.setPrimary("false");
            phoneNumberData.setVerified("false");
            phoneNumberList.add(phoneNumberData);
        }
        contactData.setCardNumbers(phoneNumberList);

        ArrayList<CardEmail> emailAddressList = new ArrayList<>();
        for (int i = 0; i < emailList.size(); i++) {
            CardEmail emailAddressData = new CardEmail();
            emailAddressData.setEmail(emailList.get(i).getEmail());
            emailAddressData.setType(emailList.get(i).getType());
            emailAddressData.setPrimary(false);
            emailAddressData.setVerified(false);
            emailAddressList.add(emailAddressData);
        }
        contactData.setCardEmails(emailAddressList);

        ArrayList<AddressDetails> addressList = new ArrayList<>();
        Iterator<Address2> iterAddressData = addressSet.iterator();
        while (iterAddressData.hasNext()) {
            Address2 data = iterAddressData.next();
            AddressDetails addressData = new AddressDetails();
            addressData.setBuildingNameNumber(data.getAddress());
            addressData.setType(data.getLabel());
            addressList.add(addressData);
        }
        contactData.setAddresses(addressList);

        List<NameValuePair> userCustomFieldList = new ArrayList<>();
        for (int i = 0; i < notesList.size(); i++) {
            NameValuePair fieldData = new NameValuePair();
            fieldData.setName(notesList.get(i).getName());
            fieldData.setValue(notesList.get(i).getValue());
            userCustomFieldList.add(fieldData);
        }
        contactData.setCustomFields(userCustomFieldList);

        contactData.setCardType("nativecard");
        contactData.setNativeCard(true);
        contactData.setFavourite(false);
        contactData.setActive(true);
        contactData.setActive(true);
        contactData.setSynced(true);
        contactData.setVisibility(true);
        contactData.setDeleted(false);
        contactData.setBlocked(false);

        return contactData;
    }

    private void onSyncSuccess() {
        // stopForeground(false) leaves the progress notification posted, so it is cancelled
        // explicitly. The outcome is then shown under syncNotificationId + 1, which is not tied to
        // the foreground state.
        stopForeground(false);
        notificationManager.cancel(syncNotificationId);
        notificationBuilder
                .setContentText(getResources().getString(R.string.message_notification_native_sync_success))
                .setProgress(0, 0, false);
        notificationManager.notify(syncNotificationId + 1, notificationBuilder.build());
        ContactListQuery.getInstance().deleteTempContacts();
        preferences.edit().putBoolean(getString(R.string.prefNativeCardSynced), true).apply();
        application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastUpdateContacts)));


        // The follow-up broadcasts are sent only when card sync has finished, WRITE_CONTACTS is
        // granted, and SaveLorrarenContactsToNative is not set.
        if (preferences.getBoolean(getString(R.string.pref_card_synced_synchronization), false) &&
                AppUtils.hasPermissions(getApplicationContext(), new String[]{Manifest.permission.WRITE_CONTACTS})) {
            if (!preferences.getBoolean("SaveLorrarenContactsToNative", false)) {
                // Users flagged as old users already requested this count in onHandleIntent before
                // the upload. This covers the other users.
                if (!preferences.getBoolean(getString(R.string.pref_isOldUser), false)) {
                    fetchMutualFriendCount();
                }
                application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastGetMutualFriendCountByNumber)));
                application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastClaimLorrarenMessagePopup)));
                application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastSyncCallHistory)));
            }
        }
    }

    private final Callback<ParentCardResponse> mutualFriendCountCallback = new Callback<ParentCardResponse>() {
        @Override
        public void onResponse(Call<ParentCardResponse> call, Response<ParentCardResponse> response) {
            if (response.isSuccessful() && response.body() != null) {
                final ParentCardResponse parentCardResponse = response.body();

                // The outer thread keeps the status check and list extraction off the thread that
                // delivers the callback. The inner thread then saves the counts and broadcasts the
                // update.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts are saved only for status "1" with at least one card. Any other
                        // response, and onFailure, leaves the stored counts unchanged.
                        if (parentCardResponse != null && !TextUtils.isEmpty(parentCardResponse.getResultFlag())
                                && parentCardResponse.getResultFlag().equals("1") && parentCardResponse.getData() != null
                                && parentCardResponse.getData().getCommonFriends().size() > 0) {
                            final ArrayList commonCardsList = (ArrayList) parentCardResponse.getData().getCommonFriends();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MutualFriendDb.getInstance().saveCommonCountsByParent(commonCardsList);
                                    application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastUpdateContacts)));
                                }
                            }).start();

                        }
                    }
                }).start();
            }
        }

        @Override
        public void onFailure(Call<ParentCardResponse> call, Throwable t) {
        }
    };

    /**
     * No request is made when the network is unavailable, and no notification is shown.
     */
    private void fetchMutualFriendCount() {
        if (application.isNetworkAvailable()) {
            application.getApiService().getCommonFriendsCount(preferences.getString(getString(R.string.pref_device_id), ""),
                    preferences.getString(getString(R.string.pref_device_app_id), ""),
                    "getmutualfriendscount",
                    buildEmptyDataJson(),
                    "1.0.6",
                    preferences.getString(getString(R.string.pref_device_token), "")).enqueue(mutualFriendCountCallback);
        }
    }

    /**
     * Produces {"data":""} as the request body for the mutual friend count call.
     */
    private String buildEmptyDataJson() {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObj.toString();
    }

    private void syncStarredContacts() {

        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        String columns[] = {ContactsContract.Contacts._ID};
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        // Only the _ID column of starred contacts is read. A null cursor leaves the list empty.
        Cursor cursorStarredContacts = getContentResolver().query(contactsUri, columns, selection, null, null);
        List<String> contactIds = new ArrayList<>();

        if (cursorStarredContacts != null) {
            if (cursorStarredContacts.moveToFirst()) {
                do {
                    String contactId = cursorStarredContacts.getString(cursorStarredContacts.getColumnIndex(ContactsContract.Contacts._ID));
                    if (!TextUtils.isEmpty(contactId)) {
                        contactIds.add(contactId);
                    }
                } while (cursorStarredContacts.moveToNext());
            }
            cursorStarredContacts.close();
        }

        for (String contactId : contactIds) {

            if (!TextUtils.isEmpty(contactId)) {
                String nativeCardId = NativeCardStore.getInstance().getNativeCardIdByContactId(contactId);

                // A contact is marked as favourite only when a native card id is found for it.
                if (!TextUtils.isEmpty(nativeCardId)) {
                    NativeCardSync.setFavourite(this, true, nativeCardId, null);
                }
            }
        }
    }
}
