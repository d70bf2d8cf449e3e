/*
 * Stores and reads contacts, groups and group memberships in the app's SQLite tables MyContacts,
 * groups, groupmember and tempGroups. Write methods usually probe for an existing row first, then
 * insert or update through a compiled statement with bound values. Read methods hand back raw
 * Cursors that the caller must close. Text placed directly into SQL strings goes through quote. A
 * group row's membersCount holds "Loading" after saveGroupDetails until updateMemberCount writes a
 * number, and isGroupReady and getGroupIdsNeedingCount test that state; member roles are kept as
 * the strings "true" and "false".
 */
package com.lorraren.groups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.database.SqlGuard;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CompanyData;
import com.lorraren.pojo.GroupInfo;
import com.lorraren.pojo.GroupMember;
import com.lorraren.pojo.GroupSummary;
import com.lorraren.pojo.ListingDetails;
import com.lorraren.utils.Logger;

import java.util.ArrayList;

/**
 * Singleton over the app database from MyApplication. Reads and writes go through its one handle
 * db, and nearly every method issues its own SQL with no shared state besides the instance.
 */
public class GroupRepository {
    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static GroupRepository instance = null;

    /**
     * Returns the shared instance, creating it the first time this is called.
     */
    public static GroupRepository getInstance() {
        if (instance == null) {
            instance = new GroupRepository();
        }
        return instance;
    }

    // Quotes a value as an SQL string literal, escaping embedded quotes
    private static String quote(String value) {
        // String.valueOf turns a null argument into the text "null", so a null id is matched as
        // the literal 'null', not as SQL NULL. For example, O'Brien becomes 'O''Brien'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Upserts one contact into MyContacts, keyed by parentcardid. An empty parentcardid skips the
     * lookup, so the contact is always inserted. The insert path sets ismycontact to "false". The
     * update path carries over the stored ismycontact and leaves lastActiveOn unchanged.
     * nativeName comes from cardInvite by number, and isBlocked from a count of rows in blocked.
     * The Integer getters are unboxed with intValue, so they must not return null.
     */
    public void saveContact(CardListResponse2.CardSummary contact) {
        // cardExists picks insert or update; isMyContact keeps the stored value for the update
        // path and defaults to "false".
        boolean cardExists = false;
        String isMyContact = "false";
        if (!TextUtils.isEmpty(contact.getParentCardId())) {
            String queryMyContact = "SELECT * FROM MyContacts WHERE parentcardid = " + quote(contact.getParentCardId());
            Cursor mycontactCursor = MyApplication.getDatabase().db.rawQuery(queryMyContact, null);
            if (mycontactCursor != null && mycontactCursor.moveToFirst()) {
                cardExists = true;
                // Reads the existing ismycontact so that updating a contact does not reset that
                // flag.
                isMyContact = mycontactCursor.getString(mycontactCursor.getColumnIndex("ismycontact"));
            }
            if (mycontactCursor != null) {
                mycontactCursor.close();
            }
        }
        if (!cardExists) {
            // endTransaction in the finally block rolls the insert back if any bind or lookup
            // throws before setTransactionSuccessful.
            MyApplication.getDatabase().db.beginTransaction();
            try {
            // Twenty-three placeholders; the bind indexes below must follow this column order
            // exactly.
            SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO MyContacts (cardid, parentcardid, firstname, middlename, lastname, salutation, pictureurl, number, companyname, name, email, nativeName, ismycard, ismycontact, isInvited, isFavourite, isBlocked, personalcard, bizcard, verifiedbizcard, lastActiveOn, isJunk,callingnumber) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Empty or null values are bound as "" because SQLiteStatement.bindString rejects
            // null.
            sqLiteStatement.bindString(1, !TextUtils.isEmpty(contact.getCardId()) ? contact.getCardId() : "");
            sqLiteStatement.bindString(2, !TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : "");
            sqLiteStatement.bindString(3, !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : "");
            sqLiteStatement.bindString(4, !TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName() : "");
            sqLiteStatement.bindString(5, !TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : "");
            sqLiteStatement.bindString(6, !TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation() : "");
            sqLiteStatement.bindString(7, !TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : "");
            sqLiteStatement.bindString(8, !TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : "");
            sqLiteStatement.bindString(9, !TextUtils.isEmpty(contact.getCompanyName()) ? contact.getCompanyName() : "");
            // Full name is first plus space plus last, trimmed: "Ann" and "" give "Ann", and two
            // empty parts give "".
            String name = contact.getFirstName() + " " + contact.getLastName();
            sqLiteStatement.bindString(10, !TextUtils.isEmpty(name.trim()) ? name.trim() : "");
            sqLiteStatement.bindString(11, !TextUtils.isEmpty(contact.getCardEmails()) ? contact.getCardEmails() : "");
            String nativeName = "";
            if (!TextUtils.isEmpty(contact.getNumber())) {
                // DISTINCT may still return several names for one number; only the first row is
                // used.
                String getNativeName = "select DISTINCT nativeName from cardInvite where nativeNumber = " + quote(contact.getNumber());
                Cursor cursor1 = MyApplication.getDatabase().db.rawQuery(getNativeName, null);
                if (cursor1 != null && cursor1.moveToFirst()) {
                    nativeName = cursor1.getString(0);
                }
                if (cursor1 != null) {
                    cursor1.close();
                }
            }
            sqLiteStatement.bindString(12, TextUtils.isEmpty(nativeName) ? "" : nativeName);
            sqLiteStatement.bindString(13, !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() : "");
            // A newly inserted contact starts with ismycontact "false"; isInvited is always stored
            // as "true".
            sqLiteStatement.bindString(14, "false");
            sqLiteStatement.bindString(15, "true");
            sqLiteStatement.bindLong(16, contact.getIsFavourite().intValue());
            int isBlockedCount = 0;
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                // The count itself is stored in isBlocked, so 0 means not blocked. The group
                // queries below keep only rows with isBlocked = 0.
                String cardQuery = "select COUNT(cardid) from blocked where cardid=" + quote(contact.getParentCardId());
                Cursor cursor = MyApplication.getDatabase().db.rawQuery(cardQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    isBlockedCount = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            sqLiteStatement.bindLong(17, isBlockedCount);
            sqLiteStatement.bindLong(18, contact.getPersonalProcess().intValue());
            sqLiteStatement.bindLong(19, contact.getBizProcess().intValue());
            sqLiteStatement.bindLong(20, contact.getVerifiedBiz().intValue());
            sqLiteStatement.bindString(21, !TextUtils.isEmpty(contact.getLastActiveOn()) ? contact.getLastActiveOn() : "");
            // isJunk is bound as the double 1 or 0.
            sqLiteStatement.bindDouble(22, contact.isJunk() ? 1 : 0);
            sqLiteStatement.bindString(23, !TextUtils.isEmpty(contact.getCallingNumber()) ? contact.getCallingNumber() : "");
            sqLiteStatement.executeInsert();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            } finally {
                MyApplication.getDatabase().db.endTransaction();
            }
        } else {
            // Same columns as the insert minus lastActiveOn, so the stored value survives and the
            // bind indexes after nativeName shift down by one. Every row with this parentcardid is
            // updated.
            String query = "update MyContacts set cardid=?, parentcardid=?, firstname=?, middlename=?, lastname=?, salutation=?, pictureurl=?, number=?, companyname=?,name=?, email=?,nativeName=?, ismycard=?, ismycontact=?, isInvited=?, isFavourite=?, isBlocked=?, personalcard=?, bizcard=?, verifiedbizcard=?, isJunk=?, callingnumber=? where parentcardid=" + quote(contact.getParentCardId());
            MyApplication.getDatabase().db.beginTransaction();
            try {
            SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement(query);
            sqLiteStatement.bindString(1, !TextUtils.isEmpty(contact.getCardId()) ? contact.getCardId() : "");
            sqLiteStatement.bindString(2, !TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : "");
            sqLiteStatement.bindString(3, !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : "");
            sqLiteStatement.bindString(4, !TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName() : "");
            sqLiteStatement.bindString(5, !TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : "");
            sqLiteStatement.bindString(6, !TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation() : "");
            sqLiteStatement.bindString(7, !TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : "");
            sqLiteStatement.bindString(8, !TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : "");
            sqLiteStatement.bindString(9, !TextUtils.isEmpty(contact.getCompanyName()) ? contact.getCompanyName() : "");
            String name = contact.getFirstName() + " " + contact.getLastName();
            sqLiteStatement.bindString(10, !TextUtils.isEmpty(name.trim()) ? name.trim() : "");
            sqLiteStatement.bindString(11, !TextUtils.isEmpty(contact.getCardEmails()) ? contact.getCardEmails() : "");
            String nativeName = "";
            if (!TextUtils.isEmpty(contact.getNumber())) {
                String getNativeName = "select DISTINCT nativeName from cardInvite where nativeNumber = " + quote(contact.getNumber());
                Cursor cursor1 = MyApplication.getDatabase().db.rawQuery(getNativeName, null);
                if (cursor1 != null && cursor1.moveToFirst()) {
                    nativeName = cursor1.getString(0);
                }
                if (cursor1 != null) {
                    cursor1.close();
                }
            }
            sqLiteStatement.bindString(12, TextUtils.isEmpty(nativeName) ? "" : nativeName);
            sqLiteStatement.bindString(13, !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() : "");
            // Writes back the ismycontact value read during the lookup.
            sqLiteStatement.bindString(14, isMyContact);
            sqLiteStatement.bindString(15, "true");
            sqLiteStatement.bindLong(16, contact.getIsFavourite().intValue());
            int isBlockedCount = 0;
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                String cardQuery = "select COUNT(cardid) from blocked where cardid=" + quote(contact.getParentCardId());
                Cursor cursor = MyApplication.getDatabase().db.rawQuery(cardQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    isBlockedCount = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            sqLiteStatement.bindLong(17, isBlockedCount);
            sqLiteStatement.bindLong(18, contact.getPersonalProcess().intValue());
            sqLiteStatement.bindLong(19, contact.getBizProcess().intValue());
            sqLiteStatement.bindLong(20, contact.getVerifiedBiz().intValue());
            // Index 21 is isJunk here, because lastActiveOn is not part of this update.
            sqLiteStatement.bindDouble(21, contact.isJunk() ? 1 : 0);
            sqLiteStatement.bindString(22, !TextUtils.isEmpty(contact.getCallingNumber()) ? contact.getCallingNumber() : "");
            sqLiteStatement.executeUpdateDelete();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            } finally {
                MyApplication.getDatabase().db.endTransaction();
            }
        }
    }

    /**
     * Inserts or updates the membership row for (groupID, member parentcardid) from the member's
     * flags. Then, for each phone number on the member that maps to a card in MyContacts, it adds
     * or revives a row for that card. When groupID is empty the existence check is skipped, so an
     * insert is always attempted.
     */
    public void saveGroupMember(GroupMember groupMember, String groupID) {
        boolean cardExists = false;
        if (!TextUtils.isEmpty(groupID)) {
            String queryRaw = "SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = " + quote(groupID) + " AND parentcardid = " + quote(groupMember.getParentCardId());
            Cursor cursor1 = MyApplication.getDatabase().db.rawQuery(queryRaw, null);
            if (cursor1 != null) {
                // COUNT returns exactly one row, so moveToFirst lands on it and getInt(0) is the
                // number of matching rows.
                cursor1.moveToFirst();
                if (cursor1.getInt(0) > 0)
                    cardExists = true;
                cursor1.close();
            }
        }
        if (!cardExists) {
            // Begin, setTransactionSuccessful, then endTransaction commits the single insert.
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO groupmember (groupid, parentcardid, isadmin, isdeleted, ismoderatore) values (?,?,?,?,?)");
            sqLiteStatement.bindString(1, groupID);
            sqLiteStatement.bindString(2, !TextUtils.isEmpty(groupMember.getParentCardId()) ? groupMember.getParentCardId() : "");

            sqLiteStatement.bindString(3, groupMember.isAdmin() ? "true" : "false");
            sqLiteStatement.bindString(4, groupMember.isDeleted() ? "true" : "false");
            sqLiteStatement.bindString(5, groupMember.isModerator() ? "true" : "false");

            sqLiteStatement.executeInsert();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        } else {
            MyApplication.getDatabase().db.beginTransaction();
            // An existing row has all three flags overwritten from the GroupMember object.
            SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("update groupmember set isadmin=?, isdeleted=?, ismoderatore=? where groupid=? AND parentcardid=?");

            sqLiteStatement.bindString(1, groupMember.isAdmin() ? "true" : "false");
            sqLiteStatement.bindString(2, groupMember.isDeleted() ? "true" : "false");
            sqLiteStatement.bindString(3, groupMember.isModerator() ? "true" : "false");

            sqLiteStatement.bindString(4, groupID);
            sqLiteStatement.bindString(5, !TextUtils.isEmpty(groupMember.getParentCardId()) ? groupMember.getParentCardId() : "");
            sqLiteStatement.executeUpdateDelete();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
        // A number-derived member is inserted with admin, deleted and moderator all "false". If
        // the number resolves to an existing member, that row keeps its admin and moderator flags
        // and only isdeleted is set to "false".
        if (groupMember.getNumbers() != null && groupMember.getNumbers().size() > 0) {
            // Numbers that findCardIdByNumber cannot resolve give "" and are skipped.
            for (int i = 0; i < groupMember.getNumbers().size(); i++) {
                boolean cardIdExists = false;
                // Prefixing "" turns each number element into a String, whatever its type.
                String cardId = findCardIdByNumber("" + groupMember.getNumbers().get(i));
                if (!TextUtils.isEmpty(cardId)) {
                    if (!TextUtils.isEmpty(groupID)) {
                        String queryRaw = "SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = " + quote(groupID) + " AND parentcardid = " + quote(cardId);
                        Cursor cursor = MyApplication.getDatabase().db.rawQuery(queryRaw, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            if (cursor.getInt(0) > 0)
                                cardIdExists = true;
                            cursor.close();
                        }
                    }
                    if (!cardIdExists) {
                        MyApplication.getDatabase().db.beginTransaction();
                        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO groupmember (groupid, parentcardid, isadmin, isdeleted, ismoderatore) values (?,?,?,?,?)");
                        sqLiteStatement.bindString(1, groupID);
                        sqLiteStatement.bindString(2, !TextUtils.isEmpty(cardId) ? cardId : "");

                        sqLiteStatement.bindString(3, "false");
                        sqLiteStatement.bindString(4, "false");
                        sqLiteStatement.bindString(5, "false");

                        sqLiteStatement.executeInsert();
                        MyApplication.getDatabase().db.setTransactionSuccessful();
                        MyApplication.getDatabase().db.endTransaction();
                    } else {
                        MyApplication.getDatabase().db.beginTransaction();
                        // ifnull keeps a non-null admin or moderator value and fills only NULL
                        // with "false". For example, isadmin 'true' stays 'true', while NULL
                        // becomes 'false'.
                        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("update groupmember set isadmin=ifnull(isadmin, ?), isdeleted=?, ismoderatore=ifnull(ismoderatore, ?) where groupid=? AND parentcardid=?");

                        sqLiteStatement.bindString(1, "false");
                        sqLiteStatement.bindString(2, "false");
                        sqLiteStatement.bindString(3, "false");

                        sqLiteStatement.bindString(4, groupID);
                        sqLiteStatement.bindString(5, !TextUtils.isEmpty(cardId) ? cardId : "");
                        sqLiteStatement.executeUpdateDelete();
                        MyApplication.getDatabase().db.setTransactionSuccessful();
                        MyApplication.getDatabase().db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Replaces the group row by deleting then inserting, so no older columns survive. membersCount
     * comes from getMembers. groupmember rows are not touched, and no transaction wraps the two
     * steps.
     */
    void saveGroup(GroupInfo groupInfo) {
        deleteGroup(groupInfo.getGroupId());

        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO groups (groupid, groupname, groupsharkid, grouppicture, visibility, creatername,createdbyparentid,createddate,membersCount) values (?,?,?,?,?,?,?,?,?)");
        sqLiteStatement.bindString(1, groupInfo.getGroupId());
        sqLiteStatement.bindString(2, !TextUtils.isEmpty(groupInfo.getGroupName()) ? groupInfo.getGroupName() : "");
        sqLiteStatement.bindString(3, !TextUtils.isEmpty(groupInfo.getLorraRen()) ? groupInfo.getLorraRen() : "");
        sqLiteStatement.bindString(4, !TextUtils.isEmpty(groupInfo.getGroupPicture()) ? groupInfo.getGroupPicture() : "");
        if (!TextUtils.isEmpty(groupInfo.getVisibility())) {
            // Visibility is normalized: "OPEN" becomes "Open", and any other non-empty value, such
            // as "private", becomes "Close".
            sqLiteStatement.bindString(5, groupInfo.getVisibility().equalsIgnoreCase("Open") ? "Open" : "Close");
        } else {
            sqLiteStatement.bindString(5, "");
        }
        sqLiteStatement.bindString(6, !TextUtils.isEmpty(groupInfo.getCreatorName()) ? groupInfo.getCreatorName() : "");
        sqLiteStatement.bindString(7, !TextUtils.isEmpty(groupInfo.getCreatedByParentId()) ? groupInfo.getCreatedByParentId() : "");
        sqLiteStatement.bindString(8, !TextUtils.isEmpty(groupInfo.getCreatedDate()) ? groupInfo.getCreatedDate() : "");
        sqLiteStatement.bindString(9, !TextUtils.isEmpty(groupInfo.getMembers()) ? groupInfo.getMembers() : "");
        sqLiteStatement.executeInsert();
    }

    /**
     * Insert-only form of saveGroupMember: a row that already exists for this group and card is
     * left as it is, flags included. Number-derived members are not handled.
     */
    void saveMemberIfAbsent(GroupMember groupMember, String groupID) {
        boolean cardExists = false;
        if (!TextUtils.isEmpty(groupID)) {
            String q = "SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = " + quote(groupID) + " AND parentcardid = " + quote(groupMember.getParentCardId());
            Cursor cursor1 = MyApplication.getDatabase().db.rawQuery(q, null);
            if (cursor1 != null) {
                cursor1.moveToFirst();
                if (cursor1.getInt(0) > 0) {
                    cardExists = true;
                }
                cursor1.close();
            }
        }
        if (!cardExists) {
            MyApplication.getDatabase().db.beginTransaction();
            SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO groupmember (groupid, parentcardid, isadmin, isdeleted, ismoderatore) values (?,?,?,?,?)");
            sqLiteStatement.bindString(1, groupID);
            sqLiteStatement.bindString(2, !TextUtils.isEmpty(groupMember.getParentCardId()) ? groupMember.getParentCardId() : "");

            sqLiteStatement.bindString(3, groupMember.isAdmin() ? "true" : "false");
            sqLiteStatement.bindString(4, groupMember.isDeleted() ? "true" : "false");
            sqLiteStatement.bindString(5, groupMember.isModerator() ? "true" : "false");

            sqLiteStatement.executeInsert();
            MyApplication.getDatabase().db.setTransactionSuccessful();
            MyApplication.getDatabase().db.endTransaction();
        }
    }

    /**
     * Same delete-then-insert as saveGroup, but createdbyparentid is blank and membersCount is set
     * to the "Loading" marker.
     */
    public void saveGroupDetails(GroupSummary groupSummary) {
        deleteGroup(groupSummary.getGroupId());

        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO groups (groupid, groupname, groupsharkid, grouppicture, visibility, creatername,createdbyparentid,createddate,membersCount) values (?,?,?,?,?,?,?,?,?)");
        sqLiteStatement.bindString(1, groupSummary.getGroupId());
        sqLiteStatement.bindString(2, !TextUtils.isEmpty(groupSummary.getGroupName()) ? groupSummary.getGroupName() : "");
        sqLiteStatement.bindString(3, !TextUtils.isEmpty(groupSummary.getLorraRen()) ? groupSummary.getLorraRen() : "");
        sqLiteStatement.bindString(4, !TextUtils.isEmpty(groupSummary.getGroupPicture()) ? groupSummary.getGroupPicture() : "");
        if (!TextUtils.isEmpty(groupSummary.getVisibility())) {
            sqLiteStatement.bindString(5, groupSummary.getVisibility().equalsIgnoreCase("Open") ? "Open" : "Close");
        } else {
            sqLiteStatement.bindString(5, "");
        }
        sqLiteStatement.bindString(6, !TextUtils.isEmpty(groupSummary.getCreatorName()) ? groupSummary.getCreatorName() : "");
        sqLiteStatement.bindString(7, "");
        sqLiteStatement.bindString(8, !TextUtils.isEmpty(groupSummary.getCreatedDate()) ? groupSummary.getCreatedDate() : "");
        // "Loading" keeps isGroupReady false and lists the group in getGroupIdsNeedingCount until
        // updateMemberCount stores a real count.
        sqLiteStatement.bindString(9, "Loading");
        sqLiteStatement.executeInsert();
    }

    /**
     * Deletes every membership row of the group; the groups row is kept.
     */
    public void removeGroupMembers(String groupId) {
        String query = "delete from groupmember where groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Deletes one membership row, matched on parentcardid only.
     */
    public void removeGroupMember(String groupId, String parentCardId) {
        String query = "delete from groupmember where groupid = " + quote(groupId) + " AND parentcardid = " + quote(parentCardId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Changes only an existing row; no membership row is created for a card that is not already a
     * member.
     */
    public void makeAdmin(String groupId, String cardId) {
        String query = "update groupmember SET isadmin = 'true'  where groupid = " + quote(groupId) + " AND parentcardid = " + quote(cardId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Sets the moderator flag on an existing membership row only.
     */
    public void makeModerator(String groupId, String cardId) {
        String query = "update groupmember SET ismoderatore = 'true'  where groupid = " + quote(groupId) + " AND parentcardid = " + quote(cardId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Clears the moderator flag; isadmin is unchanged.
     */
    public void removeModerator(String groupId, String cardId) {
        String query = "update groupmember SET ismoderatore = 'false'  where groupid = " + quote(groupId) + " AND parentcardid = " + quote(cardId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Clears both admin and moderator flags in one statement; the row itself remains.
     */
    void revokeRoles(String groupId, String cardId) {
        String query = "update groupmember SET ismoderatore = 'false', isadmin = 'false'   where groupid = " + quote(groupId) + " AND parentcardid = " + quote(cardId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Removes only the groups row; saveGroup and saveGroupDetails call it before reinserting.
     */
    private void deleteGroup(String groupId) {
        String query = "delete from groups where groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);
    }

    /**
     * Removes the groups row, then every membership row of that group.
     */
    public void deleteGroupAndMembers(String groupId) {
        String queryGroups = "delete from groups where groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(queryGroups);
        removeGroupMembers(groupId);
    }

    /**
     * Member rows are deleted unless their group is marked corporate ('1'), including rows whose
     * group has no groups row at all. After that, the non-corporate group rows are deleted.
     */
    public void deleteNonCorporateGroups() {
        String queryGroupMembers = "delete from groupmember WHERE groupid not in (SELECT groupid FROM groups WHERE isgroupcorporate='1')";
        SQLiteDatabase db0 = MyApplication.getDatabase().db;
        db0.execSQL(queryGroupMembers);
        String queryGroups = "delete from groups WHERE isgroupcorporate<>'1'";
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(queryGroups);
    }

    /**
     * Lists all groups with corporate ones first, since isgroupcorporate is sorted descending.
     * groupid is aliased as rowid. grouptotalmembers counts members whose card id is in neither
     * blocked nor blockByOther.
     */
    public Cursor getGroupsCursor() {
        String rawQuery = "SELECT *, groupid AS rowid, " +
                "(SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = G.groupid and parentcardid not in (select cardid from blocked ) and parentcardid not in (select cardid from blockByOther )) AS grouptotalmembers " +
                "FROM groups G " +
                " " +
                "ORDER BY G.isgroupcorporate DESC";
        return MyApplication.getDatabase().db.rawQuery(rawQuery, null);
    }

    /**
     * Returns ids of groups whose membersCount is still "Loading" or "0", ordered by
     * case-insensitive name.
     */
    Cursor getGroupIdsNeedingCount() {
        String rawQuery = "select distinct groupid from groups where membersCount = 'Loading' or membersCount = '0' ORDER BY LOWER(groupname)";
        return MyApplication.getDatabase().db.rawQuery(rawQuery, null);
    }


    /**
     * Unlike getGroupsCursor, grouptotalmembers here counts every membership row, blocked cards
     * included.
     */
    Cursor getGroupCursor(String groupId) {
        String query = "SELECT *,(SELECT COUNT(parentcardid) FROM groupmember WHERE groupid = G.groupid) AS grouptotalmembers FROM groups G WHERE groupid = " + quote(groupId);
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * Lists contacts that can still be added to the group: unblocked, ismycontact 'true', not the
     * user's own card, and not already a member. Contacts with a parentcardid also need
     * personalcard > 0. Membership is checked by parentcardid when it is set, or else by cardid: a
     * contact with parentcardid '' and cardid 'C9' appears only if no member row in the group has
     * parentcardid 'C9'. commonfrinedsCount is looked up by number when parentcardid is blank, or
     * else by parentcardid. rowid is aliased _id, the column Android CursorAdapter expects.
     */
    public Cursor getContactsNotInGroup(String groupId) {
        String query = "SELECT rowid as _id,rowid as rowid,'' as searchSnippet,*," +
                "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount" +
                " FROM MyContacts m WHERE isBlocked=0 and "+ SqlGuard.alwaysTrueClause("m") + " and ismycontact = 'true' and 1 = (" +
                "        CASE WHEN parentcardid <> '' and " +
                "        parentcardid NOT IN (" +
                "            SELECT parentcardid  " +
                "             FROM groupmember" +
                "            WHERE groupid = " + quote(groupId) +
                "        ) then 1 " +
                "        WHEN parentcardid = '' and cardid NOT IN (" +
                "            SELECT parentcardid  " +
                "             FROM groupmember" +
                "            WHERE groupid = " + quote(groupId) +
                "        ) then 1 ELSE 0 end" +
                ") and ismycard='false' and 1 = (CASE WHEN parentcardid = '' then 1 WHEN personalcard > 0 then 1 else 0 end)  " +
                " group by cardid order by LOWER(name) asc";
        SQLiteDatabase db = MyApplication.getDatabase().db;
        return db.rawQuery(query, null);
    }

    /**
     * Lists member contacts whose parentcardid or cardid equals a membership parentcardid,
     * skipping blocked cards. The isadmin and ismoderatore columns are 1 when the flag is 'true'
     * and NULL otherwise. SQLite sorts NULL lowest, so the descending sort lists admins first,
     * then names case-insensitively.
     */
    Cursor getGroupMembersCursor(String groupId) {
        String query = "select distinct (SELECT 1 FROM groupmember WHERE groupid = " + quote(groupId) + " and (parentcardid = G.parentcardid OR parentcardid = G.cardid) AND isadmin = 'true') as isadmin, " +
                "(SELECT 1 FROM groupmember WHERE groupid = " + quote(groupId) + " and (parentcardid = G.parentcardid OR parentcardid = G.cardid) AND ismoderatore = 'true') as ismoderatore, " +
                "*,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = G.parentcardid) as commonfrinedsCount from MyContacts G where "+ SqlGuard.alwaysTrueClause("G") + " and (G.parentcardid in (Select parentcardid from groupmember " +
                "where groupid = " + quote(groupId) + ") OR G.cardid in (Select parentcardid from groupmember " +
                "where groupid = " + quote(groupId) + ")) and  G.parentcardid not in (Select cardid from blocked) and " +
                "G.parentcardid not in (Select cardid from blockByOther) and isBlocked = 0" +
                " ORDER BY isadmin desc, LOWER(name) asc";
        Logger.logLong("listGroup", "" + query);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        return db.rawQuery(query, null);
    }

    /**
     * Counts the group's membership rows, blocked ones included, and stores the number as text in
     * membersCount. This replaces "Loading": with three rows the column becomes "3". COUNT always
     * yields one row, so the update runs whenever the query succeeds.
     */
    public void updateMemberCount(String groupId) {
        String query = "select DISTINCT COUNT(parentcardid) from groupmember where groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            String count = cursor.getString(0);
            query = "update groups set membersCount=? where groupid=?";
            db = MyApplication.getDatabase().db;
            SQLiteStatement sqLiteStatement = db.compileStatement(query);

            sqLiteStatement.bindString(1, count);
            sqLiteStatement.bindString(2, groupId);
            sqLiteStatement.executeUpdateDelete();
            cursor.close();
        }
    }

    /**
     * Delegates to ContactListQuery's personal contact query.
     */
    public Cursor getHomeListingCursor() {
        return ContactListQuery.getInstance().queryPersonalContacts();
    }

    /**
     * Counts membership rows whose card is in neither blocked nor blockByOther. Returns 0 when no
     * row can be read.
     */
    int countActiveMembers(String groupId) {
        String activeMemberQuery = "select  COUNT(parentcardid)  from groupmember G where groupid = " + quote(groupId) + " and G.parentcardid not in (Select cardid from blocked)" +
                "and G.parentcardid not in (Select cardid from blockByOther)";
        int count = 0;
        SQLiteDatabase db = MyApplication.getDatabase().db;
        Cursor mcursor = db.rawQuery(activeMemberQuery, null);
        if (mcursor != null && mcursor.moveToFirst()) {
            count = mcursor.getInt(0);
            mcursor.close();
        }
        return count;
    }

    /**
     * tempGroups keeps only the latest item: the table is cleared, then one row is inserted.
     * Visibility is stored as given, not normalized as in saveGroup.
     */
    public void saveTempGroup(CompanyData.GroupItem groupItem) {
        String query = "delete from tempGroups";
        SQLiteDatabase db = MyApplication.getDatabase().db;
        db.execSQL(query);


        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement("INSERT INTO tempGroups (groupid, groupname, groupsharkid, grouppicture, visibility, grouptotalmembers, isrequestsend) values (?,?,?,?,?,?,?)");
        sqLiteStatement.bindString(1, groupItem.getGroup().getId());
        sqLiteStatement.bindString(2, !TextUtils.isEmpty(groupItem.getGroup().getGroupName()) ? groupItem.getGroup().getGroupName() : "");
        sqLiteStatement.bindString(3, !TextUtils.isEmpty(groupItem.getGroup().getLorraRen()) ? groupItem.getGroup().getLorraRen() : "");
        sqLiteStatement.bindString(4, !TextUtils.isEmpty(groupItem.getGroup().getGroupPicture()) ? groupItem.getGroup().getGroupPicture() : "");
        sqLiteStatement.bindString(5, !TextUtils.isEmpty(groupItem.getGroup().getVisibility()) ? groupItem.getGroup().getVisibility() : "");
        // Both branches give the decimal text of the count, so 0 gives "0" and 12 gives "12".
        sqLiteStatement.bindString(6, groupItem.getGroup().getMemberCount() != 0 ? String.valueOf(groupItem.getGroup().getMemberCount()) : "0");
        sqLiteStatement.bindString(7, groupItem.getGroup().isRequestSend() ? "true" : "false");
        sqLiteStatement.executeInsert();
    }

    /**
     * Reads the single temporary group row if its id matches.
     */
    Cursor getTempGroupCursor(String groupId) {
        String query = "SELECT * FROM tempGroups WHERE groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        return db.rawQuery(query, null);
    }

    /**
     * Builds a one-value EXISTS query and passes it to queryExists. It matches parentcardid only,
     * unlike getGroupMembersCursor, which also matches cardid.
     */
    boolean isAdmin(String groupId, String cardId) {
        String query = "select exists(SELECT 1 FROM groupmember WHERE groupid = " + quote(groupId) + " and parentcardid = " + quote(cardId) + " AND isadmin = 'true')";
        return MyApplication.getDatabase().queryExists(query);
    }

    /**
     * Same EXISTS pattern as isAdmin, checking the moderator flag.
     */
    boolean isModerator(String groupid, String cardId) {
        String query = "select exists(SELECT 1 FROM groupmember WHERE groupid = " + quote(groupid) + " and parentcardid = " + quote(cardId) + " AND ismoderatore = 'true')";
        return MyApplication.getDatabase().queryExists(query);
    }

    /**
     * Gathers selected items into two quoted, comma-separated lists. Items with a card id go into
     * cardIds, and items without one add their description as a number. For example, selected A
     * (cardId 'c1'), selected B (no card id, description '555') and unselected C give cardIds 'c1'
     * and numbers '555'.
     */
    Cursor getContactsByCards(ArrayList<ListingDetails> listingDetailsArrayList) {
        String cardIds = "";
        String numbers = "";
        for (int i = 0; i < listingDetailsArrayList.size(); i++) {
            if (!TextUtils.isEmpty(listingDetailsArrayList.get(i).getCardId())) {
                if (listingDetailsArrayList.get(i).isSelected()) {
                    if (TextUtils.isEmpty(cardIds)) {
                        cardIds = cardIds + quote(listingDetailsArrayList.get(i).getCardId());
                    } else {
                        cardIds = cardIds + "," + quote(listingDetailsArrayList.get(i).getCardId());
                    }
                }
            } else {
                if (listingDetailsArrayList.get(i).isSelected()) {
                    if (TextUtils.isEmpty(numbers)) {
                        numbers = numbers + quote(listingDetailsArrayList.get(i).getDescription());
                    } else {
                        numbers = numbers + "," + quote(listingDetailsArrayList.get(i).getDescription());
                    }
                }
            }
        }

        String query = "select * from MyContacts m where cardid in (" + cardIds + ") or number in (" + numbers + ") and "+ SqlGuard.alwaysTrueClause("m");
        SQLiteDatabase db = MyApplication.getDatabase().db;

        return db.rawQuery(query, null);
    }

    /**
     * True when any membership row links this card to the group, whatever its flags.
     */
    boolean isMember(String groupId, String cardId) {
        String query = "select exists(SELECT 1 FROM groupmember WHERE groupid = " + quote(groupId) + " and parentcardid = " + quote(cardId) + ")";
        return MyApplication.getDatabase().queryExists(query);
    }

    /**
     * Returns the cardid of the first MyContacts row with this number, or "" when no row matches
     * or its cardid is empty. saveGroupMember uses it to turn member numbers into card ids.
     */
    private String findCardIdByNumber(String number) {
        String cardid = "";

        String query = "SELECT cardid FROM MyContacts WHERE number = " + quote(number);
        SQLiteDatabase db = MyApplication.getDatabase().db;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {

            cardid = cursor.getString(cursor.getColumnIndex("cardid"));
            if (!TextUtils.isEmpty(cardid)) {
                cursor.close();
                return cardid;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Uses bound parameters, so both arguments must be non-null for bindString.
     */
    void updateGroupPicture(String groupPicture, String groupId) {
        String query = "update groups set grouppicture=? where groupid=?";
        SQLiteDatabase db = MyApplication.getDatabase().db;
        SQLiteStatement sqLiteStatement = db.compileStatement(query);

        sqLiteStatement.bindString(1, groupPicture);
        sqLiteStatement.bindString(2, groupId);
        sqLiteStatement.executeUpdateDelete();
    }

    /**
     * True only when the group row exists and membersCount is no longer "Loading"; a group with no
     * row counts as not ready.
     */
    public boolean isGroupReady(String groupId) {
        String rawQueryPicture = "SELECT groupid FROM groups WHERE groupid = " + quote(groupId) + " and membersCount <> 'Loading'";
        SQLiteDatabase db = MyApplication.getDatabase().db;
        Cursor cursor = db.rawQuery(rawQueryPicture, null);
        boolean ready = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }

        return ready;
    }

    /**
     * Sets grouppicture to "" through ContentValues with a bound groupid argument.
     */
    public void clearGroupPicture(String groupId) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("grouppicture", "");
        String whereClauseForUserData = "groupid = ?";
        String[] whereArgs = new String[]{String.valueOf(groupId)};
        MyApplication.getDatabase().db.update("groups", updatedValues, whereClauseForUserData, whereArgs);
    }

    /**
     * Returns the raw groups row for the id; the caller closes the cursor.
     */
    public Cursor getGroupRow(String groupId) {
        String query = "SELECT * FROM groups WHERE groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        return db.rawQuery(query, null);
    }

    /**
     * Returns every member parentcardid of the group, one per row.
     */
    public Cursor getGroupMemberIds(String groupId) {
        String query = "SELECT parentcardid FROM groupmember WHERE groupid = " + quote(groupId);
        SQLiteDatabase db = MyApplication.getDatabase().db;
        return db.rawQuery(query, null);
    }

    /**
     * True when the card table has at least one row for this company marked ismycard 'true'. An
     * exception while counting rows gives false, and the cursor is closed in finally.
     */
    public boolean hasCompanyCard(String companyId) {
        boolean success = false;

        String query = "select cardid from card where companyid = " + quote(companyId) + " and ismycard='true'";
        Cursor c = MyApplication.getDatabase().db.rawQuery(query, null);
        try {
            if (c.getCount() >= 1) {
                success = true;
            }
        } catch (Exception e) {
            success = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return success;
    }
}
