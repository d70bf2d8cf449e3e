/*
 * Keeps the ftsCardDialer full-text table in step with the card data and searches it for the
 * dialer. rebuildIndex reads every card id and hands each one to indexCard. indexCard deletes that
 * card's rows, rebuilds one row from card, numbers, cardShared and nativeCard, and stores names as
 * keypad digits through toDialPad. searchContacts then matches the table by name prefix or by
 * number substring. It returns the matching MyContacts rows for every card that shares the matched
 * parent id.
 */
package com.lorraren.dialer;

import android.database.Cursor;

import com.lorraren.MyApplication;

public class CardSearchIndex {

    /**
     * Shared instance, created lazily by the first getInstance call and kept for the life of the
     * process.
     */
    private static CardSearchIndex instance;

    public static CardSearchIndex getInstance() {
        if (instance == null) {
            instance = new CardSearchIndex();
        }

        return instance;
    }

    /**
     * Two hits are combined with UNION ALL: an FTS prefix match on fullname or middlename, and a
     * LIKE substring match on number. For name "56" the arguments are "fullname:56* OR
     * middlename:56*" and "%56%". The names are stored as keypad digits, so name is compared in
     * that digit form.
     */
    Cursor searchContacts(String name) {

        // Each hit is widened to IFNULL(nullif(parentcardid,''),cardid), so a match on one card
        // returns all MyContacts rows under the same parent. The mutual-friend count is looked up
        // by number when there is no parent id and by parentcardid otherwise. The flag columns are
        // compared as the strings 'true' and 'false'.
        String sqlIfParentNULL = "SELECT rowid AS rowid, * ,(CASE WHEN  ifNULL(m.parentcardid,'') = '' THEN ( SELECT commonfrinedsCount FROM mutualFriendCount WHERE number =m.number ) ELSE( SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid =m.parentcardid )  END) AS commonfrinedsCount FROM MyContacts as m\n" +
                "WHERE IFNULL(nullif(parentcardid,''),cardid) IN\n" +
                "    ( SELECT IFNULL(nullif(parentcardid,''),cardid)\n" +
                "     FROM ftsCardDialer\n" +
                " WHERE ftsCardDialer MATCH ?\n" +
                "           UNION ALL\n" +
                "           SELECT IFNULL(nullif(parentcardid, ''), cardid) \n" +
                "             FROM ftsCardDialer\n" +
                "            WHERE ftsCardDialer.number LIKE ?)  AND m.isBlocked = 0 AND m.ismycontact = 'true' AND  m.ismycard = 'false' ORDER BY name;";

        return MyApplication.getDatabase().db.rawQuery(sqlIfParentNULL,
                new String[] { "fullname:" + name + "* OR middlename:" + name + "*", "%" + name + "%" });
    }
    public void rebuildIndex() {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("SELECT cardid FROM card", null);
        if(cursor != null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                do {
                    String cardid = cursor.getString(0);

                    // Each card is reindexed on its own, so the table stays consistent per card
                    // even if the loop stops partway.
                    indexCard(cardid);
                } while (cursor.moveToNext());
            }
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The delete comes first, so calling this again for the same card replaces its rows instead of
     * adding duplicates.
     */
    public void indexCard(String cardId) {
        MyApplication.getDatabase().db.delete("ftsCardDialer", "cardid=?",
                new String[] { cardId });
        // parentcardid falls back to the nativeCard row when the card has none. number joins the
        // card's numbers (only shared ones when visibility is 'false'), its landline and its fax
        // with spaces, and each missing part becomes an empty string.
        String cardSql = "" +
                " SELECT (CASE WHEN ifNULL( new.parentcardid, '') = '' THEN (\n" +
                "                       select parentcardid from nativeCard where nativecardid = new.cardid                     )                 ELSE (                         new.parentcardid                     )                 END) AS  parentcardid, cardid, name , middlename , lastname , name || ' ' ||  lastname  as fullname , (IFNULL((case when (new.visibility = 'false') then\n" +
                "(SELECT group_concat(number,' ')  from numbers join cardShared as sc on cardid = sc.sharedcardid where new.cardid=cardid)\n" +
                "else\n" +
                "(SELECT group_concat(number,' ')  from numbers where new.cardid=cardid)\n" +
                "end),'') || ' ' || IFNULL(landlineNumber,'') || ' ' || IFNULL(faxnumber,''))as number  from card as new WHERE new.cardid=?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(cardSql, new String[] { String.valueOf(cardId) });
        if(cursor != null && cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                do {
                    String insertSql = "INSERT INTO ftsCardDialer(parentcardid , cardid , name  , middlename  , lastname , fullname  , number) "
                            + "VALUES (? , ? , ? , ? , ? , ? , ?)";

                    // Only the name columns go through toDialPad. The number column is stored as
                    // read, which is why searchContacts matches it with LIKE.
                    MyApplication.getDatabase().db.execSQL(insertSql, new Object[] {
                            cursor.getString(cursor.getColumnIndex("parentcardid")),
                            String.valueOf(cursor.getString(cursor.getColumnIndex("cardid"))),
                            toDialPad(cursor.getString(cursor.getColumnIndex("name"))),
                            toDialPad(cursor.getString(cursor.getColumnIndex("middlename"))),
                            toDialPad(cursor.getString(cursor.getColumnIndex("lastname"))),
                            toDialPad(cursor.getString(cursor.getColumnIndex("fullname"))),
                            cursor.getString(cursor.getColumnIndex("number")) });
                } while (cursor.moveToNext());
            }
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // Maps letters to their keypad digits and appends a copy without whitespace
    private String toDialPad(String input)
    {
        // A null name stays null, so the FTS column gets null rather than the text "null".
        if (input == null) return null;
        // Lowercasing first lets one set of patterns cover both cases. All 26 letters are mapped
        // before the last pattern runs, so that pattern turns any leftover character, such as '.'
        // or an accented letter, into "1". Example: "Ann-Marie" becomes "266 62743" once the
        // hyphen is turned into a space.
        String res = input.toLowerCase().replaceAll("[abc]", "2")
                .replaceAll("[def]", "3").replaceAll("[ghi]", "4")
                .replaceAll("[jkl]", "5").replaceAll("[mno]", "6")
                .replaceAll("[pqrs]", "7").replaceAll("[tuv]", "8")
                .replaceAll("[wxyz]", "9").replaceAll("[-]"," ").replaceAll("[*]","")
                .replaceAll("[^a-z0-9\\s-]", "1");
        // The space-free copy lets a run of digits typed across word breaks still match as one
        // prefix. "266 62743" is returned as "266 62743 26662743".
        return res +" "+ res.replaceAll("\\s","");
    }
}
