/*
 * Keeps an ordered selection of cards in the cardSelected table, where each row holds a parent
 * card id, a native card id and an integer position. addCard checks for an existing row and then
 * appends at one past the highest stored position. removeCard deletes rows and shifts later
 * positions down to close the gap, and swapPositions rewrites two positions. All calls share the
 * database from MyApplication, and callers share one lazily created instance.
 */
package com.lorraren.contactsselected;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.utils.Logger;

import java.util.List;

public class CardSelectedManager {

    private static CardSelectedManager instance;

    /**
     * The instance is built on the first call and returned unchanged afterwards.
     */
    public static CardSelectedManager getInstance() {
        if (instance == null)
            instance = new CardSelectedManager();
        return instance;
    }

    /**
     * Returns -1 when no row matches, so removeCard leaves the other positions alone.
     */
    private int getPosition(String parentCardId, String nativeCardId) {
        Cursor c = MyApplication.getDatabase().db.rawQuery("SELECT *  FROM cardSelected WHERE parentcardid=? AND nativecardid=?",
                new String[]{String.valueOf(parentCardId), String.valueOf(nativeCardId)});
        if (c != null && c.moveToFirst()) {
            int pos = c.getInt(c.getColumnIndex("position"));
            c.close();
            return pos;
        } else if (c != null)
            c.close();
        return -1;
    }

    //Find out the last_position
    private int getLastPosition() {
        // Sorting by position descending puts the highest position on the first row. For positions
        // 0, 1 and 2 this returns 2, and an empty table gives -1.
        Cursor c = MyApplication.getDatabase().db.rawQuery("SELECT *  FROM cardSelected ORDER BY position DESC", null);
        if (c != null && c.moveToFirst()) {
            int pos = c.getInt(c.getColumnIndex("position"));
            c.close();
            return pos;
        } else if (c != null)
            c.close();
        return -1;

    }

    public boolean addCard(String parentCardId, String nativeCardId) {

        //Get the last position value from the table
        int lastPosition = getLastPosition();

        //Insert a new card_selected into the table
        ContentValues values = new ContentValues();
        values.put("parentcardid", parentCardId);
        values.put("nativecardid", nativeCardId);
        // With an empty table lastPosition is -1, so the first card gets position 0.
        values.put("position", lastPosition + 1);

        //Check whether cards already selected or not
        if (parentCardId.equalsIgnoreCase("")) {
            Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT *  FROM cardSelected WHERE nativecardid=?",
                    new String[]{String.valueOf(nativeCardId)});
            if (cursor != null && cursor.moveToFirst()) {
                // Already selected
                cursor.close();
                return false;
            } else {
                MyApplication.getDatabase().db.insert("cardSelected", null, values);
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // With a parent id, only a row with the same parent and native pair counts as a
            // duplicate.
            Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT *  FROM cardSelected WHERE parentcardid=? AND nativecardid=?",
                    new String[]{parentCardId, String.valueOf(nativeCardId)});
            if (cursor != null && cursor.moveToFirst()) {
                // Already selected
                cursor.close();
                return false;
            } else {
                MyApplication.getDatabase().db.insert("cardSelected", null, values);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return true;
    }


    //Removing a card from DB
    public void removeCard(String parentCardId, String nativeCardId) {

        // The position must be read before the delete, because the row no longer exists
        // afterwards.
        int old_position = getPosition(parentCardId, nativeCardId);
        //If parent_id is not empty
        if (!TextUtils.isEmpty(parentCardId)) {
            // This removes every row carrying that parent id, whatever its native id.
            MyApplication.getDatabase().db.delete("cardSelected", "parentcardid=?", new String[]{parentCardId});
        } else {
            //If parent_id is empty we delete by native_card_id
            MyApplication.getDatabase().db.delete("cardSelected", "nativecardid=?", new String[]{nativeCardId});
        }
        //Rearrange position as we deleted the rows
        // that's why we have to change the positions of other rows
        if (old_position != -1) {
            String query = "UPDATE cardSelected SET position=position-1 WHERE position > " + old_position;
            // Every row after the removed one moves down by one. For example, with rows at 0, 1, 2
            // and 3, removing 1 turns positions 2 and 3 into 1 and 2.
            MyApplication.getDatabase().db.execSQL("UPDATE cardSelected SET position=position-1 WHERE position > " + old_position);
        }
    }

    public void deleteByContactRawId(String rawId) {
        Log.e("rawId", "" + rawId);
        // The subquery takes a nativecardid from nativeCard for the given contactRawId. With "=",
        // SQLite compares against the first row the subquery returns.
        String query = "delete from cardSelected where nativecardid =(select nativecardid from nativeCard where contactRawId = ?)";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(rawId)});

        Logger.logError("deleteQuery", "" + query);
    }

    //To swap the position of two cards
    public void swapPositions(List<ContactInfo> cardInfoList, int dbPos, int listPos) {

        //db item position
        String parentid1 = cardInfoList.get(dbPos).getCardId();
        String nativeid1 = cardInfoList.get(dbPos).getExtraOne();

        //list item position
        String parentid2 = cardInfoList.get(listPos).getCardId();
        String nativeid2 = cardInfoList.get(listPos).getExtraOne();

        //db dropped position
        MyApplication.getDatabase().db.execSQL("UPDATE cardSelected SET position=" + dbPos + " WHERE parentcardid=? AND nativecardid=?",
                new Object[]{String.valueOf(parentid2), String.valueOf(nativeid2)});

        //db selected position
        MyApplication.getDatabase().db.execSQL("UPDATE cardSelected SET position=" + listPos + " WHERE parentcardid=? AND nativecardid=?",
                new Object[]{String.valueOf(parentid1), String.valueOf(nativeid1)});

    }

    public int getSelectedCount() {
        int count = 0;
        // Rows with a parent id join on MyContacts.parentcardid, and the others join by native id
        // on m.cardid. Only contacts that are not blocked and not ismycard are counted, and a null
        // cursor leaves the count at 0.
        String selectSelected = "SELECT count(*) \n" +
                "FROM MyContacts m INNER JOIN cardSelected as cs ON case when cs.parentcardid <> '' then cs.parentcardid = m.parentcardid"
                + " else cs.nativecardid = m.cardid end  WHERE isBlocked=0 and ismycard='false'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectSelected, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                cursor.close();
            } else
                cursor.close();
        }
        return count;
    }
}
