/*
 * Stores tag data in the app's SQLite database across three tables: predefinedTags holds a flat
 * list of suggested tag strings, tagGroup holds one row per lowercased tag name with a membercount
 * and a systemtag flag, and tagMembers links a tagid to a card, its parent card and a filterid.
 * Adding a card to a tag updates or creates the tagGroup row, then inserts a tagMembers row.
 * Removing a card decrements the counts before deleting its member rows. Member queries match a
 * contact's parent card id, or its own id when it has no parent, against filterid. A card's
 * comma-joined tags column is kept separately and pushed to full-text search on each update.
 */
package com.lorraren.groups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.database.SearchQueries;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages tag CRUD operations, tag groups, tag members, and predefined tags.
 */
public class TagManager {

    /**
     * Created lazily by getInstance; the object itself holds no other state, as all data lives in
     * the database reached through MyApplication.
     */
    private static TagManager instance;

    public static TagManager getInstance() {
        if (instance == null) instance = new TagManager();
        return instance;
    }

    // ==================== Predefined Tags ====================

    public void replacePredefinedTags(List<String> lstTags) {
        // The delete and all inserts share one transaction, so the list is replaced as a whole;
        // the changes commit only because setTransactionSuccessful runs before endTransaction.
        MyApplication.getDatabase().db.beginTransaction();
        MyApplication.getDatabase().db.delete("predefinedTags", null, null);
        for (int i = 0; i < lstTags.size(); i++) {
            ContentValues initialValues = new ContentValues();
            // Tags are stored lowercased, matching the lowercasing done elsewhere in this class
            // before tags are saved or compared.
            initialValues.put("tags", lstTags.get(i).toLowerCase());
            MyApplication.getDatabase().db.insert("predefinedTags", null, initialValues);
        }
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
    }

    /**
     * Collects column 0 of every row in the order the database returns them, since there is no
     * ORDER BY here (getPredefinedTagsCursor sorts instead); an empty table or a null cursor
     * yields an empty list.
     */
    public List<String> getPredefinedTags() {
        List<String> lstTags = new ArrayList<>();
        Cursor c = MyApplication.getDatabase().db.rawQuery("select * from predefinedTags", null);
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                lstTags.add(c.getString(0));
                c.moveToNext();
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
        return lstTags;
    }

    // ==================== Card Tags ====================

    public void updateCardTags(String cardid, List<String> lstText) {
        // Joins the tags lowercased with commas; for example ["Work","Golf"] becomes "work,golf",
        // and an empty list leaves the builder empty, so the column is set to an empty value.
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < lstText.size(); i++) {
            if (i == 0) tags = new StringBuilder(lstText.get(i).toLowerCase());
            else {
                tags.append(",");
                tags.append(lstText.get(i).toLowerCase());
            }
        }
        // The joined tags are inlined after passing through AppUtils.escapeSql, while the card id
        // is bound as an argument.
        String updateQ = "update card set tags=" + AppUtils.escapeSql(tags.toString()) + " where cardid=?";
        MyApplication.getDatabase().db.execSQL(updateQ, new Object[]{String.valueOf(cardid)});
        // The search index is refreshed after the row update so that it reads the new tags.
        SearchQueries.refreshFtsCard(MyApplication.getDatabase().db, cardid);
    }

    /**
     * Returns the tags column of the first matching row, or "" when no card has this id.
     */
    public String getCardTags(String cardid) {
        String q = "select tags from card where cardid=?";
        Cursor c = MyApplication.getDatabase().db.rawQuery(q, new String[]{String.valueOf(cardid)});
        if (c != null && c.moveToFirst()) {
            String tagList = c.getString(0);
            c.close();
            return tagList;
        }
        if (c != null) c.close();
        return "";
    }

    // ==================== Tag Groups ====================

    public void addTag(String name, String cardid, String type, boolean is_system) {
        // Looks the group up by its lowercased name; getTagGroupInfo returns {membercount, tagid}
        // when the group exists and an empty array otherwise.
        String tagName = name.toLowerCase();
        int[] groupDesc = getTagGroupInfo(tagName);
        if (groupDesc.length == 2) {
            // For example, an existing "work" group with membercount 3 and tagid 7 gets
            // membercount 4 and a member row with tagid "7"; nothing checks whether the card is
            // already a member, so adding it twice counts it twice.
            String updateQ = "update tagGroup set membercount=" + (groupDesc[0] + 1)
                    + " where tagname=" + AppUtils.escapeSql(tagName);
            MyApplication.getDatabase().db.execSQL(updateQ);
            insertTagMember(groupDesc[1] + "", tagName, cardid, type);
        } else {
            // A new group starts with membercount 1, because the member row inserted just below is
            // its first member.
            ContentValues values = new ContentValues();
            values.put("tagname", tagName);
            values.put("membercount", 1);
            values.put("systemtag", is_system ? "true" : "false");
            MyApplication.getDatabase().db.insert("tagGroup", null, values);
            // The tagid is read back by name after the insert, and a member row is written only if
            // that lookup returns a non-empty id.
            String q = "select tagid from tagGroup where tagname=" + AppUtils.escapeSql(tagName);
            Cursor tc = MyApplication.getDatabase().db.rawQuery(q, null);
            if (tc != null) {
                if (tc.moveToFirst() && !TextUtils.isEmpty(tc.getString(0))) {
                    insertTagMember(tc.getString(0), tagName, cardid, type);
                }
                tc.close();
            }
        }
    }

    /**
     * The type argument from addTag arrives here as parentcardid and, when non-empty, becomes
     * filterid as is.
     */
    private void insertTagMember(String tagid, String tagname, String cardid, String parentcardid) {
        String filter_id = parentcardid;
        // Without a parent id, filterid falls back to the parent card known to NativeCardStore,
        // then to the card itself; for example, parentcardid "" with no known parent gives
        // filterid equal to cardid.
        if (TextUtils.isEmpty(parentcardid)) {
            filter_id = NativeCardStore.getInstance().getParentCardId(cardid);
            if (TextUtils.isEmpty(filter_id)) {
                filter_id = cardid;
            }
        }
        ContentValues values = new ContentValues();
        values.put("tagid", tagid);
        // Null or empty ids are stored as "" so the columns never hold NULL from this method.
        values.put("cardid", TextUtils.isEmpty(cardid) ? "" : cardid);
        values.put("parentcardid", TextUtils.isEmpty(parentcardid) ? "" : parentcardid);
        values.put("filterid", TextUtils.isEmpty(filter_id) ? "" : filter_id);
        MyApplication.getDatabase().db.insert("tagMembers", null, values);
    }

    public int[] getTagGroupInfo(String key) {
        // The key is lowercased and quoted by DatabaseUtils.sqlEscapeString, which wraps it in
        // single quotes and doubles any inner ones.
        String chkQ = "select membercount,tagid from tagGroup where tagname="
                + DatabaseUtils.sqlEscapeString(key.toLowerCase());
        Cursor c = MyApplication.getDatabase().db.rawQuery(chkQ, null);
        if (c != null) {
            // A negative stored count is treated like a missing group, so the caller gets the
            // empty array and sees length 0 instead of 2.
            if (c.moveToFirst() && c.getInt(0) >= 0) {
                int count = c.getInt(0);
                int id = c.getInt(1);
                c.close();
                return new int[]{count, id};
            }
            c.close();
        }
        return new int[]{};
    }

    public void removeCardFromTags(String cardid) {
        // Each group with at least one member row for this card appears once, so its count drops
        // by exactly one even if the card had several member rows there.
        Cursor tc = MyApplication.getDatabase().db.rawQuery("select tagname,membercount from tagGroup where tagid in " +
                "(select tagid from tagMembers where cardid=?)", new String[]{String.valueOf(cardid)});
        if (tc != null) {
            while (tc.moveToNext()) {
                String tagName = tc.getString(0);
                String updateQ = "update tagGroup set membercount=" + (tc.getInt(1) - 1) +
                        " where tagname=" + AppUtils.escapeSql(tagName);
                MyApplication.getDatabase().db.execSQL(updateQ);
            }
            tc.close();
        }
        // Member rows are deleted only after the counts are read, because the query above finds
        // the groups through those rows.
        MyApplication.getDatabase().db.delete("tagMembers", "cardid=?", new String[]{cardid});
    }

    Cursor getTagGroupsWithContacts() {
        // Keeps a group only when its scalar subquery finds at least one unblocked contact that is
        // not the user's own card; with no match the subquery yields NULL, which fails the > 0
        // test.
        String queryTagGroup = "select * from tagGroup t where " +
                "(select count(cardid) from MyContacts m where " +
                "ifnull(nullif(parentcardid,''),cardid) IN ( " +
                "SELECT filterid FROM tagMembers  WHERE tagid = t.tagid ) and " +
                "isBlocked=0 and ismycontact='true' and ismycard='false' group by cardid " +
                "order by LOWER(name) asc) > 0;";
        return MyApplication.getDatabase().db.rawQuery(queryTagGroup, null);
    }

    /**
     * Doubles single and double quotes before inlining the text into a LIKE '%...%' pattern, so
     * "o'neil" becomes "o''neil"; % and _ in the input still act as wildcards, and a null argument
     * throws from replace.
     */
    public static Cursor searchGroups(String searchString) throws NullPointerException {
        searchString = searchString.replace("'", "''").replace("\"", "\"\"");
        // grouptotalmembers counts the group's member rows whose parentcardid is not listed in the
        // blocked table; tagid is also exposed as rowid.
        String query = "SELECT *, tagid AS rowid, (SELECT  COUNT(GM.cardid) FROM tagMembers GM WHERE GM.tagid = G.tagid AND " +
                " GM.parentcardid NOT IN (SELECT cardid FROM blocked )) AS grouptotalmembers FROM tagGroup G" +
                " WHERE G.tagname LIKE '%" + searchString + "%' \n ORDER BY G.tagname ASC";
        Log.e("GETGROUP", "QUERY ::: " + query);
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * Unlike getPredefinedTags, this returns a cursor sorted case-insensitively, which the caller
     * must close.
     */
    Cursor getPredefinedTagsCursor() {
        String queryTagGroup = "select * from predefinedTags order by LOWER(tags) asc;";
        return MyApplication.getDatabase().db.rawQuery(queryTagGroup, null);
    }

    Cursor getTagGroupByName(String name) {
        String queryTagGroup = "select * from tagGroup where tagname=" + AppUtils.escapeSql(name);
        return MyApplication.getDatabase().db.rawQuery(queryTagGroup, null);
    }

    /**
     * Groups created here start with membercount 0 and systemtag "true", unlike addTag, which
     * starts at 1 because it adds a member straight away.
     */
    private Cursor createTagGroup(String name) {
        // to convert name to lower case
        name = name.toLowerCase();

        ContentValues values = new ContentValues();
        values.put("tagname", name);
        values.put("membercount", 0);
        values.put("systemtag", "true");

        // Inserting the new tag group
        MyApplication.getDatabase().db.insert("tagGroup", null, values);

        return getTagGroupByName(name);
    }

    /**
     * Returns the existing group's cursor when it has rows, otherwise creates the group and
     * returns a fresh cursor for it; either way the caller owns the returned cursor.
     */
    Cursor findOrCreateTagGroup(String name) {
        // to convert name to lower case
        name = name.toLowerCase();

        // check if there is a tag with name
        Cursor cursor = getTagGroupByName(name);

        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        } else {// if there is no tag, create one
            return createTagGroup(name);
        }
    }

    public Cursor getGroupMembers(int groupId) {
        // A negative id returns null instead of a cursor, so callers must check for null.
        if (groupId < 0) {
            return null;
        }
        // Aliases cardid as _id, the column name Android's CursorAdapter expects. The
        // mutual-friend count is looked up by phone number when the contact has no parent card,
        // and by parent card otherwise. GROUP BY cardid keeps one row per card.
        String query = "SELECT cardid as _id,'' as searchSnippet," +
                "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN " +
                "( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number )" +
                " ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid ) " +
                " END) AS commonfrinedsCount," +
                "* FROM MyContacts m WHERE ifnull(nullif(parentcardid,''),cardid) IN ( SELECT filterid FROM tagMembers " +
                " WHERE tagid = " + groupId
                + ") and isBlocked=0 and ismycontact='true' and ismycard='false' group by cardid order by LOWER(name) asc;";

        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    public Cursor getContactsNotInGroup(int groupId) {
        // The inverse of getGroupMembers, except that only memberships whose filterid card is a
        // personal or nativecard card exclude a contact. A contact is kept only if parentcardid is
        // exactly '' or personalcard is above 0; a NULL parentcardid fails the first test and
        // depends on personalcard.
        String query = "SELECT cardid as rowid,'' as searchSnippet," +
                "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN " +
                "( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number )" +
                " ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid ) " +
                " END) AS commonfrinedsCount," +
                "* FROM MyContacts m WHERE ifnull(nullif(parentcardid,''),cardid) not IN ( SELECT filterid FROM tagMembers " +
                "JOIN card on card.cardid = tagMembers.filterid WHERE tagid = " + groupId
                + " and (card.cardtype = 'personal' or card.cardtype = 'nativecard'))\n " +
                " and isBlocked=0 and ismycontact='true' " +
                "and ismycard='false' and 1 = " +
                "(CASE WHEN parentcardid = '' then 1 " +
                "WHEN personalcard > 0 then 1 else 0 end)   " +
                "group by cardid order by LOWER(name) asc";
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    public Cursor getContactsNotInGroupByIds(int groupId, String cardIds) {
        // Binds one ? per parsed id; for example "'a','b'" gives ["a","b"] and "in (?,?)". A null
        // or empty string yields a single "" argument, which matches only a card whose id is
        // empty.
        String[] idArgs = splitIdList(cardIds);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idArgs.length; i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }
        String query = "SELECT cardid as rowid,'' as searchSnippet," +
                "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN " +
                "( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number )" +
                " ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid ) " +
                " END) AS commonfrinedsCount," +
                "* FROM MyContacts m WHERE ifnull(nullif(parentcardid,''),cardid) not IN ( SELECT filterid FROM tagMembers " +
                "JOIN card on card.cardid = tagMembers.filterid WHERE tagid = " + groupId
                + " and (card.cardtype = 'personal' or card.cardtype = 'nativecard'))\n " +
                " and isBlocked=0 and ismycontact='true' " +
                "and ismycard='false' and cardid in (" + placeholders +
                ") and 1 = " +
                "(CASE WHEN parentcardid = '' then 1 " +
                "WHEN personalcard > 0 then 1 else 0 end) " +
                "group by cardid order by LOWER(name) asc";
        return MyApplication.getDatabase().db.rawQuery(query, idArgs);
    }

    private static String[] splitIdList(String ids) {
        // Splits on every comma, trims each part and strips one matching pair of single or double
        // quotes, undoubling inner quotes, so " 'o''b' " becomes "o'b"; a comma inside a quoted id
        // still splits it.
        String[] parts = (ids == null ? "" : ids).split(",");
        for (int i = 0; i < parts.length; i++) {
            String id = parts[i].trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            } else if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
                id = id.substring(1, id.length() - 1).replace("\"\"", "\"");
            }
            parts[i] = id;
        }
        return parts;
    }

    /**
     * Returns {"true", id} when the given id is itself a nativecard card. Otherwise it returns
     * {"false", id} holding the first personal card that shares the given card's parentcardid, or
     * "" when there is none.
     */
    public String[] resolveNativeCard(String parentcard) {
        String resolvedNativeCardQuery = "select cardid from card where cardid =? and cardtype='nativecard'";
        Cursor resolvedNativeCardQueryCursor = MyApplication.getDatabase().db.rawQuery(resolvedNativeCardQuery,
                new String[]{String.valueOf(parentcard)});
        boolean isNative = false;
        if (resolvedNativeCardQueryCursor != null) {
            if (resolvedNativeCardQueryCursor.getCount() > 0 && resolvedNativeCardQueryCursor.moveToFirst()) {
                isNative = true;
            }
            resolvedNativeCardQueryCursor.close();
        }
        if (isNative) {
            return new String[]{"true", parentcard};
        }
        String resolvePersonalCardQuery = "select cardid from card where parentcardid in" +
                "(select parentcardid from card where cardid=?) and cardtype = 'personal'";
        Cursor resolvedPersonalCardQueryCursor = MyApplication.getDatabase().db.rawQuery(resolvePersonalCardQuery,
                new String[]{String.valueOf(parentcard)});
        String resolvedPersonalCard = "";
        if (resolvedPersonalCardQueryCursor != null) {
            if (resolvedPersonalCardQueryCursor.getCount() > 0 && resolvedPersonalCardQueryCursor.moveToFirst()) {
                resolvedPersonalCard = resolvedPersonalCardQueryCursor.getString(0);
            }
            resolvedPersonalCardQueryCursor.close();
        }
        return new String[]{"false", resolvedPersonalCard};
    }

    public Cursor getTaggedCardsByParent(String parentCardId) {
        // Rows whose tags is NULL are excluded too, since NULL <> '' is never true in SQL.
        String q = "select * from card where parentcardid = ? and tags <> ''";
        return MyApplication.getDatabase().db.rawQuery(q, new String[]{String.valueOf(parentCardId)});
    }
}
