package com.lorraren.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.lorraren.MyApplication;

import java.util.ArrayList;

/**
 * Writes saved cards into the device's address book as one contact.
 */
public class SaveLorrarenContactsToNative {

    /**
     * Adds a device contact named name holding the numbers and e-mails stored for the cards of the
     * cursor (its "cardid" column); each number carries label as its custom type.
     */
    public static void importContacts(Context context, String name, Cursor cards, String label) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        if (cards.moveToFirst()) {
            do {
                String[] cardId = new String[]{cards.getString(cards.getColumnIndex("cardid"))};
                Cursor numbers = MyApplication.getDatabase().db.rawQuery("select number from numbers where cardid = ?", cardId);
                while (numbers.moveToNext()) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers.getString(0))
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label)
                            .build());
                }
                numbers.close();
                Cursor emails = MyApplication.getDatabase().db.rawQuery("select email from email where cardid = ?", cardId);
                while (emails.moveToNext()) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emails.getString(0))
                            .build());
                }
                emails.close();
            } while (cards.moveToNext());
        }
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
