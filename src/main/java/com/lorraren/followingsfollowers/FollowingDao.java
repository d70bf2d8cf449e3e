/*
 * Keeps the following table, which pairs a card id with the card id it follows, and reads it back
 * for the followings list. getFollowingCursor maps each followcardid through card to its
 * parentcardid and returns the matching MyContacts rows. isFollowing, removeFollowing and
 * removeFollowingByParent test or delete rows by followcardid. All work goes through the database
 * held by MyApplication, using one lazily created instance.
 */
package com.lorraren.followingsfollowers;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SqlGuard;
import com.lorraren.pojo.Following;

public class FollowingDao {
    private static FollowingDao instance;

    public static FollowingDao getInstance() {
        if (instance == null)
            instance = new FollowingDao();
        return instance;
    }

    public Cursor getFollowingCursor(){
        // Built like the followers query but driven by following.followcardid. Rows carry every
        // MyContacts column plus commonfrinedsCount, which is null when mutualFriendCount has no
        // row for that parent card. The caller must close the returned cursor.
        String queryMyContacts = "select *,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = m.parentcardid) as commonfrinedsCount  from MyContacts m WHERE parentcardid in (select parentcardid from card where cardid in (select followcardid from following)) and "+SqlGuard.alwaysTrueClause("m")+" and isBlocked=0  ORDER BY firstname COLLATE NOCASE,lastname COLLATE NOCASE ASC";
        return MyApplication.getDatabase().db.rawQuery(queryMyContacts, null);
    }

    public boolean isFollowing(String cardId){
        boolean isFollowing = false;
        String query = "SELECT * FROM following WHERE followcardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        // Any number of matching rows counts, so duplicate rows for the same followcardid still
        // give true.
        if(cursor.getCount() > 0){
            isFollowing = true;
        }else{
            isFollowing = false;
        }
        // Closed here because only the boolean leaves this method.
        cursor.close();
        return isFollowing;
    }

    public void removeFollowing(String followingCardId) {
        String query = "followcardid=?";
        // Deletes every row that follows this card, whatever its cardid; if nothing matches,
        // nothing changes.
        MyApplication.getDatabase().db.delete("following", query, new String[]{String.valueOf(followingCardId)});
    }

    public void insertFollowing(Following following) {
        SQLiteStatement sqLiteStatementFollowing = MyApplication.getDatabase().db.compileStatement("insert into following (cardid, followcardid) values (?,?)");
        // Null or empty ids become empty strings, because bindString rejects null.
        sqLiteStatementFollowing.bindString(1, !TextUtils.isEmpty(following.getCardId()) ? following.getCardId(): "");
        sqLiteStatementFollowing.bindString(2, !TextUtils.isEmpty(following.getFollowCardId()) ? following.getFollowCardId(): "" );
        sqLiteStatementFollowing.executeInsert();

    }

    public void removeFollowingByParent(String parentCardId) {
        // Removes, in one statement, the follows of every card whose parentcardid matches; a
        // parent with no cards deletes zero rows.
        String query = "delete from following where followcardid in (select cardid from card where parentcardid = ?)";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(parentCardId)});
    }
}
