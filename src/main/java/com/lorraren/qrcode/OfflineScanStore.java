/*
 * Keeps offline scans in the QrScannedOffline table of the application database, with one row per
 * code holding a timestamp and a text flag, issynced. A single shared instance is created on first
 * use. Rows count as pending while issynced is not '1', and the read queries below look only at
 * pending rows.
 */
package com.lorraren.qrcode;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorraren.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class OfflineScanStore {
    private static OfflineScanStore instance;

    public static OfflineScanStore getInstance() {
        if (instance == null) {
            instance = new OfflineScanStore();
        }
        return instance;
    }

    public void saveOfflineScan(String promoCode, String scanTime) {
        ContentValues cValues = new ContentValues();
        cValues.put("promoCode", promoCode);
        cValues.put("timestamp", scanTime);
        cValues.put("issynced", "0");
        // Acts as an upsert: a pending row for the same code gets the new time and is reset to "0"
        // rather than duplicated. A code whose row is marked '1' is not found here and is inserted
        // again.
        if(!existsInOfflineScans(promoCode)) {
            MyApplication.getDatabase().db.insert("QrScannedOffline", null, cValues);
        } else {
            MyApplication.getDatabase().db.update("QrScannedOffline", cValues, "promoCode = ?", new String[]{promoCode});
        }
    }

    public void removeOfflineScan(String promoCode) {
        MyApplication.getDatabase().db.delete("QrScannedOffline", "promoCode = ?", new String[]{promoCode});
    }

    public List<String> getUnsyncedCodes() {
        // In SQL a NULL issynced makes the comparison unknown, so such rows are left out. Empty
        // codes are skipped in the loop below.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT promoCode FROM QrScannedOffline " +
                "WHERE issynced <> '1'", null);
        List<String> promoCodes = new ArrayList<>();
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    String promoCode = cursor.getString(0);
                    if(!TextUtils.isEmpty(promoCode)){
                        promoCodes.add(promoCode);
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return promoCodes;
    }

    private boolean existsInOfflineScans(String promoCode) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT promoCode FROM QrScannedOffline " +
                "WHERE issynced <> '1' AND promoCode = ?", new String[]{promoCode});
        List<String> promoCodes = new ArrayList<>();
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public boolean hasPendingScans() {
        // Counts only pending rows with a non-empty code, the same rows getUnsyncedCodes returns.
        // A null cursor is reported as pending.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT promoCode FROM QrScannedOffline " +
                "WHERE issynced <> '1' AND " +
                " IFNULL(promoCode,'') <> ''", null);
        if(cursor != null) {
            if(cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.close();
        }
        return true;
    }
}
