/*
 * Reads and writes the nearFieldData table, and queries its full-text index ftsNearFieldCard and
 * the viewNearFieldCard view, through the database handle held by MyApplication. The two save
 * methods copy only the non-empty string fields of a NearFieldData into ContentValues, so an
 * update never blanks a stored column with an empty value. Existence checks all go through
 * hasRows, which reads the single 0 or 1 produced by a SELECT EXISTS query. Query methods hand
 * back open Cursors, and closing them is left to the caller. One shared instance is created lazily
 * by getInstance.
 */
package com.lorraren.nearby;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.NearFieldData;

import java.util.Arrays;
import java.util.List;

public class NearFieldDataStore {

    private static NearFieldDataStore instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static NearFieldDataStore getInstance() {
        if (instance == null) {
            instance = new NearFieldDataStore();
        }

        return instance;
    }

    /**
     * Method to save the Nearby card to the Local database.
     * A new row is only inserted when isNearFieldCard is set; an existing row
     * is only updated while it has no parent card id.
     */
    void saveCard(NearFieldData card, boolean isNearFieldCard) {
        // Rows are keyed by search id here, so a card without one is neither inserted nor updated.
        if (TextUtils.isEmpty(card.getSearchId())) {
            return;
        }
        // SELECT EXISTS always yields one row holding 1 or 0, which hasRows turns into a boolean.
        boolean isRecordExist = hasRows("select exists(SELECT 1  FROM nearFieldData WHERE searchid = ?)", new String[]{card.getSearchId()});
        ContentValues values = new ContentValues();
        // Each field is put only when non-empty, so on update any column whose field is empty
        // keeps its stored value.
        if (!TextUtils.isEmpty(card.getType()))
            values.put("type", card.getType());
        if (!TextUtils.isEmpty(card.getSearchId()))
            values.put("searchid", card.getSearchId());
        if (!TextUtils.isEmpty(card.getParentCardId()))
            values.put("parentcardid", card.getParentCardId());
        if (!TextUtils.isEmpty(card.getIsSaved()))
            values.put("issaved", card.getIsSaved());
        if (!TextUtils.isEmpty(card.getIsDeleted()))
            values.put("isdeleted", card.getIsDeleted());
        if (!TextUtils.isEmpty(card.getTimestamp()))
            values.put("timestamp", card.getTimestamp());
        if (!TextUtils.isEmpty(card.getDistance()))
            values.put("distance", card.getDistance());
        if (!isRecordExist) {
            // When isNearFieldCard is false, a search id not yet in the table is dropped rather
            // than stored.
            if (isNearFieldCard) {
                MyApplication.getDatabase().db.insert("nearFieldData", null, values);
            }
        } else {
            // Checks the same search id again, now also requiring an empty parent card id; ifnull
            // maps NULL to '' so both NULL and empty qualify, and rows already tied to a parent
            // are left alone.
            isRecordExist = hasRows("select exists(SELECT 1  FROM nearFieldData WHERE searchid = ? AND ifnull(parentcardid, '') = '' )", new String[]{card.getSearchId()});
            if (isRecordExist) {
                // The update matches on search id alone, so every row with that id receives the
                // values.
                MyApplication.getDatabase().db.update("nearFieldData", values, "searchid" + " = ?", new String[]{String.valueOf(card.getSearchId())});
            }
        }
    }


    /**
     * Inserts the card, or updates the row with the same parent card id and type.
     */
    public void saveCardByParent(NearFieldData card) {
        // With no parent card id no lookup is made, so the card is always inserted as a new row.
        boolean isRecordExist = false;
        if (!TextUtils.isEmpty(card.getParentCardId())) {
            isRecordExist = hasRows("select exists(SELECT 1  FROM nearFieldData WHERE parentcardid =  ? AND type = ? )", new String[]{card.getParentCardId(), String.valueOf(card.getType())});
        }
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(card.getType()))
            values.put("type", card.getType());
        if (!TextUtils.isEmpty(card.getSearchId()))
            values.put("searchid", card.getSearchId());
        if (!TextUtils.isEmpty(card.getParentCardId()))
            values.put("parentcardid", card.getParentCardId());
        if (!TextUtils.isEmpty(card.getIsSaved()))
            values.put("issaved", card.getIsSaved());
        if (!TextUtils.isEmpty(card.getIsDeleted()))
            values.put("isdeleted", card.getIsDeleted());
        if (!TextUtils.isEmpty(card.getTimestamp()))
            values.put("timestamp", card.getTimestamp());
        if (!TextUtils.isEmpty(card.getDistance()))
            values.put("distance", card.getDistance());
        if (!isRecordExist) {
            MyApplication.getDatabase().db.insert("nearFieldData", null, values);
        } else {
            // Like the existence check, the update matches parent id and type.
            MyApplication.getDatabase().db.update("nearFieldData", values, "parentcardid" + " = ? AND type = ?", new String[]{String.valueOf(card.getParentCardId()), String.valueOf(card.getType())});
        }
    }

    /**
     * Method to get the criteria for syncronisation.
     * Fetches the search ids which does not have share or follow cards.
     */
    public Cursor getSearchIds() {
        // Keeps only type 1 rows whose parent card id is NULL or empty, since ifnull treats both
        // the same.
        Cursor c = MyApplication.getDatabase().db.rawQuery("select "
                + "searchid" + " from nearFieldData where type = 1 AND ifnull(parentcardid, '') = ''", null);
        return c;
    }


    /**
     * Search Method to query the FTS table for the Search query.
     */
    public Cursor searchCards(String networkType, String query) {

        // Doubles single and double quotes so the text can sit inside the quoted MATCH literal
        // built below, e.g. O'Neil becomes O''Neil.
        query = query.replaceAll("'", "''");
        query = query.replaceAll("\"", "\"\"");

        String filterQuery = "";
        // Each known label maps to a condition on the FTS table; any other label leaves
        // filterQuery empty and no filter is applied.
        if (networkType.equalsIgnoreCase("Via NFC")) {
            filterQuery = "NFType = '1'";
        } else if (networkType.equalsIgnoreCase("Via GPS")) {
            filterQuery = "NFType = '2'";
        } else if (networkType.equalsIgnoreCase("Via Beacon")) {
            filterQuery = "NFType = '3'";
        } else if (networkType.equalsIgnoreCase("Connections")) {
            filterQuery = "ismycontact = 'true'";
        }
        // Turns each word into a prefix term, e.g. "ann lee" becomes "ann* lee*", which is then
        // repeated for each of the six column qualifiers below.
        String queryString = toPrefixQuery(query);

        //Building the Query string
        queryString = "firstname:" + queryString + " OR " + "lastname:" + queryString + " OR " + "salutation:" + queryString + " OR " + "companyname:" + queryString + " OR " + "number:" + queryString + " OR " + "email:" + queryString;

        // Chooses between MATCH plus filter, MATCH alone, filter alone, or no where clause,
        // depending on which of query and filterQuery are non-empty.
        String where = "";
        if (!filterQuery.equalsIgnoreCase("") && !query.equalsIgnoreCase("")) {
            where = " where " + filterQuery + "AND " + "ftsNearFieldCard " + " MATCH " + "'" + queryString + "'";
        } else if (!query.equalsIgnoreCase("")) {
            where = " where " + "ftsNearFieldCard " + " MATCH " + "'" + queryString + "'";
        } else if (!filterQuery.equalsIgnoreCase("")) {
            where = " where " + filterQuery;
        }
        // DISTINCT returns each parent card id once even when several indexed rows share it,
        // newest timestamp first.
        String sqlQuery = "SELECT DISTINCT " + "parentcardid" + " FROM ftsNearFieldCard" + where + "  ORDER BY timestamp DESC";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sqlQuery, null);
        return cursor;
    }


    /**
     * Rebuild the Fts table.
     */
    public void rebuildFtsIndex() {
        // Inserting the word 'rebuild' into the column named after the table is the SQLite FTS
        // command that rebuilds the index from its stored content.
        String sqlQuery = "INSERT INTO ftsNearFieldCard(" + "ftsNearFieldCard" + ") VALUES('rebuild')";
        MyApplication.getDatabase().db.execSQL(sqlQuery);
    }


    /**
     * Method to fetch the cards based on parentcardids
     */
    public Cursor getCardsByParentIds(String[] parentIds) {
        // joinIds yields one placeholder per id, so parentIds bind in order; the subquery fetches
        // each row's mutual-friend count, and parents listed in blocked are excluded.
        String query = "Select * "
                + ",(select commonfrinedsCount FROM mutualFriendCount where parentcardid = m.parentcardid) as commonfrinedsCount from viewNearFieldCard m WHERE " + "parentcardid" + " IN (" + joinIds(parentIds) + ") and " + "parentcardid" + " NOT IN(select cardid from blocked) ";

        // For null or empty ids joinIds returns "", giving IN (), which SQLite accepts and which
        // matches no row, so no arguments are bound.
        String[] selectionArgs = (parentIds == null || parentIds.length <= 0) ? null : parentIds;
        Cursor cur = MyApplication.getDatabase().db.rawQuery(query, selectionArgs);
        return cur;
    }


    /**
     * Deletes the rows belonging to the given parent card id.
     */
    public void deleteByParentId(String parentId) {
        // String.valueOf turns a null id into the text "null" rather than passing null as an
        // argument.
        MyApplication.getDatabase().db.delete("nearFieldData", "parentcardid = ?", new String[]{String.valueOf(parentId)});
    }


    /**
     * Method to delete the cards received by the filter.
     */
    public void deleteByType(String filter) {
        String whereClause = "";
        // Uses the same labels as searchCards but tests the base table's type and issaved columns
        // instead of NFType and ismycontact.
        if (filter.equalsIgnoreCase("Via NFC")) {
            whereClause = "type" + " = '1'";
        } else if (filter.equalsIgnoreCase("Via GPS")) {
            whereClause = "type" + " = '2'";
        } else if (filter.equalsIgnoreCase("Via Beacon")) {
            whereClause = "type" + " = '3'";
        } else if (filter.equalsIgnoreCase("Connections")) {
            whereClause = "issaved" + " = 'true'";
        }
        MyApplication.getDatabase().db.delete("nearFieldData", whereClause, null);
    }


    /**
     * Util Method to build a comma separated String of one argument placeholder per card id.
     */
    private String joinIds(String[] parentIds) {
        String ids = "";
        if (parentIds == null || parentIds.length <= 0) {
            return ids;
        }
        // One "?" per id, e.g. three ids give "?,?,?"; the ids themselves are bound separately as
        // selection arguments.
        String[] placeholders = new String[parentIds.length];
        Arrays.fill(placeholders, "?");
        ids = TextUtils.join(",", placeholders);
        return ids;
    }

    /**
     * Turns every word of the search query into a prefix match.
     */
    private String toPrefixQuery(String query) {
        // A query with no space gets a single "* " appended, e.g. "ann" becomes "ann* ", and this
        // path does not trim.
        if (!query.contains(" ")) {
            return query + "* ";
        }
        StringBuilder builder = new StringBuilder();
        // Splitting on runs of whitespace collapses repeated spaces; a leading space yields an
        // empty first element, which becomes a lone "*".
        List<String> collection = Arrays.asList(query.split("\\s+"));
        for (int i = 0; i < collection.size(); ++i) {
            builder.append(collection.get(i));
            builder.append("* ");
        }
        // trim drops the trailing space left after the last word.
        return builder.toString().trim();
    }

    /**
     * True only when the first column of the first row is above zero; a null or empty cursor
     * counts as false.
     */
    private boolean hasRows(String query, String[] selectionArgs) {
        int queryCount = 0;
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, selectionArgs);
        if (cursor != null && cursor.moveToFirst()) {
            queryCount = cursor.getInt(0);
            cursor.close();
        }
        return queryCount > 0;
    }

    /**
     * Returns the parent card id of every row, NULLs included, with no filter or ordering.
     */
    public Cursor getParentIds() {
        return MyApplication.getDatabase().db.rawQuery("SELECT " + "parentcardid" + " FROM nearFieldData", null);
    }

}
