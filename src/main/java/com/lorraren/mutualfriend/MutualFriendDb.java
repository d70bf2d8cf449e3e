/*
 * Stores and reads mutual-friend data in the application's SQLite database: the `mutual` table
 * links a parent card or phone number to mutual card ids, and `mutualFriendCount` holds one
 * common-friend count per parent card or per number. Writers fill these tables from lists and
 * server records, while the two package-level cursor queries join them against `MyContacts` to
 * list matching contacts with their counts and friend flags. Rows are keyed either by parent card
 * id, with an empty number, or by number, with an empty parent card id, and each ByParent/ByNumber
 * method pair follows that split. Every access goes through the shared handle from
 * `MyApplication.getDatabase().db`.
 */
package com.lorraren.mutualfriend;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SearchQueries;
import com.lorraren.database.SqlGuard;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.ParentCardResponse;

import java.util.List;

public class MutualFriendDb {
    /**
     * Created lazily on the first `getInstance` call and then reused, so all callers share one
     * object, which holds no state of its own.
     */
    private static MutualFriendDb instance = null;

    public static MutualFriendDb getInstance() {
        if (instance == null) {
            instance = new MutualFriendDb();
        }
        return instance;
    }

    public void insertMutuals(List<String> mutualCards, String parentCard, boolean isFriend, String number) {
        SQLiteStatement stmt = null;

        // Wrapping the loop in one transaction commits all rows for the list together, rather than
        // one write per insert.
        MyApplication.getDatabase().db.beginTransaction();

        for (String cardId : mutualCards) {
            stmt = MyApplication.getDatabase().db.compileStatement("insert into mutual (parentcardid, mutualcardid, isfriend, number) values (?,?,?,?)");
            // `bindString` does not accept null, so null or empty values are stored as "" and
            // every column gets a string.
            stmt.bindString(1, !TextUtils.isEmpty(parentCard) ? parentCard : "");
            stmt.bindString(2, !TextUtils.isEmpty(cardId) ? cardId : "");

            // The flag is stored as text: isFriend true gives "1" and false gives "0", which the
            // contact queries later sort on.
            String friend = "0";
            if (isFriend) {
                friend = "1";
            }
            stmt.bindString(3, friend);
            stmt.bindString(4, !TextUtils.isEmpty(number) ? number : "");

            stmt.executeInsert();
        }

        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public void saveCommonCount(String parentCard, String totalMutuals, String mobileNo) {
        Cursor cursor = null;
        MyApplication.getDatabase().db.beginTransaction();

        String query = "select count(*) from mutualFriendCount where number=?";
        cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(mobileNo)});
        // An insert happens only when no count row exists yet for this number; if one exists, or
        // the cursor is null or empty, the existing row is updated instead.
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0) {
            SQLiteStatement stmt = MyApplication.getDatabase().db.compileStatement("insert into mutualFriendCount (parentcardid, commonfrinedsCount, number) values (?,?,?)");
            stmt.bindString(1, !TextUtils.isEmpty(parentCard) ? parentCard : "");
            stmt.bindString(2, !TextUtils.isEmpty(totalMutuals) ? totalMutuals : "");
            stmt.bindString(3, !TextUtils.isEmpty(mobileNo) ? mobileNo : "");
            stmt.executeInsert();
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // `updateCommonCountByNumber` opens its own transaction, which nests inside the one
            // opened above and commits with it.
            updateCommonCountByNumber(mobileNo, totalMutuals);
        }

        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    // Contacts linked to the given card, with their common friend count, friends first
    Cursor getMutualContactsByParent(String parentCard) {
        // The clause is built from the alias "m" and is joined with "and" to the filter below, so
        // it must stay a valid boolean expression on `MyContacts m`.
        String alwaysTrueClause = SqlGuard.alwaysTrueClause("m");
        // For each contact, the CASE takes its count from `mutualFriendCount` by number when the
        // contact's parentcardid is null or empty, and by parentcardid otherwise. This matches the
        // two ways counts are keyed.
        String query = "select rowid as rowid,*,(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid ) "
                + " END) AS commonfrinedsCount,"
                + "(select isfriend from mutual where mutualcardid = m.parentcardid AND parentcardid = ? ) as isfriend from MyContacts m where " + alwaysTrueClause + " and parentcardid in "
                + "(select mutualcardid from mutual where parentcardid = ?) group by m.cardid  order by isfriend desc , name asc";
        // Both placeholders get the same card: one selects the contact's `isfriend` flag, the
        // other limits contacts to mutual card ids stored under that card.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCard), String.valueOf(parentCard)});

        return cursor;
    }

    // Contacts linked to the given number, with their common friend count, friends first
    Cursor getMutualContactsByNumber(String mobileNo) {
        String alwaysTrueClause = SqlGuard.alwaysTrueClause("m");
        // Same shape as the by-parent query, but the `mutual` rows are selected by their number
        // column, so it lists mutuals that were saved against a phone number.
        String query = "select rowid as rowid,*,(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid ) "
                + " END) AS commonfrinedsCount,"
                + "(select isfriend from mutual where mutualcardid = m.parentcardid AND number = ? ) as isfriend from MyContacts m where " + alwaysTrueClause + " and parentcardid in "
                + "(select mutualcardid from mutual where number = ?) group by m.cardid order by isfriend desc , name asc";
        // Both placeholders take the same number. `group by m.cardid` leaves one row per card, and
        // the descending order on the text flag puts "1" (friend) before "0".
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(mobileNo), String.valueOf(mobileNo)});

        return cursor;
    }

    public Cursor getCommonContacts(String toCard, String fromName,String fromPhoto) {
        // The query itself comes from `SearchQueries`, which receives the shared database handle
        // and the three arguments unchanged.
        Cursor cursor = SearchQueries.queryMutualFriends(MyApplication.getDatabase().db, toCard, fromName, fromPhoto);
        return cursor;
    }

    public void deleteMutualsByParent(String parentCard) {
        // Removes every mutual link stored under the card, so calling this before `insertMutuals`
        // replaces the list instead of adding duplicates.
        MyApplication.getDatabase().db.delete("mutual", "parentcardid = ?", new String[]{String.valueOf(parentCard)});
    }

    public void deleteMutualsByNumber(String mobileNo) {
        MyApplication.getDatabase().db.delete("mutual", "number = ?", new String[]{String.valueOf(mobileNo)});
    }

    public void saveCommonCountsByParent(List<ParentCardResponse.CardLinkData> listRecords) {
        MyApplication.getDatabase().db.beginTransaction();
        // All records are written in one transaction. For each record, the code looks up the
        // parent card, then inserts or updates.
        for (ParentCardResponse.CardLinkData data : listRecords) {
            String query = "";
            boolean ifExists = false;
            Cursor cursor = null;
            // When a record has no parent card id, the lookup is skipped, `ifExists` stays false,
            // and a new row with an empty parentcardid is inserted.
            if (!TextUtils.isEmpty(data.getParentCardId())) {
                query = "SELECT parentcardid FROM mutualFriendCount WHERE parentcardid = ?";
                cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{data.getParentCardId()});
                if (cursor != null && cursor.getCount() > 0) {
                    ifExists = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!ifExists) {
                SQLiteStatement stmt = MyApplication.getDatabase().db.compileStatement("insert into mutualFriendCount (parentcardid, commonfrinedsCount, number) values (?,?,?)");
                stmt.bindString(1, !TextUtils.isEmpty(data.getParentCardId()) ? data.getParentCardId() : "");
                stmt.bindString(2, !TextUtils.isEmpty(data.getCommonFriends()) ? data.getCommonFriends() : "");
                // Count rows keyed by parent card keep an empty number, which is what the contact
                // queries' CASE relies on to tell the two kinds apart.
                stmt.bindString(3, "");
                stmt.executeInsert();
            } else {

                // Changes only the count, on every row sharing this parentcardid, and leaves the
                // number column as it was.
                SQLiteStatement stmt = MyApplication.getDatabase().db.compileStatement("update mutualFriendCount set commonfrinedsCount=?  where parentcardid=?");
                stmt.bindString(1, !TextUtils.isEmpty(data.getCommonFriends()) ? data.getCommonFriends() : "");
                stmt.bindString(2, !TextUtils.isEmpty(data.getParentCardId()) ? data.getParentCardId() : "");
                stmt.execute();
            }
        }

        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public void saveCommonCountsByNumber(List<ContactResponse2.ContactCardData> listRecords) {
        MyApplication.getDatabase().db.beginTransaction();
        for (ContactResponse2.ContactCardData data : listRecords) {
            String query = "";
            boolean ifExists = false;
            Cursor cursor = null;
            // Mirrors the by-parent loop, keyed on number. A record with an empty number is always
            // inserted as a new row with an empty number and an empty parentcardid.
            if (!TextUtils.isEmpty(data.getNumber())) {
                query = "SELECT number FROM mutualFriendCount WHERE number = ?";
                cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{data.getNumber()});
                if (cursor != null && cursor.getCount() > 0) {
                    ifExists = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!ifExists) {
                SQLiteStatement stmt = MyApplication.getDatabase().db.compileStatement("insert into mutualFriendCount (parentcardid, commonfrinedsCount, number) values (?,?,?)");
                stmt.bindString(1, "");
                stmt.bindString(2, !TextUtils.isEmpty(data.getTotalFriends()) ? data.getTotalFriends() : "");
                stmt.bindString(3, !TextUtils.isEmpty(data.getNumber()) ? data.getNumber() : "");

                stmt.executeInsert();
            } else {
                // Changes every count row with this number, for example all rows for one number
                // get the new total "5".
                SQLiteStatement stmt = MyApplication.getDatabase().db.compileStatement("update mutualFriendCount set commonfrinedsCount=?  where number=?");
                stmt.bindString(1, !TextUtils.isEmpty(data.getTotalFriends()) ? data.getTotalFriends() : "");
                stmt.bindString(2, !TextUtils.isEmpty(data.getNumber()) ? data.getNumber() : "");
                stmt.execute();
            }
        }

        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public void updateCommonCountByParent(String parentCard, String totalMutuals) {
        MyApplication.getDatabase().db.beginTransaction();
        String query = "update mutualFriendCount set commonfrinedsCount=? where parentcardid=?";
        // Both values pass through `String.valueOf` so that they bind as strings. If no row
        // matches the card, no row is updated and none is inserted.
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(totalMutuals), String.valueOf(parentCard)});
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public void updateCommonCountByNumber(String mobileNo, String totalMutuals) {
        MyApplication.getDatabase().db.beginTransaction();
        String query = "update mutualFriendCount set commonfrinedsCount=? where number=?";
        // Called directly, and also from `saveCommonCount` inside its transaction when a row for
        // the number already exists.
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(totalMutuals), String.valueOf(mobileNo)});
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    public int getCommonCountByParent(String parentCard) {
        int score = 0;
        // Only the first matching row is read; if the card has no row, the method returns 0.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select commonfrinedsCount from mutualFriendCount where parentcardid = ?", new String[]{String.valueOf(parentCard)});
        // `getInt` converts the stored text, so a count saved as "12" comes back as 12.
        if (cursor != null && cursor.moveToFirst()) {
            score = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return score;
    }

    public int getCommonCountByNumber(String number) {
        int score = 0;
        // Same lookup as the by-parent method, but by number. A number with no stored row gives 0.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select commonfrinedsCount from mutualFriendCount where number = ?", new String[]{String.valueOf(number)});
        if (cursor != null && cursor.moveToFirst()) {
            score = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return score;
    }
}
