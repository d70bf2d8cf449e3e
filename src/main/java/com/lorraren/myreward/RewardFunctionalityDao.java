/*
 * Stores and reads group point rows in the rewardfunctionality table of the app's database,
 * through one lazily created shared instance. insertAll writes a list in one transaction under a
 * given type, and deleteAll empties the table. queryByType returns the rows of one type together
 * with their rowid.
 */
package com.lorraren.myreward;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.GroupPointsResponse;

import java.util.List;

public class RewardFunctionalityDao {

    private static RewardFunctionalityDao instance;

    public static RewardFunctionalityDao getInstance() {
        if (instance == null) {
            instance = new RewardFunctionalityDao();
        }
        return instance;
    }

    public void insertAll(List<GroupPointsResponse.GroupPoints> list, String type) {
        // If any insert throws, setTransactionSuccessful is never reached, and endTransaction in
        // the finally block rolls back every row of this batch; an empty list commits nothing.
        MyApplication.getDatabase().db.beginTransaction();
        try {
            for (GroupPointsResponse.GroupPoints item : list) {
                SQLiteStatement stmt = MyApplication.getDatabase().db
                        .compileStatement("insert into rewardfunctionality (functionalityId, functionalityname, type, outofpoint, currentpoint) values (?,?,?,?,?)");
                // Null or empty values are stored as empty strings, so no column is bound to SQL
                // null.
                stmt.bindString(1, !TextUtils.isEmpty(item.getGroupId()) ? item.getGroupId() : "");
                stmt.bindString(2, !TextUtils.isEmpty(item.getGroupName()) ? item.getGroupName() : "");
                stmt.bindString(3, !TextUtils.isEmpty(type) ? type : "");
                stmt.bindString(4, !TextUtils.isEmpty(item.getOutOfPoint()) ? item.getOutOfPoint() : "");
                stmt.bindString(5, !TextUtils.isEmpty(item.getCurrentPoint()) ? item.getCurrentPoint() : "");
                stmt.executeInsert();
            }
            MyApplication.getDatabase().db.setTransactionSuccessful();
        } finally {
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    public void deleteAll() {
        MyApplication.getDatabase().db.delete("rewardfunctionality", null, null);
    }

    public Cursor queryByType(String type) {
        String query = "select rowid as rowid, * from rewardfunctionality where type = ?";
        // String.valueOf turns a null type into the text "null"; the caller owns the returned
        // cursor and has to close it.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(type)});
        return cursor;
    }
}
