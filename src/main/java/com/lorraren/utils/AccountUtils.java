/*
 * Reads the device owner's own contact profile from the Android contacts provider into a
 * serializable UserProfile, and decodes the profile photo on request. loadProfile runs one query
 * over the profile's data rows, limited to email, structured-name, phone and photo rows with
 * primary rows first. It then dispatches each row by its MIME type to the matching UserProfile add
 * method. ProfileQuery fixes the projection and the column indexes those branches read, and
 * UserProfile stores its photo Uri as a string when serialized.
 */
package com.lorraren.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    /**
     * Fetches the user's contact profile.
     */
    public static UserProfile getProfile(Context context) {
        // Builds a new profile on every call; nothing is cached between calls.
        return loadProfile(context);
    }

    /**
     * Queries the {@link ContactsContract.Profile} content URI for the
     * user's email addresses, names, phone numbers and photo.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static UserProfile loadProfile(Context context) {
        // Created before the query so that a failure part way through still returns the rows
        // gathered so far, or an empty profile.
        UserProfile profile = new UserProfile();
        try {
            final ContentResolver resolver = context.getContentResolver();
            // Reads the Data directory under the profile URI; the selection has four placeholders,
            // filled in order by the four MIME types in the argument array, so adding a kind means
            // adding both a clause and an argument.
            final Cursor c = resolver.query(
                    Uri.withAppendedPath(
                            ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    ProfileQuery.PROJECTION_COLUMNS,
                    ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
                            + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                    // Show primary entries first.
                    ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
            // A null cursor skips the loop and yields an empty profile.
            while (c != null && c.moveToNext()) {
                // A column's meaning depends on the row's kind, so each branch reads only the
                // indexes that belong to its own MIME type, and rows whose main value is empty are
                // skipped.
                String mimeType = c.getString(ProfileQuery.MIMETYPE);
                if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(c.getString(ProfileQuery.EMAIL_ADDRESS))) {
                    String email = c.getString(ProfileQuery.EMAIL_ADDRESS);
                    // Any positive value in the primary flag counts as primary.
                    boolean isPrimary = c.getInt(ProfileQuery.IS_PRIMARY) > 0;
                    String label="";
                    // The label is the raw email type value from column 16, or an empty string
                    // when absent, so addEmail never receives null from here.
                    if(!TextUtils.isEmpty(c.getString(ProfileQuery.EMAIL_ADDRESS_LABEL)))
                        label=c.getString(ProfileQuery.EMAIL_ADDRESS_LABEL);
                    profile.addEmail(email,label, isPrimary);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(c.getString(ProfileQuery.GIVEN_NAME))) {
                    // Given and family names joined by one space, e.g. "Ana" and "Ruiz" give "Ana
                    // Ruiz"; the row is taken only when the given name is non-empty.
                    String name = c.getString(ProfileQuery.GIVEN_NAME) + " " + c.getString(ProfileQuery.SUR_NAME);
                    profile.addName(name);

                    // The structured form keeps all five parts separately, passing the name prefix
                    // as the first constructor argument.
                    profile.addContactName(new ContactName(
                            c.getString(ProfileQuery.NAME_PREFIX),
                            c.getString(ProfileQuery.GIVEN_NAME),
                            c.getString(ProfileQuery.MIDDLE_NAME),
                            c.getString(ProfileQuery.SUR_NAME),
                            c.getString(ProfileQuery.NAME_SUFFIX)));

                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(c.getString(ProfileQuery.PHONE))) {
                    String phone = c.getString(ProfileQuery.PHONE);
                    boolean isPrimary = c.getInt(ProfileQuery.PHONE_IS_PRIMARY) > 0;
                    String label="";
                    // As for email, the stored label is the raw phone type value or an empty
                    // string; unlike email, it is not mapped to text later.
                    if(!TextUtils.isEmpty(c.getString(ProfileQuery.PHONE_NUMBER_LABEL)))
                        label=c.getString(ProfileQuery.PHONE_NUMBER_LABEL);
                    profile.addPhone(phone, label, isPrimary);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(c.getString(ProfileQuery.PHOTO))) {
                    // A later photo row replaces an earlier one, since setPhotoUri overwrites with
                    // any non-null Uri.
                    profile.setPhotoUri(Uri.parse(c.getString(ProfileQuery.PHOTO)));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(c.getString(ProfileQuery.STRUCTURED_POSTAL_FORMATTED_ADDRESS))) {
                    String label="";
                    if(!TextUtils.isEmpty(c.getString(ProfileQuery.STRUCTURED_POSTAL_TYPE)))
                        label=c.getString(ProfileQuery.STRUCTURED_POSTAL_TYPE);
                    profile.addAddress(c.getString(ProfileQuery.STRUCTURED_POSTAL_FORMATTED_ADDRESS),label);
                }
            }
            if (c != null)
                c.close();
        }catch(Exception e){
            // Any exception is printed and swallowed, so callers receive whatever was collected
            // before it rather than an error.
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Loads a bitmap from the given content uri.
     */
    public static Bitmap loadPhoto(Context context, Uri photoUri) throws FileNotFoundException {
        // A missing file or unreadable URI throws FileNotFoundException to the caller; a null
        // stream gives a null bitmap.
        InputStream iStream = context.getContentResolver().openInputStream(photoUri);
        if (iStream == null) {
            return null;
        } else {
            // decodeStream returns null when the data cannot be decoded, so callers must handle
            // null in both cases.
            return BitmapFactory.decodeStream(iStream);
        }
    }

    /**
     * {@link ContactsContract.Contacts} query parameters.
     */
    private interface ProfileQuery {

        /**
         * The commented numbers are the cursor column positions; the index constants below must
         * match them, so reordering this array means renumbering those constants.
         */
        String[] PROJECTION_COLUMNS = {
                ContactsContract.CommonDataKinds.Email.ADDRESS, // 0
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY, // 1
                ContactsContract.CommonDataKinds.StructuredName.PREFIX, // 2
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // 3
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, // 4
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, // 5
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX, // 6
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 7
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, // 8
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI, // 9
                ContactsContract.Contacts.Data.MIMETYPE, // 10
                ContactsContract.Data._ID, // 11
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, // 12
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE, // 13
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL, // 14
                ContactsContract.Data._ID, // 15
                ContactsContract.CommonDataKinds.Email.TYPE, // 16
                ContactsContract.CommonDataKinds.Phone.TYPE // 17
        };

        /**
         * Each constant is a position in PROJECTION_COLUMNS, e.g. PHONE = 7 selects Phone.NUMBER.
         */
        int EMAIL_ADDRESS = 0;
        int IS_PRIMARY = 1;
        int NAME_PREFIX = 2;
        int GIVEN_NAME = 3;
        int MIDDLE_NAME = 4;
        int SUR_NAME = 5;
        int NAME_SUFFIX = 6;
        int PHONE = 7;
        int PHONE_IS_PRIMARY = 8;
        int PHOTO = 9;
        int MIMETYPE = 10;
        int STRUCTURED_POSTAL_FORMATTED_ADDRESS = 12;
        int STRUCTURED_POSTAL_TYPE = 13;
        int EMAIL_ADDRESS_LABEL = 16;
        int PHONE_NUMBER_LABEL = 17;
    }


    /**
     * Container for the profile data read from the contacts provider.
     */
    public static class UserProfile implements Serializable {

        /**
         * List order follows cursor order, which puts primary entries first.
         */
        private final List<LabeledValue> emails = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<LabeledValue> phones = new ArrayList<>();
        private final List<LabeledValue> addresses = new ArrayList<LabeledValue>();
        private final List<ContactName> contactNames = new ArrayList<>();
        /**
         * Transient because Uri is not Serializable; writeObject and readObject carry it as a
         * string instead.
         */
        private transient Uri photoUri;
        /**
         * Hold the last primary value added; null when no primary row was seen.
         */
        private String primaryEmail;
        private String primaryPhone;

        /**
         * A null email is dropped before type is read; otherwise type must not be null.
         */
        public void addEmail(String email,String type, boolean isPrimary) {
            if(email==null){return;}
            // Type codes "2" and "1" become readable labels; any other value, including "", is
            // kept as given.
            if(type.equalsIgnoreCase("2")){
                type="Work Email";
            }else if(type.equalsIgnoreCase("1")){
                type="Personal Email";
            }
            // Primary and non-primary emails both go into the list; a primary one also replaces
            // primaryEmail, so with several primaries the last one added wins.
            if(isPrimary) {
                this.primaryEmail = email;
                emails.add(new LabeledValue(email, type));
            }else{
                emails.add(new LabeledValue(email, type));
            }
        }

        public void addName(String name) {
            if(name!=null) {
                names.add(name);
            }
        }

        public void addContactName(ContactName name) {
            if(name!=null){
                contactNames.add(name);
            }
        }

        public void addAddress(String address, String type) {
            if(address!=null){
                addresses.add(new LabeledValue(address, type));
            }
        }

        /**
         * Same rules as addEmail, except that typeLabel is stored unchanged and may be null.
         */
        public void addPhone(String phone,String typeLabel, boolean isPrimary) {
            if(phone==null){return;}
            if(isPrimary) {
                primaryPhone=phone;
                phones.add(new LabeledValue(phone, typeLabel));
            }else{
                phones.add(new LabeledValue(phone, typeLabel));
            }
        }

        /**
         * A null Uri is ignored and never clears a photo already set.
         */
        public void setPhotoUri(Uri photoUri) {
            if (photoUri != null) {
                this.photoUri = photoUri;
            }
        }

        /**
         * Returns the backing list itself, so changes made by the caller show in this profile.
         */
        public List<LabeledValue> getEmails() {
            return emails;
        }
        public List<ContactName> getContactNames() {
            return contactNames;
        }

        public List<LabeledValue> getPhones() {
            return phones;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }

        public String getPrimaryEmail() {
            return primaryEmail;
        }

        public String getPrimaryPhone() {
            return primaryPhone;
        }

        /**
         * The Uri's string form is written after the default fields, or null when there is no
         * photo.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(photoUri == null ? null : photoUri.toString());
        }

        /**
         * Reads in the same order writeObject wrote: default fields first, then the Uri string,
         * parsed back into a Uri.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String uri = (String) in.readObject();
            photoUri = uri == null ? null : Uri.parse(uri);
        }
    }

    public static class LabeledValue implements Serializable {
        public final String label;
        public final String value;

        /**
         * Arguments come value first, then label, the reverse of the field order.
         */
        public LabeledValue(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    public static class ContactName implements Serializable {
        public final String displayName;
        public final String givenName;
        public final String middleName;
        public final String familyName;
        public final String suffix;
        /**
         * Each part is stored as given and may be null; loadProfile fills displayName with the
         * name prefix.
         */
        public ContactName(String displayName, String givenName,String middleName,String familyName, String suffix) {
            this.displayName = displayName;
            this.givenName = givenName;
            this.middleName = middleName;
            this.familyName = familyName;
            this.suffix = suffix;
        }
    }
}
