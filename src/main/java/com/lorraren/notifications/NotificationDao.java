/*
 * Keeps the app's notification tables and several card-related tables in step, reading and writing
 * the shared SQLite handle from MyApplication.getDatabase() on every call rather than holding any
 * data itself. Server notifications arrive as Notification3 objects and are parsed into
 * notificationSync, where each type's JSON payload is spread over a fixed set of generic columns.
 * Those rows come back as CardInfo objects whose generic fields mirror the same columns.
 * insertCardInfoNotification writes that mapping back out, so a CardInfo read from
 * notificationSync can fill a row in notificationShow. notificationShow feeds the two notification
 * lists and the unread counts through its isViewed flag. The remaining methods delete or test
 * card, contact, block and temporary-card rows by id.
 */
package com.lorraren.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.CardInfo;
import com.lorraren.pojo.CardShare;
import com.lorraren.pojo.Notification2;
import com.lorraren.pojo.Notification3;
import com.lorraren.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDao {

    /**
     * The single shared object; besides this reference the class keeps no fields, so every method
     * works only on database state.
     */
    private static NotificationDao instance;

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards.
     */
    public static NotificationDao getInstance() {
        if (instance == null) {
            instance = new NotificationDao();
        }

        return instance;
    }

    /**
     * Returns every notificationSync row as a CardInfo; with no ORDER BY, the list follows
     * SQLite's row order, and an empty table gives an empty list.
     */
    ArrayList<CardInfo> getSyncNotifications() {
        ArrayList<CardInfo> cardInfos = new ArrayList<>();
        String selectQuery = "SELECT  * FROM notificationSync";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty result, so the do-while body only runs once a first row
        // exists, and each later pass is driven by moveToNext.
        if (cursor.moveToFirst()) {
            do {
                CardInfo cardInfo = readSyncNotification(cursor);
                cardInfos.add(cardInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return cardInfos;
    }

    /**
     * Fills CardInfo's generic fields from sync columns: label=notificationid,
     * code=notificationType, detail=parentcardid, reference=cardid, summary=cardtype,
     * extra=rejectacceptcardid, status=requesterparentcarid, note=requestedmycardid,
     * subject=groupid, keyword=membercardid, tag=time, remark=issync; insertCardInfoNotification
     * relies on this exact pairing.
     */
    private CardInfo readSyncNotification(Cursor cursor) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setLabel(cursor.getString(cursor.getColumnIndex("notificationid")));
        cardInfo.setCode(cursor.getString(cursor.getColumnIndex("notificationType")));
        cardInfo.setDetail(cursor.getString(cursor.getColumnIndex("parentcardid")));
        cardInfo.setReference(cursor.getString(cursor.getColumnIndex("cardid")));
        cardInfo.setSummary(cursor.getString(cursor.getColumnIndex("cardtype")));
        cardInfo.setExtra(cursor.getString(cursor.getColumnIndex("rejectacceptcardid")));
        cardInfo.setStatus(cursor.getString(cursor.getColumnIndex("requesterparentcarid")));
        cardInfo.setNote(cursor.getString(cursor.getColumnIndex("requestedmycardid")));
        cardInfo.setSubject(cursor.getString(cursor.getColumnIndex("groupid")));
        cardInfo.setKeyword(cursor.getString(cursor.getColumnIndex("membercardid")));
        cardInfo.setTag(cursor.getString(cursor.getColumnIndex("time")));
        // issync is written as the integer 1 or 0 by insertSyncNotifications, so reading it as a
        // string yields "1" or "0" here.
        cardInfo.setRemark(cursor.getString(cursor.getColumnIndex("issync")));

        return cardInfo;
    }

    /**
     * Removes the sync row for one id; String.valueOf turns a null id into the text "null", which
     * then matches only a row stored with that text.
     */
    void deleteSyncNotification(String notificationId) {
        MyApplication.getDatabase().db.delete("notificationSync", "notificationid = ?",
                new String[]{String.valueOf(notificationId)});
    }

    /**
     * Deletes a card and, when the card names both a company and an office, that company's office
     * rows and the matching employees; a null or empty id does nothing at all.
     */
    void deleteCardById(String cardId) {

        if (!TextUtils.isEmpty(cardId)) {
            // companyid and officeid are read before the card row is deleted, because the later
            // delete of the card would lose them.
            String query = "select companyid, officeid from card where cardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{cardId});
            // Only the first matching card row is used for the company cleanup.
            if (cursor != null && cursor.moveToFirst()) {
                String companyId = cursor.getString(cursor.getColumnIndex("companyid"));
                String officeId = cursor.getString(cursor.getColumnIndex("officeid"));
                // Both ids must be non-empty; if either is missing, companyOffices and employee
                // rows are left alone and only the card row goes.
                if(!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(officeId)) {
                    MyApplication.getDatabase().db.execSQL("delete from companyOffices where companyid = ?",
                            new Object[]{companyId});
                    // The OR removes employees tied to the company or to the office, so an
                    // employee row matching either id alone is deleted too.
                    MyApplication.getDatabase().db.execSQL("delete from employee where companyid = ? or officeid = ?",
                            new Object[]{companyId, officeId});
                }
            }
            if(cursor != null) {
                cursor.close();
            }
            // The card row is deleted whether or not company data was found.
            MyApplication.getDatabase().db.delete("card", "cardid = ?", new String[]{cardId});
            // The employee index follows the rows just removed.
            MyApplication.getDatabase().finishBulkInsert();
        }
    }

    /**
     * Clears any cardShareRequest rows for the shared card id before handing the share to
     * saveCardShare.
     */
    void storeCardShare(CardShare cardShare) {
        deleteShareRequestsForCard(cardShare.getSharedCardId());
        MyApplication.getDatabase().saveCardShare(cardShare);
    }

    /**
     * Deletes every request whose requestedcardid matches; no match leaves the table unchanged.
     */
    void deleteShareRequestsForCard(String requestedCardId) {
        MyApplication.getDatabase().db.delete("cardShareRequest", "requestedcardid = ?",
                new String[]{String.valueOf(requestedCardId)});
    }

    /**
     * Returns an open cursor over the default card(s) of a parent card; isdefault is compared with
     * the text 'true', and the caller owns the cursor and has to close it.
     */
    public Cursor getDefaultCardCursor(String parentCardid) {
        String query = "SELECT * FROM card"
                + " WHERE parentcardid = ?"
                + " and isdefault='true'";
        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardid)});
    }

    /**
     * Returns an open cursor for one card id that the caller must close; only the SQL text with
     * its placeholder is logged, not the id.
     */
    public Cursor getCardCursor(String cardId) {
        String query = "SELECT * FROM card"
                + " WHERE cardid = ?";

        Logger.logError(getClass().getSimpleName(), "getShortDetailFromCardid query " + query);
        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
    }

    /**
     * Removes one displayed notification by id; no match deletes nothing.
     */
    void deleteShowNotification(String notificationId) {
        MyApplication.getDatabase().db.delete("notificationShow", "notificationid = ?",
                new String[]{String.valueOf(notificationId)});
    }

    /**
     * Tests whether a row with this notificationid exists in the named table; the table name is
     * pasted into the SQL, and this class only ever passes "notificationShow" or
     * "notificationSync".
     */
    private boolean existsNotificationId(String table, String notificationId) {
        // EXISTS yields a single row holding 0 or 1, so for a stored id "n1" the cursor gives 1
        // and the method returns true.
        String query = "select exists(SELECT 1  FROM " + table + " WHERE notificationid =  ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query,
                new String[]{String.valueOf(notificationId)});
        // Stays 0 when the cursor is null or empty, so those cases report false.
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Inserts or updates a notificationShow row from a CardInfo laid out as readSyncNotification
     * builds it, adding the message and picture URL; the remark (issync) field is not copied.
     */
    void insertCardInfoNotification(CardInfo cardInfo, String message, String pictureUrl) {
        // Existence is checked once, before the values are built, to choose between insert and
        // update below.
        boolean existsNotification = existsNotificationId("notificationShow", cardInfo.getLabel());
        ContentValues contentValues = new ContentValues();
        contentValues.put("notificationid", cardInfo.getLabel());
        contentValues.put("notificationType", cardInfo.getCode());
        contentValues.put("parentcardid", cardInfo.getDetail());
        contentValues.put("cardid", cardInfo.getReference());
        contentValues.put("cardtype", cardInfo.getSummary());
        contentValues.put("rejectacceptcardid", cardInfo.getExtra());
        contentValues.put("requesterparentcarid", cardInfo.getStatus());
        contentValues.put("requestedmycardid", cardInfo.getNote());
        contentValues.put("groupid", cardInfo.getSubject());
        contentValues.put("membercardid", cardInfo.getKeyword());
        contentValues.put("time", cardInfo.getTag());
        contentValues.put("message", message);
        contentValues.put("pictureurl", pictureUrl);
        // Both flags are reset to 'false' on insert and on update alike, so storing an id already
        // shown makes it unviewed and unread again.
        contentValues.put("isViewed", "false");
        contentValues.put("notificationRead", "false");

        if (!existsNotification) {
            MyApplication.getDatabase().db.insert("notificationShow", null, contentValues);
        } else {
            MyApplication.getDatabase().db.update("notificationShow", contentValues,
                    "notificationid = ?",
                    new String[]{String.valueOf(cardInfo.getLabel())});
        }
    }

    /**
     * Sets notificationRead on every row; isViewed, which the unread counts test, is not touched,
     * so those counts stay the same.
     */
    public void markAllNotificationsRead () {
        MyApplication.getDatabase().db.execSQL("update notificationShow set notificationRead = 'true'");
    }

    /**
     * Same insert-or-update as insertCardInfoNotification but fed from a Notification2; isViewed
     * comes from the object while notificationRead is always reset to 'false'.
     */
    public void saveShowNotification (Notification2 notification2) {
        boolean existsNotification = existsNotificationId("notificationShow", notification2.getNotificationId());
        ContentValues contentValues = new ContentValues();
        contentValues.put("notificationid", notification2.getNotificationId());
        contentValues.put("notificationType", notification2.getNotificationType());
        contentValues.put("parentcardid", notification2.getParentCardId());
        contentValues.put("cardid", notification2.getCardId());
        contentValues.put("cardtype", notification2.getCardType());
        contentValues.put("rejectacceptcardid", notification2.getRejectCardId());
        contentValues.put("requesterparentcarid", notification2.getRequesterParentCardId());
        contentValues.put("requestedmycardid", notification2.getRequestedMyCardId());
        contentValues.put("groupid", notification2.getGroupId());
        contentValues.put("membercardid", notification2.getMemberCardId());
        contentValues.put("time", notification2.getTime());
        contentValues.put("message", notification2.getMessage());
        contentValues.put("pictureurl", notification2.getPictureUrl());
        contentValues.put("isViewed", notification2.getIsViewed());
        contentValues.put("notificationRead", "false");

        if (!existsNotification) {
            MyApplication.getDatabase().db.insert("notificationShow", null, contentValues);
        } else {
            MyApplication.getDatabase().db.update("notificationShow", contentValues,
                    "notificationid = ?",
                    new String[]{String.valueOf(notification2.getNotificationId())});
        }
    }

    /**
     * Sets isViewed to 'true' for one id, which drops it from the unread counts; an unknown id
     * updates zero rows without error.
     */
    void markNotificationViewed(String notificationId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isViewed", "true");
        MyApplication.getDatabase().db.update("notificationShow", contentValues,
                "notificationid = ?",
                new String[]{notificationId});
    }

    /**
     * Lists notificationShow rows whose type is exactly 'sharecardrequest'.
     */
    ArrayList<Notification2> getShareRequestNotifications() {
        ArrayList<Notification2> cardInfos = new ArrayList<>();
        // DISTINCT applies to the whole selected row, so only rows identical in every column
        // collapse; the extra leading notificationid column holds the same value as the one inside
        // *, so reading the id by name gives the same result.
        String selectQuery = "SELECT Distinct(notificationid),*  FROM "
                + "notificationShow where notificationType = 'sharecardrequest'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Notification2 notification2 = readShowNotification(cursor);
                cardInfos.add(notification2);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return cardInfos;
    }

    /**
     * Lists every other notificationShow row; under SQL's NULL rules a row whose notificationType
     * is NULL fails the <> test and appears in neither list.
     */
    ArrayList<Notification2> getOtherNotifications() {
        ArrayList<Notification2> cardInfos = new ArrayList<>();
        String selectQuery = "SELECT Distinct(notificationid),*  FROM "
                + "notificationShow where notificationType <> 'sharecardrequest'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Notification2 notification2 = readShowNotification(cursor);
                cardInfos.add(notification2);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return cardInfos;
    }

    /**
     * Counts distinct ids that are not share requests and have isViewed 'false'; for unviewed rows
     * with ids a, a and b it returns 2.
     */
    int getUnreadOtherCount () {
        String selectQuery = "SELECT count(Distinct(notificationid)) count FROM "
                + "notificationShow where notificationType <> 'sharecardrequest' and isViewed = 'false'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, null);

        // count() always returns one row, so the 0 branch is taken only when the cursor is null or
        // cannot move to it.
        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(0);

            if(cursor != null) cursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Share-request counterpart of getUnreadOtherCount, with the same DISTINCT counting and the
     * same 0 fallback.
     */
    int getUnreadShareRequestCount () {
        String selectQuery = "SELECT count(Distinct(notificationid)) count FROM "
                + "notificationShow where notificationType = 'sharecardrequest' and isViewed = 'false'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(0);

            if(cursor != null) cursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Builds a Notification2 from a notificationShow row by column name; notificationRead is not
     * read into the object.
     */
    private Notification2 readShowNotification(Cursor cursor) {
        Notification2 cardInfo = new Notification2();
        cardInfo.setNotificationId(cursor.getString(cursor.getColumnIndex("notificationid")));
        cardInfo.setNotificationType(cursor.getString(cursor.getColumnIndex("notificationType")));
        cardInfo.setParentCardId(cursor.getString(cursor.getColumnIndex("parentcardid")));
        cardInfo.setCardId(cursor.getString(cursor.getColumnIndex("cardid")));
        cardInfo.setCardType(cursor.getString(cursor.getColumnIndex("cardtype")));
        cardInfo.setRejectCardId(cursor.getString(cursor.getColumnIndex("rejectacceptcardid")));
        cardInfo.setRequesterParentCardId(cursor.getString(cursor.getColumnIndex("requesterparentcarid")));
        cardInfo.setRequestedMyCardId(cursor.getString(cursor.getColumnIndex("requestedmycardid")));
        cardInfo.setGroupId(cursor.getString(cursor.getColumnIndex("groupid")));
        cardInfo.setMemberCardId(cursor.getString(cursor.getColumnIndex("membercardid")));
        cardInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
        cardInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        cardInfo.setPictureUrl(cursor.getString(cursor.getColumnIndex("pictureurl")));
        cardInfo.setIsViewed(cursor.getString(cursor.getColumnIndex("isViewed")));
        return cardInfo;
    }

    /**
     * Looks up one shown notification; when no row matches, the freshly constructed Notification2
     * is returned, so the result is never null.
     */
    Notification2 getShowNotification(String notificationId) {

        Notification2 cardInfo = new Notification2();
        String query = "SELECT * FROM notificationShow"
                + " WHERE notificationid = ?";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query,
                new String[]{String.valueOf(notificationId)});

        if (cursor != null && cursor.moveToFirst()) {
            cardInfo = readShowNotification(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return cardInfo;
    }

    /**
     * Removes all cards under a parent card along with their numbers, email, address and social
     * rows and the MyContacts rows for that parent.
     */
    public void deleteCardDetails(String parentCardId) {
        // The returned text is placed between the IN parentheses as-is, with no binding, so it has
        // to read as a comma-separated SQL value list for these deletes to parse.
        String cardIdList = MyApplication.getDatabase().getCardIdsIn(parentCardId);

        MyApplication.getDatabase().db.delete("numbers", "cardid IN ("
                + cardIdList + ")", null);
        MyApplication.getDatabase().db.delete("email", "cardid IN ("
                + cardIdList + ")", null);
        MyApplication.getDatabase().db.delete("address", "cardid IN ("
                + cardIdList + ")", null);
        MyApplication.getDatabase().db.delete("social", "cardid IN ("
                + cardIdList + ")", null);
        // The card rows are removed after the detail tables, since the id list comes from
        // getCardIdsIn rather than from these deletes.
        MyApplication.getDatabase().db.delete("card", "parentcardid = ?",
                new String[]{String.valueOf(parentCardId)});
        MyApplication.getDatabase().db.delete("MyContacts",
                "parentcardid = ?", new String[]{String.valueOf(parentCardId)});
    }

    /**
     * Stores each incoming notification in notificationSync, spreading its type-specific JSON
     * payload across generic columns; an id already present is skipped, not updated.
     */
    void insertSyncNotifications(ArrayList<Notification3> notifications3) {

        for (Notification3 notification3 : notifications3) {
            // Checked per item against the table, so if the same id appears twice in one list, the
            // first copy is inserted and the second is found and skipped.
            boolean existsNotification = existsNotificationId("notificationSync", notification3.getId());

            ContentValues contentValues = new ContentValues();
            contentValues.put("notificationid", notification3.getId());
            contentValues.put("notificationType", notification3.getNotificationType());
            contentValues.put("time", notification3.getNotificationDateTime());
            // issync is kept as an integer 1 or 0, not as the text used by the show table's flags.
            contentValues.put("issync", notification3.isSyncOnMobile() ? 1 : 0);

            // The type must not be null: the first equalsIgnoreCase would throw and end the loop,
            // with earlier items already inserted.
            String notificationType = notification3.getNotificationType();
            // Types are matched case-insensitively, and in this else-if chain the first branch
            // that lists a type is the one that handles it.
            if (notificationType.equalsIgnoreCase("addpersonalcard") ||
                    notificationType.equalsIgnoreCase("addpersonalbizcard") ||
                    notificationType.equalsIgnoreCase("deletecard")) {

                // In branches using optString, a missing key stores an empty string; a payload
                // that is not valid JSON throws JSONException before any put, so the row keeps
                // only the base columns.
                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardid", jsonObject.optString("cardid"));
                    // The message is copied into cardtype only when non-empty, so a missing
                    // message leaves cardtype unset rather than empty.
                    if(!TextUtils.isEmpty(jsonObject.optString("message"))) {
                        contentValues.put("cardtype", jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("removefollower")) {
                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardid", jsonObject.optString("cardid"));
                    contentValues.put("parentcardid", jsonObject.optString("parentcardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("blockcard") ||
                    notificationType.equalsIgnoreCase("unblockcard")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // For block and unblock, the payload's cardid is stored in the parentcardid
                    // column, not in cardid.
                    contentValues.put("parentcardid", jsonObject.optString("cardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("newfollower") ||
                    notificationType.equalsIgnoreCase("removefollower")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardid", jsonObject.optString("cardid"));
                    contentValues.put("parentcardid", jsonObject.optString("parentcardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("savecardinmycontact")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.optString("parentcardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("sharecardrequest") ||
                    notificationType.equalsIgnoreCase("revokerequest")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // The payload key requesterparentcardid goes into the column spelled
                    // requesterparentcarid, and the message is stored in cardtype.
                    contentValues.put("requesterparentcarid", jsonObject.optString("requesterparentcardid"));
                    contentValues.put("requestedmycardid", jsonObject.optString("requestedmycardid"));
                    contentValues.put("cardtype", jsonObject.optString("message"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("acceptcardrequest") ||
                    notificationType.equalsIgnoreCase("rejectcardrequest")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("requesterparentcarid", jsonObject.optString("requesterparentcardid"));
                    // Here requestedmycardid is filled from the payload key requestedcardid.
                    contentValues.put("requestedmycardid", jsonObject.optString("requestedcardid"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("yournewgroup")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("groupid", jsonObject.optString("groupid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("newmemberingroup")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.optString("parentcardid"));
                    contentValues.put("groupid", jsonObject.optString("groupid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("exitgroup") ||
                    notificationType.equalsIgnoreCase("setmemberasgroupadmin") ||
                    notificationType.equalsIgnoreCase("removememberfromgroup") ||
                    notificationType.equalsIgnoreCase("acceptgroup") ||
                    notificationType.equalsIgnoreCase("rejectgroup") ||
                    notificationType.equalsIgnoreCase("setmemberasmodrator") ||
                    notificationType.equalsIgnoreCase("unsetmemberasmodrator")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("groupid", jsonObject.optString("groupid"));
                    contentValues.put("membercardid", jsonObject.optString("membercardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (notificationType.equalsIgnoreCase("employeehandover")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // Handover stores the source card in rejectacceptcardid and the target card in
                    // parentcardid.
                    contentValues.put("rejectacceptcardid", jsonObject.optString("fromcardid"));
                    contentValues.put("parentcardid", jsonObject.optString("tocardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if(notificationType.equalsIgnoreCase("requesttojoingroup")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("groupid", jsonObject.optString("groupid"));
                    contentValues.put("requesterparentcarid", jsonObject.optString("requesterparentcardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if(notificationType.equalsIgnoreCase("removegroupprofilepicture") ||
                    notificationType.equalsIgnoreCase("updategroupdetail")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("groupid", jsonObject.optString("groupid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("deleteaccount")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.optString("parentcardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("deleteyourprocard")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardid", jsonObject.optString("deleteprocardid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("marketingmessage")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // From here on, most branches use getString, which throws when a key is
                    // missing; the broader catch absorbs it, so puts made before the missing key
                    // stay and later ones are skipped.
                    contentValues.put("parentcardid", jsonObject.getString("marketingcontent"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("promotionaloffer")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // For example, a payload with _id and schemecode but no offermessage stores
                    // parentcardid and cardid, then stops before cardtype and rejectacceptcardid.
                    contentValues.put("parentcardid", jsonObject.getString("_id"));
                    contentValues.put("cardid", jsonObject.getString("schemecode"));
                    contentValues.put("cardtype", jsonObject.getString("offermessage"));
                    contentValues.put("rejectacceptcardid", jsonObject.getString("linktoschemeinformation"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("proschemerequestaccepted")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // Accepted and rejected scheme requests share this mapping: schemecode to
                    // parentcardid, schemeid to cardid, infolink to requesterparentcarid,
                    // schemename to rejectacceptcardid, message to cardtype.
                    contentValues.put("parentcardid", jsonObject.getString("schemecode"));
                    contentValues.put("cardid", jsonObject.getString("schemeid"));
                    contentValues.put("requesterparentcarid", jsonObject.getString("infolink"));
                    contentValues.put("rejectacceptcardid", jsonObject.getString("schemename"));
                    contentValues.put("cardtype", jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("proschemerequestrejected")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("schemecode"));
                    contentValues.put("cardid", jsonObject.getString("schemeid"));
                    contentValues.put("requesterparentcarid", jsonObject.getString("infolink"));
                    contentValues.put("rejectacceptcardid", jsonObject.getString("schemename"));
                    contentValues.put("cardtype", jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("invitemessageupdate")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("invitemessage"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("proofferachivementdone")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("schemecode"));
                    contentValues.put("cardid", jsonObject.getString("schemeid"));
                    // The enabledclaimbutton value is stored as text in the cardtype column.
                    contentValues.put("cardtype", jsonObject.getString("enabledclaimbutton"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("undorequest")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // myparentcardid fills parentcardid and requestedparentcardid fills
                    // requesterparentcarid.
                    contentValues.put("parentcardid", jsonObject.getString("myparentcardid"));
                    contentValues.put("requesterparentcarid", jsonObject.getString("requestedparentcardid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("cardmarkasjunk")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("parentcardid"));
                    contentValues.put("cardid", jsonObject.getString("cardid"));
                    contentValues.put("cardtype", jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("multiplesharecardrequest")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardtype", jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("sharecardthroughsharkidreceiver")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // Only the first element of the message array is read; an empty or missing
                    // array throws here, so none of this branch's columns are stored.
                    JSONObject messageObj = jsonObject.getJSONArray("message").getJSONObject(0);
                    contentValues.put("cardtype", messageObj.getString("name"));
                    contentValues.put("parentcardid", messageObj.getString("parentcardid"));
                    contentValues.put("cardid", jsonObject.getString("requesterparentdardid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("markasjunkdisplay")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("parentcardid"));
                    contentValues.put("cardid", jsonObject.getString("cardid"));
                    contentValues.put("cardtype", jsonObject.getString("message"));
                    contentValues.put("rejectacceptcardid", jsonObject.getString("duetosync"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("referandearn") ||
                    notificationType.equalsIgnoreCase("referralofreferralfriend") ||
                    notificationType.equalsIgnoreCase("referralofreferralfriendaccept")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("parentcardid"));
                    contentValues.put("cardtype", jsonObject.getString("message"));
                    // The payload's pictureurl is kept in the membercardid column.
                    contentValues.put("membercardid", jsonObject.getString("pictureurl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("templatecreated")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    //email,companyid,message,pictureurl
                    contentValues.put("parentcardid", jsonObject.getString("companyid"));
                    // companyid and email are required through getString, while message and
                    // pictureurl fall back to empty strings through optString; pictureurl is
                    // stored in groupid.
                    contentValues.put("cardid", jsonObject.getString("email"));
                    contentValues.put("cardtype", jsonObject.optString("message"));
                    contentValues.put("groupid", jsonObject.optString("pictureurl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("sendcorporatecardjoinmembernotification")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("parentcardid", jsonObject.getString("companyid"));
                    contentValues.put("cardid", jsonObject.getString("requesterparentcardid"));
                    contentValues.put("cardtype", jsonObject.optString("message"));
                    contentValues.put("groupid", jsonObject.optString("pictureurl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("deletecorporatecard") ||
                    notificationType.equalsIgnoreCase("makexemployee")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // Only parentcardid is required here; companyid is stored in cardtype and
                    // officeid in groupid.
                    contentValues.put("parentcardid", jsonObject.getString("parentcardid"));
                    contentValues.put("cardid", jsonObject.optString("cardid"));
                    contentValues.put("cardtype", jsonObject.optString("companyid"));
                    contentValues.put("groupid", jsonObject.optString("officeid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("newmemberincorporategroup")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    contentValues.put("cardid", jsonObject.optString("cardid"));
                    // parentcardid is required, and a missing one stops the branch after cardid
                    // has been put, so groupid is skipped.
                    contentValues.put("parentcardid", jsonObject.getString("parentcardid"));
                    contentValues.put("groupid", jsonObject.optString("officeid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(notificationType.equalsIgnoreCase("addnewoffice")) {

                try {
                    JSONObject jsonObject = new JSONObject(notification3.getData());
                    // companyid goes into cardtype and officeid into groupid, the same columns
                    // deletecorporatecard uses.
                    contentValues.put("cardtype", jsonObject.optString("companyid"));
                    contentValues.put("groupid", jsonObject.optString("officeid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Types matched by no branch are still inserted with just the base columns; rows
            // already present keep their old values.
            if (!existsNotification) {
                MyApplication.getDatabase().db.insert("notificationSync", null, contentValues);
            }
        }
    }

    /**
     * Returns the largest lmd value in the card table, or "" when the table is empty or the cursor
     * is null.
     */
    String getLastModifiedDate() {
        // Ordering uses SQLite's comparison of the stored lmd values, so if they are text the
        // latest date comes first only when the format sorts correctly as a string.
        String sql = "SELECT lmd FROM card order by lmd desc limit 1";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, null);
        String modifiedDate = "";
        if (cursor != null && cursor.moveToFirst()) {
            modifiedDate = cursor.getString(cursor.getColumnIndex("lmd"));
            if(cursor != null) {
                cursor.close();
            }
        }
        return modifiedDate;
    }

    /**
     * Adds one blockByOther row inside a transaction; a null id is stored as an empty string, and
     * no check for an existing row is made.
     */
    public void addBlockedByOther(String cardId) {
        MyApplication.getDatabase().db.beginTransaction();
        SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into blockByOther (cardid) values (?)");
        insertStmt.bindString(1, cardId != null ? cardId : "");
        insertStmt.executeInsert();
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    /**
     * Deletes every blockByOther row with this card id.
     */
    public void removeBlockedByOther(String cardId) {

        MyApplication.getDatabase().db.delete("blockByOther", "cardid = ?",
                new String[]{String.valueOf(cardId)});
    }

    /**
     * Uses the same single-row EXISTS query as existsNotificationId but on tempCard, returning
     * false when the cursor is null or empty.
     */
    public boolean isTempCard(String cardId) {

        String query = "select exists(SELECT 1  FROM tempCard WHERE cardid =  ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            if (cursor != null) {
                cursor.close();
            }
        }

        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes all tempCard rows for the id; a null id becomes the text "null" through
     * String.valueOf.
     */
    public void deleteTempCard(String cardId) {
        MyApplication.getDatabase().db.delete("tempCard", "cardid = ?", new String[]{String.valueOf(cardId)});
    }
}
