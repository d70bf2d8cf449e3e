/*
 * Builds a map from contact id to ContactCard by reading every row of the ContactsContract Data
 * table through one cursor. Rows whose account type appears in AppUtils.getSyncAccountTypes() are
 * skipped. Each remaining row finds or creates its contact's card, records its raw contact id, and
 * then fills fields according to its MIMETYPE. An empty or null cursor, or any exception, yields
 * an empty map, so the result is never null.
 */
package com.lorraren.nativecard.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactLoader {

    /**
     * Used to build the CursorLoader and to look up phone type labels from its resources.
     */
    private final Context context;

    public ContactLoader(Context context) {
        this.context = context;
    }


    /**
     * Calls loadInBackground directly, so the query runs synchronously on whatever thread calls
     * this method.
     */
    public HashMap<String, ContactCard> loadContacts() {

        try {
            // A null projection returns all columns, and with no selection every data row of every
            // contact is read.
            final Cursor c = new CursorLoader(context, ContactsContract.Data.CONTENT_URI, null, null, null, null).loadInBackground();

            if (c != null && c.moveToFirst()) {
                // Sized to the row count, which is at least the number of contacts because each
                // contact contributes one or more rows.
                HashMap<String, ContactCard> contactsMap = new HashMap<>(c.getCount());
                // Column indexes are resolved once, before the loop. Many of these kind-specific
                // names are aliases of the same generic DATA columns, so a single index holds a
                // different meaning depending on the row's MIMETYPE.
                final int idxMimeType = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
                final int idxContactId = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                final int idxPhotoUri = c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI);
                final int idxGivenName = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                final int idxMiddleName = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                final int idxFamilyName = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                final int idxPrefix = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                final int idxSuffix = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
                final int idxOrgName = c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
                final int idxOrgrTitle = c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
                final int idxNote = c.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
                final int idxNumber = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                final int idxNumberType = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                final int idxEmail = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                final int idxAddress = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                final int idxAccountType = c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                final int idxRawContactId = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
                // TYPE is the same DATA2 column for phone, email and event rows, which is why this
                // index also serves the email and event branches.
                int idxType = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int idxEventDate = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
                // idxTag and idxBloodType both point at DATA1; the row's MIMETYPE decides which
                // meaning that column holds.
                int idxTag = c.getColumnIndex(ContactsContract.Data.DATA1);
                int idxBloodType = c.getColumnIndex(ContactsContract.Data.DATA1);

                ArrayList<String> syncAccountTypes = AppUtils.getSyncAccountTypes();

                do {

                    // Rows with a null or empty account type are always kept. Inside a do-while,
                    // continue jumps to the moveToNext() test, so a skipped row never reaches the
                    // put below.
                    if (!TextUtils.isEmpty(c.getString(idxAccountType))) {
                        if (syncAccountTypes.contains(c.getString(idxAccountType)))
                            continue;
                    }
                    final String contactId = c.getString(idxContactId);
                    // For example, a contact with two raw contacts reuses one card for all its
                    // rows, so rawContactIds ends up with 2 entries.
                    ContactCard contactCard = contactsMap.get(contactId);
                    if (contactCard == null) {
                        contactCard = new ContactCard(contactId);
                    }
                    // Recorded for every kept row, whatever its kind.
                    contactCard.addRawContactId(c.getString(idxRawContactId));
                    // Each row matches at most one branch, compared case-insensitively. In the
                    // single-valued branches the last matching row read wins, such as the name
                    // when several raw contacts each carry one.
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        contactCard.setGivenName(c.getString(idxGivenName));
                        contactCard.setMiddleName(c.getString(idxMiddleName));
                        contactCard.setFamilyName(c.getString(idxFamilyName));
                        contactCard.setPrefix(c.getString(idxPrefix));
                        contactCard.setSuffix(c.getString(idxSuffix));
                    } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        contactCard.setPhoto(c.getString(idxPhotoUri));
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        final String normalizedNumber = c.getString(idxNumber);
                        final int type = c.getInt(idxNumberType);
                        // getTypeLabel returns the supplied "Custom" text for TYPE_CUSTOM instead
                        // of the row's own label column, and the platform's localized label for
                        // other types.
                        final CharSequence typeLabel =
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "Custom");
                        // The raw NUMBER column is stored only after AppUtils.normalizePhoneNumber
                        // has processed it.
                        contactCard.addPhone(AppUtils.normalizePhoneNumber(normalizedNumber), typeLabel.toString());
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        final String email = c.getString(idxEmail);
                        // Types other than home, work and custom, such as mobile or other, keep
                        // this default. If reading the type or label throws, the label keeps
                        // whatever value it already held.
                        String label = "Personal";
                        try {
                            switch (c.getInt(idxType)) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                    label = "Personal";
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    label = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                                    // The LABEL column is resolved on each row and may be null
                                    // when no custom label is set.
                                    label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        contactCard.addEmail(email, label);
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        final String addr = c.getString(idxAddress);
                        // Follows the same pattern as emails, but with "Home" as the default.
                        String label = "Home";
                        try {
                            // Looks up the type column for each row instead of reusing idxType,
                            // although both name the same DATA2 column.
                            switch (c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))) {
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                                    label = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                                    label = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                                    label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        contactCard.addAddress(addr, label);
                    } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        final String note = c.getString(idxNote);
                        // Null or empty notes are dropped, so no blank note entries are created.
                        if (!TextUtils.isEmpty(note)) {
                            contactCard.addNote(note);
                        }
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {

                        contactCard.setCompany(c.getString(idxOrgName));
                        contactCard.setJobTitle(c.getString(idxOrgrTitle));

                    } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(c.getString(idxMimeType))) {
                        // Other event types are ignored. A birthday read after an earlier one
                        // replaces it, and a read failure stores an empty string.
                        try {
                            // event type 3 is a birthday
                            if (c.getInt(idxType) == 3) {
                                contactCard.setEventDate(c.getString(idxEventDate));
                            }
                        } catch (Exception ex) {
                            contactCard.setEventDate("");
                        }

                    } else if ("vnd.android.cursor.item/com.lorraren.tag".equalsIgnoreCase(c.getString(idxMimeType))) {
                        contactCard.setTag(c.getString(idxTag));
                    } else if ("vnd.android.cursor.item/com.lorraren.blood".equalsIgnoreCase(c.getString(idxMimeType))) {
                        contactCard.setBloodType(c.getString(idxBloodType));
                    }
                    // Runs for every kept row, even one whose MIMETYPE matched no branch, so such
                    // a contact still appears in the map. Putting an existing card again is
                    // harmless.
                    contactsMap.put(contactId, contactCard);
                } while (c.moveToNext());
                c.close();
                return contactsMap;
            }
            // Reached only when the cursor is null or has no rows.
            if (c != null) {
                c.close();
            }
            return new HashMap<>();

        } catch (Exception e) {
            // Any failure during the query or the row loop discards the partly built map.
            e.printStackTrace();
            return new HashMap<>();
        }
    }
}
