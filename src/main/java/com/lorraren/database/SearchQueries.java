/*
 * Builds SQLite query text for searching cards, contacts, groups and call history, runs it, and
 * returns the raw Cursor. Every search joins its base rows to a subquery of ftsCard hits on an
 * effective card id: the parent card id, or the card's own id when the parent id is empty.
 * rebuildFtsCard refills the whole ftsCard table and refreshFtsCard refills one card, so searches
 * only see card edits after one of them has run. User text is put into SQL literals by doubling
 * quote characters and splicing the result in. toPrefixMatchQuery turns the text into FTS prefix
 * terms, and buildNumberNameClause adds native-name word matches and calling-number matches on top
 * of the FTS hits.
 */
package com.lorraren.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.dialer.CardSearchIndex;
import com.lorraren.utils.Logger;

/**
 * Static helpers that build and run the FTS / LIKE search queries over
 * ftsCard, MyContacts, groups and call history.
 * <p>
 * Search strings are escaped by doubling quotes before they are spliced
 * into the SQL.
 */
public class SearchQueries {

    /**
     * Clears the ftsCard table, refills it from every card row and then
     * rebuilds the dialer search index. Errors are logged and swallowed.
     */
    public static void rebuildFtsCard(SQLiteDatabase database) throws NullPointerException {
        // One try covers the delete, the insert and the index rebuild. Any exception ends the
        // method with a single fixed log line and returns normally, so a failure after the DELETE
        // leaves ftsCard in whatever state the DELETE left it.
        try {
            // Every row is removed first because the INSERT below copies every card; without the
            // delete, each rebuild would add a second copy of every card.
            String qryDeleteFtsCard =
                    "DELETE from ftsCard";
            // Per card, fullname is name, a space, then lastname. The number column joins all of
            // the card's numbers with spaces. When visibility is 'false', only numbers whose
            // cardid appears as a sharedcardid in cardShared are used. Landline and fax follow.
            // For example, numbers 111 and 222, a null landline and fax 333 give "111 222  333",
            // because IFNULL turns each null into '' and stops it from blanking the whole value.
            String qryInsertFtsCard =
                    "INSERT INTO ftsCard(parentcardid , cardid, name , middlename , lastname , fullname  , " +
                            "number , content) " +
                            " SELECT parentcardid , cardid, name , middlename , lastname , name || ' ' ||  lastname  as fullname , " +
                            "(IFNULL((case when (new.visibility = 'false') then\n" +
                            "(SELECT  group_concat(number,' ')  from numbers join cardShared as sc on cardid = sc.sharedcardid where new.cardid=cardid)\n" +
                            "else\n" +
                            "(SELECT group_concat(number,' ')  from numbers where new.cardid=cardid)\n" +
                            "end),'') || ' ' || IFNULL(landlineNumber,'') || ' ' || IFNULL(faxnumber,''))" +
                            "as number , " +
                            "(companyname || ' ' || officeName || ' ' || designation || ' ' || new.hashtags || ' ' || new.tags" +
                            " || ' ' || department || ' ' || birthdate || ' ' || bloodGroup || ' ' || skypeid || " +
                            "' ' || website || ' ' || skills || ' ' || lorraren || ' ' || brandname || " +
                            "' ' || IFNULL((SELECT distinct email from email where new.cardid=cardid),'') || " +
                            "' ' || IFNULL((SELECT buildingNameNumber|| ' ' ||street|| ' ' ||landMark|| ' ' ||area|| ' ' ||city|| ' ' ||state|| ' ' ||country|| ' ' ||pincode from address where new.cardid=cardid),'')) " +
                            "as content from card as new";
            // The order is fixed: delete, insert, then CardSearchIndex.rebuildIndex. The dialer
            // index is rebuilt only after ftsCard has been refilled.
            database.execSQL(qryDeleteFtsCard);
            database.execSQL(qryInsertFtsCard);
            CardSearchIndex.getInstance().rebuildIndex();
        } catch (Exception e) {
            // The exception itself is not passed to the log, so only this fixed message shows that
            // a rebuild failed.
            Log.e("tag", "FtsCardrebuild: trigger error");
        }
    }

    /** Re-index a single card after a card-row write. */
    public static void refreshFtsCard(SQLiteDatabase database, String cardID) throws NullPointerException {
        // The card's old rows are deleted before the insert so that re-indexing a card replaces
        // its row instead of adding another one. Unlike rebuildFtsCard, nothing here catches
        // exceptions, so SQL errors reach the caller.
        database.delete("ftsCard", "cardid=?", new String[]{cardID});

        // This is the same column mapping as the full rebuild, limited to one card by WHERE
        // new.cardid=?. Both copies of the SELECT must be changed together, or a single refresh
        // will index a card differently from a full rebuild.
        String qryInsertFtsCard =
                "INSERT INTO ftsCard(parentcardid , cardid, name , middlename , lastname , fullname  , " +
                        "number , content) " +
                        " SELECT parentcardid , cardid, name , middlename , lastname , name || ' ' ||  lastname  as fullname , " +
                        "(IFNULL((case when (new.visibility = 'false') then\n" +
                        "(SELECT group_concat(number,' ')  from numbers join cardShared as sc on cardid = sc.sharedcardid where new.cardid=cardid)\n" +
                        "else\n" +
                        "(SELECT group_concat(number,' ')  from numbers where new.cardid=cardid)\n" +
                        "end),'') || ' ' || IFNULL(landlineNumber,'') || ' ' || IFNULL(faxnumber,''))" +
                        "as number , " +
                        "(companyname || ' ' || officeName || ' ' || designation || ' ' || new.hashtags || ' ' || new.tags" +
                        " || ' ' || department || ' ' || birthdate || ' ' || bloodGroup || ' ' || skypeid || " +
                        "' ' || website || ' ' || skills || ' ' || lorraren || ' ' || brandname || " +
                        "' ' || IFNULL((SELECT distinct email from email where new.cardid=cardid),'') || " +
                        "' ' || IFNULL((SELECT buildingNameNumber|| ' ' ||street|| ' ' ||landMark|| ' ' ||area|| ' ' ||city|| ' ' ||state|| ' ' ||country|| ' ' ||pincode from address where new.cardid=cardid),'')) " +
                        "as content from card as new WHERE new.cardid=?";
        // The card id is passed as a bind argument rather than spliced into the text, so an id
        // containing quotes needs no doubling.
        database.execSQL(qryInsertFtsCard, new Object[]{cardID});
        // The dialer index is updated for this card only after its ftsCard row has been rewritten.
        CardSearchIndex.getInstance().indexCard(cardID);
    }

    /**
     * Runs the FTS match plus number LIKE query that returns the matching
     * parentcardids. Returns the raw cursor (caller closes).
     */
    public static Cursor searchCardIds(SQLiteDatabase database, String searchStr, String whereClause)
            throws NullPointerException {
        // Both quote kinds are doubled. For example, O'Neil becomes O''Neil, which stays one word
        // inside the single-quoted MATCH and LIKE literals built below.
        String cleanSearchString = searchStr
                .replace("'", "''")
                .replace("\"", "\"\"");
        // With an empty search string no WHERE is added, so the query returns every distinct
        // parentcardid in ftsCard, blocked cards included.
        StringBuilder qrySearch = new StringBuilder();
        qrySearch.append("SELECT DISTINCT parentcardid FROM ftsCard");

        // The first arm is an FTS MATCH that skips parent ids listed in blocked. For example, "ann
        // lee" becomes MATCH 'ann* lee* ', which needs a word starting with ann and one starting
        // with lee.
        if (!TextUtils.isEmpty(cleanSearchString)) {
            qrySearch.append(" where parentcardid not in(select cardid from blocked) " +
                    "and ftsCard MATCH ");
            qrySearch.append("'");
            String queryRegex = toPrefixMatchQuery(cleanSearchString);
            qrySearch.append(queryRegex);
            qrySearch.append("'");

            // UNION ALL keeps duplicates between the two arms even though each arm is DISTINCT, so
            // a card hit by both its name and its number comes back twice. The number arm has no
            // blocked filter.
            qrySearch.append("\n" +
                    "UNION ALL\n" +
                    "SELECT DISTINCT parentcardid FROM ftsCard");

            // replace('%term%',' ','') removes spaces from the pattern only. For example, "98 76"
            // becomes '%9876%', which matches a number column holding "98765 11111".
            qrySearch.append(" where ftsCard.number LIKE ");
            qrySearch.append(" replace('%");
            qrySearch.append(cleanSearchString);
            qrySearch.append("%',' ','')");
        }
        // No selection arguments are passed because every value is already spliced into the SQL
        // text.
        return database.rawQuery(qrySearch.toString(), null);
    }

    /**
     * Searches the user's own, unblocked contacts through the FTS union
     * subquery, one row per number.
     */
    public static Cursor queryContacts(SQLiteDatabase database, String searchStr, String whereClause)
            throws NullPointerException {
        // Each query method doubles apostrophes and double quotes the same way before calling the
        // subquery builders, which expect pre-doubled input.
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        // _id and rowid are both cardid aliases; Android CursorAdapter needs a _id column.
        // commonfrinedsCount is looked up by number when the contact has no parent card, and by
        // parentcardid otherwise. The join key IFNULL(nullif(x,''), y) treats an empty parent id
        // as missing: parentcardid '' with cardid C7 gives C7, and parentcardid P1 gives P1.
        // Because this is an inner join, only contacts with at least one hit remain.
        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c inner join\n" +
                buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        // Only rows flagged as the user's contacts, not blocked, and not the user's own card are
        // kept. The flags are compared as the text 'true' and 'false', and isBlocked as a number.
        qrySearch += " WHERE c.isBlocked = 0 AND c.ismycontact = 'true' AND c.ismycard = 'false'";
        // Grouping by number collapses the UNION ALL duplicates into one row per phone number.
        qrySearch += "  group by c.number";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists the user's unblocked contacts whose ftsCard name, with spaces removed, starts with the
     * search text, one row per card, sorted by name. The name-prefix rule and the nativeCard id
     * resolution live in buildNamesSubquery.
     */
    public static Cursor queryContactsByName(SQLiteDatabase database, String searchStr, String whereClause) {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, *," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c inner join\n" +
                buildNamesSubquery(cleanSearchString.replace("'", "''").replace("\"", "\"\""), "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        // These filters are the same as in queryContacts: the user's contacts, not blocked, not
        // the user's own card.
        qrySearch += " WHERE c.isBlocked = 0 AND c.ismycontact = 'true' AND c.ismycard = 'false' ";
        // Grouping by cardid gives one row per card, unlike queryContacts, which keeps one row per
        // number.
        qrySearch += "  group by c.cardid ORDER BY c.name ASC";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists the user's contacts whose ftsCard number column contains the search text, leaving out
     * the cards named in joinPhoneNumberId. Results come one per card and are ordered by name.
     */
    public static Cursor queryContactsExcluding(SQLiteDatabase database, String searchStr,
                                                String whereClause, String joinPhoneNumberId) {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, *," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c inner join\n" +
                buildNumbersSubquery(cleanSearchString.replace("'", "''").replace("\"", "\"\""), "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        // joinPhoneNumberId is pasted raw into NOT IN (...), so the caller must pass a ready SQL
        // list such as 'C1','C2' with quotes included. A bare id or an unbalanced quote would
        // break the statement.
        qrySearch += " WHERE c.isBlocked = 0 AND c.ismycontact = 'true' AND c.ismycard = 'false' " +
                "AND c.cardid NOT IN (" + joinPhoneNumberId + ")";
        qrySearch += "  group by c.cardid ORDER BY c.name";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * This query has the same shape and exclusion list as queryContactsExcluding, but the hits
     * come from an FTS prefix MATCH through buildFtsSubquery instead of a number LIKE.
     */
    public static Cursor queryContactsExcludingFts(SQLiteDatabase database, String searchStr,
                                                   String whereClause, String joinPhoneNumberId)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c inner join\n" +
                buildFtsSubquery(cleanSearchString.replace("'", "''").replace("\"", "\"\""), "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        qrySearch += " WHERE c.isBlocked = 0 AND c.ismycontact = 'true' AND c.ismycard = 'false' " +
                "AND c.cardid NOT IN (" + joinPhoneNumberId + ")";
        qrySearch += "  group by c.cardid ORDER BY c.name";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists blocked cards (isBlocked = 1) that have an FTS prefix hit, one per card, ordered by
     * name. There is no ismycontact filter, so blocked cards that are not saved contacts also
     * appear.
     */
    public static Cursor queryBlockedContacts(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c inner join\n" +
                buildFtsSubquery(cleanSearchString.replace("'", "''").replace("\"", "\"\""), "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        qrySearch += " WHERE c.isBlocked = 1 AND c.ismycard = 'false' ";
        qrySearch += "  group by c.cardid ORDER BY c.name";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists members of corporate groups that have a search hit. When isHistoryMember is false and
     * company_id is set, members of any office group of that company with ishistory 'false' are
     * kept. When isHistoryMember is false and company_id is empty, membership in groupID is
     * required as well. When isHistoryMember is true, only members with ishistory 'true' are kept.
     */
    public static Cursor queryCorporateContacts(SQLiteDatabase database, String searchStr,
                                                String company_id, String groupID, boolean isHistoryMember)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");
        // Only apostrophes are doubled in the two ids, since both are spliced into single-quoted
        // literals.
        company_id = escapeLiteral(company_id);
        groupID = escapeLiteral(groupID);
        String qrySearch;
        if (!isHistoryMember) {
            if (!TextUtils.isEmpty(company_id)) {
                qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                        "(CASE WHEN  c.parentcardid = '' " +
                        "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                        "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                        "from MyContacts as c inner join\n" +
                        buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                        " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";
                // The company's office ids from corporateCompanyOffices are used as group ids in
                // groupmember. A card qualifies through its parentcardid, so cards without a
                // parent id never match this branch.
                qrySearch += " WHERE c.parentcardid in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid='" + company_id + "')) and ";
                // The second membership test repeats the company check and adds ishistory =
                // 'false'. Both tests are ANDed, along with the SqlGuard clause for alias c and
                // isBlocked=0.
                qrySearch += SqlGuard.alwaysTrueClause("c") + " and c.isBlocked=0 and c.parentcardid in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid = '" + company_id + "') AND parentcardid = c.parentcardid and ishistory = 'false') ";
                // The opening parenthesis is closed by the group by line. buildNumberNameClause
                // starts with OR, so a row passes if it has an ftsCard hit, or its native name
                // words match, or its calling number matches.
                qrySearch += " AND ( d.idCard <>'' ";
                // Native-name word and calling-number clause.
                qrySearch += buildNumberNameClause(cleanSearchString, "c");
                qrySearch += " ) group by c.number";
            } else {
                qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                        "(CASE WHEN  c.parentcardid = '' " +
                        "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                        "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                        "from MyContacts as c inner join\n" +
                        buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                        " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";
                // This branch checks group membership by groupID, but the ishistory test on the
                // next line still goes through company_id's offices. A card must pass both tests.
                qrySearch += " WHERE c.parentcardid in (select parentcardid from groupmember where groupid= '" + groupID + "') and ";
                qrySearch += SqlGuard.alwaysTrueClause("c") + " and c.isBlocked=0 and c.parentcardid in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid = '" + company_id + "') AND parentcardid = c.parentcardid and ishistory = 'false') ";
                qrySearch += " AND ( d.idCard <>'' ";
                // Native-name word and calling-number clause.
                qrySearch += buildNumberNameClause(cleanSearchString, "c");
                qrySearch += " ) group by c.number";
            }
        } else {
            // This is the history variant. It matches the company branch above except that
            // ishistory must be 'true', so it lists former members only.
            qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                    "(CASE WHEN  c.parentcardid = '' " +
                    "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                    "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                    "from MyContacts as c inner join\n" +
                    buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                    " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";
            qrySearch += " WHERE c.parentcardid in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid='" + company_id + "')) and ";
            qrySearch += SqlGuard.alwaysTrueClause("c") + " and c.isBlocked=0 and c.parentcardid in (select parentcardid from groupmember where groupid in (select officeid from corporateCompanyOffices where companyid = '" + company_id + "') AND parentcardid = c.parentcardid and ishistory = 'true') ";
            qrySearch += " AND ( d.idCard <>'' ";
            // Native-name word and calling-number clause.
            qrySearch += buildNumberNameClause(cleanSearchString, "c");
            qrySearch += " ) group by c.number";
        }


        // The finished SQL, search text included, is written to both logs before it runs.
        Log.e("Glob Search", "" + qrySearch);

        Logger.logLong("FTSCorporate", "" + qrySearch);

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists unblocked, non-own cards that belong to tag TagID and have a search hit. A negative
     * TagID returns null instead of a cursor, so callers must check for null. The query runs on
     * MyApplication's database, not on a passed-in one.
     */
    public static Cursor queryContactsByTag(String searchStr, int TagID) throws NullPointerException {
        if (TagID < 0) return null;

        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        // The tag test sits in the LEFT JOIN's ON clause. For an untagged contact, the d columns
        // come back NULL, so d.idCard <>'' in the WHERE is not true and the row is dropped. Only
        // tagged contacts with a hit survive.
        String qrySearch = "Select DISTINCT c.cardid as _id,c.cardid as rowid, * ," +
                "(CASE WHEN  c.parentcardid = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =c.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =c.parentcardid )  END) AS commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) " +
                " AND IFNULL(nullif(c.parentcardid, ''), c.cardid) IN  ( SELECT filterid FROM tagMembers WHERE tagid = " + TagID + ") ";

        qrySearch = qrySearch + " WHERE ";

        qrySearch += SqlGuard.alwaysTrueClause("c");
        qrySearch += " and c.isBlocked=0 and c.ismycard='false'  ";

        // Unlike the other group and contact queries, no native-name or calling-number clause is
        // added here, so only ftsCard or MyContacts hits count.
        qrySearch += " AND ( d.idCard <>'' ";
        qrySearch += " ) group by c.number";

        Cursor cursor = MyApplication.getDatabase().
                db.rawQuery(qrySearch, null);
        return cursor;
    }

    /**
     * Lists the user's unblocked contacts that match the search and are not members of group
     * groupIdSearch, one row per number. It can be used to offer people to add to that group.
     */
    public static Cursor queryContactsNotInGroup(SQLiteDatabase database, String searchStr,
                                                 String groupIdSearch) throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");
        groupIdSearch = escapeLiteral(groupIdSearch);

        // The LEFT JOIN lets a contact without an ftsCard hit still pass through the native-name
        // or calling-number clause added further down.
        String qrySearch = "Select DISTINCT c.cardid as rowid, * ,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";

        qrySearch = qrySearch + " WHERE c.ismycontact='true' and c.isBlocked=0 and ";
        qrySearch += SqlGuard.alwaysTrueClause("c");
        // The CASE keeps a card that has no parent card, or one whose personalcard count is above
        // zero. Linked cards without a personal card are dropped.
        qrySearch += " and c.ismycard='false' and 1 = (CASE WHEN parentcardid = '' then 1 WHEN personalcard > 0 then 1 else 0 end) ";

        // When groupIdSearch is empty, no group exclusion is added and every matching contact is
        // returned. Otherwise a card is excluded when its parentcardid, or its own cardid if the
        // parent id is empty, is among the group's members.
        if (!TextUtils.isEmpty(groupIdSearch))
            qrySearch = qrySearch + " AND parentcardid not in (select parentcardid from groupmember where groupid   = '" + groupIdSearch + "' ) " +
                    "and 1 = (        CASE WHEN parentcardid <> '' and        parentcardid NOT IN " +
                    "(            SELECT parentcardid              FROM groupmember             " +
                    "WHERE groupid = '" + groupIdSearch + "'        ) then 1        WHEN parentcardid = '' and cardid NOT IN (" +
                    "            SELECT parentcardid              FROM groupmember             " +
                    "WHERE groupid = '" + groupIdSearch + "'        ) then 1 ELSE 0 end)";

        // The parenthesised condition is ORed: an ftsCard hit, or native name words, or calling
        // number. Grouping by number gives one row per phone number.
        qrySearch += " AND ( d.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        qrySearch += " ) group by c.number";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists the user's unblocked favourite contacts (isFavourite > 0) that match the search and
     * have a parent card id, one per card.
     */
    public static Cursor queryFavouriteContacts(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "Select DISTINCT c.cardid as rowid, * ,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";
        qrySearch = qrySearch + " WHERE c.ismycontact='true' and c.isBlocked=0 and ";
        qrySearch += SqlGuard.alwaysTrueClause("c");
        qrySearch += " and isFavourite > 0 ";

        qrySearch += " AND ( d.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        // Grouped by c.cardid, which the rowid alias stands for: SQLite rejects a bare rowid here
        // as ambiguous.
        qrySearch += " ) AND c.parentcardid <> '' group by c.cardid";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists matching unblocked contacts who have a parent card and appear in following. A
     * following row counts when its followcardid is any card under the same parentcardid.
     */
    public static Cursor queryFollowingContacts(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        // The inner select, named fccc, does the search and filtering. The outer join to following
        // can then add one row per follow entry, which is why the outer group by rowid collapses
        // them to one row per card.
        String qrySearch = "select * from(\n" +
                "Select DISTINCT c.cardid as rowid, * ,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "fc", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(fc.pcardid, ''), fc.idCard) " +
                "WHERE c.ismycontact='true' and c.isBlocked=0 and ";
        qrySearch += SqlGuard.alwaysTrueClause("c") + "\n";

        qrySearch += " AND ( fc.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        qrySearch += " ) AND IFNULL(c.parentcardid,'') <> '') AS fccc \n" +
                "join following on followcardid IN (select cardid from card where parentcardid = fccc.parentcardid) \n" +
                "  group by rowid;\n";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * This query follows the shape of queryFollowingContacts but joins the followers table on its
     * followers column. It has no ismycontact filter, so any unblocked card with a parent id can
     * match.
     */
    public static Cursor queryFollowerContacts(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "select * from(\n" +
                "Select DISTINCT c.cardid as rowid, * ,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "fc", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(fc.pcardid, ''), fc.idCard) " +
                "WHERE c.isBlocked=0  and ";
        qrySearch += SqlGuard.alwaysTrueClause("c") + "\n";

        qrySearch += " AND ( fc.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        qrySearch += " ) AND IFNULL(c.parentcardid,'') <> '') AS fccc \n" +
                "join followers on followers IN (select cardid from card where parentcardid = fccc.parentcardid) \n" +
                "  group by rowid;\n";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists matching cards with a parent card id that appear in referralUsers, joined on
     * parentcardid. The only filters are the search condition, the SqlGuard clause and the
     * non-empty parent id; blocked and contact flags are not checked.
     */
    public static Cursor queryReferralContacts(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        String qrySearch = "select * from(\n" +
                "Select DISTINCT c.cardid as rowid, * ,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "fc", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(fc.pcardid, ''), fc.idCard)  WHERE \n";

        qrySearch += " (fc.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        qrySearch += " ) and ";
        qrySearch += SqlGuard.alwaysTrueClause("c");
        // Grouping by cardid inside fref gives one row per card before the join. A parent id with
        // several referralUsers rows still yields several output rows.
        qrySearch += " AND c.parentcardid <> '' group by c.cardid)\n" +
                "as fref join referralUsers as b on b.parentcardid = fref.parentcardid";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists groups, each with grouptotalmembers counting members not listed in blocked. A group is
     * shown when a non-blocked member has a search hit or when the group's own groupname or the
     * other text column tested below contains the search text. Results are sorted by group name.
     */
    public static Cursor queryGroups(SQLiteDatabase database, String searchStr)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");

        // The inner subquery joins groupmember to hits by plain equality of c.parentcardid and
        // d.pcardid, so only hits with a parent card id count. It is grouped by group id, so each
        // group joins at most once.
        String qrySearch = "SELECT *, groupid AS rowid, (SELECT  COUNT(parentcardid) FROM groupmember GM WHERE GM.groupid = G.groupid " +
                "AND  GM.parentcardid NOT IN (SELECT cardid FROM blocked )) AS grouptotalmembers FROM groups G \n" +
                "LEFT JOIN  \n" +
                "(\n" +
                "        SELECT groupid as joinedgroupid, searchSnippet FROM groupmember as c join\n" +
                buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON c.parentcardid = d.pcardid" +
                "        where c.parentcardid not in (select cardid from blocked)\n" +
                "        group by joinedgroupid) as gm \n" +
                "on gm.joinedgroupid = G.groupid\n" +
                "WHERE gm.joinedgroupid is not null or groupname LIKE '%" + cleanSearchString + "%' \n" +
                "OR groupsharkid LIKE '%" + cleanSearchString + "%' \n" +
                "ORDER BY G.groupname ASC";

        Log.e("GETGROUP", "QUERY :::" + " " + qrySearch);

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists members of groupID, taken from groupmember, whose contact rows match the search, one
     * row per member parent id, sorted by name without regard to case.
     */
    public static Cursor queryGroupMembers(SQLiteDatabase database, String searchStr, String groupID)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");
        groupID = escapeLiteral(groupID);


        // The outer rowid is groupmember's own rowid, not a card id, which sets it apart from the
        // other member queries.
        String qrySearch = "SELECT DISTINCT gm.rowid as rowid, * FROM groupmember as gm JOIN  " +
                "(Select DISTINCT c.cardid as rowid, *, (select commonfrinedsCount FROM mutualFriendCount where parentcardid = c.parentcardid) as commonfrinedsCount " +
                "from MyContacts  as c LEFT join";
        qrySearch += buildFtsUnionSubquery(cleanSearchString, "d", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(d.pcardid, ''), d.idCard) ";
        qrySearch += "WHERE isBlocked = 0 and ";
        qrySearch += SqlGuard.alwaysTrueClause("c");
        qrySearch += " and c.cardid <> ''";
        qrySearch += "  AND ( d.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        // A member row matches a contact either through the contact's parentcardid or through its
        // cardid. This covers cards that were stored in groupmember by their own id because they
        // have no parent.
        qrySearch += " ) ) as mc  on (mc.parentcardid = gm.parentcardid OR mc.cardid = gm.parentcardid)" +
                " WHERE groupid = '" + groupID + "' GROUP BY gm.parentcardid ORDER BY LOWER(name) asc";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Lists matching contacts that are mutual friends, with a parent card id. They are taken from
     * mutual for the card parentCardID, or for the phone number when parentCardID is empty, and
     * sorted by isfriend descending.
     */
    public static Cursor queryMutualFriends(SQLiteDatabase database, String searchStr,
                                            String parentCardID, String number)
            throws NullPointerException {
        String cleanSearchString = searchStr.replace("'", "''").replace("\"", "\"\"");
        parentCardID = escapeLiteral(parentCardID);
        number = escapeLiteral(number);

        // Two isfriend columns are produced: one looked up in mutual by the given number, the
        // other by the contact's parent card id. Both read the mutual table.
        String qrySearch = " select fccc.rowid as rowid , fccc.* ,(CASE WHEN  ifNULL(fccc.parentcardid,'') = '' " +
                "THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =fccc.number ) " +
                "ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =fccc.parentcardid )  END) AS commonfrinedsCount," +
                "(select isfriend from mutual where number = fccc.number AND number ='" + number + "' ) as isfriend, " +
                "(select isfriend from mutual where mutualcardid = fccc.parentcardid ) as isfriend from (select  * from MyContacts as c LEFT join\n" +
                buildFtsUnionSubquery(cleanSearchString, "fc", "pcardid", "idCard") +
                " ON IFNULL(nullif(c.parentcardid, ''), c.cardid)   = IFNULL(nullif(fc.pcardid, ''), fc.idCard) WHERE \n";

        qrySearch += " ( fc.idCard <>'' ";
        qrySearch += buildNumberNameClause(cleanSearchString, "c");
        qrySearch += " ) and ";
        qrySearch += SqlGuard.alwaysTrueClause("c");
        qrySearch += " AND IFNULL(c.parentcardid,'') <> '' GROUP BY c.cardid) AS fccc \n" +
                "join mutual as mf on mf.mutualcardid = fccc.parentcardid";

        // No WHERE follows the join, so this AND extends the join's ON condition. Because the join
        // is inner, rows are still filtered the same way. A non-empty parentCardID takes priority
        // over number.
        if (!TextUtils.isEmpty(parentCardID))
            qrySearch += " AND mf.parentcardid ='" + parentCardID + "'";
        else
            qrySearch += " AND mf.number ='" + number + "'";

        qrySearch = qrySearch + "  order by isfriend desc;\n";

        return database.rawQuery(qrySearch, null);
    }

    /**
     * Builds the recent-calls search query over the last 50 call history
     * rows. searchcursor picks the match mode: "names", "numbers", or the
     * FTS prefix match for anything else.
     */
    public static String buildRecentCallsQuery(String searchStr, String joinPhoneNumberId,
                                               String searchcursor) {
        // Only apostrophes are doubled here. The text is then used in LIKE patterns, in replace
        // arguments and, in the default mode, in the FTS MATCH string.
        searchStr = escapeLiteral(searchStr);
        String qrySearch;
        // The query is built from the inside out. The innermost level takes the 50 newest call
        // rows that are not deleted and have a non-empty originalrecentnumber. Each call then gets
        // a filterID: its parentcardid, or for calls without one, the nativeCard parent id or
        // nativecardid. Because LIMIT 50 is applied before the search, a search never looks beyond
        // those 50 calls.
        qrySearch = "SELECT final.*,\n" +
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
                ", unknownNumberNames.name as nonLorrarenDisplayName,unknownNumberNames.prefixtext as prefixtext  FROM (\n" +
                "           SELECT VC.callid AS _id,\n" +
                "                  VM.nativeName AS nName,\n" +
                "                  VC.nativeNumber AS nNumber,\n" +
                "                  VC.callDate AS recentDate,\n" +
                "                  VC.callType AS recentType,\n" +
                "                  VC.callhistoryid,\n" +
                "                  VC.issynced,\n" +
                "                  VC.isfromsharkid,\n" +
                "                  VC.phoneaccountid,\n" +
                "                  VC.searchSnippet,\n" +
                "                  VC.callid,\n" +
                "                  VC.callwebid,\n" +
                "                  VC.originalrecentnumber,\n" +
                "                  VM.*,CASE WHEN (ifnull(VM.cardid, '') = '' OR VM.cardid = '') AND VC.nativeNumber IN (SELECT number FROM blocknative) THEN '1' ELSE '0' END AS isunknownblocked \n" +
                "             FROM (\n" +
                "                   SELECT *\n" +
                "                   FROM (" +
                "                      SELECT num.*,\n" +
                "                             (CASE WHEN ifNULL(num.parentcardid, '') = '' THEN (\n" +
                "                                     SELECT IFNULL(nullif(parentcardid, ''), nativecardid) \n" +
                "                                       FROM nativeCard\n" +
                "                                      WHERE num.cardid = nativecardid\n" +
                "                                 )\n" +
                "                             ELSE (num.parentcardid) END) AS filterID\n" +
                "                        FROM (\n" +
                "                                 SELECT *\n" +
                "                                   FROM (\n" +
                "                                            SELECT C.rowid,\n" +
                "                                                   C.nativeNumber,\n" +
                "                                                   C.callDate,\n" +
                "                                                   C.callType,\n" +
                "                                                   C.callhistoryid,\n" +
                "                                                   C.parentcardid,\n" +
                "                                                   C.cardid,\n" +
                "                                                   C.callwebid,\n" +
                "                                                   C.issynced,\n" +
                "                                                   C.callid,\n" +
                "                                                   C.callDuration,\n" +
                "                                                   C.isfromsharkid,\n" +
                "                                                   C.phoneaccountid,\n" +
                "                                                   C.originalrecentnumber\n" +
                "                                              FROM callHistory C\n" +
                "                                             WHERE originalrecentnumber <> '' and isdeletedcalllog=0 \n and callhistoryid = 'true'                                              \n" +
                "                                             ORDER BY callDate DESC\n" +
                "                                             LIMIT 50\n" +
                "                                             )\n" +
                "                                        )\n" +
                "                                        AS num\n" +
                "                             )\n" +
                "                             AS w\n" +
                "                             LEFT JOIN(SELECT ( (CASE WHEN ifNULL(asFTS.pcardid, '') = '' THEN \n" +
                "            IFNULL(nullif(asNat.parentcardid, ''), asNat.nativecardid)\n" +
                "       ELSE (asFTS.pcardid) END) ) AS filterID " +
                "       , asFTS.idCard AS idCard " +
                "       , asFTS.searchSnippet AS searchSnippet\n" +
                "  FROM ( ";

        // Names mode removes spaces from both the name and the pattern. For example, "jo hn"
        // becomes '%john%', which matches the name "John Smith" stored as JohnSmith, since ASCII
        // LIKE ignores case. The bold snippet uses replace, which is case-sensitive, so "john" is
        // not wrapped inside "John".
        if (searchcursor.equalsIgnoreCase("names")) {
            qrySearch +=
                    "SELECT DISTINCT (parentcardid) AS pcardid,\n" +
                            "                                                            cardid AS idCard,\n" +
                            "                                                            [replace](name, '" + searchStr + "', '<b>" + searchStr + "</b>') AS searchSnippet\n" +
                            "                                              FROM ftsCard\n" +
                            "                                             WHERE replace(ftsCard.name,' ','') LIKE [replace]('%" + searchStr + "%', ' ', '') ";
        } else if (searchcursor.equalsIgnoreCase("numbers")) {
            // Numbers mode removes spaces from the pattern only. The number column keeps the
            // spaces that separate multiple numbers, so a term matches within one number, not
            // across two.
            qrySearch +=
                    "SELECT DISTINCT (parentcardid) AS pcardid,\n" +
                            "                                                            cardid AS idCard,\n" +
                            "                                                            [replace](number, '" + searchStr + "', '<b>" + searchStr + "</b>') AS searchSnippet\n" +
                            "                                              FROM ftsCard\n" +
                            "                                             WHERE ftsCard.number LIKE [replace]('%" + searchStr + "%', ' ', '') ";
        } else {
            // Any other mode value uses the FTS prefix MATCH. snippet marks hits with <b> tags and
            // returns a few tokens from whichever column matched.
            qrySearch +=
                    "SELECT DISTINCT (parentcardid) AS pcardid,\n" +
                            "                                                            cardid AS idCard,\n" +
                            "                                                            snippet(ftscard, '<b>', '</b>', '...', -1, 3) AS searchSnippet\n" +
                            "                                              FROM ftsCard\n" +
                            "                                             WHERE ftsCard MATCH  '" + toPrefixMatchQuery(searchStr) + "' ";
        }

        // Hits are resolved to a filterID through nativeCard and grouped per filterID, then joined
        // to the calls. A call is kept if it has a hit or its nativeNumber contains the term with
        // spaces removed, unless its filterID is in the raw SQL list joinPhoneNumberId.
        qrySearch += ")   as asFTS LEFT JOIN nativeCard as asNat                    ON asNat.nativecardid = asFTS.idCard    GROUP BY filterID)\n" +
                "as d\n" +
                "           ON w.filterID = d.filterID           WHERE (d.filterID <> '' OR \n" +
                "           (w.nativeNumber LIKE [replace]('%" + searchStr + "%', ' ', '') ))" +
                " AND w.filterID NOT IN (" + joinPhoneNumberId + ")\n" +
                "                  )\n" +
                "                  AS VC\n" +
                "                  LEFT JOIN\n" +
                "                  MyContacts VM ON  \n" +
                "                                    \n" +
                "  (IFNULL(VC.filterID,VC.nativeNumber) IN (IFNULL(nullif(VM.parentcardid, ''), VM.cardid),VM.number))\n" +
                "       )\n" +
                "       AS final LEFT JOIN unknownNumberNames on final.nNumber = unknownNumberNames.number";
        return qrySearch;
    }

    public static Cursor queryRecentCalls(SQLiteDatabase db, String searchStr,
                                          String joinPhoneNumberId, String searchcursor) {
        // This only builds the SQL with buildRecentCallsQuery and runs it with no arguments; the
        // caller owns the returned cursor.
        return db.rawQuery(
                buildRecentCallsQuery(searchStr, joinPhoneNumberId, searchcursor), null);
    }

    /**
     * Subquery that unions the hits of an ftsCard MATCH, ftsCard number and
     * name LIKE, ftsCardDialer number LIKE and a MyContacts name / native
     * name / number LIKE, exposed under the given alias and column names.
     *
     * @param escapedSearchStr input already SQL-escaped (apostrophes
     *     doubled).
     */
    private static String buildFtsUnionSubquery(String escapedSearchStr, String selectAlias, String parentCardColumn, String cardColumn) {
        // The five arms are joined by UNION ALL, so a card hit by several arms appears once per
        // arm, and callers group the rows afterwards. The output columns are named by
        // parentCardColumn and cardColumn, and callers join on the pcardid and idCard names they
        // pass. The last arm reads card rows whose cardid is a MyContacts entry whose name,
        // nativeName or number contains the term.
        return "( SELECT DISTINCT (parentcardid) AS " + parentCardColumn + ",\n" +
                "                           cardid AS " + cardColumn + ",\n" +
                "                           snippet(ftsCard, '<b>', '</b>', '...', -1, 3) AS searchSnippet\n" +
                "             FROM ftsCard\n" +
                "            WHERE ftsCard MATCH '" + toPrefixMatchQuery(escapedSearchStr) + "' \n" +
                "           UNION ALL\n" +
                "           SELECT DISTINCT (parentcardid) AS " + parentCardColumn + ",\n" +
                "                           cardid AS " + cardColumn + ",\n" +
                "                           [replace](number, '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') AS searchSnippet\n" +
                "             FROM ftsCard\n" +
                "            WHERE ftsCard.number LIKE [replace]('%" + escapedSearchStr + "%', '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') \n" +
                "           UNION ALL\n" +
                "           SELECT DISTINCT (parentcardid) AS " + parentCardColumn + ",\n" +
                "                           cardid AS " + cardColumn + ",\n" +
                "                           [replace](name, '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') AS searchSnippet\n" +
                "             FROM ftsCard\n" +
                "            WHERE ftsCard.name LIKE [replace]('%" + escapedSearchStr + "%', '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') \n" +
                "           UNION ALL\n" +
                "           SELECT DISTINCT (parentcardid) AS " + parentCardColumn + ",\n" +
                "                           cardid AS " + cardColumn + ",\n" +
                "                           [replace](number, '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') AS searchSnippet\n" +
                "             FROM ftsCardDialer\n" +
                "            WHERE ftsCardDialer.number LIKE [replace]('%" + escapedSearchStr + "%', '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') \n" +
                "           UNION ALL\n" +
                "           SELECT DISTINCT (parentcardid) AS " + parentCardColumn + ",\n" +
                "                           cardid AS " + cardColumn + ",\n" +
                "                           [replace](name, '" + escapedSearchStr + "', '<b>" + escapedSearchStr + "</b>') AS searchSnippet\n" +
                "             FROM card\n" +
                "            WHERE cardid IN (\n" +
                "                      SELECT cardid\n" +
                "                        FROM MyContacts\n" +
                "                       WHERE (name LIKE '%" + escapedSearchStr + "%' OR \n" +
                "                              nativeName LIKE '%" + escapedSearchStr + "%' OR \n" +
                "                              number LIKE '%" + escapedSearchStr + "%') AND \n" +
                "                             cardid <> ''\n" +
                "                  )\n" +
                "       )\n" +
                "       AS " + selectAlias + "\n";
    }

    /**
     * Renders an OR clause in which every space-separated word of the search
     * term must start a word of the card's lower-cased native name, followed
     * by an OR on the calling number containing the term with spaces removed.
     */
    private static String buildNumberNameClause(String escapedSearchStr, String cardAlias) {
        // Splitting on a single space gives one LIKE per word. Each word must appear after a space
        // in ' ' || lower(nativeName); the added leading space lets the first word of the name
        // match too. For example, "ann le" needs words starting with ann and le, as in "Mary Ann
        // Lee".
        String[] words = escapedSearchStr.split(" ");
        StringBuilder clause = new StringBuilder();

        // The clause opens with OR, so it must follow an already-open condition. Callers write "(
        // d.idCard <>''" before it and close the parenthesis after it.
        clause.append(" OR (");
        for(int i = 0; i < words.length; i++) {
            if(i != 0) {
                clause.append(" AND ");
            }
             clause.append(" ( ' ' || lower(").append(cardAlias).append(".").append("nativeName")
                   .append(")) ");
            clause.append(" LIKE '% ").append(words[i]).append("%' ");
        }

        // The calling number is compared with the whole term, spaces removed from the pattern. For
        // example, "98 76" becomes '%9876%'.
        clause.append(") OR ").append(cardAlias).append(".callingnumber LIKE ").append(" replace('%").append(escapedSearchStr).append("%',' ',").append("'')");
        return clause.toString();
    }

    /** Doubles apostrophes so the value can sit inside a single-quoted SQL literal. */
    private static String escapeLiteral(String value) {
        // A null value is returned as null rather than turned into text. Only apostrophes are
        // doubled, because the results go only into single-quoted literals.
        return value == null ? null : value.replace("'", "''");
    }

    /** Turns each whitespace-separated word into an FTS prefix term ("word* "). */
    public static String toPrefixMatchQuery(String searchString) {

        // Without a space, a single prefix term is returned, for example "ann" becomes "ann* ".
        // The trailing space matches the output of the loop below.
        if (!searchString.contains(" ")) {
            return searchString + "* ";
        }

        StringBuilder result = new StringBuilder();
        // Splitting on runs of whitespace means "ann   lee" gives ann* lee* . FTS combines
        // space-separated terms with an implicit AND, so every word must prefix-match.
        String[] words = searchString.split("\\s+");
        for(String word : words)
        {
            result.append(word).append("* ");
        }
        return result.toString();
    }

    /**
     * Name-prefix subquery over {@code ftsCard}:
     * {@code replace(name, ' ', '') LIKE replace('<term>%', ' ', '')},
     * resolved to parent card ids through nativeCard.
     */
    private static String buildNamesSubquery(String searchStr, String selectAlias, String parentCardColumn, String cardColumn) {
        // The name test is a prefix after spaces are removed on both sides. For example, "john sm"
        // becomes 'johnsm%', which matches JohnSmith, but "jo sm" does not. pcardid is the ftsCard
        // parent id, or the nativeCard parent or nativecardid when that is empty. Grouping by
        // pcardid leaves one row per resolved parent.
        return "(SELECT ( (CASE WHEN ifNULL(asFTS.pcid, '') = '' THEN IFNULL(nullif(asNat.parentcardid, ''), asNat.nativecardid) ELSE (asFTS.pcid) END) ) AS pcardid,\n" +
                "                                        asFTS.idCard AS idCard,\n" +
                "                                        asFTS.searchSnippet AS searchSnippet\n" +
                "                                   FROM (\n" +
                "                                            SELECT DISTINCT (parentcardid) AS pcid,\n" +
                "                                                            cardid AS idCard,\n" +
                "                                                            [replace](name, '" + searchStr + "', '<b>" + searchStr + "</b>') AS searchSnippet\n" +
                "                                              FROM ftsCard\n" +
                "                                             WHERE replace(ftsCard.name,' ','') LIKE [replace]('" + searchStr + "%', ' ', '') ORDER BY ftsCard.name \n" +
                "                                        )\n" +
                "                                        AS asFTS\n" +
                "                                        LEFT JOIN\n" +
                "                                        nativeCard AS asNat ON asNat.nativecardid = asFTS.idCard\n" +
                "                                  GROUP BY pcardid)\n" +
                "AS " + selectAlias;
    }

    /**
     * Subquery matching the term anywhere in the {@code ftsCard.number}
     * column, resolved to parent card ids through nativeCard.
     */
    private static String buildNumbersSubquery(String searchStr, String selectAlias, String parentCardColumn, String cardColumn) {
        // The number test matches the term anywhere after spaces are removed from the pattern.
        // Hits are resolved to pcardid through nativeCard and grouped in the same way as
        // buildNamesSubquery, so callers can join on pcardid and idCard.
        return "(SELECT ( (CASE WHEN ifNULL(asFTS.pcid, '') = '' THEN IFNULL(nullif(asNat.parentcardid, ''), asNat.nativecardid) ELSE (asFTS.pcid) END) ) AS pcardid,\n" +
                "                                        asFTS.idCard AS idCard,\n" +
                "                                        asFTS.searchSnippet AS searchSnippet\n" +
                "                                   FROM (\n" +
                "                                            SELECT DISTINCT (parentcardid) AS pcid,\n" +
                "                                                            cardid AS idCard,\n" +
                "                                                            [replace](number, '" + searchStr + "', '<b>" + searchStr + "</b>') AS searchSnippet\n" +
                "                                              FROM ftsCard\n" +
                "                                             WHERE ftsCard.number LIKE [replace]('%" + searchStr + "%', ' ', '') \n" +
                "                                        )\n" +
                "                                        AS asFTS\n" +
                "                                        LEFT JOIN\n" +
                "                                        nativeCard AS asNat ON asNat.nativecardid = asFTS.idCard\n" +
                "                                  GROUP BY pcardid)\n" +
                "AS " + selectAlias;
    }

    /**
     * Builds an FTS prefix MATCH over all ftsCard columns, with snippet text, resolved to parent
     * card ids through nativeCard and grouped per pcardid. The output columns are always named
     * pcardid, idCard and searchSnippet under the given alias. Callers join on those names, not on
     * the column-name parameters.
     */
    private static String buildFtsSubquery(String escapedSearchStr, String selectAlias, String parentCardColumn, String cardColumn) {
        return "(SELECT ( (CASE WHEN ifNULL(asFTS.pcid, '') = '' THEN IFNULL(nullif(asNat.parentcardid, ''), asNat.nativecardid) ELSE (asFTS.pcid) END) ) AS pcardid,\n" +
                "                                        asFTS.idCard AS idCard,\n" +
                "                                        asFTS.searchSnippet AS searchSnippet\n" +
                "                                   FROM (\n" +
                "                                            SELECT DISTINCT (parentcardid) AS pcid,\n" +
                "                                                            cardid AS idCard,\n" +
                "                                                            snippet(ftscard, '<b>', '</b>', '...', -1, 3) AS searchSnippet\n" +
                "                                              FROM ftsCard\n" +
                "                                             WHERE ftsCard MATCH '" + toPrefixMatchQuery(escapedSearchStr) + "'\n" +
                "                                        )\n" +
                "                                        AS asFTS\n" +
                "                                        LEFT JOIN\n" +
                "                                        nativeCard AS asNat ON asNat.nativecardid = asFTS.idCard\n" +
                "                                  GROUP BY pcardid)\n" +
                "AS " + selectAlias;
    }
}
