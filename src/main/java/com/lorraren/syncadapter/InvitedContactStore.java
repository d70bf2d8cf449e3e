package com.lorraren.syncadapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorraren.MyApplication;

/**
 * Invite state of the device's numbers, kept in cardInvite's isInvited column ("true"/"false")
 * beside the rows NativeContactDao writes. A number with no cardInvite row is not a device
 * contact and is left as it is.
 */
public class InvitedContactStore {
    private static InvitedContactStore instance;

    public static InvitedContactStore getInstance() {
        if (instance == null)
            instance = new InvitedContactStore();
        return instance;
    }

    public void markInvited(String number, String invited) {
        ContentValues values = new ContentValues();
        values.put("isInvited", invited);
        MyApplication.getDatabase().db.update("cardInvite", values, "nativeNumber = ?", new String[]{String.valueOf(number)});
    }

    /**
     * Clears every number's invite mark.
     */
    public void resetInvited() {
        ContentValues values = new ContentValues();
        values.put("isInvited", "false");
        MyApplication.getDatabase().db.update("cardInvite", values, null, null);
    }

    /**
     * The device contact name stored for this number, or "" when there is none.
     */
    public String getNativeName(String number) {
        String name = "";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT nativeName FROM cardInvite WHERE nativeNumber = ? limit 1",
                new String[]{String.valueOf(number)});
        if (cursor.moveToFirst() && cursor.getString(0) != null)
            name = cursor.getString(0);
        cursor.close();
        return name;
    }
}
