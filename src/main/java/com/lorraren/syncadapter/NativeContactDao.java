package com.lorraren.syncadapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorraren.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device's phone rows in cardInvite: one row per phone data row (contactUniqueId) with
 * its contact id, raw contact id, display name and number. Other stores read nativeName and
 * isInvited from here by number.
 */
public class NativeContactDao {
    private static NativeContactDao instance;

    public static NativeContactDao getInstance() {
        if (instance == null)
            instance = new NativeContactDao();
        return instance;
    }

    /**
     * True when this phone row is stored with this number.
     */
    public boolean isNumberLinked(String phoneRawId, String phone) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select exists(SELECT 1 FROM cardInvite WHERE contactUniqueId = ? AND nativeNumber = ?)",
                new String[]{String.valueOf(phoneRawId), String.valueOf(phone)});
        boolean linked = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return linked;
    }

    public void updateContact(String contactId, String rawId, String name, String phone, String phoneRawId) {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        values.put("contactRawId", rawId);
        values.put("nativeName", name);
        MyApplication.getDatabase().db.update("cardInvite", values, "contactUniqueId = ? AND nativeNumber = ?",
                new String[]{String.valueOf(phoneRawId), String.valueOf(phone)});
    }

    public void insertContact(String contactId, String name, String phone, String rawId, String phoneRawId) {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        values.put("contactRawId", rawId);
        values.put("nativeName", name);
        values.put("nativeNumber", phone);
        values.put("isInvited", "false");
        values.put("contactUniqueId", phoneRawId);
        MyApplication.getDatabase().db.insert("cardInvite", null, values);
    }

    /**
     * Drops the contact's phone rows that are no longer on the device. phoneRawIds is the quoted
     * list of the phone row ids seen now, e.g. '11','12'.
     */
    public void updateContactNumbers(String contactId, String phoneRawIds) {
        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        args.add(String.valueOf(contactId));
        for (String id : phoneRawIds.split(",")) {
            placeholders.append(placeholders.length() > 0 ? ",?" : "?");
            args.add(id.trim().replace("'", ""));
        }
        MyApplication.getDatabase().db.delete("cardInvite", "contactId = ? AND contactUniqueId NOT IN (" + placeholders + ")",
                args.toArray(new String[args.size()]));
    }

    public void removeRawContact(String rawId) {
        MyApplication.getDatabase().db.delete("cardInvite", "contactRawId = ?", new String[]{String.valueOf(rawId)});
    }
}
