/*
 * Reads and writes the referralUsers table in the application's SQLite database, and joins it to
 * MyContacts and card tables for referral screens. Writes add one parent card id or delete them
 * all. Reads return open cursors that the caller must close.
 */
package com.lorraren.promotions;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SearchQueries;
import com.lorraren.database.SqlGuard;

class ReferralUserRepository {

    private static ReferralUserRepository instance;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ReferralUserRepository getInstance() {

        if (instance == null) {
            instance = new ReferralUserRepository();
        }
        return instance;
    }

    void deleteAllReferralUsers() {
        MyApplication.getDatabase().db.execSQL("delete from referralUsers");
    }

    /**
     * The duplicate count runs only for a non-empty id; an empty id skips it and goes straight to
     * the single-row insert, which runs inside its own transaction.
     */
    void addReferralUser(String parentCardID) {
        boolean alreadyExists = false;
        if(!TextUtils.isEmpty(parentCardID)){
            String selectQuery = "SELECT COUNT(parentcardid) FROM referralUsers WHERE parentcardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, new String[]{parentCardID});
            cursor.moveToFirst();
            alreadyExists = cursor.getInt(0) > 0;
            cursor.close();
        }
        if(!alreadyExists){
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement("insert into referralUsers values(?)");
            statement.bindString(1, parentCardID);
            statement.executeInsert();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    // junkFilter: 1 keeps non-junk contacts, 2 keeps junk contacts, any other value keeps all
    Cursor getReferralContacts(int junkFilter) {
        // Each contact row also gets its mutual-friend count through a correlated subquery keyed
        // on parentcardid.
        String query = "select M.rowid as rowid , M.*,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = M.parentcardid) as commonfrinedsCount from referralUsers R INNER JOIN MyContacts M ON R.parentcardid=M.parentcardid";
        switch (junkFilter) {
            case 1:
                query = query + " and M.isJunk = '0'";
                break;
            case 2:
                query = query + " and M.isJunk = '1'";
                break;
        }
        // Filters are appended with "and", so they extend the join's ON condition. For junkFilter
        // 1 the join becomes "R.parentcardid=M.parentcardid and M.isJunk = '0' and …".
        query = query + " and " + SqlGuard.alwaysTrueClause("M");
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, null);
        return cursor;
    }
    /**
     * Returns each distinct card id belonging to the parent card, bound as a query argument.
     */
    Cursor getCardIdsForParent(String parentCardId) {
        return MyApplication.getDatabase().db.rawQuery("select distinct cardid from card where parentcardid = ?", new String[]{String.valueOf(parentCardId)});
    }

    /**
     * Delegates to SearchQueries using the shared database handle.
     */
    Cursor getContactCards(String parentCardId) {
        return SearchQueries.queryReferralContacts(MyApplication.getDatabase().db, parentCardId);
    }

}
