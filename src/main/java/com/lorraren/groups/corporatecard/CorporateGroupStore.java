/*
 * Keeps the local SQLite copy of corporate companies in step with parsed server data. Each company
 * is stored as a row in groups, and each of its offices as a row in corporateCompanyOffices.
 * People are linked to offices through groupmember rows keyed by office id and parent card id.
 * Insert and save methods replace or upsert rows, and query methods join MyContacts, groupmember
 * and mutualFriendCount into cursors for lists. The cached head counts on office rows change only
 * when updateCompanyCounts or updateCompaniesOfMember runs, so callers that change membership need
 * to call one of them afterwards.
 */
package com.lorraren.groups.corporatecard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.database.SqlGuard;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.PojoCorporateGroupData;
import com.lorraren.utils.Logger;

import java.util.ArrayList;

public class CorporateGroupStore {

    /**
     * Created on the first call to getInstance and reused after that; the static query methods do
     * not use it.
     */
    private static CorporateGroupStore instance;

    public static CorporateGroupStore getInstance() {
        return instance != null ? instance : (instance = new CorporateGroupStore());
    }

    /**
     * Lists the contacts that can still be added as colleagues: not blocked, marked as contacts,
     * not the user's own card, and whose parent card id has no groupmember row in any office of
     * the company. The mutual friend count is looked up by phone number when the contact has no
     * parent card id, and by parent card id otherwise. Grouping by cardid yields one row per card,
     * and rowid is exposed as _id, the column name Android cursor adapters expect.
     */
    public static Cursor queryAddColleagues(String companyId) {
        String sql = "SELECT rowid as _id,rowid as rowid,'' as searchSnippet,*,(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount FROM MyContacts m WHERE isBlocked=0 and " + SqlGuard.alwaysTrueClause("m") + " and ismycontact='true' and ismycard='false' and parentcardid not in(select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid=?) )  "
                + " group by cardid order by LOWER(name) asc";
        Logger.logLong("AddColleaguesList", "" + sql);
        return MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
    }

    /**
     * Applies the same filter as queryAddColleagues, narrowed to search hits. parentCardIds and
     * cardIds are pasted straight into IN lists, so each must already be SQL list text such as
     * 'a','b'. A row with a parent card id passes only if that id is listed and is not yet in any
     * office of the company. A row with an empty parent card id passes if its cardid is listed,
     * and its membership is not checked.
     */
    public static Cursor searchAddColleagues(String companyId, String parentCardIds, String cardIds) {

        String sql = "SELECT rowid as _id,rowid as rowid,'' as searchSnippet,*,(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount FROM MyContacts m WHERE isBlocked=0 and " + SqlGuard.alwaysTrueClause("m")
                + " and ismycontact='true' and ismycard='false' and "
                + "1 = "
                + "CASE "
                + "WHEN parentcardid <> '' and parentcardid in(" + parentCardIds + ") and parentcardid not in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid=?)) then 1 "
                + "WHEN parentcardid = '' and cardid IN (" + cardIds + ") then 1 "
                + "ELSE 0 "
                + "END "
                + "group by cardid order by LOWER(name) asc";
        Logger.logLong("AddColleaguesSearch", "" + sql);
        return MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
    }

    /**
     * Returns every column of the card row with this id; the caller owns and closes the cursor.
     */
    public static Cursor getCardById(String cardId) {
        String q = "select * from card where cardid =?";
        return MyApplication.getDatabase().db.rawQuery(q, new String[]{String.valueOf(cardId)});
    }

    /**
     * Stores one company, picked by index from the parsed response, as a corporate group row whose
     * groupid is the company id. Deleting the old row first turns a repeated sync into a
     * replacement instead of a second row. Missing text is bound as an empty string because
     * bindString rejects null, and isgroupcorporate is always "1".
     */
    public void insertGroup(PojoCorporateGroupData corporateGroupData, int index) {
        PojoCorporateGroupData.CompanyInfo companyInfo = corporateGroupData.getMessageData().getCompanies().get(index);
        deleteGroup(companyInfo.getCompanyId());
        SQLiteStatement insert = MyApplication.getDatabase().db.compileStatement("INSERT INTO groups (groupid, groupname, groupsharkid, grouppicture, visibility, creatername,createdbyparentid,createddate,membersCount,isgroupcorporate) values (?,?,?,?,?,?,?,?,?,?)");
        insert.bindString(1, companyInfo.getCompanyId());
        insert.bindString(2, !TextUtils.isEmpty(companyInfo.getCompanyName()) ? companyInfo.getCompanyName() : "");
        insert.bindString(3, "");
        insert.bindString(4, !TextUtils.isEmpty(companyInfo.getPictureUrl()) ? companyInfo.getPictureUrl() : "");
        insert.bindString(5, "");
        insert.bindString(6, "");
        insert.bindString(7, "");
        insert.bindString(8, !TextUtils.isEmpty(companyInfo.getCreatedDate()) ? companyInfo.getCreatedDate() : "");
        insert.bindString(9, !TextUtils.isEmpty(companyInfo.getTotalEmployee() + "") ? "" + companyInfo.getTotalEmployee() : "");
        insert.bindString(10, "1");
        insert.executeInsert();
    }

    private void deleteGroup(String groupId) {
        String sql = "delete from groups where groupid = ?";
        MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(groupId)});
    }

    /**
     * Stores one office of one company, both picked by index, and replaces any row with the same
     * office id. The office must carry at least one address entry, and only the first one is read.
     * Company-wide values (name, picture, domain, total and ex employee counts) are copied onto
     * every office row, which is why other methods can read them from any office of the company.
     */
    public void insertCompanyOffice(PojoCorporateGroupData corporateGroupData, int companyIndex, int officeIndex) {
        PojoCorporateGroupData.CompanyInfo companyInfo = corporateGroupData.getMessageData().getCompanies().get(companyIndex);
        PojoCorporateGroupData.OfficeInfo officeInfo = companyInfo.getOffices().get(officeIndex);
        deleteCompanyOffice(officeInfo.getOfficeId());
        SQLiteStatement insert = MyApplication.getDatabase().db.compileStatement("INSERT INTO corporateCompanyOffices (officeid, companyid, companyname, officeName, companyPicture, officePicture, email,landlineNumber,buildingNameNumber,landMark,street,area,city,state,country,pincode,geotag,companyTotalEmployee,companyTotalXEmployee,totalemployee,totalXemployee,domainName,createddate) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insert.bindString(1, officeInfo.getOfficeId());
        insert.bindString(2, companyInfo.getCompanyId());
        insert.bindString(3, !TextUtils.isEmpty(companyInfo.getCompanyName()) ? companyInfo.getCompanyName() : "");
        insert.bindString(4, !TextUtils.isEmpty(officeInfo.getOfficeName()) ? officeInfo.getOfficeName() : "");
        insert.bindString(5, !TextUtils.isEmpty(companyInfo.getPictureUrl()) ? companyInfo.getPictureUrl() : "");
        insert.bindString(6, !TextUtils.isEmpty(officeInfo.getPictureUrl()) ? officeInfo.getPictureUrl() : "");
        insert.bindString(7, !TextUtils.isEmpty(officeInfo.getEmail()) ? officeInfo.getEmail() : "");
        insert.bindString(8, !TextUtils.isEmpty(officeInfo.getLandlineNumber()) ? officeInfo.getLandlineNumber() : "");
        insert.bindString(9, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getBuildingNameNumber()) ? officeInfo.getAddress().get(0).getBuildingNameNumber() : "");
        insert.bindString(10, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getLandmark()) ? officeInfo.getAddress().get(0).getLandmark() : "");
        insert.bindString(11, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getStreet()) ? officeInfo.getAddress().get(0).getStreet() : "");
        insert.bindString(12, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getArea()) ? officeInfo.getAddress().get(0).getArea() : "");
        insert.bindString(13, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getCity()) ? officeInfo.getAddress().get(0).getCity() : "");
        insert.bindString(14, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getState()) ? officeInfo.getAddress().get(0).getState() : "");
        insert.bindString(15, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getCountry()) ? officeInfo.getAddress().get(0).getCountry() : "");
        insert.bindString(16, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getPincode()) ? officeInfo.getAddress().get(0).getPincode() : "");
        insert.bindString(17, !TextUtils.isEmpty(officeInfo.getAddress().get(0).getGeoTag()) ? officeInfo.getAddress().get(0).getGeoTag() : "");
        insert.bindString(18, !TextUtils.isEmpty(companyInfo.getTotalEmployee() + "") ? "" + companyInfo.getTotalEmployee() : "");
        insert.bindString(19, !TextUtils.isEmpty(companyInfo.getExEmployee() + "") ? "" + companyInfo.getExEmployee() : "");
        insert.bindString(20, !TextUtils.isEmpty(officeInfo.getTotalEmployee() + "") ? "" + officeInfo.getTotalEmployee() : "");
        insert.bindString(21, !TextUtils.isEmpty(officeInfo.getExEmployee() + "") ? "" + officeInfo.getExEmployee() : "");
        insert.bindString(22, !TextUtils.isEmpty(companyInfo.getDomainName() + "") ? "" + companyInfo.getDomainName() : "");
        insert.bindString(23, !TextUtils.isEmpty(officeInfo.getCreatedDate() + "") ? "" + officeInfo.getCreatedDate() : "");
        insert.executeInsert();
    }

    private void deleteCompanyOffice(String officeId) {
        String sql = "delete from corporateCompanyOffices where officeid = ?";
        MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(officeId)});
    }

    /**
     * Removes every groupmember row of every office of the company, one office at a time, and
     * skips offices with an empty id. The office rows themselves stay.
     */
    public void deleteCompanyGroupMembers(String companyId) {
        String sql = "SELECT officeid FROM corporateCompanyOffices WHERE companyid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String groupId = cursor.getString(cursor.getColumnIndex("officeid"));
                    if (!TextUtils.isEmpty(groupId)) {
                        String deleteSql = "delete from groupmember where groupid = ?";
                        MyApplication.getDatabase().db.execSQL(deleteSql, new Object[]{groupId});
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes one person, matched by parent card id, at the narrowest scope given: one group when
     * groupId is set, otherwise every office of companyId, otherwise every group the person is in.
     * Example: an empty groupId with companyId "c1" removes the person from all offices of c1 and
     * nowhere else.
     */
    public void deleteGroupMember(String groupId, String companyId, String parentCardId) {
        if (!TextUtils.isEmpty(groupId)) {
            String sql = "delete from groupmember where groupid = ? AND parentcardid = ?";
            MyApplication.getDatabase().db.execSQL(sql, new Object[]{groupId, String.valueOf(parentCardId)});
        } else if (!TextUtils.isEmpty(companyId)) {
            String sql = "delete from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid=?) AND parentcardid = ?";
            MyApplication.getDatabase().db.execSQL(sql, new Object[]{companyId, String.valueOf(parentCardId)});
        } else {
            String sql = "delete from groupmember where parentcardid = ?";
            MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(parentCardId)});
        }
    }

    /**
     * Does nothing when groupId is empty or null, so an empty id can never match rows.
     */
    public void deleteMembersOfGroup(String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            String sql = "delete from groupmember where groupid = ?";
            MyApplication.getDatabase().db.execSQL(sql, new Object[]{groupId});
        }
    }

    /**
     * Upserts one membership from a card summary. A row counts as existing when one with the same
     * office id and parent card id is found; with an empty office id the check is skipped and a
     * new row is inserted. getOfficeId must not be null, since bindString rejects null.
     * ismoderatore is always written as "false".
     */
    public void saveGroupMember(CardListResponse2.CardSummary member) {
        if (member == null) {
            return;
        }

        int contactExists = 0;
        if (!TextUtils.isEmpty(member.getOfficeId())) {
            String sql = "SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = ? AND parentcardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{member.getOfficeId(), String.valueOf(member.getParentCardId())});
            if (cursor != null) {
                cursor.moveToFirst();
                // COUNT always yields exactly one row, so moveToFirst lands on it and the result
                // is 0 or more.
                contactExists = cursor.getInt(0) > 0 ? 1 : 0;
                cursor.close();
            }
        }
        if (contactExists == 0) {
            // The insert is committed only if executeInsert returns normally; on an exception the
            // finally block ends the transaction without marking it successful.
            MyApplication.getDatabase().db.beginTransaction();
            try {
                SQLiteStatement insert = MyApplication.getDatabase().db.compileStatement("INSERT INTO groupmember (groupid, parentcardid, isadmin, isdeleted, ismoderatore, ishistory, cardid) values (?,?,?,?,?,?,?)");
                insert.bindString(1, member.getOfficeId());
                insert.bindString(2, !TextUtils.isEmpty(member.getParentCardId()) ? member.getParentCardId() : "");
                insert.bindString(3, member.isAdmin() ? "true" : "false");
                insert.bindString(4, member.isDeleted() ? "true" : "false");
                insert.bindString(5, "false");
                insert.bindString(6, member.isHistory() ? "true" : "false");
                insert.bindString(7, !TextUtils.isEmpty(member.getId()) ? member.getId() : "");
                insert.executeInsert();
                MyApplication.getDatabase().db.setTransactionSuccessful();
            } finally {
                MyApplication.getDatabase().db.endTransaction();
            }

        } else {
            MyApplication.getDatabase().db.beginTransaction();
            // The update also matches cardid, so an existing row stored under a different card id
            // is left unchanged.
            SQLiteStatement update = MyApplication.getDatabase().db.compileStatement("update groupmember set isadmin=?, isdeleted=?, ishistory=?,ismoderatore=? where groupid=? AND parentcardid=? AND cardid=?");
            update.bindString(1, member.isAdmin() ? "true" : "false");
            update.bindString(2, member.isDeleted() ? "true" : "false");
            update.bindString(3, member.isHistory() ? "true" : "false");
            update.bindString(4, "false");
            update.bindString(5, member.getOfficeId());
            update.bindString(6, !TextUtils.isEmpty(member.getParentCardId()) ? member.getParentCardId() : "");
            update.bindString(7, !TextUtils.isEmpty(member.getId()) ? member.getId() : "");
            update.executeUpdateDelete();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    /**
     * Upserts a membership from ids alone and writes every flag as "false". Calling it for an
     * existing member therefore clears the admin, deleted and history flags on the row that
     * matches all three ids. A null pCardId returns at once, and officeId must not be null for the
     * same bindString reason as in saveGroupMember.
     */
    public void saveGroupMemberIds(String officeId, String pCardId, String cardId) {
        if (pCardId == null) return;

        int contactExists = 0;
        if (!TextUtils.isEmpty(officeId)) {
            String sql = "SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = ? AND parentcardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{officeId, pCardId});
            if (cursor != null) {
                cursor.moveToFirst();
                contactExists = cursor.getInt(0) > 0 ? 1 : 0;
                cursor.close();
            }
        }
        if (contactExists == 0) {
            SQLiteStatement insert = MyApplication.getDatabase().db.compileStatement("INSERT INTO groupmember (groupid, parentcardid, isadmin, isdeleted, ismoderatore, ishistory, cardid) values (?,?,?,?,?,?,?)");
            MyApplication.getDatabase().db.beginTransaction();
            try {
                insert.bindString(1, officeId);
                insert.bindString(2, !TextUtils.isEmpty(pCardId) ? pCardId : "");
                insert.bindString(3, "false");
                insert.bindString(4, "false");
                insert.bindString(5, "false");
                insert.bindString(6, "false");
                insert.bindString(7, !TextUtils.isEmpty(cardId) ? cardId : "");
                insert.executeInsert();
                MyApplication.getDatabase().db.setTransactionSuccessful();
            } finally {
                insert.close();
                MyApplication.getDatabase().db.endTransaction();
            }

        } else {
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement update = MyApplication.getDatabase().db.compileStatement("update groupmember set isadmin=?, isdeleted=?, ishistory=?,ismoderatore=? where groupid=? AND parentcardid=? AND cardid=?");
            update.bindString(1, "false");
            update.bindString(2, "false");
            update.bindString(3, "false");
            update.bindString(4, "false");
            update.bindString(5, officeId);
            update.bindString(6, !TextUtils.isEmpty(pCardId) ? pCardId : "");
            update.bindString(7, !TextUtils.isEmpty(cardId) ? cardId : "");
            update.executeUpdateDelete();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    /**
     * Inserts or updates the MyContacts row for a card summary, matched by parent card id; with an
     * empty parent card id no lookup runs and a new row is always inserted. An existing row keeps
     * its ismycontact value, while a new row gets "false", and isInvited is always "true". The
     * native name comes from the first cardInvite row whose number equals the card numbers.
     * isBlocked stores the count of blocked rows for the parent card id, so 0 means not blocked.
     */
    public void saveContact(CardListResponse2.CardSummary contact) {
        int isContactExist = 0;
        String isMyContact = "false";
        if (!TextUtils.isEmpty(contact.getParentCardId())) {
            String sql = "SELECT * FROM MyContacts WHERE parentcardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{contact.getParentCardId()});
            if (cursor != null && cursor.moveToFirst()) {
                // The stored ismycontact value is kept here and written back unchanged in the
                // update branch.
                isMyContact = cursor.getString(cursor.getColumnIndex("ismycontact"));
                isContactExist = 1;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isContactExist == 0) {
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement insert = MyApplication.getDatabase().db.compileStatement("INSERT INTO MyContacts (cardid, parentcardid, firstname, middlename, lastname, salutation, pictureurl, number, companyname, name, email, nativeName, ismycard, ismycontact, isInvited, isFavourite, isBlocked, personalcard, bizcard, verifiedbizcard, lastActiveOn, isJunk,isdisplayjunk,callingnumber) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            insert.bindString(1, !TextUtils.isEmpty(contact.getId()) ? contact.getId() : "");
            insert.bindString(2, !TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : "");
            insert.bindString(3, !TextUtils.isEmpty(contact.getName()) ? contact.getName() : "");
            insert.bindString(4, !TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName() : "");
            insert.bindString(5, !TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : "");
            insert.bindString(6, !TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation() : "");
            insert.bindString(7, !TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : "");
            insert.bindString(8, !TextUtils.isEmpty(contact.getCardNumbers()) ? contact.getCardNumbers() : "");
            insert.bindString(9, !TextUtils.isEmpty(contact.getCompanyName()) ? contact.getCompanyName() : "");
            // The full name is the first and last name joined by a space and trimmed. For example,
            // "Asha" and "" give "Asha ", which is stored as "Asha"; when both are empty, "" is
            // stored.
            String name = contact.getName() + " " + contact.getLastName();
            insert.bindString(10, !TextUtils.isEmpty(name.trim()) ? name.trim() : "");
            insert.bindString(11, !TextUtils.isEmpty(contact.getCardEmails()) ? contact.getCardEmails() : "");
            String nativeName = "";
            if (!TextUtils.isEmpty(contact.getCardNumbers())) {
                String NativeNameSql = "select DISTINCT nativeName from cardInvite where nativeNumber = ?";
                Cursor c = MyApplication.getDatabase().db.rawQuery(NativeNameSql, new String[]{contact.getCardNumbers()});
                if (c != null && c.moveToFirst()) {
                    nativeName = c.getString(0);
                }
                if (c != null) {
                    c.close();
                }
            }
            insert.bindString(12, !TextUtils.isEmpty(nativeName) ? nativeName : "");
            insert.bindString(13, !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() : "");
            insert.bindString(14, "false");
            insert.bindString(15, "true");
            insert.bindLong(16, contact.getIsFavourite());
            int isBlocked = 0;
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                String isBlockedSQL = "select COUNT(cardid) from blocked where cardid=?";
                Cursor c = MyApplication.getDatabase().db.rawQuery(isBlockedSQL, new String[]{contact.getParentCardId()});
                if (c != null && c.moveToFirst()) {
                    isBlocked = c.getInt(0);
                }
                if (c != null) {
                    c.close();
                }
            }
            insert.bindLong(17, isBlocked);
            insert.bindLong(18, contact.getPersonalProcess());
            insert.bindLong(19, contact.getBizProcess());
            insert.bindLong(20, contact.getVerifiedBiz());
            insert.bindString(21, !TextUtils.isEmpty(contact.getLastActiveOn()) ? contact.getLastActiveOn() : "");
            // isJunk is bound as a double, 1.0 or 0.0, while isdisplayjunk is bound as a long.
            insert.bindDouble(22, contact.isJunk() ? 1 : 0);
            insert.bindLong(23, contact.isDisplayJunk() ? 1 : 0);
            insert.bindString(24, !TextUtils.isEmpty(contact.getCallingNumber()) ? contact.getCallingNumber() : "");
            insert.executeInsert();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        } else {
            // The update writes the same fields as the insert except lastActiveOn, which keeps its
            // stored value.
            String updateSQL = "update MyContacts set cardid=?, parentcardid=?, firstname=?, middlename=?, lastname=?, salutation=?, pictureurl=?, number=?, companyname=?,name=?, email=?,nativeName=?, ismycard=?, ismycontact=?, isInvited=?, isFavourite=?, isBlocked=?, personalcard=?, bizcard=?, verifiedbizcard=?, isJunk=?, isdisplayjunk=?, callingnumber=? where parentcardid=?";
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement update = MyApplication.getDatabase().db.compileStatement(updateSQL);
            update.bindString(1, !TextUtils.isEmpty(contact.getId()) ? contact.getId() : "");
            update.bindString(2, !TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : "");
            update.bindString(3, !TextUtils.isEmpty(contact.getName()) ? contact.getName() : "");
            update.bindString(4, !TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName() : "");
            update.bindString(5, !TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : "");
            update.bindString(6, !TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation() : "");
            update.bindString(7, !TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : "");
            update.bindString(8, !TextUtils.isEmpty(contact.getCardNumbers()) ? contact.getCardNumbers() : "");
            update.bindString(9, !TextUtils.isEmpty(contact.getCompanyName()) ? contact.getCompanyName() : "");
            String name = contact.getName() + " " + contact.getLastName();
            update.bindString(10, !TextUtils.isEmpty(name.trim()) ? name.trim() : "");
            update.bindString(11, !TextUtils.isEmpty(contact.getCardEmails()) ? contact.getCardEmails() : "");

            String nativeName = "";
            if (!TextUtils.isEmpty(contact.getCardNumbers())) {
                String NativeNameSql = "select DISTINCT nativeName from cardInvite where nativeNumber = ?";
                Cursor c = MyApplication.getDatabase().db.rawQuery(NativeNameSql, new String[]{contact.getCardNumbers()});
                if (c != null && c.moveToFirst()) {
                    nativeName = c.getString(0);
                }
                if (c != null) {
                    c.close();
                }
            }

            update.bindString(12, !TextUtils.isEmpty(nativeName) ? nativeName : "");
            update.bindString(13, !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() : "");
            update.bindString(14, isMyContact);
            update.bindString(15, "true");
            update.bindLong(16, contact.getIsFavourite());
            int isBlocked = 0;
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                String isBlockedSQL = "select COUNT(cardid) from blocked where cardid=?";
                Cursor c = MyApplication.getDatabase().db.rawQuery(isBlockedSQL, new String[]{contact.getParentCardId()});
                if (c != null && c.moveToFirst()) {
                    isBlocked = c.getInt(0);
                }
                if (c != null) {
                    c.close();
                }
            }
            update.bindLong(17, isBlocked);
            update.bindLong(18, contact.getPersonalProcess());
            update.bindLong(19, contact.getBizProcess());
            update.bindLong(20, contact.getVerifiedBiz());
            update.bindDouble(21, contact.isJunk() ? 1 : 0);
            update.bindLong(22, contact.isDisplayJunk() ? 1 : 0);
            update.bindString(23, !TextUtils.isEmpty(contact.getCallingNumber()) ? contact.getCallingNumber() : "");
            // This branch runs only after the lookup above found a row, which requires a non-empty
            // parent card id, so this matches that row.
            update.bindString(24, String.valueOf(contact.getParentCardId()));
            update.executeUpdateDelete();

            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    /**
     * Returns every office row of the company together with its rowid; the caller closes the
     * cursor.
     */
    public Cursor getCompanyOffices(String companyId) {
        String sql = "SELECT rowid as rowid,* FROM corporateCompanyOffices WHERE companyid=?";
        return MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
    }

    /**
     * Returns one row per contact, grouped by parent card id, who is a current member of the
     * office and is not blocked, sorted case-insensitively by first name. cardidmember carries the
     * card id stored on the membership, which can differ from the contact's own cardid column. The
     * mutual friend count is null when no mutualFriendCount row matches.
     */
    public Cursor getGroupMembers(String groupId) {
        String selectSql = "select G.rowid as rowid,GM.cardid as cardidmember,\n" +
                " G.* , \n" +
                "MC.commonfrinedsCount as commonfrinedsCount \n" +
                "from MyContacts G \n" +
                "inner join groupmember GM on G.parentcardid = GM.parentcardid\n" +
                "left outer join mutualFriendCount MC on G.parentcardid = MC.parentcardid\n" +
                "where  GM.ishistory = 'false'\n" +
                "and GM.groupid =  ?\n" +
                "and G.isBlocked = 0 \n" +
                "group by G.parentcardid \n" +
                "ORDER BY LOWER(firstname) asc ";

        return MyApplication.getDatabase().db.rawQuery(selectSql, new String[]{String.valueOf(groupId)});
    }

    /**
     * Has the same shape as getGroupMembers but spans all offices of the company. isCurrent true
     * returns members whose ishistory is 'false'; false returns former members whose ishistory is
     * 'true'.
     */
    public Cursor getCompanyMembersByHistory(boolean isCurrent, String companyId) {
        String selectSql = isCurrent ? "select G.rowid as rowid,GM.cardid as cardidmember,\n" +
                " G.* , \n" +
                "MC.commonfrinedsCount as commonfrinedsCount \n" +
                "from MyContacts G \n" +
                "inner join groupmember GM on G.parentcardid = GM.parentcardid\n" +
                "left outer join mutualFriendCount MC on G.parentcardid = MC.parentcardid\n" +
                "where  GM.ishistory = 'false'\n" +
                "and GM.groupid in(select officeid from corporateCompanyOffices where companyid= ?)\n" +
                "and G.isBlocked = 0 \n" +
                "group by G.parentcardid \n" +
                "ORDER BY LOWER(firstname) asc" :
                "select G.rowid as rowid,GM.cardid as cardidmember,\n" +
                        " G.* , \n" +
                        "MC.commonfrinedsCount as commonfrinedsCount \n" +
                        "from MyContacts G \n" +
                        "inner join groupmember GM on G.parentcardid = GM.parentcardid\n" +
                        "left outer join mutualFriendCount MC on G.parentcardid = MC.parentcardid\n" +
                        "where  GM.ishistory = 'true'\n" +
                        "and GM.groupid in(select officeid from corporateCompanyOffices where companyid= ?)\n" +
                        "and G.isBlocked = 0 \n" +
                        "group by G.parentcardid \n" +
                        "ORDER BY LOWER(firstname) asc ";
        return MyApplication.getDatabase().db.rawQuery(selectSql, new String[]{String.valueOf(companyId)});
    }

    /**
     * Reads companyTotalEmployee from the first office row of the company. updateEmployeeCount
     * writes the same value to every office, so any row gives the same answer. Returns 0 when the
     * company has no offices.
     */
    public int getTotalEmployees(String companyId) {
        int totalEmployees = 0;
        String sql = "select companyTotalEmployee from corporateCompanyOffices WHERE companyid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            totalEmployees = cursor.getInt(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalEmployees;
    }

    /**
     * Works like getTotalEmployees, for the ex-employee count kept in companyTotalXEmployee.
     */
    public int getTotalXEmployees(String companyId) {
        int totalXEmployees = 0;
        String sql = "select companyTotalXEmployee from corporateCompanyOffices WHERE companyid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            totalXEmployees = cursor.getInt(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalXEmployees;
    }

    /**
     * Looks for an admin card in this company among the cards of the parent card id kept in shared
     * preferences; an unset preference reads as "". Returns true only when exactly one such card
     * exists, so a count of 0 or of 2 both give false.
     */
    public boolean isCompanyAdmin(Context context, String companyId) {
        String myparentId = context.getSharedPreferences(context.getString(R.string.pref_name), 0).getString(context.getString(R.string.prefParentCardId), "");
        String sql = "select count(cardid) from card where parentcardid =? and companyid=? and isadmin = 'true'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(myparentId), String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {

            if (cursor.getInt(0) == 1) {
                cursor.close();
                return true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Marks the card as history, then marks the person's membership as history. The scope is one
     * office when groupIdToDelete is set, otherwise all offices of companyId; with both empty,
     * only the card row changes.
     */
    public void markCardHistory(String cardId, String parentCardId, String companyId, String groupIdToDelete) {
        ContentValues values = new ContentValues();
        values.put("ishistory", "true");
        MyApplication.getDatabase().db.update("card", values, "cardid = ?", new String[]{cardId});
        if (!TextUtils.isEmpty(groupIdToDelete)) {
            MyApplication.getDatabase().db.update("groupmember", values, "parentcardid = ? and groupid=?", new String[]{parentCardId, groupIdToDelete});
        } else if (!TextUtils.isEmpty(companyId)) {
            String sql = "update groupmember set ishistory='true' where groupid in (select officeid from corporateCompanyOffices where companyid=?) and parentcardid = ?";
            MyApplication.getDatabase().db.execSQL(sql, new Object[]{companyId, String.valueOf(parentCardId)});
        }
    }

    /**
     * Returns the domain from the first office row of the company, or "" when the company has no
     * offices; the stored value can itself be "".
     */
    public String getCompanyDomain(String companyId) {
        String sql = "SELECT domainName FROM corporateCompanyOffices WHERE companyid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            String domainName = cursor.getString(cursor.getColumnIndex("domainName"));
            cursor.close();
            return domainName;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Returns the card id on the first membership of this parent card id in any office of the
     * company, or "" when there is none.
     */
    public String getCardIdOfMember(String member, String companyId) {
        String sql = "SELECT cardid FROM groupmember WHERE groupid in(SELECT officeid FROM corporateCompanyOffices WHERE companyid=?) AND parentcardid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId), String.valueOf(member)});
        if (cursor != null && cursor.moveToFirst()) {
            String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
            cursor.close();
            return cardId;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * insertGroup stores a company with its company id as groupid, so the same id is passed on as
     * a company id to drop the memberships of all its offices.
     */
    public void deleteGroupById(String groupId) {
        String sql = "delete from groups where groupid =?";
        MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(groupId)});
        deleteMembersOfCompany(groupId);
    }

    /**
     * Memberships are removed first because they are found through the office rows; deleting the
     * offices first would leave the groupmember rows with no way to reach them by company.
     */
    public void deleteCompany(String companyId) {
        deleteMembersOfCompany(companyId);
        String sql = "delete from corporateCompanyOffices where companyid =?";
        MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(companyId)});
    }

    private void deleteMembersOfCompany(String companyId) {
        String sql = "delete from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid=?)";
        MyApplication.getDatabase().db.execSQL(sql, new Object[]{String.valueOf(companyId)});
    }

    /**
     * Collects the verified addresses from the email table for all cards this parent card id holds
     * in the company, and returns an empty list when there are none.
     */
    public ArrayList<String> getVerifiedEmails(String companyId, String myparentCardId) {
        ArrayList<String> verifiedEmails = new ArrayList<>();
        String sql = "select email from email where cardid in (select cardid from card where parentcardid = ? and companyid=?) and isverified='true'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(myparentCardId), String.valueOf(companyId)});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    verifiedEmails.add(cursor.getString(cursor.getColumnIndex("email")));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return verifiedEmails;
    }

    /**
     * Returns true when at least one card row links this parent card id to the company; any
     * failure while reading gives false.
     */
    public boolean hasCardInCompany(String companyId, String pId) {
        String q = "select count(cardid) from card where companyid=? and parentcardid=?";
        Cursor c = MyApplication.getDatabase().db.rawQuery(q, new String[]{String.valueOf(companyId), String.valueOf(pId)});
        boolean result = false;
        try {
            if (c.moveToFirst() && c.getInt(0) > 0) {
                result = true;
            }
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * An office id, when given, takes precedence over the company id. The company name is copied
     * onto every office row, so either lookup returns the same name. Returns "" when no row
     * matches.
     */
    public String getCompanyName(String companyId, String officeId) {
        String sql = "";
        String id;
        if (!TextUtils.isEmpty(officeId)) {
            sql = "SELECT companyname FROM corporateCompanyOffices WHERE officeid=?";
            id = officeId;
        } else {
            sql = "SELECT companyname FROM corporateCompanyOffices WHERE companyid=?";
            id = String.valueOf(companyId);
        }
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{id});
        if (cursor != null && cursor.moveToFirst()) {
            String companyName = cursor.getString(cursor.getColumnIndex("companyname"));
            cursor.close();
            return companyName;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Uses the same lookup rule as getCompanyName, for the company picture URL.
     */
    public String getCompanyPicture(String companyId, String officeId) {
        String sql;
        String id;
        if (!TextUtils.isEmpty(officeId)) {
            sql = "SELECT companyPicture FROM corporateCompanyOffices WHERE officeid=?";
            id = officeId;
        } else {
            sql = "SELECT companyPicture FROM corporateCompanyOffices WHERE companyid=?";
            id = String.valueOf(companyId);
        }
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{id});
        if (cursor != null && cursor.moveToFirst()) {
            String companyPicture = cursor.getString(cursor.getColumnIndex("companyPicture"));
            cursor.close();
            return companyPicture;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Refreshes the company-wide current and ex employee counts first, then the per-office current
     * counts.
     */
    public void updateCompanyCounts(String companyId) {
        updateEmployeeCount(companyId);
        updateTotalEmployeeCounts(companyId);
    }

    /**
     * Counts membership rows whose parent card id is not in blocked: once for current members
     * (ishistory 'false') and once for former members ('true'). Each total is written onto every
     * office row of the company. Rows are counted, not people, so someone in two offices counts
     * twice. When the company has no offices, the update touches no row.
     */
    private void updateEmployeeCount(String companyId) {
        String sql = "select COUNT(parentcardid) FROM groupmember WHERE groupid in (SELECT officeid FROM corporateCompanyOffices WHERE companyid = ?) and ishistory='false' and parentcardid not in(select cardid from blocked)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            int totalEmployees = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("companyTotalEmployee", totalEmployees);
            MyApplication.getDatabase().db.update("corporateCompanyOffices", values, "companyid=?", new String[]{companyId});
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }

        sql = "select COUNT(parentcardid) FROM groupmember WHERE groupid in (SELECT officeid FROM corporateCompanyOffices WHERE companyid = ?) and ishistory='true' and parentcardid not in(select cardid from blocked)";
        cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            int totalEmployees = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("companyTotalXEmployee", totalEmployees);
            MyApplication.getDatabase().db.update("corporateCompanyOffices", values, "companyid=?", new String[]{companyId});
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Writes each office's count of current, unblocked members into its totalemployee column.
     * Offices without current members produce no row in the grouped result, so the ids that do
     * appear are gathered into a list for the final update. Example: office A has 3 members, B has
     * 1 and C has none; A gets 3, B gets 1, the list is 'A','B', and C is set to 0.
     */
    private void updateTotalEmployeeCounts(String companyId) {
        String sql = "select groupid,count(parentcardid) from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid=?) and ishistory='false' and parentcardid not in(select cardid from blocked) group by groupid ";
        String officeIds = "";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(companyId)});
        if (cursor != null && cursor.moveToFirst()) {
            // Walks the grouped rows by index and advances with moveToNext at the end of each
            // pass.
            for (int i = 0; i < cursor.getCount(); i++) {
                String groupId = cursor.getString(0);
                int totalEmployees = cursor.getInt(1);
                ContentValues values = new ContentValues();
                values.put("totalemployee", totalEmployees);
                MyApplication.getDatabase().db.update("corporateCompanyOffices", values, "officeid=?", new String[]{groupId});
                if (i == 0) {
                    // sqlEscapeString quotes each id so the list can be pasted into the IN clause
                    // of the update below.
                    officeIds = DatabaseUtils.sqlEscapeString(String.valueOf(groupId));
                } else {
                    officeIds = officeIds + "," + DatabaseUtils.sqlEscapeString(String.valueOf(groupId));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        // Offices of the company without current members are reset to zero
        String query = "update corporateCompanyOffices set totalemployee=0 where officeid not in(" + officeIds + ") and companyid = ?;";
        // Offices whose ids are in the list keep the count just written; only the company's other
        // offices are affected.
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(companyId)});
    }

    /**
     * Returns the company id that owns the office, or "" when the office is not stored.
     */
    public String getCompanyIdByOffice(String officeId) {
        String sql = "select companyid from corporateCompanyOffices where officeid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(officeId)});
        String companyId = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                companyId = cursor.getString(0);
            }
            cursor.close();
        }
        return companyId;
    }

    /**
     * Returns the company id on the card row, or "" when the card is not stored.
     */
    public String getCompanyIdByCard(String card) {
        String sql = "select companyid from card where cardid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(card)});
        String companyId = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                companyId = cursor.getString(0);
            }
            cursor.close();
        }
        return companyId;
    }

    /**
     * Recounts every company in which this person holds an office membership. A person in two
     * offices of one company triggers two recounts of it, and both give the same result.
     */
    public void updateCompaniesOfMember(String parentcardId) {
        String sql = "select companyid from corporateCompanyOffices where officeid in (select groupid from groupmember where parentcardid = ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(parentcardId)});
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                String companyId = cursor.getString(0);
                updateCompanyCounts(companyId);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Counts the membership rows of everyone except this parent card id across all offices of the
     * company. Returns -1 only when no result could be read, which keeps that case apart from a
     * real count of 0.
     */
    public int countOtherMembers(String companyId, String parentCardId) {
        int count = -1;
        String query = "SELECT count(groupid) from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid= ?) and parentcardid <> ?";
        Cursor c = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(companyId), String.valueOf(parentCardId)});
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }
}
