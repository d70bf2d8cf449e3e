package com.lorraren.nativecard;

import android.content.Context;
import android.database.Cursor;

import com.lorraren.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the native cards whose device contact is gone.
 */
public class NativeCardCleaner {

    public static void clean(Context context) {
        List<String> nativeCardIds = new ArrayList<>();
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT DISTINCT nativecardid FROM nativeCard", null);
        while (cursor.moveToNext()) {
            nativeCardIds.add(cursor.getString(0));
        }
        cursor.close();
        for (String nativeCardId : nativeCardIds) {
            if (NativeCardStore.getInstance().isNativeContactMissing(context, nativeCardId))
                NativeCardStore.getInstance().deleteByNativeCardId(context, nativeCardId);
        }
    }
}
