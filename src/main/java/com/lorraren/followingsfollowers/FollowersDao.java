/*
 * Records which card follows which in the followers table and reads it back, all through the
 * database held by MyApplication. getInstance hands out one shared instance. insertFollower adds a
 * row pairing a card id with a follower value, and removeFollower deletes rows that match both.
 * getFollowersCursor goes from those follower ids through card to MyContacts to list the matching
 * contacts.
 */
package com.lorraren.followingsfollowers;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SqlGuard;
import com.lorraren.pojo.Follower;

public class FollowersDao {
    private static FollowersDao instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FollowersDao getInstance() {
        if (instance == null)
            instance = new FollowersDao();
        return instance;
    }

    public void insertFollower(Follower follower) {
        SQLiteStatement sqLiteStatementFollowers = MyApplication.getDatabase().db.compileStatement("insert into followers (cardid, followers) values (?,?)");
        // Null or empty values are bound as empty strings, because bindString rejects null.
        sqLiteStatementFollowers.bindString(1, !TextUtils.isEmpty(follower.getCardId()) ? follower.getCardId() : "");
        sqLiteStatementFollowers.bindString(2, !TextUtils.isEmpty(follower.getFollowers()) ? follower.getFollowers(): "");
        sqLiteStatementFollowers.executeInsert();
    }

    public Cursor getFollowersCursor(){
        // Keeps MyContacts rows whose parentcardid owns a card whose cardid appears in
        // followers.followers. It adds commonfrinedsCount from mutualFriendCount, drops blocked
        // rows and sorts by first name, then last name, ignoring case. The caller owns the cursor
        // and must close it.
        String queryMyContacts = "select *,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = m.parentcardid) as commonfrinedsCount  from MyContacts m WHERE parentcardid in (select parentcardid from card where cardid in (select followers from followers)) and "+SqlGuard.alwaysTrueClause("m")+" and isBlocked=0  ORDER BY firstname COLLATE NOCASE,lastname COLLATE NOCASE ASC";
        return MyApplication.getDatabase().db.rawQuery(queryMyContacts, null);
    }

    public void removeFollower(String followerId, String followingId){
        String queryDeleteRecord = "followers = ? AND cardid = ?";
        // The arguments follow the placeholder order: followerId is matched against followers and
        // followingId against cardid.
        MyApplication.getDatabase().db.delete("followers", queryDeleteRecord, new String[]{String.valueOf(followerId), String.valueOf(followingId)});
    }
}
