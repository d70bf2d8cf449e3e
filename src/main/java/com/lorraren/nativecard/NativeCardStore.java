/*
 * Keeps local SQLite tables in step with the phone's contacts. Each nativeCard row links a native
 * card id to a parent card id, a contacts-provider contact id and one raw contact id, while card,
 * numbers, MyContacts, callHistory and the detail tables hold the card data. All queries go
 * through the shared handle from MyApplication.getDatabase() and return ids, lists or open
 * cursors. Linking runs from linkContacts or updateMyContact, through the raw-id and contact-id
 * expansion helpers, into replaceContactRawLinks, which either attaches the card to matching
 * parent cards or copies it into MyContacts and then reindexes it. Deletion removes link rows
 * first and wipes a card's data only once no nativeCard row still points at it.
 */
package com.lorraren.nativecard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.contactsselected.CardSelectedManager;
import com.lorraren.database.SearchQueries;
import com.lorraren.dialer.CardSearchIndex;
import com.lorraren.homelisting.model.HomeListing;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-instance state, because every method works through the database handle from
 * MyApplication, so the singleton and any directly built instance give the same results.
 */
public class NativeCardStore {
    private static NativeCardStore instance;

    public NativeCardStore() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static NativeCardStore getInstance() {
        if (instance == null) {
            instance = new NativeCardStore();
        }
        return instance;
    }

    /**
     * Copies the values into a new selectionArgs array. String.valueOf turns a null value into the
     * text "null", so a null id is compared against that text rather than bound as SQL NULL.
     */
    private static String[] bindArgs(String... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * With an empty filter, returns every nativecard row ordered by name (aliased as firstname).
     * Otherwise it joins card with the union of two id sets: a full-text prefix match over ftsCard
     * that skips rows whose parentcardid is in blocked, and a LIKE on ftsCard.number with spaces
     * stripped from the pattern, so "07 12" searches '%0712%'. The caller owns the returned cursor
     * and must close it.
     */
    public Cursor searchCards(String filter) {
        if(TextUtils.isEmpty(filter))
            return MyApplication.getDatabase().db.rawQuery("SELECT " +
                    "rowid " +
                    ",*, " +
                    "name as firstname " +
                    "from card " +
                    "WHERE cardtype = 'nativecard'  " +
                    "ORDER BY firstname",null);

        // Doubles quote characters so the text can sit inside the SQL literals built below, for
        // example O'Neil becomes O''Neil.
        filter = filter.replace("'","''").replace("\"","\"\"");

        String filterString = "SELECT c.rowid " +
                ", c.* " +
                ", c.name as firstname " +
                "from card  as c " +
                "join (" +
                "\nSELECT DISTINCT cardid FROM ftsCard " +
                "where parentcardid not in(select cardid from blocked) " +
                "and ftsCard MATCH '" + SearchQueries.toPrefixMatchQuery(filter) + "'\n" +
                "UNION\n" +
                "SELECT DISTINCT cardid FROM ftsCard where ftsCard.number LIKE  replace('%" +
                filter + "%',' ','')  " +
                ") " +
                " AS fts ON fts.cardid = c.cardid " +
                "WHERE cardtype = 'nativecard'";

        return MyApplication.getDatabase().db.rawQuery(filterString, null);
    }

    /**
     * Returns an open cursor over all columns of the card with that id, whatever its cardtype; the
     * caller closes it.
     */
    public Cursor getCardById(String cardid){
        String sql ="SELECT * FROM ";
        sql += "card WHERE cardid = ?";
        return MyApplication.getDatabase().db.rawQuery(sql,bindArgs(cardid));
    }

    /**
     * Returns the nativecardid of the first link row for the contact, or "" when there is none. A
     * contact with several raw ids has several rows, and whichever SQLite returns first wins. The
     * cursor is closed on both paths.
     */
    public String getNativeCardIdByContactId(String contactId) {

        String sql = "SELECT nativecardid " +
                "FROM " +
                "nativeCard " +
                "WHERE " +
                "contactId = ? ";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(contactId));
        if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String IdData = cursor.getString(0);
            cursor.close();
            return IdData;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    @Deprecated
    public String getContactIdByNativeCardId(String cardId){
        String sql ="SELECT contactId FROM nativeCard WHERE nativecardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(cardId));
        if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String idData = cursor.getString(0);
            cursor.close();
            return idData;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    @Deprecated
    public String getContactRawIdByNativeCardId(String cardId){
        String sql ="SELECT contactRawId FROM nativeCard WHERE nativecardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(cardId));
        if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String idData = cursor.getString(0);
            cursor.close();
            return idData;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Finds nativecard ids owning exactly this number. The number is escaped with
     * AppUtils.escapeSql and inlined rather than bound. The result is an empty list, never null,
     * when nothing matches.
     */
    public List<String> getCardIdsByNumber(String number) {
        String sql = "SELECT DISTINCT(cardid) FROM card WHERE cardid in ( SELECT cardid FROM numbers WHERE number = "
                + AppUtils.escapeSql(number) + ") AND cardtype='nativecard'";
        Cursor c = MyApplication.getDatabase().db.rawQuery(sql, null);
        List<String> cardids = new ArrayList<>();
        if(c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    cardids.add(c.getString(0));
                } while (c.moveToNext());
            }
        }
        if(c != null && !c.isClosed()) {
            c.close();
        }
        return cardids;
    }

    /**
     * Unlike getCardIdsByNumber, returns null rather than an empty list when no row matches, so
     * callers must check for null. The ids can include "" from link rows written without a raw id.
     */
    public List<String> getContactRawIdsByNumber(String number){
        String sql ="SELECT DISTINCT(contactRawId) FROM nativeCard WHERE nativecardid in ( SELECT cardid FROM numbers WHERE number = "
                + AppUtils.escapeSql(number) + ") ";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,null);
        if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            List<String> ids = new ArrayList<>();
            do {
                ids.add(cursor.getString(0));
            } while(cursor.moveToNext());
            cursor.close();
            return ids;
        } else {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            return null;
        }
    }

    /**
     * Collects the distinct non-empty raw ids linked to a contact id, with GROUP BY removing
     * duplicates. An empty contactId returns an empty list without querying.
     */
    private List<String> getContactRawIdsByContactId(String contactId) {
        if(!TextUtils.isEmpty(contactId)) {
            String sql = "SELECT contactRawId " +
                    "FROM nativeCard " +
                    "WHERE contactId = ? " +
                    " GROUP BY contactRawId";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(contactId));
            List<String> IdList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if(!TextUtils.isEmpty(cursor.getString(0))) {
                        IdList.add(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
            cursor.close();
        }
            return IdList;
        }
        return new ArrayList<>();
    }

    /**
     * Builds one "?" per non-empty raw id and binds only those ids, so ["5","","9"] gives "IN
     * (?,?)" with args 5 and 9. When every id is empty, no query runs and the list is empty; a
     * null list also yields an empty list.
     */
    private List<String> getContactIdsByRawIds(List<String> rawIds) {
        if(rawIds != null) {
            StringBuilder builder = new StringBuilder();
            List<String> args = new ArrayList<>();
            for (String rawId : rawIds) {
                if (!TextUtils.isEmpty(rawId)) {
                    builder.append("?,");
                    args.add(rawId);
                }
            }
            List<String> IdList = new ArrayList<>();
            if (builder.length() > 0) {
                // Drops the trailing comma left by the loop, turning "?,?," into "?,?".
                builder.deleteCharAt(builder.length() - 1);
                String sql = "SELECT contactId " +
                        "FROM nativeCard " +
                        "WHERE contactRawId IN (" + builder.toString() + ") " +
                        "GROUP BY contactId";
                Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, args.toArray(new String[0]));

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if(!TextUtils.isEmpty(cursor.getString(0))) {
                            IdList.add(cursor.getString(0));
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return IdList;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the non-empty raw ids linked to one native card. updateMyContact uses these to
     * rebuild that card's links.
     */
    private List<String> getContactRawIdsByNativeCardId(String cardId){
        String sql ="SELECT contactRawId FROM nativeCard WHERE nativecardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(cardId));
        List<String> contactIds = new ArrayList<>();
        if(cursor!=null && cursor.moveToFirst()) {
            do {
                if(!TextUtils.isEmpty(cursor.getString(0))) {
                    contactIds.add(cursor.getString(0));
                }
            } while(cursor.moveToNext());
        } if(cursor!=null) {
            cursor.close();
        }
        return contactIds;
    }

    /**
     * Expands the given raw ids to their contact ids, then, for each contact, gathers all of that
     * contact's raw ids and writes link rows for cardid. The contactId parameter is passed where a
     * parent card id is expected: it becomes the parentcardid of the new rows and selects the
     * MyContacts rows whose nativeName is refreshed, while each looked-up id fills the contactId
     * column.
     */
    public void linkContacts(String cardid, List<String> contactRawIds, String contactId) {
        if(contactRawIds != null) {
            List<String> contactIds = getInstance().getContactIdsByRawIds(contactRawIds);
            if (contactIds != null) {
                for (String id : contactIds) {
                    if(!TextUtils.isEmpty(id)) {
                        List<String> contactRawIdsToBeLinked = getInstance().getContactRawIdsByContactId(id);
                        // Runs once per contact id. Each pass deletes the MyContacts row of cardid
                        // and rewrites the parent's nativeName from the card's name columns.
                        updateMyContactName(cardid, contactId);
                        insertNativeCardLink(cardid, contactId, id, contactRawIdsToBeLinked);
                    }
                }
            }
        }
    }

    /**
     * Performs the same expansion as linkContacts, but hands each contact's full raw-id list to
     * replaceContactRawLinks so the card is re-placed under whichever parents match now. A null
     * list does nothing.
     */
    private void relinkContactRawIds(String cardid, List<String> contactRawIds) {
        if(contactRawIds != null) {
            List<String> contactIds = getInstance().getContactIdsByRawIds(contactRawIds);
            if (contactIds != null) {
                for (String id : contactIds) {
                    if(!TextUtils.isEmpty(id)) {
                        List<String> contactRawIdsToBeLinked = getInstance().getContactRawIdsByContactId(id);
                        replaceContactRawLinks(cardid, id, contactRawIdsToBeLinked);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the links for one native card. Every listed raw id first loses its link rows, after
     * the parents' nativeName has been blanked. If the card row still exists, it is attached to
     * the parent cards found by shared verified numbers, or else copied into MyContacts as a
     * contact of its own. It is reindexed in both cases. If the card row is missing, only the
     * removals happen. contactRawIds must not be null, since the loop iterates it directly.
     */
    public void replaceContactRawLinks(String cardid, String contactId, List<String> contactRawIds){
        //delete old nativeCard and merge it with parent card
        for(String key: contactRawIds) {
            // Must run before the delete below, because clearNativeNames reads nativeCard to find
            // the parent cards. In the reverse order it would find no rows and leave stale names.
            clearNativeNames(key,false);
            MyApplication.getDatabase().db.delete("nativeCard", "contactRawId = ?",bindArgs(key));
        }
        boolean cardExists = false;
        if(!TextUtils.isEmpty(cardid)) {
            String card = "SELECT cardid FROM card WHERE cardid = ?";
            Cursor nativecard = MyApplication.getDatabase().db.rawQuery(card, bindArgs(cardid));
            if (nativecard != null) {
                if(nativecard.getCount() > 0){
                    cardExists = true;
                }
                nativecard.close();
            }
        }

        if(cardExists) {
            // The inner query collects the parentcardid of number rows on other cards (cardid <>
            // this) that share any number with this card and have isverified 'true'. The outer
            // join keeps only parents that have a card row with ismycontact 'true'. For example,
            // if this card has 0712 and card B, under parent P, has a verified 0712, then P is
            // returned when some card with parentcardid P is a contact.
            String sql = "SELECT C.parentcardid\n" +
                    "  FROM card AS C\n" +
                    "       JOIN\n" +
                    "       (SELECT parentcardid\n" +
                    "  FROM numbers\n" +
                    " WHERE number IN (\n" +
                    "           SELECT number\n" +
                    "             FROM numbers\n" +
                    "            WHERE cardid = ?\n" +
                    "       )\n" +
                    "AND \n" +
                    "       isverified = 'true' AND \n" +
                    "       cardid <> ?\n" +
                    " GROUP BY parentcardid)\n" +
                    "       AS N ON C.parentcardid = N.parentcardid\n" +
                    " WHERE C.ismycontact = 'true' GROUP BY C.parentcardid;";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(cardid, cardid));
            List<String> parentcardids = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                // Clears every link of this card before re-adding them per parent;
                // insertNativeCardLinks repeats the same delete.
                MyApplication.getDatabase().db.delete("nativeCard", "nativecardid=?", new String[]{cardid});
                // The cursor starts before its first row, so moveToNext visits each matched parent
                // exactly once.
                while(cursor.moveToNext()) {
                    updateMyContactName(cardid, cursor.getString(0));
                    parentcardids.add(cursor.getString(0));
                }
                insertNativeCardLinks(cardid, parentcardids, contactId, contactRawIds);
            } else {
                // With no matching parent, the card is listed in MyContacts by itself and gets
                // link rows whose parentcardid is "".
                moveCardToMyContacts(cardid);
                insertNativeCardLink(cardid, "", contactId, contactRawIds);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Reindexes in both branches so the search index matches the links just written.
            CardSearchIndex.getInstance().indexCard(cardid);
        }
    }

    /**
     * Removes the native card's own MyContacts row, since it is now shown through its parent. It
     * then sets nativeName on the parent's MyContacts rows to name, middlename and lastname joined
     * by single spaces, so "Ann", "" and "Lee" give "Ann  Lee". Under SQLite's || operator, a NULL
     * in any of the three parts makes the whole value NULL. If the card row is missing, only the
     * delete happens.
     */
    private void updateMyContactName(String cardId, String parentCardId) {
        String delete = "Delete from MyContacts WHERE cardid = ? ";
        MyApplication.getDatabase().db.execSQL(delete, bindArgs(cardId));
        String nativename = "Select name || ' ' || middlename || ' ' || lastname from card WHERE cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(nativename,bindArgs(cardId));
        ContentValues cv = new ContentValues();
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(0);
                cv.put("nativeName", name);
                MyApplication.getDatabase().db.update("MyContacts", cv, "parentcardid = ?", new String[]{parentCardId});
            }
        }
        if(cursor!=null) {
            cursor.close();
        }
    }

    /**
     * Blanks nativeName on the MyContacts rows of every parent linked to the key. The flag chooses
     * whether the key is matched against nativecardid or contactRawId; the column name comes from
     * that fixed choice and the key itself is bound. An empty key returns at once.
     */
    private void clearNativeNames(String key, boolean isNativeCardId) {
        if(TextUtils.isEmpty(key)) {
            return;
        }
        String nativename = "SELECT parentcardid FROM nativeCard WHERE " +
                (isNativeCardId?"nativecardid":"contactRawId") + " = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(nativename,bindArgs(key));
        if(cursor!=null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                    if (!TextUtils.isEmpty(parentCardId)) {
                        ContentValues cv = new ContentValues();
                        cv.put("nativeName", "");
                        MyApplication.getDatabase().db.update("MyContacts", cv, "parentcardid = ?",
                                new String[]{parentCardId});
                    }
                } while(cursor.moveToNext());
            }
        }
        if(cursor!=null ) {
            cursor.close();
        }
    }

    /**
     * Turns a native card into a standalone MyContacts entry. It blanks its former parents' names
     * and removes any existing row for the card, plus rows with no cardid whose number belongs to
     * the card. It then inserts a fresh row from the card and points callHistory rows that have
     * one of the card's numbers at this card.
     */
    private void moveCardToMyContacts(String cardId) {
        //move nativecard to mycontacts
        clearNativeNames(cardId,true);
        String deleteQuery = "Delete from MyContacts " +
                "WHERE cardid = ? " +
                "OR (IFNULL(cardid,'') = ''" +
                "        AND number IN " +
                "(SELECT number\n" +
                "                                   FROM numbers\n" +
                "                                   WHERE cardid = ?\n" +
                "       ))\n";
        MyApplication.getDatabase().db.execSQL(deleteQuery, bindArgs(cardId, cardId));

        // Both name and nativeName are built as name || ' ' || lastname. The number subquery is
        // scalar, so a card with several numbers stores only the first one SQLite returns.
        // isFavourite stores the count of favourite rows for the card, 0 when none.
        String insert = "INSERT INTO MyContacts (\n" +
                "cardid,parentcardid, firstname,middlename,lastname,salutation,pictureurl,companyname,name,nativeName,ismycontact,isBlocked,isInvited,number,isFavourite" +
                ")\n" +
                "   SELECT cardid,parentcardid," +
                "       name AS firstname,middlename,lastname,salutation,pictureurl,companyname," +
                "       (name || ' ' || lastname) AS name," +
                "       (name || ' ' || lastname) AS nativeName," +
                "       'true' AS ismycontact, '0' AS isBlocked," +
                "       'false' AS isInvited," +
                "       (SELECT number\n" +
                "             FROM numbers\n" +
                "            WHERE cardid = ?\n" +
                "       )\n" +
                "       AS number\n" +
                "       ," +
                "       (SELECT count(cardid) \n" +
                "            FROM favourite\n" +
                "            WHERE cardid = ?\n" +
                "       )\n" +
                "       AS isFavourite\n" +
                "     FROM card\n" +
                "    WHERE cardid = ?;";
        MyApplication.getDatabase().db.execSQL(insert, bindArgs(cardId, cardId, cardId));

        //update callhistory
        MyApplication.getDatabase().db.execSQL("update callHistory set cardid=? where nativeNumber in (select number from numbers where cardid=?)",
                bindArgs(cardId, cardId));
    }

    /**
     * Replaces all links of the card with one row per (parent, raw id) pair, so 2 parents and 3
     * raw ids give 6 rows. A null or empty raw-id list gives one row per parent with contactRawId
     * "".
     */
    private void insertNativeCardLinks(String cardId, List<String> parentCardIdList, String contactId, List<String> contactRawIds) {
        MyApplication.getDatabase().db.delete("nativeCard", "nativecardid=? ",
                new String[]{cardId});

        for(String key: parentCardIdList) {
            if (contactRawIds != null && contactRawIds.size() > 0) {
                for(String rawId: contactRawIds) {
                    ContentValues cv = new ContentValues();
                    cv.put("parentcardid", key);
                    cv.put("contactId", contactId);
                    cv.put("contactRawId", rawId);
                    cv.put("nativecardid", cardId);
                    MyApplication.getDatabase().db.insert("nativeCard", null, cv);
                }
            } else {
                ContentValues cv = new ContentValues();
                cv.put("parentcardid", key);
                cv.put("contactId", contactId);
                cv.put("contactRawId", "");
                cv.put("nativecardid", cardId);
                MyApplication.getDatabase().db.insert("nativeCard", null, cv);
            }
        }
    }

    /**
     * Deletes only this card's rows for this one parent, so links to other parents stay. It then
     * inserts one row per raw id, or a single row with contactRawId "" when the list is null or
     * empty.
     */
    private void insertNativeCardLink(String cardId, String parentCardId, String contactId, List<String> contactRawIds) {
        MyApplication.getDatabase().db.delete("nativeCard", "nativecardid=? AND parentcardid=?",
                new String[]{cardId, parentCardId});
        if (contactRawIds != null && contactRawIds.size() > 0) {
            for (String rawId : contactRawIds) {
                ContentValues cv = new ContentValues();
                cv.put("parentcardid", parentCardId);
                cv.put("contactId", contactId);
                cv.put("contactRawId", rawId);
                cv.put("nativecardid", cardId);
                MyApplication.getDatabase().db.insert("nativeCard", null, cv);
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("parentcardid", parentCardId);
            cv.put("contactId", contactId);
            cv.put("contactRawId", "");
            cv.put("nativecardid", cardId);
            MyApplication.getDatabase().db.insert("nativeCard", null, cv);
        }
    }

    /**
     * If any native card is linked to the parent, the links of the first such card are rebuilt
     * from its raw ids, which may move it to other parents. Otherwise, the parent's MyContacts
     * nativeName is blanked. An empty id returns immediately.
     */
    public void updateMyContact(String parentCardId) {
        if(TextUtils.isEmpty(parentCardId)) {
            return;
        }
        String sql = "SELECT * FROM nativeCard WHERE parentcardid = ?";
        Cursor nativecardCursor = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(parentCardId));
        if (nativecardCursor != null && nativecardCursor.getCount() > 0
                && nativecardCursor.moveToFirst()) {
            String cardId = nativecardCursor.getString(nativecardCursor.getColumnIndex("nativecardid"));
            if(!TextUtils.isEmpty(cardId)) {
                relinkContactRawIds(cardId, getContactRawIdsByNativeCardId(cardId));
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("nativeName", "");
            MyApplication.getDatabase().db.update("MyContacts", cv, "parentcardid = ?",
                    new String[]{parentCardId});
        }
        if(nativecardCursor!=null) {
            nativecardCursor.close();
        }
        Logger.logError("AlexDelete", "End updateMyContact: " + parentCardId);
    }

    /**
     * Resolves the contact's raw ids and deletes each one in turn. Each raw id runs in its own
     * transaction.
     */
    public void deleteByContactId(Context context, String contactId) {
        List<String> rawIds = getContactRawIdsByContactId(contactId);
        if(rawIds != null) {
            for (String rawId: rawIds) {
                if(!TextUtils.isEmpty(rawId))
                    deleteByContactRawId(context, rawId);
            }
        }
    }

    /**
     * Tells CardSelectedManager first, outside the transaction. Inside it, the method records each
     * (nativecardid, parentcardid) pair linked to the raw id in two index-aligned lists and
     * deletes those link rows. Only then does it call deleteNativeCard for each pair. Because the
     * links go first, a card loses its data only when this raw id was its last remaining link.
     */
    public void deleteByContactRawId(Context context, String rawId) {
        CardSelectedManager.getInstance().deleteByContactRawId(rawId);
        MyApplication.getDatabase().db.beginTransaction();
        String sql = "SELECT * FROM nativeCard WHERE contactRawId = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(rawId));
        List<String> ids = new ArrayList<>();
        List<String> parentIds = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                ids.add(cursor.getString(cursor.getColumnIndex("nativecardid")));
                parentIds.add(cursor.getString(cursor.getColumnIndex("parentcardid")));
            } while(cursor.moveToNext());
            cursor.close();
        }
        if(cursor != null) {
            cursor.close();
        }
        MyApplication.getDatabase().db.delete("nativeCard",
                "contactRawId = ?", bindArgs(rawId));

        for (int i = 0; i<ids.size();i++) {
            deleteNativeCard(context, ids.get(i),
                    parentIds.get(i));
        }
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    /**
     * Removes every link of the card and then its data. The parent passed on is "", so
     * deleteNativeCard does not refresh any parent's MyContacts name here.
     */
    public void deleteByNativeCardId(Context context, String cardId) {
        MyApplication.getDatabase().db.delete("nativeCard", "nativecardid = ?",bindArgs(cardId));
        deleteNativeCard(context, cardId, "");
    }

    /**
     * Acts only when no nativeCard row still references the card. In that case it refreshes the
     * parent through updateMyContact, removes the card from MyContacts, card, numbers, email,
     * address and social, and then calls NativeCardSync.deleteNativeCard. A null cursor skips all
     * of this.
     */
    private void deleteNativeCard(Context context, String cardId, String parentCardId) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(
                "SELECT * FROM nativeCard WHERE nativecardid = ?", bindArgs(cardId));
        if(cursor != null && cursor.getCount() <=0) {
            if(!TextUtils.isEmpty(parentCardId))
                updateMyContact(parentCardId);
            MyApplication.getDatabase().db.execSQL("delete from MyContacts where cardid=?", bindArgs(cardId));
            MyApplication.getDatabase().db.delete("card", "cardid = ?", bindArgs(cardId));
            MyApplication.getDatabase().db.delete("numbers", "cardid = ?", bindArgs(cardId));
            MyApplication.getDatabase().db.delete("email", "cardid = ?", bindArgs(cardId));
            MyApplication.getDatabase().db.delete("address", "cardid = ?", bindArgs(cardId));
            MyApplication.getDatabase().db.delete("social", "cardid = ?", bindArgs(cardId));

            NativeCardSync.deleteNativeCard(context,cardId);
        }
        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Writes the same value to card and MyContacts so both show one picture; a null or empty URL
     * is stored as "".
     */
    private void updatePictureUrl(String cardId, String pictureUrl) {
        ContentValues values = new ContentValues();
        values.put("pictureurl", TextUtils.isEmpty(pictureUrl) ? "" : pictureUrl);
        MyApplication.getDatabase().db.update("card",
                values, "cardid = ?", new String[]{cardId});
        MyApplication.getDatabase().db.update("MyContacts",
                values, "cardid = ?", new String[]{cardId});
    }

    /**
     * Reads PHOTO_URI for the contact from the contacts provider. If the contact is not found,
     * nothing changes. If it is found with no photo, the stored picture URL is cleared. A null
     * context or empty contactId returns without querying.
     */
    public void updatePictureFromContacts(Context context, String cardId, String contactId) {
        if(context == null || TextUtils.isEmpty(contactId)) {
            return;
        }

        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + "=?" , new String[]{contactId}, null);
        if(c != null && c.moveToFirst()) {
            updatePictureUrl(cardId, c.getString(0));
        }
        if(c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Returns the nativecardid of the first link row for this parent, or "" when none.
     */
    public String getNativeCardIdByParentCardId(String parentCardId){
        String sql = "SELECT nativecardid FROM nativeCard WHERE parentcardid = ?";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(parentCardId));
        String cardId = "";
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            cardId = cursor.getString(0);
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return cardId;
    }

    /**
     * Looks for a different nativecard that holds the same number and returns its "name lastname",
     * trimmed. For example, "Ann" with an empty lastname gives "Ann". Only the first matching card
     * is used, and "" is returned when there is none. The number is escaped and inlined, while the
     * current id is bound.
     */
    public String getOtherCardName(String number, String currentCardId){
        String sql = "SELECT * FROM card as c JOIN numbers as n " +
                " ON c.cardid = n.cardid " +
                "    AND c.cardtype = 'nativecard' " +
                "    AND n.number = " + AppUtils.escapeSql(number) + " " +
                "WHERE c.cardid <> ?";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(currentCardId));
        String name = "";
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name")) + " " +
                    cursor.getString(cursor.getColumnIndex("lastname"));
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return name.trim();
    }

    /**
     * Returns the parentcardid of the first link row for the card. A NULL or empty column, or no
     * row at all, gives "".
     */
    public String getParentCardId(String cardId){
        String sql ="SELECT parentcardid FROM nativeCard WHERE nativecardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql,bindArgs(cardId));
        if(cursor!=null && cursor.moveToFirst()) {
            String parentcardid = TextUtils.isEmpty(cursor.getString(0))?"":cursor.getString(0);
            cursor.close();
            return parentcardid;
        } else if(cursor!=null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Maps the native card to a contact id through nativeCard and then checks whether the contacts
     * provider still has that contact.
     */
    public boolean isNativeContactMissing(Context context, String nativeId) {
        return isContactIdMissing(context, getContactIdByNativeCardId(nativeId));
    }

    /**
     * Returns true only when the provider answers with zero rows. A null cursor counts as not
     * missing.
     */
    private boolean isContactIdMissing(Context context, String contactId) {
        ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = cResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if(cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Joins the card's numbers with its link rows, so each number appears once per link row; a
     * card with two raw ids lists every number twice. The caller closes the cursor.
     */
    public Cursor queryNumbersByNativeCardId(String cardId) {
        return MyApplication.getDatabase().db
                .rawQuery("SELECT numbers.number,nativeCard.contactId " +
                        "FROM numbers " +
                        "JOIN nativeCard " +
                        "ON nativeCard.nativecardid = numbers.cardid " +
                        "AND nativeCard.nativecardid = ?", bindArgs(cardId));
    }

    /**
     * Inserts a favourite row only for a non-empty number. Repeated calls insert repeated rows,
     * since nothing checks for an existing one.
     */
    public void addNativeFavourite(String number,String  nativeContactId) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("number", number);
        contentValues.put("contactId", nativeContactId);
        if (!TextUtils.isEmpty(number)) {
            MyApplication.getDatabase().db.insert("nativeFavourite", null, contentValues);
        }

    }

    /**
     * Sort Favourite numbers as per nativeFavourite contacts
     */
    public List<String> getFavouriteNumbers() {
        List<String> numbers = new ArrayList<>();
        // The inner query pairs numbers of linked native cards with nativeFavourite entries on
        // number. GROUP BY number then leaves one row per number, and column 1 is read as the
        // number. Empty numbers are skipped.
        Cursor c = MyApplication.getDatabase().db.rawQuery("SELECT * FROM" +
                "(\n" +
                "SELECT nativecard.nativecardid,numbers.number\n" +
                "  FROM numbers\n" +
                "       JOIN\n" +
                "       nativeCard ON numbers.cardid = nativecard.nativecardid\n" +
                "       JOIN\n" +
                "       nativeFavourite ON numbers.number = nativeFavourite.number\n" +
                " ORDER BY CASE WHEN (numbers.number || ' ' || nativeCard.contactId) IN (\n" +
                "                  SELECT number || ' ' || contactId\n" +
                "                    FROM nativeFavourite\n" +
                "              )\n" +
                "          THEN 2 ELSE 1 END) GROUP BY number;\n", null);
        if (c != null) {
            while(c.moveToNext()) {
                String value = c.getString(1);
                if(!TextUtils.isEmpty(value)) {
                    numbers.add(value);
                }
            }
            c.close();
        }
        return numbers;
    }

    /**
     * Returns the non-empty contact ids linked to the parent card, one per link row, so the same
     * id can repeat once for each raw id.
     */
    public List<String> getContactIdsByParentCardId(String parentCardId) {
        String sql = "SELECT contactId FROM nativeCard WHERE parentcardid = ?";
        Logger.logLong("ParentQuery",sql+"");
        Cursor c = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(parentCardId));
        List<String> IdList = new ArrayList<>();
        if(c != null && c.moveToFirst()) {
            do {
                if(!TextUtils.isEmpty(c.getString(0))) {
                    IdList.add(c.getString(0));
                }
            } while (c.moveToNext());
        }
        if(c != null) {
            c.close();
        }
        return IdList;
    }

    /**
     * Despite its name, the parameter is compared with nativecardid. The result is the non-empty
     * contact ids of that native card, one per link row.
     */
    public List<String> getContactIdsByNativeCardId(String parentCardId) {
        String sql = "SELECT contactId FROM nativeCard WHERE nativecardid = ?";
        Logger.logLong("NativeQuery",sql+"");
        Cursor c = MyApplication.getDatabase().db.rawQuery(sql, bindArgs(parentCardId));
        List<String> IdList = new ArrayList<>();
        if(c != null && c.moveToFirst()) {
            do {
                if(!TextUtils.isEmpty(c.getString(0))) {
                    IdList.add(c.getString(0));
                }
            } while (c.moveToNext());
        }
        if(c != null) {
            c.close();
        }
        return IdList;
    }

    /**
     * Builds a MyContacts row from a HomeListing: getName fills cardid, and the address string
     * fills firstname, name and nativeName, with a null address becoming "null" through the string
     * concatenation. The number is the normalized number of the first period and is left out when
     * there are no periods. getPeriods must not return null.
     */
    public void insertMyContact(HomeListing home) {
        ContentValues cv = new ContentValues();
        cv.put("cardid", home.getName());
        cv.put("firstname", home.getAddress()+"");
        cv.put("name", home.getAddress()+"");
        cv.put("nativeName", home.getAddress()+"");
        cv.put("ismycard", "false");
        cv.put("ismycontact", "true");
        cv.put("isInvited", "false");
        cv.put("isFavourite", "0");
        cv.put("isBlocked", "0");
        if(home.getPeriods().size() > 0) {
            cv.put("number", AppUtils.normalizePhoneNumber(home.getPeriods().get(0).getNumber()));
        }
        MyApplication.getDatabase().db.insert("MyContacts", null, cv);
    }

    /**
     * Sets parentcardid on every link row of the card, across all of its raw ids, and writes
     * nativecardid back unchanged.
     */
    public void updateParentCardId(String id, String cardId) {
        ContentValues cv = new ContentValues();
        cv.put("parentcardid",id);
        cv.put("nativecardid",cardId);
        MyApplication.getDatabase().db.update("nativeCard", cv, "nativecardid=?",
                new String[]{cardId});
    }

    /**
     * Starts at the first row and reads column 0 getCount times, so every row's number is taken,
     * including the repeats that come from several raw ids. The cursor is closed here.
     */
    public ArrayList<String> getNativeCardNumbers(String nativeCardId) {
        Cursor cursor = queryNumbersByNativeCardId(nativeCardId);
        ArrayList<String> nativeCardNumbersList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String phNumber = cursor.getString(0);
                    nativeCardNumbersList.add(phNumber);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return nativeCardNumbersList;
    }
}
