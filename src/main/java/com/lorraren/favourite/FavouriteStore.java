/*
 * Reads and writes favourite state for contact cards in the app's SQLite database, reached through
 * MyApplication.getDatabase().db. The favourite table holds one row per favourited card id, while
 * MyContacts carries an isFavourite flag kept in step with it. Adding or removing a favourite
 * first changes the favourite table and then updates the flag, either on the single card or on
 * every MyContacts row sharing the parent card id found through nativeCard. The count and lookup
 * methods answer questions about favourites by card, by parent, or by the parent of a native card,
 * and each opens and closes its own cursor.
 */
package com.lorraren.favourite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SqlGuard;

public class FavouriteStore {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static FavouriteStore instance;

    public static FavouriteStore getInstance() {
        if (instance == null) {
            instance = new FavouriteStore();
        }
        return instance;
    }

    /**
     * Returns an open cursor that the caller must close. Rows are MyContacts entries with
     * isFavourite above zero that are unblocked, not the user's own card and marked as a contact.
     * Each row carries cardid again as abc, an empty searchSnippet, and a commonfrinedsCount from
     * mutualFriendCount, matched by number when the row's parent card id is empty and by parent
     * card id otherwise. Results sort by first name, then last name, ignoring case.
     */
    public Cursor getFavouriteContacts(String searchString) {

        // The clause returned by SqlGuard is joined as one more AND condition on alias m.
        String getQuery = "select DISTINCT cardid as abc,'' as searchSnippet,* , (CASE WHEN  m.parentcardid = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount from MyContacts m where isFavourite > 0 and isBlocked=0 and ismycard='false' and ismycontact='true' and " + SqlGuard.alwaysTrueClause("m") + " ORDER BY firstname COLLATE NOCASE,lastname COLLATE NOCASE ASC ";
        Cursor res = MyApplication.getDatabase().db.rawQuery(getQuery, null);
        return res;
    }

    /**
     * A null or empty id is stored as an empty string, and the MyContacts flag is set only after
     * the insert.
     */
    public void addFavourite(String cardId) {
        SQLiteStatement stmt;
        String qry = "insert into favourite (cardid) values (?)";
        stmt = MyApplication.getDatabase().db.compileStatement(qry);
        stmt.bindString(1, (!TextUtils.isEmpty(cardId) ? cardId : ""));
        stmt.executeInsert();
        // Reads only nativeCard, so a card with no nativeCard row gets a favourite row but no
        // MyContacts change.
        setContactsFavourite(cardId);
    }

    /**
     * Looks up the card's parent in nativeCard. When the parent is empty, only the card's own
     * MyContacts row is flagged. Otherwise every MyContacts row with that parent is flagged, so
     * linked cards show as favourite together.
     */
    private void setContactsFavourite(String cardId) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT parentcardid FROM nativeCard WHERE nativecardid = ?", new String[]{String.valueOf(cardId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (TextUtils.isEmpty(cursor.getString(0))) {
                    ContentValues values = new ContentValues();
                    values.put("isFavourite", "1");
                    MyApplication.getDatabase().db.update("MyContacts", values,
                            "cardid = ?",
                            new String[]{cardId});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("isFavourite", "1");
                    MyApplication.getDatabase().db.update("MyContacts", values,
                            "parentcardid = ?",
                            new String[]{cursor.getString(0)});
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            // A failed moveToFirst still leaves a cursor open, so it is closed here as well.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    /**
     * Counts favourite rows whose card id is a native card id under this parent in nativeCard.
     * COUNT yields one row even when nothing matches, so an unknown parent gives 0 from the query
     * itself.
     */
    public int countFavouritesByParent(String parentCardId) {
        String countByParent = "SELECT count(cardid) \n" +
                "  FROM favourite\n" +
                " WHERE cardid IN (\n" +
                "           SELECT nativecardid\n" +
                "             FROM nativeCard\n" +
                "            WHERE parentcardid = ?\n" +
                "       );\n";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(countByParent, new String[]{String.valueOf(parentCardId)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Clears the flag only when no remaining favourite shares the card's parent: the query returns
     * the parent only if it is not among the parents of cards still in favourite. Example: cards A
     * and B share parent P and both are favourites. Removing A leaves B in favourite, so P is
     * excluded, no row comes back, and MyContacts keeps isFavourite at 1. Empty parents are kept
     * out of the subquery, so a standalone card's row comes back and is cleared by its card id.
     */
    private void unsetContactsFavourite(String cardId) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT parentcardid" +
                " FROM nativeCard" +
                " WHERE nativecardid = ? AND \n" +
                "       parentcardid NOT IN (\n" +
                "           SELECT parentcardid\n" +
                "             FROM card\n" +
                "                  JOIN\n" +
                "                  favourite ON card.cardid = favourite.cardid AND \n" +
                "                               card.parentcardid <> ''\n" +
                "       );", new String[]{String.valueOf(cardId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (TextUtils.isEmpty(cursor.getString(0))) {
                    ContentValues values = new ContentValues();
                    values.put("isFavourite", "0");
                    MyApplication.getDatabase().db.update("MyContacts", values,
                            "cardid = ?",
                            new String[]{cardId});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("isFavourite", "0");
                    MyApplication.getDatabase().db.update("MyContacts", values,
                            "parentcardid = ?",
                            new String[]{cursor.getString(0)});
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public void removeFavourite(String cardId) {
        MyApplication.getDatabase().db.delete("favourite", "cardid=?", new String[]{String.valueOf(cardId)});
        // Must run after the delete, because its subquery reads the remaining favourite rows; with
        // the card's own row still present, its parent would be counted as favourite and the flag
        // would stay set.
        unsetContactsFavourite(cardId);
    }

    /**
     * True when at least one favourite row has this card id. String.valueOf binds a null id as the
     * text "null".
     */
    public boolean isFavourite(String cardId) {
        String query = "SELECT * FROM favourite WHERE cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    // Removes all favourite cards related to the parentcardid

    public void removeFavouritesByParent(String parentCardId) {
        // Finds the children through the card table, not nativeCard.
        String query = "delete from favourite where cardid in (select cardid from card where parentcardid = ?)";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(parentCardId)});
        // Clears the flag on every MyContacts row with this parent, whether or not the delete
        // removed anything.
        String query1 = "update MyContacts set isFavourite=0 where parentcardid=?";
        MyApplication.getDatabase().db.execSQL(query1, new Object[]{String.valueOf(parentCardId)});
    }

    /**
     * Gives the same kind of count as countFavouritesByParent but resolves children through the
     * card table; returns 0 when the cursor is null.
     */
    public int countFavouriteCardsByParent(String parentCardId) {
        String query = "select count(cardid) from favourite where cardid in(select cardid from card where parentcardid=?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Resolves the native card's parent in nativeCard, then counts favourites among card rows with
     * that parent. A native card with an empty parent therefore counts favourites of all card rows
     * whose parent is also empty.
     */
    public int countFavouritesByNativeParent(String nativeCardId){
        String query = "select count(cardid) from favourite where cardid in( select cardid from card where parentcardid in(select parentcardid from nativeCard where nativecardid=?))";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(nativeCardId)});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    public int countFavouriteByCardId(String cardId) {
        String query = "select count(cardid) from favourite where cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Returns an empty string when the native card is unknown.
     */
    public String getParentCardId(String nativeCardId) {
        String query = "select parentcardid from nativeCard where nativecardid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(nativeCardId)});
        String parentCardId = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            }
            cursor.close();
        }
        return parentCardId;
    }

    /**
     * Writes value as given to isFavourite on every MyContacts row with this parent; a null or
     * empty id does nothing.
     */
    public void setFavouriteByParent(String parentcardid, String value){
        if(!TextUtils.isEmpty(parentcardid)){
            ContentValues values = new ContentValues();
            values.put("isFavourite", value);
            MyApplication.getDatabase().db.update("MyContacts", values,
                    "parentcardid=?",
                    new String[]{parentcardid});
        }
    }

    /**
     * Same as setFavouriteByParent, but matched on the single card id.
     */
    public void setFavouriteByCardId(String cardid, String value){
        if(!TextUtils.isEmpty(cardid)){
            ContentValues values = new ContentValues();
            values.put("isFavourite", value);
            MyApplication.getDatabase().db.update("MyContacts", values,
                    "cardid=?",
                    new String[]{cardid});
        }
    }
}
