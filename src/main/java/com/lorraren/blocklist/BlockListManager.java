/*
 * Reads and changes block state in the app database through MyApplication.getDatabase().db.
 * Card-level blocks live in the blocked table, keyed by cardid. Number-level blocks live in
 * blocknative as cardid/number pairs, and blockContact and unblockContact also set
 * MyContacts.isBlocked. getBlockedCursor merges both kinds into one sorted list for display, and
 * getBlockedCount counts that list.
 */
package com.lorraren.blocklist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.carddetails.CardDao;

import java.util.ArrayList;

public class BlockListManager {

    private static BlockListManager instance;

    /**
     * Created on the first call. Every later call returns the same object.
     */
    public static BlockListManager getInstance(){
        if(instance == null)
            instance = new BlockListManager();

        return instance;
    }

    public void addBlocked(String cardId){
        MyApplication.getDatabase().db.beginTransaction();
        SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement("insert into blocked (cardid) values (?)");
        // A null or empty cardId is stored as an empty string, not as NULL.
        statement.bindString(1, (TextUtils.isEmpty(cardId)?"":cardId));
        statement.executeInsert();
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public void removeBlocked(String cardId){
        // String.valueOf turns a null cardId into the text "null", so only rows holding that text
        // would match.
        MyApplication.getDatabase().db.delete("blocked", "cardid=?", new String[]{String.valueOf(cardId)});
    }

    public Cursor getBlockedCursor(){
        // The first branch returns MyContacts rows whose parentcardid is in blocked or whose
        // cardid is in blocknative, with _id set to parentcardid, or to cardid when parentcardid
        // is empty. Mutual counts are looked up by number when there is no parentcardid, and
        // otherwise by parentcardid. The second branch adds blocknative rows with no cardid as
        // "Unknown" rows holding only the number. UNION ALL pairs columns by position, so the
        // literal list must match the first branch's columns in count and order.
        String sql = "SELECT ifnull(nullif(parentcardid,''),cardid) AS rowid, ifnull(nullif(parentcardid,''),cardid) AS _id,*,   (CASE WHEN ifNULL(m.parentcardid, '') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number = m.number ) ELSE ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid = m.parentcardid ) END) AS commonfrinedsCount  FROM MyContacts m where m.parentcardid in (select cardid from blocked)\n  or m.cardid in (select cardid from blocknative)  UNION ALL\n      \n\nselect '' as rowid, '' as _id, '' as cardid,\n'' as parentcardid, 'Unknown' as firstname, '' as middlename, '' as lastname, '' as salutation,\n'' as pictureurl,number,'' as companyname, 'Unknown' as name,'' as email, '' as nativeName,'' as ismycard,\n'' as ismycontact,'' as isInvited,'' as isFavouite,'1' as isBlocked,'' as personalcard,'' as bizcard, '' as verifiedbizcard,\n'' as lastactiveon,'' as isJunk,'' as callingnumber,'' as isdisplayjunk,'' as commonfrinedscount from blocknative where cardid='' or ifnull(cardid,'')='' ORDER BY firstname COLLATE NOCASE,\n          lastname COLLATE NOCASE ASC;\n";
        // The caller owns the returned cursor and must close it.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, null);

        return cursor;
    }

    public int getBlockedCount(){
        // Runs the full list query only to count its rows. The finally block closes the cursor
        // even if counting throws.
        Cursor cursor = getBlockedCursor();
        int count = 0;
        try{
            if(cursor != null && cursor.getCount() > 0){
                count = cursor.getCount();
            }
        }catch(Exception e){
            // count stays 0
        }finally {
            if(cursor != null)
                cursor.close();
        }

        return count;
    }

    public boolean isBlocked(String cardId){
        String sql = "SELECT * FROM blocked WHERE cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(cardId)});

        // True when at least one blocked row has this cardid. As in removeBlocked, a null cardId
        // is compared as the text "null".
        boolean blocked = cursor != null && cursor.getCount() > 0;
        if(cursor != null)
            cursor.close();
        return blocked;
    }

    public boolean isCardBlocked(String cardId){
        // Checks the same condition as isBlocked but selects only the cardid column.
        String sql = "SELECT cardid FROM blocked WHERE cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(cardId)});
        boolean blocked = false;

        if(cursor != null && cursor.getCount() > 0){
            blocked = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        return blocked;
    }

    public boolean isNumberBlocked(String number){
        // Checks blocknative by exact text match on number, whether or not the row also has a
        // cardid.
        String sql = "SELECT number FROM blocknative WHERE number = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(number)});
        boolean blocked = false;

        if(cursor != null && cursor.getCount() > 0){
            blocked = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        return blocked;
    }

    public void blockContact(String cardId, String number){
        ContentValues values = new ContentValues();
        values.put("cardid", cardId);
        values.put("number", number);
        // A null cardId is stored as NULL. getBlockedCursor and getBlockedNumbers then treat the
        // row as a number-only block.
        MyApplication.getDatabase().db.insert("blocknative", null, values);

        // Only rows that have a card also mark the matching MyContacts row as blocked.
        if(!TextUtils.isEmpty(cardId)){
            ContentValues values1 = new ContentValues();
            values1.put("isBlocked", "1");
            MyApplication.getDatabase().db.update("MyContacts", values1, "cardid = ?", new String[]{cardId});
        }
    }

    public void unblockContact(String cardId, String number){
        if(!TextUtils.isEmpty(cardId)){
            // With a cardId, any blocknative row matching either the card or the number is
            // removed, and the contact's isBlocked is reset to "0".
            MyApplication.getDatabase().db.delete("blocknative", "cardid=? or number= ?", new String[]{cardId, number});

            if(!TextUtils.isEmpty(cardId)){
                ContentValues values1 = new ContentValues();
                values1.put("isBlocked", "0");
                MyApplication.getDatabase().db.update("MyContacts", values1, "cardid = ?", new String[]{cardId});
            }
        }else{
            // Without a cardId, only rows matching the number are removed, and MyContacts is not
            // changed.
            MyApplication.getDatabase().db.delete("blocknative", "number= ?", new String[]{number});
        }
    }

    public boolean isContactBlocked(String number){
        // Maps the number to its parent card id through CardDao and checks only the blocked table,
        // not blocknative.
        String cardId = CardDao.getInstance().getParentCardId(number);
        return isCardBlocked(cardId);
    }

    public ArrayList<String> getBlockedNumbers(){
        Cursor cursor = MyApplication.getDatabase().db
                            .rawQuery("select number from blocknative where ifnull(cardid,'')=''",null);

        ArrayList<String> blockedNumbers = new ArrayList<>();

        if(cursor != null){
            if(cursor.moveToFirst()){
                // Iterates exactly getCount() rows after moveToFirst. The result is an empty list
                // when there are no such rows or the cursor is null.
                for (int i = 0; i < cursor.getCount(); i++) {

                    String blockedNumber = cursor.getString(0);
                    blockedNumbers.add(blockedNumber);

                    cursor.moveToNext();
                }

            }
            cursor.close();
        }

        return blockedNumbers;
    }
}
