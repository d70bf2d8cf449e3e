/*
 * Pushes one native card's fields into an Android raw contact, and sends native card deletion and
 * favourite requests to the server. syncRawContact reads the card's stored row from
 * NativeCardStore. It then builds one list of ContentProviderOperations for photo, name, phones,
 * emails, addresses, the birthday event and the custom tag, custom-field and blood rows, and
 * applies them in a single batch that runs in list order. Private find helpers query the Data
 * table so each field can choose between update and insert. The network methods read device id,
 * app id and token from the app's shared preferences and call MyApplication's API service;
 * setFavourite copies a successful server change into FavouriteStore and reports to a
 * NativeCardListener.
 */
package com.lorraren.nativecard;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NativeCardSync {

    /**
     * Maps label text from the card data to ContactsContract type constants, and several labels
     * share one constant. A label missing from the map is written as type 0, which is TYPE_CUSTOM,
     * and the label text itself goes into LABEL so it can still be shown.
     */
    private static final HashMap<String, Integer> typeIds = new HashMap<>();
    static {
        // Phone labels in the "Phone (Home)" style; the next block adds plainer names for the same
        // Phone types.
        typeIds.put("main", ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        typeIds.put("Phone (Home)", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        typeIds.put("Mobile (Home)", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        typeIds.put("Mobile (Work)", ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
        typeIds.put("Phone (Work)", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        typeIds.put("Fax (Work)", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        typeIds.put("Fax (Home)", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);

        // Second spelling set for the same types; "Factory" maps to TYPE_WORK_MOBILE, the same
        // constant as "Mobile (Work)".
        typeIds.put("Main", ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        typeIds.put("Home", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        typeIds.put("Mobile", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        typeIds.put("Factory", ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
        typeIds.put("Work", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        typeIds.put("Work Fax", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        typeIds.put("Home Fax", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);

        typeIds.put("Pager", ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);

        // Email and postal labels share this map with the phone labels, so keys must stay distinct
        // across all kinds; putting a key twice would overwrite the earlier mapping.
        typeIds.put("Personal Email", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        typeIds.put("Work Email", ContactsContract.CommonDataKinds.Email.TYPE_WORK);

        typeIds.put("Home Address", ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        typeIds.put("Work Address", ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
    }

    /**
     * Writes the card into raw contact rawContactId and returns a status string. On success it
     * returns "", if the batch throws it returns "Exception: " plus the message, and if
     * nativeCardRowId has no row in NativeCardStore it returns "No Record". Every change is
     * collected in ops and sent through one applyBatch call. The numbers, emails, addresses and
     * customFields arrays must be non-null, and salutation must be non-null because it is
     * lower-cased. The anniversary argument fills the birthday event and the dob argument fills
     * the blood row.
     */
    static String syncRawContact(Context context, String nativeCardRowId, String rawContactId, String displayName, String middleName, String lastName, String salutation, String suffix, String countryCode, String telecountryCode, JSONArray numbers, JSONArray emails, JSONArray addresses, JSONArray customFields, String tag, String dob, Bitmap finalBitmap, String anniversary, String website, String role) {
        // The stored card row holds the current name parts, which decide below whether a name
        // update is queued at all.
        Cursor cursor = NativeCardStore.getInstance().getCardById(nativeCardRowId);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                //add Image
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // With no bitmap the existing contact photo is left as it is; no photo row is
                // deleted here.
                if (finalBitmap != null) {
                    // Quality 100 gives the highest JPEG quality; the compressed bytes are read
                    // from bos when the operation is built.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    // Looks for a photo row on this raw contact that is already super-primary. If
                    // one exists, the photo is updated in place rather than added as a second row.
                    String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + rawContactId + "'" +
                            " AND " + ContactsContract.Data.IS_SUPER_PRIMARY + " = '1'" +
                            " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
                    Cursor image_cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, null, null);

                    ContentProviderOperation.Builder photo_builder;
                    if (image_cursor != null && image_cursor.getCount() > 0 && image_cursor.moveToFirst()) {
                        String selection_where = ContactsContract.Data.RAW_CONTACT_ID + " = ? " +
                                " AND " + ContactsContract.Data.MIMETYPE + " = ? " +
                                " AND " + ContactsContract.Data.IS_SUPER_PRIMARY + " = ?";
                        String[] selection_args = new String[]{rawContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "1"};
                        photo_builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(selection_where, selection_args);
                    } else {
                        // No super-primary photo row exists yet, so a new Data row is inserted,
                        // and the values added below mark it super-primary.
                        photo_builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    }

                    if (image_cursor != null && !image_cursor.isClosed()) {
                        image_cursor.close();
                    }

                    // Both builders take the same values. An update overwrites the matched row,
                    // and an insert creates it with RAW_CONTACT_ID set.
                    ops.add(photo_builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bos.toByteArray())
                            .build());

                    try {
                        bos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //add name
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String mname_db = cursor.getString(cursor.getColumnIndex("middlename"));
                String lname_db = cursor.getString(cursor.getColumnIndex("lastname"));
                String suffix_db = cursor.getString(cursor.getColumnIndex("suffix"));
                String salutation_db = cursor.getString(cursor.getColumnIndex("salutation"));

                // An update is queued only when at least one name part differs from the stored
                // card; TextUtils.equals treats two nulls as equal. The stored salutation is
                // compared with the lower-cased argument, so an incoming "Mr" matches a stored
                // "mr" and leaves the name alone.
                if (!(TextUtils.equals(name, displayName) && TextUtils.equals(mname_db, middleName) && TextUtils.equals(lname_db, lastName) && TextUtils.equals(suffix_db, suffix) && TextUtils.equals(salutation_db, salutation.toLowerCase()))) {

                    // The update targets every StructuredName row of the raw contact. If none
                    // exists it changes zero rows, and no name row is inserted.
                    String selection_where = ContactsContract.Data.RAW_CONTACT_ID + " = ? " +
                            " AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] selection_args = new String[]{rawContactId, StructuredName.CONTENT_ITEM_TYPE};

                    // An empty or null middle name, last name or suffix is written as "" so the
                    // old value is cleared, not kept.
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(selection_where, selection_args)
                            .withValue(StructuredName.GIVEN_NAME, displayName)
                            .withValue(StructuredName.MIDDLE_NAME, TextUtils.isEmpty(middleName) ? "" : middleName)
                            .withValue(StructuredName.FAMILY_NAME, TextUtils.isEmpty(lastName) ? "" : lastName)
                            .withValue(StructuredName.SUFFIX, TextUtils.isEmpty(suffix) ? "" : suffix)
                            .withValue(StructuredName.PREFIX, salutation)
                            .build());
                }

                //for check if number is deleted
                StringBuilder builder = new StringBuilder();
                // numberArgs starts with the raw contact id and the Phone mimetype, then gets one
                // entry per incoming number. builder gets a matching ",?" for each entry, so the
                // placeholder count always equals the number of values added after the first two.
                ArrayList<String> numberArgs = new ArrayList<>();
                numberArgs.add(rawContactId);
                numberArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                //add numbers
                for (int i = 0; i < numbers.length(); i++) {
                    try {
                        JSONObject number = numbers.getJSONObject(i);

                        // The number joins the keep-list before its lookup and write. If reading
                        // "type" later throws, the number is spared by the delete below but no
                        // insert or update is queued for it.
                        numberArgs.add(number.getString("number"));
                        builder.append(",?");
                        // findPhoneId only tells whether a Phone row with exactly this number text
                        // exists; the comparison is on the literal string, so differently
                        // formatted forms of one number count as different.
                        String number_id_db = findPhoneId(context, rawContactId, number.getString("number"));
                        if (!TextUtils.isEmpty(number_id_db)) {
                            String[] selection_args = new String[]{rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number.getString("number")};
                            // A matched row whose number text is empty gets no update.
                            if (!TextUtils.isEmpty(number.getString("number"))) {
                                // Rewrites type and label on the matching row; the number is set
                                // to the same value it was matched on.
                                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ", selection_args)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getString("number"))
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, typeIds.get(number.getString("type")) == null ? 0 : typeIds.get(number.getString("type")))
                                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, number.getString("type"))
                                        .build());
                            }
                        } else {
                            // A number not yet on the contact becomes a new Phone row; an unknown
                            // type label is stored as TYPE_CUSTOM with the label text kept.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getString("number"))
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, typeIds.get(number.getString("type")) == null ? 0 : typeIds.get(number.getString("type")))
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, number.getString("type"))
                                    .build());
                        }

                    } catch (JSONException e) {e.printStackTrace();}
                }

                //delete previous numbers
                if (!TextUtils.isEmpty(builder.toString())) {
                    // Drops the leading comma. For example, two numbers give ",?,?", which becomes
                    // "?,?", and with args [rawId, Phone mimetype, n1, n2] the delete removes
                    // every other Phone row of this contact. When numbers is empty no delete is
                    // queued, so existing numbers stay.
                    StringBuilder selection_builder = new StringBuilder(builder.substring(1));
                    String showDeleted = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " NOT IN (" + selection_builder + ")";
                    String[] deleteArgument = numberArgs.toArray(new String[0]);
                    // This delete is queued after the inserts and updates. Because the batch runs
                    // in order and every incoming number is in the NOT IN list, the rows just
                    // written survive it.
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(showDeleted, deleteArgument)
                            .build());
                }

                //for check if email is deleted
                StringBuilder email_builder = new StringBuilder();
                // The same keep-list scheme as for phones, applied to Email rows and compared on
                // ADDRESS.
                ArrayList<String> emailArgs = new ArrayList<>();
                emailArgs.add(rawContactId);
                emailArgs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                //add emails
                for (int i = 0; i < emails.length(); i++) {
                    try {
                        JSONObject email = emails.getJSONObject(i);

                        emailArgs.add(email.getString("email"));
                        email_builder.append(",?");
                        // Existence test by exact address text; only the presence of a result
                        // matters, not its value.
                        String email_id_db = findEmailId(context, rawContactId, email.getString("email"));
                        if (!TextUtils.isEmpty(email_id_db)) {
                            String[] selection_args = new String[]{rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email.getString("email")};
                            if (!TextUtils.isEmpty(email.getString("email"))) {
                                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? ", selection_args)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getString("email"))
                                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, typeIds.get(email.getString("type")) == null ? 0 : typeIds.get(email.getString("type")))
                                        .withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.getString("type"))
                                        .build());

                            }
                        } else {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getString("email"))
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, typeIds.get(email.getString("type")) == null ? 0 : typeIds.get(email.getString("type")))
                                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.getString("type"))
                                    .build());
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }

                //delete previous emails
                if (!TextUtils.isEmpty(email_builder.toString())) {
                    // For example, one email gives "?" and args [rawId, Email mimetype, e1],
                    // removing every other Email row of the contact. An empty emails array skips
                    // this delete and keeps existing emails.
                    StringBuilder selection_builder = new StringBuilder(email_builder.substring(1));
                    String showDeleted = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " NOT IN (" + selection_builder + ")";
                    String[] deleteArgument = emailArgs.toArray(new String[0]);
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(showDeleted, deleteArgument)
                            .build());
                }

                //delete addresses
                if (addresses.length() > 0) {
                    // Addresses are replaced wholesale: every StructuredPostal row of the contact
                    // is deleted, then each incoming address is inserted. An empty array deletes
                    // and adds nothing.
                    String[] deleteArgument = new String[]{rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", deleteArgument)
                            .build());
                }

                //add addresses
                for (int i = 0 ; i < addresses.length(); i++) {
                    try {
                        JSONObject address = addresses.getJSONObject(i);
                        // Only the "buildingnamenumber" field is stored, as FORMATTED_ADDRESS, and
                        // no structured street or city columns are set. A JSON error skips that
                        // one address, while the delete above is already queued.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getString("buildingnamenumber"))
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, typeIds.get(address.getString("type")) == null ? 0 : typeIds.get(address.getString("type")))
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getString("type"))
                                .build());
                    } catch (JSONException e) {e.printStackTrace();}
                }

                //add DOB
                if (!TextUtils.isEmpty(anniversary)) {
                    // The anniversary value is stored as a TYPE_BIRTHDAY Event. findDobId checks
                    // for an existing birthday row so it is updated, not duplicated. An empty
                    // value leaves any existing event untouched.
                    String dob_old = findDobId(context, rawContactId);
                    if (!TextUtils.isEmpty(dob_old)) {
                        // The selection argument is a String, so the birthday type constant is
                        // turned into text to match the TYPE column.
                        String[] selection_args = new String[]{rawContactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ? ", selection_args)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, anniversary)
                                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                                .build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, anniversary)
                                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                                .build());
                    }
                }

                //add tag
                if (!TextUtils.isEmpty(tag)) {
                    // The tag is kept in a custom mimetype row with its text in DATA1. If tag rows
                    // exist, all of them are updated; otherwise one is inserted.
                    String tag_old = findTagId(context, rawContactId);
                    if (!TextUtils.isEmpty(tag_old)) {
                        String[] selection_args = new String[]{rawContactId, "vnd.android.cursor.item/com.lorraren.tag"};
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", selection_args)
                                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.lorraren.tag")
                                .withValue(ContactsContract.Data.DATA1, tag)
                                .build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.lorraren.tag")
                                .withValue(ContactsContract.Data.DATA1, tag)
                                .build());
                    }
                }

                //delete previous Custom
                if (customFields.length() > 0) {
                    // Custom fields follow the address pattern: delete all custom rows, then
                    // insert. The delete depends only on the array length, so an array whose
                    // entries all lack a name or value clears the custom fields.
                    String[] deleteArgument = new String[]{rawContactId, "vnd.android.cursor.item/com.lorraren.custom"};
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", deleteArgument)
                            .build());
                }

                //add Custom
                for (int i = 0 ; i < customFields.length(); i++) {
                    try {
                        JSONObject other = customFields.getJSONObject(i);
                        // An entry is inserted only if it has both a non-empty name, stored in
                        // DATA1, and a non-empty value, stored in DATA2.
                        if (!TextUtils.isEmpty(other.getString("name")) && !TextUtils.isEmpty(other.getString("value"))) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.lorraren.custom")
                                    .withValue(ContactsContract.Data.DATA1, other.getString("name"))
                                    .withValue(ContactsContract.Data.DATA2, other.getString("value"))
                                    .build());
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }

                //add blood group
                if (!TextUtils.isEmpty(dob)) {
                    // The dob argument goes into DATA1 of the blood mimetype row, which is updated
                    // or inserted like the tag. An empty dob leaves the row as it is.
                    String blood_old = findBloodId(context, rawContactId);
                    if (!TextUtils.isEmpty(blood_old)) {
                        String[] selection_args = new String[]{rawContactId, "vnd.android.cursor.item/com.lorraren.blood"};
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", selection_args)
                                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.lorraren.blood")
                                .withValue(ContactsContract.Data.DATA1, dob)
                                .build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.lorraren.blood")
                                .withValue(ContactsContract.Data.DATA1, dob)
                                .build());
                    }
                }

                // applyBatch runs ops in list order, and the delete-then-insert and
                // write-then-delete steps above depend on that order.
                try {
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    return "";
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the batch, including a SecurityException, is turned into
                    // a returned string rather than thrown; callers detect success by an empty
                    // string.
                    return "Exception: " + e.getMessage();
                }
            }
        }

        // Also reached when the card row exists but moveToFirst returns false.
        return "No Record";
    }

    /**
     * Returns the RAW_CONTACT_ID of the first Phone row whose NUMBER equals the given text, or ""
     * if there is none. Callers use it only as an existence test, so the value is the contact id,
     * not a data row id.
     */
    private static String findPhoneId(Context context, String str_raw_id, String str_number_db) {
        String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + str_raw_id + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        Cursor number_cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, new String[]{str_number_db}, null);

        if (number_cursor != null && number_cursor.getCount() > 0 && number_cursor.moveToFirst()) {
            String phone_id = number_cursor.getString(0);
            number_cursor.close();
            return phone_id;
        }
        return "";
    }

    /**
     * The same lookup as findPhoneId, applied to Email rows and compared on ADDRESS.
     */
    private static String findEmailId(Context context, String str_raw_id, String str_email_db) {
        String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + str_raw_id + "' AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        Cursor emailCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, new String[]{str_email_db}, null);

        if (emailCursor != null && emailCursor.getCount() > 0 && emailCursor.moveToFirst()) {
            String email_id = emailCursor.getString(0);
            emailCursor.close();
            return email_id;
        }
        return "";
    }

    /**
     * Finds a birthday Event row of the raw contact, comparing TYPE against the birthday constant
     * written as text. Returns the raw contact id, or "" if no such row exists.
     */
    private static String findDobId(Context context, String str_raw_id) {
        String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + str_raw_id + "' AND " +
                ContactsContract.CommonDataKinds.Event.TYPE + " = '" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "' AND " +
                ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";

        Cursor dobCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, null, null);

        if (dobCursor != null && dobCursor.getCount() > 0 && dobCursor.moveToFirst()) {
            String dob_id = dobCursor.getString(0);
            dobCursor.close();
            return dob_id;
        }
        return "";
    }

    /**
     * Existence check for the tag mimetype row; returns the raw contact id, or "" if there is no
     * tag row.
     */
    private static String findTagId(Context context, String str_raw_id) {
        String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + str_raw_id + "' AND " + ContactsContract.Data.MIMETYPE + " = '" + "vnd.android.cursor.item/com.lorraren.tag" + "'";
        Cursor tagCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, null, null);

        if (tagCursor != null && tagCursor.getCount() > 0 && tagCursor.moveToFirst()) {
            String tag_id = tagCursor.getString(0);
            tagCursor.close();
            return tag_id;
        }
        return "";
    }

    /**
     * Existence check for the blood mimetype row; returns the raw contact id, or "" if there is no
     * such row.
     */
    private static String findBloodId(Context context, String str_raw_id) {
        String where = ContactsContract.Data.RAW_CONTACT_ID + "='" + str_raw_id + "' AND " + ContactsContract.Data.MIMETYPE + " = '" + "vnd.android.cursor.item/com.lorraren.blood" + "'";
        Cursor bloodCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, null, null);

        if (bloodCursor != null && bloodCursor.getCount() > 0 && bloodCursor.moveToFirst()) {
            String blood_id = bloodCursor.getString(0);
            bloodCursor.close();
            return blood_id;
        }
        return "";
    }

    /**
     * Sends a deletenativecard request for one card and ignores the reply, since both callbacks
     * are empty; nothing local changes here. The body is built by hand, so cardId 42 gives
     * {"nativecardids":["42"]}. A missing preference value is sent as "".
     */
    static void deleteNativeCard(Context context, String cardId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        String deviceId = prefs.getString(context.getString(R.string.pref_device_id), "");
        String deviceToken = prefs.getString(context.getString(R.string.pref_device_token), "");
        String deviceType = prefs.getString(context.getString(R.string.pref_device_app_id), "");

        ((MyApplication) context.getApplicationContext()).getApiService().deleteNative(deviceId, deviceType, "deletenativecard",
                "{\"nativecardids\":[\"" + cardId + "\"]}", "1.0.6", deviceToken).enqueue(new Callback<MessageOnlyResponse>() {
            @Override
            public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {}
            @Override
            public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {}
        });
    }

    /**
     * Sets (action true) or unsets a favourite on the server for card rawId. Only after a response
     * with a non-null body is the change copied into FavouriteStore. Without a network connection
     * nothing is sent and the listener is never called. listener may be null.
     */
    public static void setFavourite(Context context, boolean action, String rawId, NativeCardListener listener) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        SharedPreferences prefs = application.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

        if (application.isNetworkAvailable()) {
            // The body comes from buildFavouriteJson; for a card with no stored numbers it is "",
            // and the request is still sent.
            application.getApiService().setUnsetNativeFavourite(prefs.getString(context.getString(R.string.pref_device_id), ""),
                    prefs.getString(context.getString(R.string.pref_device_app_id), ""), "setunsetnativefavourite", buildFavouriteJson(action, rawId),
                    "1.0.6", prefs.getString(context.getString(R.string.pref_device_token), ""))
                    .enqueue(new Callback<MessageOnlyResponse>() {
                        @Override
                        public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                            // Retrofit gives a null body for non-2xx replies, so an HTTP error
                            // ends in onFailure("") and FavouriteStore is left unchanged.
                            if (response.body() != null) {
                                if (action) {
                                    FavouriteStore.getInstance().addFavourite(rawId);
                                } else {
                                    FavouriteStore.getInstance().removeFavourite(rawId);
                                }
                                // The broadcast follows the store update, so receivers see the new
                                // favourite state.
                                AppUtils.sendRefreshBroadcasts(context);
                                if (listener != null) {
                                    listener.onSuccess(response.body());
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure("");
                                }
                            }
                        }

                        // Covers transport or parsing failures; the listener receives "" and not
                        // the Throwable's message.
                        @Override
                        public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                            if (listener != null) {
                                listener.onFailure("");
                            }
                        }
                    });
        }
    }

    /**
     * Builds the favourite request body from the card's stored numbers, for example
     * {"action":"set","numbers":[{"number":"555","contactid":"7"}]}. Returns "" when the card has
     * no number rows or building the JSON fails.
     */
    private static String buildFavouriteJson(boolean action, String rawId) {
        Cursor cursor = NativeCardStore.getInstance().queryNumbersByNativeCardId(rawId);

        if (cursor != null && cursor.getCount() > 0) {
            JSONObject object = new JSONObject();

            try {
                object.put("action", action ? "set" : "unset");
                JSONArray array = new JSONArray();
                // moveToNext from the cursor's starting position before the first row visits every
                // row; a cursor already moved forward would skip rows.
                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String contactId = cursor.getString(cursor.getColumnIndex("contactId"));
                    // Null or empty column values are sent as "", so each object always has both
                    // keys.
                    obj.put("number", TextUtils.isEmpty(number) ? "" : number);
                    obj.put("contactid", TextUtils.isEmpty(contactId) ? "" : contactId);
                    array.put(obj);
                }
                object.put("numbers", array);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            return object.toString();
        }
        return "";
    }

    /**
     * Copies every favourite number held by NativeCardStore into FavouriteStore. Entries are only
     * added, so favourites already in FavouriteStore are never removed here.
     */
    static void restoreFavourites() {
        for (String favouriteNumber : NativeCardStore.getInstance().getFavouriteNumbers()) {
            FavouriteStore.getInstance().addFavourite(favouriteNumber);
        }
    }

}
