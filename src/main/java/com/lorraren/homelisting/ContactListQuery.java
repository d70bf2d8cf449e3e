/*
 * Builds and runs SQLite queries over the MyContacts table and its related card, sharing,
 * call-history and selection tables, and returns Android Cursors or small values read from them.
 * Filter names such as "All Contacts" are matched case-insensitively to fixed SQL strings in
 * queryContacts and querySelectedCards. readContacts then turns any such cursor into ContactInfo
 * objects by looking columns up by name, so each query that feeds it must expose those column
 * names. The only shared state is the lazily created singleton and the database handle reached
 * through MyApplication.getDatabase().db on every call. Cursors returned by the query methods stay
 * open for the caller, while the helpers that return a count, flag, name or field map close their
 * cursor once they have read a row.
 */
package com.lorraren.homelisting;

import android.database.Cursor;
import android.util.SparseArray;

import com.lorraren.MyApplication;
import com.lorraren.contactsselected.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-instance data, so every method depends only on its arguments and the current
 * database contents.
 */
public class ContactListQuery {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ContactListQuery instance;

    /**
     * The first call creates the instance and returns it straight from the assignment; later calls
     * return that same object.
     */
    public static ContactListQuery getInstance(){

        if(instance==null)
            return instance=new ContactListQuery();
        else
            return instance;
    }

    /**
     * Returns the cursor for one named list, with each row carrying _id and rowid aliases, the
     * MyContacts columns and a computed commonfrinedsCount; the caller owns and must close it.
     */
    public Cursor queryContacts(String contactFilter){
        String itemquery = "";
        StringBuilder query = new StringBuilder();
        // Only the six names below set a query, compared without regard to case, so "friends"
        // selects the same branch as "Friends".
        if(contactFilter.equalsIgnoreCase("All Contacts")) {

            // For rows with no parent card the mutual count is looked up by number, otherwise by
            // parentcardid. The final 1 = (CASE ...) test drops a row only when it has a parent
            // card, an empty callingnumber and no nativeName; for example parentcardid 'p',
            // callingnumber '' and nativeName '' gives 0 and is excluded. GROUP BY cardid keeps
            // one row per card.
            itemquery = "SELECT rowid AS _id,\n" +
                    "       rowid AS rowid,\n" +
                    "       '' AS searchSnippet,\n" +
                    "       *,\n" +
                    "       (CASE WHEN ifNULL(m.parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = m.number\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = m.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    "  FROM MyContacts m\n" +
                    " WHERE isBlocked = 0 AND \n" +
                    "       " + com.lorraren.database.SqlGuard.alwaysTrueClause("m") + " AND \n" +
                    "       ismycontact = 'true' AND \n" +
                    "       ismycard = 'false' AND \n" +
                    "       1 = (CASE WHEN parentcardid <> '' AND \n" +
                    "                      nativeName <> '' AND \n" +
                    "                      callingnumber = '' THEN 1 WHEN callingnumber <> '' THEN 1 WHEN parentcardid = '' THEN 1 ELSE 0 END) \n" +
                    " GROUP BY cardid\n" +
                    " ORDER BY LOWER(name) ASC;" + "\n";



        }else if(contactFilter.equalsIgnoreCase("Friends")) {

            // Keeps only rows whose parent card is a personal card in the user's contacts, absent
            // from the blocked table, and either visible or, when hidden, listed in cardShared as
            // a shared card.
            itemquery = "select rowid as _id," +
                    "rowid as rowid," +
                    "'' as searchSnippet," +
                    "*," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m" +
                    " where" +
                    " (parentcardid in (select parentcardid from card where cardtype='personal' and ismycontact='true' and parentcardid not in(select cardid from blocked) and (visibility='true' or" +
                    "" + " '1' = case when visibility='false' and cardid in (select sharedcardid from cardShared) then '1' else '0' end)) )" +
                    " and isBlocked=0 and " +
                    ""+com.lorraren.database.SqlGuard.alwaysTrueClause("m")+" " +
                    "and ismycard='false' " +
                    "and ismycontact='true' " +
                    "and cardid<>'' " +
                    " group by cardid" +
                    " order by LOWER(name) asc";
        }else if(contactFilter.equalsIgnoreCase("Phone Contacts")) {

            // Lists only phone-only rows, those with an empty parentcardid, with no blocked,
            // contact or grouping filters.
            itemquery = "SELECT rowid as _id," +
                    "rowid as rowid," +
                    "'' as searchSnippet," +
                    " * ," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m " +
                    "WHERE parentcardid=''" +
                    " order by LOWER(name) asc";

        }else if(contactFilter.equalsIgnoreCase("LorraRen Contacts")) {

            // Same selection as "All Contacts" except that it also requires a non-empty
            // parentcardid and uses the literal '1' = '1' where the other lists insert the
            // SqlGuard clause.
            itemquery = "SELECT rowid AS _id,\n" +
                    "       rowid AS rowid,\n" +
                    "       '' AS searchSnippet,\n" +
                    "       *,\n" +
                    "       (CASE WHEN ifNULL(m.parentcardid, '') = '' THEN (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE number = m.number\n" +
                    "           )\n" +
                    "       ELSE (\n" +
                    "               SELECT commonfrinedsCount\n" +
                    "                 FROM mutualFriendCount\n" +
                    "                WHERE parentcardid = m.parentcardid\n" +
                    "           )\n" +
                    "       END) AS commonfrinedsCount\n" +
                    "  FROM MyContacts m\n" +
                    " WHERE parentcardid <> '' AND \n" +
                    "       isBlocked = 0 AND \n" +
                    "       '1' = '1' AND \n" +
                    "       ismycontact = 'true' AND \n" +
                    "       ismycard = 'false' AND \n" +
                    "       1 = (CASE WHEN parentcardid <> '' AND \n" +
                    "                      nativeName <> '' AND \n" +
                    "                      callingnumber = '' THEN 1 WHEN callingnumber <> '' THEN 1 WHEN parentcardid = '' THEN 1 ELSE 0 END) \n" +
                    " GROUP BY cardid\n" +
                    " ORDER BY LOWER(name) ASC;";

        }else if(contactFilter.equalsIgnoreCase("Pending Requests")) {

            // Pending requests are rows whose parent card is hidden (visibility 'false'), in the
            // user's contacts, not the user's own card, and not listed in cardShared. This branch
            // selects no searchSnippet column and no GROUP BY, and its mutual count is looked up
            // by parentcardid only.
            itemquery = "select rowid as _id," +
                    "rowid as rowid," +
                    "*," +
                    "(select commonfrinedsCount FROM mutualFriendCount where parentcardid = mc.parentcardid) as commonfrinedsCount " +
                    "from MyContacts mc where parentcardid in ( select parentcardid from card c where c.visibility = 'false' AND \n" +
                    "       c.ismycontact = 'true' AND \n" +
                    "       c.ismycard = 'false' and cardid not in(SELECT sharedcardid\n" +
                    "             FROM cardShared)) and isblocked = 0 order by LOWER(name) asc";

        }else if(contactFilter.equalsIgnoreCase("Junked Contacts")) {

            // Junked contacts are rows flagged with isDisplayJunk '1' that are otherwise unblocked
            // contacts other than the user's own card.
            itemquery = "SELECT rowid as _id," +
                    "rowid as rowid," +
                    "'' as searchSnippet," +
                    "*," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m " +
                    "WHERE isBlocked=0 and " +
                    "" +com.lorraren.database.SqlGuard.alwaysTrueClause("m") +
                    " and ismycontact='true' " +
                    "and ismycard='false' " +
                    "and isDisplayJunk='1' " +
                    "  group by cardid" +
                    " order by LOWER(name) asc";
        }

        query.append(itemquery);
        // The SQL contains no placeholders, so no bind arguments are passed.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query.toString(), null);
        return cursor;
    }

    /**
     * Returns contacts the user has selected, in the order stored in cardSelected.position; only
     * the "All Contacts" filter builds a query here.
     */
    public Cursor querySelectedCards(String contactFilter){
        String itemquery = "";
        StringBuilder query = new StringBuilder();
        if(contactFilter.equalsIgnoreCase("All Contacts")) {

            // The join matches a selection by parent card when cs.parentcardid is set, and
            // otherwise matches cs.nativecardid to the contact's own cardid, so phone-only
            // contacts can be selected too.
            itemquery = "SELECT m.rowid as _id," +
                    "m.rowid as rowid," +
                    "'' as searchSnippet," +
                    "*," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m " +
                    "INNER JOIN cardSelected as cs ON case when cs.parentcardid <> '' then cs.parentcardid = m.parentcardid else cs.nativecardid = m.cardid end " +
                    " WHERE isBlocked=0 and " +
                    ""+com.lorraren.database.SqlGuard.alwaysTrueClause("m") +
                    "  and ismycard='false' " +
                    "  group by cardid" +
                    " order by cs.position ASC";
        }

        query.append(itemquery);
        // The query runs inside a transaction that is marked successful and ended straight after
        // rawQuery returns, before the cursor is handed back.
        MyApplication.getDatabase().db.beginTransaction();
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query.toString(), null);
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
        return cursor;
    }

    /**
     * Reads every row from the cursor's current position into a new ContactInfo, returning an
     * empty list for a null or empty cursor; the cursor is not closed here.
     */
    public List<ContactInfo> readContacts(Cursor cursor) {
        List<ContactInfo> contactList = new ArrayList<ContactInfo>();

        // A fresh cursor sits before its first row, so this moveToNext lands on row one and the
        // do/while then reads each row in turn.
        if (cursor != null && cursor.moveToNext()) {
            do {

                // Columns are found by name, so this works with any of the queries above as long
                // as they supply these names; the lookup repeats on each row.
                int firstName = cursor.getColumnIndex("firstname");
                int lastName = cursor.getColumnIndex("lastname");
                int prefix = cursor.getColumnIndex("salutation");
                int nativeName = cursor.getColumnIndex("nativeName");
                int photoUrl = cursor.getColumnIndex("pictureurl");
                int phoneHtml = cursor.getColumnIndex("searchSnippet");
                int parentCardId = cursor.getColumnIndex("parentcardid");
                int flag_one = cursor.getColumnIndex("personalcard");
                int flag_two = cursor.getColumnIndex("bizcard");
                int flag_three = cursor.getColumnIndex("verifiedbizcard");
                int phoneNumber = cursor.getColumnIndex("callingnumber");
                int companyName = cursor.getColumnIndex("companyname");
                int email = cursor.getColumnIndex("number");
                int isInvited = cursor.getColumnIndex("isInvited");
                int mutualCount = cursor.getColumnIndex("commonfrinedsCount");
                int reported = cursor.getColumnIndex("isdisplayjunk");
                int cardId = cursor.getColumnIndex("cardid");
                int isBlocked = cursor.getColumnIndex("isBlocked");
                int callingEmail = cursor.getColumnIndex("email");

                // All values are read as strings, including numeric flags and the computed mutual
                // count.
                String firstname = cursor.getString(firstName);
                String lastname = cursor.getString(lastName);
                String prefix_ = cursor.getString(prefix);
                String nativeName_ = cursor.getString(nativeName);
                String photoUrl_ = cursor.getString(photoUrl);
                String phoneHtml_ = cursor.getString(phoneHtml);
                String parentCardID = cursor.getString(parentCardId);
                String flagOne = cursor.getString(flag_one);
                String flagTwo = cursor.getString(flag_two);
                String flagThree = cursor.getString(flag_three);
                String phoneNo = cursor.getString(phoneNumber);
                String companyname = cursor.getString(companyName);
                String email_id = cursor.getString(email);
                String invited = cursor.getString(isInvited);
                String mutualcount = cursor.getString(mutualCount);
                String isReported = cursor.getString(reported);
                String cardId_ = cursor.getString(cardId);
                String blocked = cursor.getString(isBlocked);
                String callingemail = cursor.getString(callingEmail);

                ContactInfo info = new ContactInfo();
                info.setFirstName(firstname);
                info.setLastName(lastname);
                info.setPrefix(prefix_);
                info.setDisplayName(nativeName_);
                info.setPhotoUrl(photoUrl_);
                info.setPhoneHtml(phoneHtml_);
                // The contact's parentcardid is stored as its card id, while the row's own cardid
                // goes into extraOne below.
                info.setCardId(parentCardID);
                info.setFlagOne(flagOne);
                info.setFlagTwo(flagTwo);
                info.setFlagThree(flagThree);
                info.setPhoneNumber(phoneNo);
                info.setCompanyName(companyname);
                // The "number" column is stored as the email, and the "email" column goes into
                // extraThree.
                info.setEmail(email_id);
                info.setInvited(invited);
                info.setMutualCount(mutualcount);
                info.setReported(isReported);
                info.setExtraOne(cardId_); //cardId
                info.setExtraTwo(blocked);
                info.setExtraThree(callingemail);
                contactList.add(info);
            } while (cursor.moveToNext());
        }

        return contactList;
    }

    /**
     * Same selection as the "Friends" list, minus rows belonging to the given parent card, and
     * without GROUP BY cardid, so a card can appear more than once.
     */
    public Cursor queryContactsExcludingParent(String parentCardId) {
        String itemquery = "select rowid as _id," +
                    "rowid as rowid," +
                    "'' as searchSnippet," +
                    "*," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m" +
                    " where" +
                    " (parentcardid in (select parentcardid from card where cardtype='personal' and ismycontact='true' and parentcardid not in(select cardid from blocked) and (visibility='true' or" +
                    "" + " '1' = case when visibility='false' and cardid in (select sharedcardid from cardShared) then '1' else '0' end)) )" +
                    " and isBlocked=0 and " +
                    ""+com.lorraren.database.SqlGuard.alwaysTrueClause("m")+" " +
                    "and ismycard='false' " +
                    "and ismycontact='true' " +
                    "and cardid<>''  " +
                    "and parentcardid <> ? " +
                    "order by LOWER(name) asc";

        MyApplication.getDatabase().db.beginTransaction();
        // String.valueOf turns a null id into the text "null", which is then bound to the single
        // placeholder.
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(itemquery, new String[]{String.valueOf(parentCardId)});
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
        return cursor;
    }

    /**
     * Same selection as the "Friends" list, limited to the parent ids in the comma-separated
     * parentIn and excluding parentCardId.
     */
    public Cursor queryContactsInParents(String parentCardId, String parentIn) {
        List<String> parentIds = splitIdList(parentIn);
        StringBuilder placeholders = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Bind order must match placeholder order: the excluded id fills "parentcardid <> ?"
        // first, then each parsed id fills the IN list. For example parentIn "'p1','p2'" gives
        // placeholders "?,?" and arguments [parentCardId, p1, p2].
        args.add(String.valueOf(parentCardId));
        for (String id : parentIds) {
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args.add(id);
        }
        // The IN list is made only of "?" marks, so the parsed ids reach SQLite as bound values,
        // not as SQL text.
        String itemquery = "select rowid as _id," +
                "rowid as rowid," +
                        "'' as searchSnippet," +
                        "*," +
                        "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                        "FROM MyContacts m" +
                        " where" +
                        " (parentcardid in (select parentcardid from card where cardtype='personal' and ismycontact='true' and parentcardid not in(select cardid from blocked) and (visibility='true' or" +
                        "" + " '1' = case when visibility='false' and cardid in (select sharedcardid from cardShared) then '1' else '0' end)) )" +
                        " and isBlocked=0 and " +
                        ""+com.lorraren.database.SqlGuard.alwaysTrueClause("m")+" " +
                        "and ismycard='false' " +
                        "and ismycontact='true' " +
                        "and cardid<>''  " +
                        "and parentcardid <> ?" +
                        "  and parentcardid in (" + placeholders + ") " +
                        " order by LOWER(name) asc";


        MyApplication.getDatabase().db.beginTransaction();
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(itemquery, args.toArray(new String[args.size()]));
        MyApplication.getDatabase().db.setTransactionSuccessful();
        MyApplication.getDatabase().db.endTransaction();
        return cursor;
    }

    /**
     * Parses a comma-separated id list and returns an empty list for null input.
     */
    private static List<String> splitIdList(String list) {
        List<String> ids = new ArrayList<String>();
        if (list == null) {
            return ids;
        }
        // Parts are trimmed and empty ones skipped. A part wrapped in matching single or double
        // quotes loses them, and doubled inner quotes collapse; for example "'a''b', \"c\" ,,"
        // yields ["a'b", "c"].
        for (String part : list.split(",")) {
            String id = part.trim();
            if (id.isEmpty()) {
                continue;
            }
            char first = id.charAt(0);
            // The length check keeps a lone quote character such as "'" as it is instead of
            // stripping it to nothing.
            if (id.length() >= 2 && (first == '\'' || first == '"') && id.charAt(id.length() - 1) == first) {
                String quote = String.valueOf(first);
                id = id.substring(1, id.length() - 1).replace(quote + quote, quote);
            }
            ids.add(id);
        }
        return ids;
    }

    public Cursor queryPersonalContacts(){
        // Keeps phone-only rows (empty parentcardid) and rows whose personalcard value is above
        // zero, among unblocked contacts other than the user's own card, one row per cardid.
        String itemquery = "" +
                    "SELECT rowid as _id," +
                    "rowid as rowid," +
                    "'' as searchSnippet," +
                    "*," +
                    "(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount " +
                    "FROM MyContacts m " +
                    "WHERE isBlocked=0 and " +
                    "" +com.lorraren.database.SqlGuard.alwaysTrueClause("m") +
                    " and ismycontact='true' " +
                    "and ismycard='false' " +
                    "and 1 = (CASE WHEN parentcardid = '' then 1 WHEN personalcard > 0 then 1 else 0 end) " +
                    " group by cardid" +
                    " order by LOWER(name) asc";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(itemquery, null);
        return cursor;
    }

    // Fields of the user's own personal card, keyed by column position in the query
    public SparseArray<String> getMyCardFields(){
        // Keys 0 to 8 follow the column order of the query: cardid, name, middlename, lastname,
        // pictureurl, emergencyNumber, emergencyName, email, pincode.
        SparseArray<String> fields = new SparseArray<>();
        // Email and pincode come from subqueries that take at most one row from the email and
        // address tables for the user's own card.
        String queryCard = "select cardid,name,middlename,lastname,pictureurl,emergencyNumber,emergencyName,\n" +
                "(select email from email where cardid in (select parentcardid from card where ismycard='true') limit 1) as email,\n" +
                "(select pincode from address where cardid in (select parentcardid from card where ismycard='true') limit 1) as pincode\n" +
                " from card where ismycard = 'true' and cardtype = 'personal'";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(queryCard, null);
        // Only the first matching row is read; when no row matches, the method returns null
        // instead of an empty array.
        if(cursor != null && cursor.moveToFirst()){
            fields.put(0,cursor.getString(0));
            fields.put(1,cursor.getString(1));
            fields.put(2,cursor.getString(2));
            fields.put(3,cursor.getString(3));
            fields.put(4,cursor.getString(4));
            fields.put(5,cursor.getString(5));
            fields.put(6,cursor.getString(6));
            fields.put(7,cursor.getString(7));
            fields.put(8,cursor.getString(8));
            cursor.close();
        } else
            return null;
        return fields;
    }

    /**
     * Returns each distinct call-history number that has no native name, no card id and issynced
     * '0', one row per number, ordered by callDate.
     */
    public Cursor queryUnsyncedCallNumbers(){
        return MyApplication.getDatabase().db
                .rawQuery("select VC.nativeNumber As number FROM viewCallHistory VC LEFT OUTER JOIN MyContacts VM on VC.parentcardid = VM.parentcardid and (VM.isBlocked=null or VM.isBlocked=0) WHERE  IFNULL(vc.nativeName,'') = '' AND IFNULL(vc.cardid,'') = '' and VC.issynced='0' " +
                        " group by VC.nativeNumber order by callDate", null);
    }

    /**
     * Same selection as queryUnsyncedCallNumbers, but newest calls first and limited to 10
     * numbers.
     */
    public Cursor queryRecentUnsyncedCallNumbers(){
        return MyApplication.getDatabase().db
                .rawQuery("select VC.nativeNumber As number FROM viewCallHistory VC LEFT OUTER JOIN MyContacts VM on VC.parentcardid = VM.parentcardid and (VM.isBlocked=null or VM.isBlocked=0) WHERE  IFNULL(vc.nativeName,'') = '' AND IFNULL(vc.cardid,'') = ''  and VC.issynced='0'" +
                        " group by VC.nativeNumber order by VC.callDate desc limit 10", null);
    }

    /**
     * Returns the number of each contact with an empty parentcardid, in other words the phone-only
     * rows.
     */
    public Cursor queryPhoneOnlyNumbers(){
        return MyApplication.getDatabase().db
                .rawQuery("select number from MyContacts WHERE parentcardid = ''", null);
    }

    /**
     * Counts rows for the given parent card that have a nativeName and reports whether there is at
     * least one; the cursor is closed on both result paths.
     */
    public boolean hasNativeContact(String parentCardId){
        String query = "select count(parentcardid) from MyContacts where parentcardid=?"
                +"  and (nativeName <> '' or nativeName <> null) ";
        Cursor cursor = MyApplication.getDatabase().db
                .rawQuery(query, new String[]{String.valueOf(parentCardId)});
        if(cursor != null) {
            if(cursor.moveToFirst() && cursor.getInt(0) > 0){
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
        return false;
    }


    /**
     * Counts the same hidden, unshared, unblocked contacts as the "Pending Requests" list, but
     * also requires a non-empty parentcardid and counts rows without grouping by card. Returns 0
     * when no row can be read.
     */
    public int countPendingRequests() {
        String query = "select count() from MyContacts mc " +
                "where parentcardid <> '' and parentcardid in " +
                "( select parentcardid from card c " +
                "where c.visibility = 'false' AND " +
                " c.ismycontact = 'true' AND " +
                " c.ismycard = 'false' and " +
                "cardid not in(SELECT sharedcardid FROM cardShared)) and " +
                "isblocked = 0 ";
        Cursor cursor = MyApplication.getDatabase().db
                .rawQuery(query, null);
        int count = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()){
                count = cursor.getInt(0);
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the name from the first row found for the parent card, or an empty string when there
     * is none; with several rows, which one comes first is left to SQLite.
     */
    public String getContactName(String parentId) {
        String query = "select name from MyContacts where parentcardid=?";
        Cursor cursor = MyApplication.getDatabase().db
                .rawQuery(query, new String[]{String.valueOf(parentId)});
        if(cursor != null) {
            if(cursor.moveToFirst() && cursor.getCount() > 0){
                String name = cursor.getString(0);
                cursor.close();
                return name;
            }
            cursor.close();
        }
        return "";
    }

    public void deleteTempContacts() {
        // Removes every MyContacts row whose cardid contains TempRawID anywhere, since the %
        // wildcards match any text on both sides.
        MyApplication.getDatabase().db.delete("MyContacts", "cardid LIKE  '%TempRawID%'", null);
    }
}
