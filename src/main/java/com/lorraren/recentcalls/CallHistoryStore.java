/*
 * Stores call records in the callHistory table of the app database and reads them back for the
 * recent-calls screen. Every method gets the database from MyApplication.getDatabase() when it
 * runs, so the class keeps no state apart from its single instance. insertCall writes rows with
 * isdeletedcalllog 0 and the given issynced. markCallSynced later records the web id. The
 * markDeleted methods only set the flag, which hides rows from queryRecentCalls and
 * getCallHistoryCount but leaves them in the table. Cursors that are returned must be closed by
 * the caller, while the count and existence checks close their own.
 */
package com.lorraren.recentcalls;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorraren.MyApplication;

public class CallHistoryStore {
    /**
     * Created by getInstance on first use and then reused for as long as the class stays loaded.
     */
    private static CallHistoryStore instance;

    /**
     * Every call after the first returns the same object.
     */
    public static CallHistoryStore getInstance() {
        if (instance == null) instance = new CallHistoryStore();
        return instance;
    }

    /**
     * Adds one call row. Null or empty cardId, callWebId, parentCardId, officeId and companyId are
     * stored as empty strings, names and numbers are trimmed, and an empty phoneAccountId becomes
     * "0". callDate, the duration, originalContactNumber, phoneAccountName and fulldate are stored
     * exactly as passed, null included. callid is not among the values written.
     */
    public void insertCall(int callHistoryId, String callWebId, String nativeName, String nativeNumber,
                    String callDate, int callType, String callDurationInSec, String cardId,
                    String parentCardId, String officeId, String companyId, boolean isFromLorraRen,
                    int isSynced, String originalContactNumber, String phoneAccountId,
                    String phoneAccountName, String fulldate) {
        ContentValues values = new ContentValues();
        values.put("callhistoryid", callHistoryId);
        // TextUtils.isEmpty treats null and "" alike, so this method never writes NULL into these
        // id columns.
        values.put("cardid", !TextUtils.isEmpty(cardId) ? cardId : "");
        values.put("callwebid", !TextUtils.isEmpty(callWebId) ? callWebId : "");
        values.put("parentcardid", !TextUtils.isEmpty(parentCardId) ? parentCardId : "");
        values.put("officeid", !TextUtils.isEmpty(officeId) ? officeId : "");
        values.put("companyid", !TextUtils.isEmpty(companyId) ? companyId : "");
        // The boolean is stored as 1 or 0, and queryRecentCalls returns it unchanged as
        // isfromsharkid.
        if (isFromLorraRen) values.put("isfromsharkid", 1);
        else values.put("isfromsharkid", 0);
        // Trimming happens only after the isEmpty check, so a name of only spaces passes that
        // check and is stored as "". For example, "  555 " is stored as "555".
        values.put("nativeName", !TextUtils.isEmpty(nativeName) ? nativeName.trim() : "");
        values.put("nativeNumber", !TextUtils.isEmpty(nativeNumber) ? nativeNumber.trim() : "");
        values.put("callDate", callDate);
        values.put("callType", callType);
        values.put("callDuration", callDurationInSec);
        values.put("issynced", isSynced);
        // Each new row starts visible, because queryRecentCalls and getCallHistoryCount skip rows
        // where this flag is 1.
        values.put("isdeletedcalllog", 0);
        // queryRecentCalls requires originalrecentnumber <> '', and both "" and NULL fail that
        // test, so either value keeps the call out of every tab.
        values.put("originalrecentnumber", originalContactNumber);
        // Null and empty values both become the string "0".
        values.put("phoneaccountid", TextUtils.isEmpty(phoneAccountId) ? "0" : phoneAccountId);
        values.put("phoneaccountname", phoneAccountName);
        values.put("datetimestamp", fulldate);
        MyApplication.getDatabase().db.insert("callHistory", null, values);
    }

    // Builds one page of the recent-calls list for the given tab; unknown tab names run an empty query.
    public Cursor queryRecentCalls(String tabName, int limit, int offset) {

        // The query stays empty unless tabName matches one of the four names below. tabName must
        // not be null, because equalsIgnoreCase is called on it.
        String query = "";
        // Tab names are matched ignoring case. In each query the innermost select joins every
        // callHistory row to numbers by nativeNumber, keeps rows with isdeletedcalllog 0 and a
        // non-empty originalrecentnumber, collapses rows sharing a callid, sorts by callDate
        // descending and applies LIMIT and OFFSET there, so paging happens before any contact
        // join. With limit 20 and offset 40 it returns the 41st to 60th call. The next level adds
        // filterID: the number's parentcardid, or, when that is empty, the matching nativeCard
        // row's parentcardid if non-empty and otherwise its nativecardid.
        if (tabName.equalsIgnoreCase("All Recent Calls")) {
            // VC is then left-joined to MyContacts. A contact matches when filterID, or
            // nativeNumber if filterID is NULL, equals that contact's parentcardid (its cardid
            // when parentcardid is empty) or its number. Calls with no match still appear, with
            // NULL contact columns and a NULL nName. isunknownblocked is '1' only when the joined
            // contact has no cardid and the number is in blocknative. The outer select looks up
            // commonfrinedsCount by number when the MyContacts parentcardid is empty and by
            // parentcardid otherwise. It also adds the name and prefixtext that
            // saveUnknownNumberName stored.
            query = "SELECT final.*,\n" +
                    "       (CASE WHEN ifNULL(parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = final.nNumber\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = final.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    ", unknownNumberNames.name as nonLorrarenDisplayName,unknownNumberNames.prefixtext as prefixtext " +
                    " FROM (\n" +
                    "           SELECT VC.callid AS _id,\n" +
                    "                  VM.nativeName AS nName,\n" +
                    "                  VC.nativeNumber AS nNumber,\n" +
                    "                  VC.callDate AS recentDate,\n" +
                    "                  VC.callType AS recentType,\n" +
                    "                  VC.callhistoryid,'' as searchSnippet,\n" +
                    "                  VC.issynced,\n" +
                    "                  VC.isfromsharkid,VC.phoneaccountid,\n" +
                    "                  VC.callid,\n" +
                    "                  VC.callwebid,\n" +
                    "                  VC.originalrecentnumber,\n" +
                    "                  VM.*,CASE WHEN (ifnull(VM.cardid, '') = '' OR VM.cardid = '') AND VC.nativeNumber IN (SELECT number FROM blocknative) THEN '1' ELSE '0' END AS isunknownblocked \n" +
                    "             FROM (\n" +
                    "                      SELECT num.*,\n" +
                    "                              (CASE WHEN ifNULL(num.parentcardid, '') = '' THEN (\n" +
                    "                              SELECT IFNULL(nullif(parentcardid, ''), nativecardid) FROM nativeCard where num.cardid = nativecardid\n" +
                    "                              )\n" +
                    "                              else(\n" +
                    "                              num.parentcardid\n" +
                    "                              )\n" +
                    "                              end)\n" +
                    "                              AS filterID\n" +
                    "                        FROM (\n" +
                    "                                 SELECT C.rowid,\n" +
                    "                                        C.nativeNumber,\n" +
                    "                                        C.callDate,\n" +
                    "                                        C.callType,\n" +
                    "                                        C.callhistoryid,\n" +
                    "                                        num.parentcardid,\n" +
                    "                                        num.cardid,\n" +
                    "                                        C.callwebid,\n" +
                    "                                        C.issynced,\n" +
                    "                                        C.callid,\n" +
                    "                                        C.callDuration,\n" +
                    "                                        C.isfromsharkid,C.phoneaccountid,\n" +
                    "                                        C.originalrecentnumber\n" +
                    "                                   FROM callHistory C\n" +
                    "                                        LEFT JOIN\n" +
                    "                                        numbers num ON num.number = C.nativeNumber\n" +
                    "                                  WHERE originalrecentnumber <> '' and isdeletedcalllog = 0\n" +
                    "                                  GROUP BY callid\n" +
                    "                                  ORDER BY callDate DESC\n" +
                    "                                  LIMIT " + limit + " OFFSET " + offset + "                             )\n" +
                    "                             AS num\n" +
                    "                  )\n" +
                    "                  AS VC\n" +
                    "                  LEFT JOIN\n" +
                    "                  MyContacts VM ON  \n" +
                    "(IFNULL(VC.filterID,VC.nativeNumber) IN (IFNULL(nullif(VM.parentcardid, ''), VM.cardid),VM.number))\n" +
                    "       )\n" +
                    "       AS final LEFT JOIN unknownNumberNames on final.nNumber = unknownNumberNames.number;";
        } else if (tabName.equalsIgnoreCase("Outgoing Calls")) {
            // Uses the same layering as the all-calls query, with callType = 2 added to the
            // innermost filter. Because that filter runs before LIMIT, a page holds up to limit
            // rows of that type.
            query = "SELECT final.*,\n" +
                    "       (CASE WHEN ifNULL(parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = final.nNumber\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = final.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    ", unknownNumberNames.name as nonLorrarenDisplayName,unknownNumberNames.prefixtext as prefixtext " +
                    " FROM (\n" +
                    "           SELECT VC.callid AS _id,\n" +
                    "                  VM.nativeName AS nName,\n" +
                    "                  VC.nativeNumber AS nNumber,\n" +
                    "                  VC.callDate AS recentDate,\n" +
                    "                  VC.callType AS recentType,\n" +
                    "                  VC.callhistoryid,'' as searchSnippet,\n" +
                    "                  VC.issynced,\n" +
                    "                  VC.isfromsharkid,VC.phoneaccountid,\n" +
                    "                  VC.callid,\n" +
                    "                  VC.callwebid,\n" +
                    "                  VC.originalrecentnumber,\n" +
                    "                  VM.*,CASE WHEN (ifnull(VM.cardid, '') = '' OR VM.cardid = '') AND VC.nativeNumber IN (SELECT number FROM blocknative) THEN '1' ELSE '0' END AS isunknownblocked \n" +
                    "             FROM (\n" +
                    "                      SELECT num.*,\n" +
                    "                              (CASE WHEN ifNULL(num.parentcardid, '') = '' THEN (\n" +
                    "                              SELECT IFNULL(nullif(parentcardid, ''), nativecardid) FROM nativeCard where num.cardid = nativecardid\n" +
                    "                              )\n" +
                    "                              else(\n" +
                    "                              num.parentcardid\n" +
                    "                              )\n" +
                    "                              end)\n" +
                    "                              AS filterID\n" +
                    "                        FROM (\n" +
                    "                                 SELECT C.rowid,\n" +
                    "                                        C.nativeNumber,\n" +
                    "                                        C.callDate,\n" +
                    "                                        C.callType,\n" +
                    "                                        C.callhistoryid,\n" +
                    "                                        num.parentcardid,\n" +
                    "                                        num.cardid,\n" +
                    "                                        C.callwebid,\n" +
                    "                                        C.issynced,\n" +
                    "                                        C.callid,\n" +
                    "                                        C.callDuration,\n" +
                    "                                        C.isfromsharkid,C.phoneaccountid,\n" +
                    "                                        C.originalrecentnumber\n" +
                    "                                   FROM callHistory C\n" +
                    "                                        LEFT JOIN\n" +
                    "                                        numbers num ON num.number = C.nativeNumber\n" +
                    "                                  WHERE originalrecentnumber <> '' and isdeletedcalllog=0 and callType = 2\n" +
                    "                                  GROUP BY callid\n" +
                    "                                  ORDER BY callDate DESC \n" +
                    "                                  LIMIT " + limit + " OFFSET " + offset + "                             )\n" +
                    "                             AS num \n" +
                    "                  )\n" +
                    "                  AS VC\n" +
                    "                  LEFT JOIN\n" +
                    "                  MyContacts VM ON \n" +
                    " (IFNULL(VC.filterID,VC.nativeNumber) IN (IFNULL(nullif(VM.parentcardid, ''), VM.cardid),VM.number)) \n" +
                    "       )\n" +
                    "       AS final LEFT JOIN unknownNumberNames on final.nNumber = unknownNumberNames.number ";
        } else if (tabName.equalsIgnoreCase("Received Calls")) {
            // Same as above, but the innermost filter keeps only callType = 1 rows.
            query = "SELECT final.*,\n" +
                    "       (CASE WHEN ifNULL(parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = final.nNumber\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = final.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    ", unknownNumberNames.name as nonLorrarenDisplayName,unknownNumberNames.prefixtext as prefixtext " +
                    " FROM (\n" +
                    "           SELECT VC.callid AS _id,\n" +
                    "                  VM.nativeName AS nName,\n" +
                    "                  VC.nativeNumber AS nNumber,\n" +
                    "                  VC.callDate AS recentDate,\n" +
                    "                  VC.callType AS recentType,\n" +
                    "                  VC.callhistoryid,'' as searchSnippet,\n" +
                    "                  VC.issynced,\n" +
                    "                  VC.isfromsharkid,VC.phoneaccountid,\n" +
                    "                  VC.callid,\n" +
                    "                  VC.callwebid,\n" +
                    "                  VC.originalrecentnumber,\n" +
                    "                  VM.*,CASE WHEN (ifnull(VM.cardid, '') = '' OR VM.cardid = '') AND VC.nativeNumber IN (SELECT number FROM blocknative) THEN '1' ELSE '0' END AS isunknownblocked \n" +
                    "             FROM (\n" +
                    "                      SELECT num.*,\n" +
                    "                              (CASE WHEN ifNULL(num.parentcardid, '') = '' THEN (\n" +
                    "                              SELECT IFNULL(nullif(parentcardid, ''), nativecardid) FROM nativeCard where num.cardid = nativecardid\n" +
                    "                              )\n" +
                    "                              else(\n" +
                    "                              num.parentcardid\n" +
                    "                              )\n" +
                    "                              end)\n" +
                    "                              AS filterID\n" +
                    "                        FROM (\n" +
                    "                                 SELECT C.rowid,\n" +
                    "                                        C.nativeNumber,\n" +
                    "                                        C.callDate,\n" +
                    "                                        C.callType,\n" +
                    "                                        C.callhistoryid,\n" +
                    "                                        num.parentcardid,\n" +
                    "                                        num.cardid,\n" +
                    "                                        C.callwebid,\n" +
                    "                                        C.issynced,\n" +
                    "                                        C.callid,\n" +
                    "                                        C.callDuration,\n" +
                    "                                        C.isfromsharkid,C.phoneaccountid,\n" +
                    "                                        C.originalrecentnumber\n" +
                    "                                   FROM callHistory C\n" +
                    "                                        LEFT JOIN\n" +
                    "                                        numbers num ON num.number = C.nativeNumber\n" +
                    "                                  WHERE originalrecentnumber <> '' and isdeletedcalllog = 0 and callType = 1\n" +
                    "                                  GROUP BY callid\n" +
                    "                                  ORDER BY callDate DESC\n" +
                    "                                  LIMIT " + limit + " OFFSET " + offset + "                             )\n" +
                    "                             AS num \n" +
                    "                  )\n" +
                    "                  AS VC\n" +
                    "                  LEFT JOIN\n" +
                    "                  MyContacts VM ON  \n" +
                    " (IFNULL(VC.filterID,VC.nativeNumber) IN (IFNULL(nullif(VM.parentcardid, ''), VM.cardid),VM.number)) \n" +
                    "       )\n" +
                    "       AS final LEFT JOIN unknownNumberNames on final.nNumber = unknownNumberNames.number ";
        } else if (tabName.equalsIgnoreCase("Missed Calls")) {
            // Same as above, but the innermost filter keeps only callType = 3 rows.
            query = "SELECT final.*,\n" +
                    "       (CASE WHEN ifNULL(parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = final.nNumber\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = final.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    ", unknownNumberNames.name as nonLorrarenDisplayName,unknownNumberNames.prefixtext as prefixtext " +
                    " FROM (\n" +
                    "           SELECT VC.callid AS _id,\n" +
                    "                  VM.nativeName AS nName,\n" +
                    "                  VC.nativeNumber AS nNumber,\n" +
                    "                  VC.callDate AS recentDate,\n" +
                    "                  VC.callType AS recentType,\n" +
                    "                  VC.callhistoryid,'' as searchSnippet,\n" +
                    "                  VC.issynced,\n" +
                    "                  VC.isfromsharkid,VC.phoneaccountid,\n" +
                    "                  VC.callid,\n" +
                    "                  VC.callwebid,\n" +
                    "                  VC.originalrecentnumber,\n" +
                    "                  VM.*,CASE WHEN (ifnull(VM.cardid, '') = '' OR VM.cardid = '') AND VC.nativeNumber IN (SELECT number FROM blocknative) THEN '1' ELSE '0' END AS isunknownblocked \n" +
                    "             FROM (\n" +
                    "                      SELECT num.*,\n" +
                    "                              (CASE WHEN ifNULL(num.parentcardid, '') = '' THEN (\n" +
                    "                              SELECT IFNULL(nullif(parentcardid, ''), nativecardid) FROM nativeCard where num.cardid = nativecardid\n" +
                    "                              )\n" +
                    "                              else(\n" +
                    "                              num.parentcardid\n" +
                    "                              )\n" +
                    "                              end)\n" +
                    "                              AS filterID\n" +
                    "                        FROM (\n" +
                    "                                 SELECT C.rowid,\n" +
                    "                                        C.nativeNumber,\n" +
                    "                                        C.callDate,\n" +
                    "                                        C.callType,\n" +
                    "                                        C.callhistoryid,\n" +
                    "                                        num.parentcardid,\n" +
                    "                                        num.cardid,\n" +
                    "                                        C.callwebid,\n" +
                    "                                        C.issynced,\n" +
                    "                                        C.callid,\n" +
                    "                                        C.callDuration,\n" +
                    "                                        C.isfromsharkid,C.phoneaccountid,\n" +
                    "                                        C.originalrecentnumber\n" +
                    "                                   FROM callHistory C\n" +
                    "                                        LEFT JOIN\n" +
                    "                                        numbers num ON num.number = C.nativeNumber\n" +
                    "                                  WHERE originalrecentnumber <> '' and isdeletedcalllog=0 and callType = 3 \n" +
                    "                                  GROUP BY callid\n" +
                    "                                  ORDER BY callDate DESC\n" +
                    "                                  LIMIT " + limit + " OFFSET " + offset + "                             )\n" +
                    "                             AS num \n" +
                    "                  )\n" +
                    "                  AS VC\n" +
                    "                  LEFT JOIN\n" +
                    "                  MyContacts VM ON  \n" +
                    "                        (IFNULL(VC.filterID,VC.nativeNumber) IN (IFNULL(nullif(VM.parentcardid, ''), VM.cardid),VM.number)) \n" +
                    "       )\n" +
                    "       AS final LEFT JOIN unknownNumberNames on final.nNumber = unknownNumberNames.number ";
        }
        // limit and offset were concatenated into the SQL text as integers, so no arguments are
        // bound here. The caller owns the cursor.
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * Counts visible rows only. Unlike queryRecentCalls, it also counts rows with an empty
     * originalrecentnumber and does not collapse duplicate callids, so the count can be higher
     * than the number of rows the All Recent Calls tab pages through.
     */
    public int getCallHistoryCount() {
        String query = "select count() from callHistory where isdeletedcalllog='0'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, null);
        // The count stays 0 when the cursor is null or has no row.
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns a cursor over at most one row, the one with the largest callDate. Deleted rows are
     * included because isdeletedcalllog is not filtered. On an empty table the cursor is empty.
     */
    public Cursor getLatestCall() {
        String query = "select * from callHistory order by callDate DESC limit 1 ";
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * There is no isdeletedcalllog filter, so calls already marked deleted but not yet synced are
     * returned as well. The caller closes the cursor.
     */
    public Cursor getUnsyncedCalls() {
        String query = "select * from callHistory where issynced='0'";
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * Writes the web id and sync flag for the one call matched by callid, using bound values. A
     * callId that matches no row changes nothing.
     */
    public void markCallSynced(String callId, String webId, String isSynced) {
        String query = "update callHistory set callwebid=?,issynced=? where callid=?";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{webId, isSynced, callId});
    }

    /**
     * Returns true when at least one row has this exact number, date and duration, and rows marked
     * deleted still count. insertCall trims the stored number, so an untrimmed nativeNumber passed
     * here will not match that row.
     */
    public boolean isCallRecorded(String nativeNumber, String callDate, String callDuration) {
        String query = "select count(callid) from callHistory where nativeNumber = ? and callDate=? and callDuration=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{nativeNumber, callDate, callDuration});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    // The cursor is closed before the early return, so no path leaves it open.
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * callWebIds is a quoted, comma-separated list such as 'a','b'. Each id is bound on its own,
     * so every row whose callwebid is one of them is flagged.
     */
    public void markDeletedByWebId(String callWebIds) {
        // All quotes are removed and the rest is split on commas, so "'a','b'" gives a and b.
        // Spaces are kept: "'a', 'b'" gives a and " b". An empty string yields one empty id, which
        // matches every row whose callwebid is empty, the value insertCall writes when callWebId
        // was null or empty.
        String[] ids = callWebIds.replace("'", "").split(",");
        StringBuilder placeholders = new StringBuilder();
        // Builds one placeholder per id, so two ids give "?,?".
        for (int i = 0; i < ids.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        String query = "update callHistory set isdeletedcalllog=1 where callwebid in (" + placeholders + ")";
        // Each id is bound as a separate string argument.
        MyApplication.getDatabase().db.execSQL(query, ids);
    }

    /**
     * Soft-deletes one row by callid. The row stays in the table and is still returned by
     * getLatestCall and getUnsyncedCalls and counted by isCallRecorded.
     */
    public void markDeletedByCallId(String callId) {
        String query = "update callHistory set isdeletedcalllog=1 where callid=?";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{callId});
    }

    /**
     * Flags every row, so every tab and getCallHistoryCount show nothing while all rows remain in
     * the table.
     */
    public void markAllDeleted() {
        String query = "update callHistory set isdeletedcalllog=1";
        MyApplication.getDatabase().db.execSQL(query);
    }

    /**
     * Inserts a name and prefix for the number, or overwrites them when a row already exists. The
     * existence check and the write are separate statements. queryRecentCalls reads these values
     * back as nonLorrarenDisplayName and prefixtext.
     */
    public void saveUnknownNumberName(String nativeNumber, String contactDisplayName, String contactPrefix) {
        // The update branch keeps the number and overwrites name and prefixtext even when the new
        // values are null.
        if (!hasUnknownNumberName(nativeNumber)) {
            ContentValues values = new ContentValues();
            values.put("number", nativeNumber);
            values.put("name", contactDisplayName);
            values.put("prefixtext", contactPrefix);
            MyApplication.getDatabase().db.insert("unknownNumberNames", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("name", contactDisplayName);
            values.put("prefixtext", contactPrefix);
            MyApplication.getDatabase().db.update("unknownNumberNames", values, "number=?", new String[]{nativeNumber});
        }
    }

    /**
     * Returns true when any unknownNumberNames row has exactly this number. It returns false when
     * the cursor is null or empty, and closes the cursor on every path.
     */
    private boolean hasUnknownNumberName(String nativeNumber) {
        String query = "select count(number) from unknownNumberNames where number=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{nativeNumber});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }
}
