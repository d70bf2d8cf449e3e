/*
 * Maps cards stored in a local SQLite database to ContactDetails and ItemState objects, answers
 * sharing, visibility and verification questions about a card id, and keeps a queue of favourite
 * and follow changes made offline. Most readers pick a table family (card, tempCard or employee,
 * with matching numbers, address, email and social tables) from a screen type string, bind the id
 * as a parameter and close their cursor before returning, while the get...Cursor methods hand an
 * open cursor to the caller. buildCard is the hub of list loading: for each row it runs further
 * queries here and in FavouriteStore and FollowingDao. updateFavouriteOrFollow changes the live
 * favourite or following state at once and records the net pending change in favFollowOffline,
 * which the map getters read back and the clear methods delete.
 */
package com.lorraren.carddetails;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.pojo.CardRequest;
import com.lorraren.pojo.ContactDetails;
import com.lorraren.pojo.Following;
import com.lorraren.pojo.ItemState;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads, writes and the offline favourite and follow queue all go through the one handle db.
 */
public class CardDao {


    /**
     * Lazily created shared instance; it holds no state of its own, so every caller works against
     * the same database handle through it.
     */
    private static CardDao instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CardDao getInstance() {
        if (instance == null) {
            instance = new CardDao();
        }
        return instance;
    }


    /**
     * Builds one ContactDetails from the current cursor row without moving the cursor. The
     * ContactDetails setters are reused for other columns, so the getter names do not match the
     * data: getCompanyName returns the card id, getFax the card type, getEmail the first name,
     * getFullName the shared flag, and so on. Several values are "true" or "false" strings
     * computed by extra queries, so each call costs several more database reads.
     */
    private ContactDetails buildCard(Cursor cursor) {

        ContactDetails details = new ContactDetails();

        // The card id is kept in the companyName slot, and the lookups below read it back through
        // getCompanyName.
        details.setCompanyName(cursor.getString(cursor.getColumnIndex("cardid")));
        details.setFax(cursor.getString(cursor.getColumnIndex("cardtype")));

        // Prefixing with "" turns a SQL NULL column into the text "null" rather than a Java null,
        // so these fields are never null but can hold that word.
        details.setState("" + cursor.getString(cursor.getColumnIndex("pictureurl")));

        details.setEmail("" + cursor.getString(cursor.getColumnIndex("name")));
        details.setPhone("" + cursor.getString(cursor.getColumnIndex("middlename")));
        details.setMobile("" + cursor.getString(cursor.getColumnIndex("lastname")));
        details.setCountry("" + cursor.getString(cursor.getColumnIndex("lorraren")));
        details.setAddress("" + cursor.getString(cursor.getColumnIndex("companyname")));
        details.setTag("" + cursor.getString(cursor.getColumnIndex("backgroundpicture")));
        details.setTitle("" + cursor.getString(cursor.getColumnIndex("salutation")));
        details.setWebsite("" + cursor.getString(cursor.getColumnIndex("visibility")));
        details.setCity("" + cursor.getString(cursor.getColumnIndex("designation")));
        details.setNotes("" + cursor.getString(cursor.getColumnIndex("isdisplayjunk")));
        // Hashtags alone are normalised: a null or empty column becomes "", so the source field
        // never holds the text "null".
        details.setSource(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("hashtags"))) ? "" : cursor.getString(cursor.getColumnIndex("hashtags")));
        // The fullName slot carries "true" or "false" from isCardShared, meaning a cardShared row
        // points at this card.
        details.setFullName("" + isCardShared(cursor.getString(cursor.getColumnIndex("cardid"))));

        // Only a verified primary number is used; getPrimaryNumber returns "" when there is none,
        // and the native-name lookup is then skipped so firstName becomes "".
        String lorraRen = getPrimaryNumber(details.getCompanyName());
        details.setFirstName("" + (!TextUtils.isEmpty(lorraRen) ? lookupNativeName(lorraRen) : "")); // native name of the primary number

        // The salutation slot becomes "true" when at least one cardShareRequest row names this
        // card as requested, otherwise "false"; the cursor is only tested for a first row, not
        // counted.
        Cursor cardRequestCursor = getShareRequestCursor(details.getCompanyName());

        if (cardRequestCursor != null && cardRequestCursor.moveToFirst()) {
            details.setSalutation("true");
        } else {
            details.setSalutation("false");
        }

        // This cursor is opened here and not returned, so it must be closed here whichever branch
        // was taken.
        if (cardRequestCursor != null && !cardRequestCursor.isClosed()) {
            cardRequestCursor.close();
        }

        // lastName and middleName carry the favourite and following flags as "true"/"false" text
        // built from the boolean results.
        details.setLastName("" + FavouriteStore.getInstance().isFavourite(details.getCompanyName()));
        details.setMiddleName("" + FollowingDao.getInstance().isFollowing(details.getCompanyName()));
        // zipCode holds whether the card's parent has any card marked ismycontact, read from
        // parentcardid rather than the card id.
        details.setZipCode("" + hasMyContact(cursor.getString(cursor.getColumnIndex("parentcardid"))));
        details.setDepartment(cursor.getString(cursor.getColumnIndex("isdefault")));

        return details;
    }

    /**
     * Loads every card belonging to one parent for a screen type. The type picks the table: the
     * search, notification, request, who-has-my-card and preview types read tempCard,
     * "EmpolyeeDirectory" reads employee, anything else reads card. type must be non-null, because
     * switching on a null String throws NullPointerException. For example type "WhoHasMyCard" with
     * parent P returns tempCard rows whose parentcardid is P plus those whose cardid is listed as
     * a nativecardid under P in nativecard.
     */
    ArrayList<ContactDetails> loadCards(String parentCardId, String type) {

        String contactType = "card";

        switch (type) {
            case "Search":
            case "EmpolyeeSearch":

            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempCard";
                break;
            case "EmpolyeeDirectory":
                contactType = "employee";
                break;
            default:
                contactType = "card";
                break;
        }

        ArrayList<ContactDetails> cardArrayList = new ArrayList<>();

        // The default query also pulls in native cards linked to the parent through nativecard,
        // which carry their own cardid and are matched by that id.
        String query = "select * from " + contactType + " where (cardid in (select nativecardid from nativecard where parentcardid = ?) OR parentcardid = ?)";
        String[] args = new String[]{String.valueOf(parentCardId), String.valueOf(parentCardId)};

        // "MyCards" falls to the default table card and then drops the nativecard branch, so only
        // rows owned directly by the parent are returned; it needs one bound argument instead of
        // two.
        if (type.equalsIgnoreCase("MyCards")) {
            query = "SELECT * FROM " + contactType + " where parentcardid = ?";
            args = new String[]{String.valueOf(parentCardId)};
        }

        Cursor cardsCursor = MyApplication.getDatabase().db.rawQuery(query, args);

        // An empty result leaves moveToFirst false and returns an empty list, never null.
        if (cardsCursor != null && cardsCursor.moveToFirst()) {
            do {
                cardArrayList.add(buildCard(cardsCursor));
            } while (cardsCursor.moveToNext());
        }

        if (cardsCursor != null && !cardsCursor.isClosed()) {
            cardsCursor.close();
        }

        return cardArrayList;
    }

    /**
     * Returns true when a card row with this id has cardtype 'nativecard'; a missing id gives
     * false.
     */
    public boolean isNativeCard(String cardId) {

        String query = "SELECT rowid FROM card WHERE cardid = ?  AND cardtype ='nativecard'";

        Cursor cardsCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (cardsCursor != null && cardsCursor.getCount() > 0) {
            cardsCursor.close();
            return true;
        }

        if (cardsCursor != null) {
            cardsCursor.close();
        }

        return false;
    }

    /**
     * Same row mapping as loadCards but always from the card table and keyed by card id; usually
     * one element, empty when the id is unknown.
     */
    ArrayList<ContactDetails> getCardsById(String cardId) {

        String contactType = "card";

        ArrayList<ContactDetails> cardArrayList = new ArrayList<>();

        String query = "SELECT * FROM " + contactType + " where cardid = ?";

        Cursor cardsCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (cardsCursor != null && cardsCursor.moveToFirst()) {
            do {
                cardArrayList.add(buildCard(cardsCursor));
            } while (cardsCursor.moveToNext());
        }

        if (cardsCursor != null && !cardsCursor.isClosed()) {
            cardsCursor.close();
        }

        return cardArrayList;
    }

    /**
     * Returns the open cursor of cardShared rows pointing at this card; the caller must close it.
     */
    public Cursor getSharedCardCursor(String cardId) {

        String query = "SELECT * FROM cardShared WHERE sharedcardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
    }

    /**
     * Counts cardShared rows for the card; any count above zero means shared. A cursor with no row
     * leaves the result false.
     */
    public boolean isCardShared(String cardId) {

        String query = "SELECT count(*) FROM cardShared WHERE sharedcardid = ?";

        Cursor cardCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        boolean isShared = false;

        if (cardCursor != null && cardCursor.moveToFirst()) {

            if (cardCursor.getInt(0) > 0) {
                isShared = true;
            }
            cardCursor.close();
        }

        return isShared;
    }

    /**
     * A card counts as visible when its card row exists and either its visibility column is the
     * text 'true' or a cardShared row points at it. The id is bound three times, once for each
     * placeholder.
     */
    public boolean isCardVisible(String cardId) {
        boolean result = false;
        String query = "select count(cardid) from card where cardid = ? and (visibility = 'true' or ? in (select sharedcardid from cardshared where sharedcardid = ?))";
        Cursor cardCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId), String.valueOf(cardId), String.valueOf(cardId)});
        if (cardCursor != null && cardCursor.moveToFirst()) {

            if (cardCursor.getInt(0) > 0) {
                result = true;
            }

            cardCursor.close();
        }

        return result;
    }

    /**
     * Returns the card's first verified number, but only when the card may be shown: it is shared,
     * or its card row has visibility 'true', or its first verified number also appears as a
     * nativeNumber in cardInvite. Returns "" when no number passes.
     */
    String getVerifiedNumber(String cardId) {

        String number = "";

        // The third condition repeats the verified-number lookup in a subquery and counts matching
        // cardInvite rows; the outer "= 1" compares the ORed result as a whole, and each of the
        // four placeholders is bound to the same card id.
        String query = "select number from numbers where cardid=? and isverified='true' and  (\n" +
                "\n" +
                "(select ? in (select sharedcardid from cardShared) = 1) = 1 \n" +
                "or (select ? in (select cardid from card where case when  visibility = 'true' then 1  else 0 end ) = 1) \n" +
                "or ((select count(nativeNumber) from cardInvite where nativeNumber=\n" +
                "(select number from numbers where cardid=? and isverified='true' limit 1 )\n" +
                ")>=1)\n" +
                "\n" +
                "= 1) limit 1";
        Cursor numberCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId), String.valueOf(cardId), String.valueOf(cardId), String.valueOf(cardId)});

        // The early return and the check below both close the cursor, so it is released on every
        // path.
        if (numberCursor != null && numberCursor.moveToFirst()) {
            number = numberCursor.getString(0);
            numberCursor.close();
            return number;
        }

        if (numberCursor != null && !numberCursor.isClosed()) {
            numberCursor.close();
        }

        return number;
    }

    /**
     * Uses SQL exists, which always yields one row holding 0 or 1, so the cursor check only guards
     * against a missing cursor; the parent id is matched against parentcardid.
     */
    public boolean hasMyContact(String parentCardId) {

        String query = "select exists(SELECT 1  FROM card WHERE parentcardid =  ? AND ismycontact = 'true' )";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});

        boolean exists = false;

        if (cursor != null && cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return exists;

    }

    /**
     * Returns the stored last-update value of the card, or null when there is no card row, unlike
     * the other single-value getters, which return "".
     */
    public String getLastUpdateDate(String cardId) {
        String query = "SELECT cardLastUpdateDate FROM card WHERE cardid =  ?";

        Cursor numberCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (numberCursor != null && numberCursor.moveToFirst()) {
            String date = numberCursor.getString(0);
            numberCursor.close();
            return date;
        }

        if (numberCursor != null && !numberCursor.isClosed()) {
            numberCursor.close();
        }

        return null;

    }

    /**
     * Verified primary number of the card, limited to one row; returns "" rather than null when
     * there is none, which buildCard relies on with TextUtils.isEmpty.
     */
    String getPrimaryNumber(String cardId) {

        String number = "";

        String query = "select number from numbers where cardid=? and isverified='true' and isprimary = 'true' limit 1";
        Cursor numberCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (numberCursor != null && numberCursor.moveToFirst()) {
            number = numberCursor.getString(0);
            numberCursor.close();
            return number;
        }

        if (numberCursor != null && !numberCursor.isClosed()) {
            numberCursor.close();
        }

        return number;
    }

    /**
     * Resolves a display name for a phone number in two steps: first the nativeName stored with a
     * matching cardInvite row, and only if none exists the name of the card owning that number in
     * numbers with an empty parentcardid. Either hit is passed through AppUtils.toTitleCase; when
     * both miss the result is "".
     */
    private String lookupNativeName(String number) {

        String name = "";

        String query = "SELECT nativeName FROM cardInvite where nativeNumber = ? limit 1";
        Cursor nameCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(number)});
        if (nameCursor != null && nameCursor.moveToFirst()) {
            // "" + getString turns a NULL nativeName into the text "null" before title-casing.
            name = "" + nameCursor.getString(0);
            name = AppUtils.toTitleCase(name);
            nameCursor.close();
            return name;
        }

        // The first cursor must be closed before the variable is reused for the fallback query.
        if (nameCursor != null && !nameCursor.isClosed()) {
            nameCursor.close();
        }

        // The fallback only considers number rows whose parentcardid is the empty string; the
        // inner limit 1 picks one card when several share the number.
        query = "select name from card where cardid =  (select cardid from numbers where number = ? and parentcardid = '' limit 1)";
        nameCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(number)});
        if (nameCursor != null && nameCursor.moveToFirst()) {
            name = "" + nameCursor.getString(0);
            name = AppUtils.toTitleCase(name);
            nameCursor.close();
            return name;
        }

        if (nameCursor != null && !nameCursor.isClosed()) {
            nameCursor.close();
        }
        return name;
    }

    /**
     * Returns an open cursor on the card row from the table picked by the same type rules as
     * loadCards; the caller must close it and map its columns itself.
     */
    public Cursor getCardCursor(String cardId, String type) {

        String contactType = "card";

        String query = "";
        switch (type) {
            case "Search":
            case "EmpolyeeSearch":

            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempCard";
                break;
            case "EmpolyeeDirectory":
                contactType = "employee";
                break;
            default:
                contactType = "card";
                break;

        }

        query = "SELECT * FROM " + contactType + " where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Returns an open cursor of the card's numbers from numbers, tempNumbers or employeeNumbers.
     * There is no default branch, so any type not listed keeps the numbers table.
     */
    public Cursor getNumbersCursor(String cardId, String type) {
        String contactType = "numbers";

        switch (type) {
            case "Search":
            case "EmpolyeeSearch":

            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempNumbers";
                break;
            case "EmpolyeeDirectory":
                contactType = "employeeNumbers";
                break;


        }
        String query = "";

        // GROUP BY number keeps one row per distinct number. The CASE ranks the numbertyoe column
        // after lowercasing, e.g. 'Mobile' gives 2 and 'Work' gives 10, so mobile sorts before
        // work; 'work fax' (12) sorts before 'mobile (work)' (13). Types not listed give NULL,
        // which SQLite sorts before all ranked values in ascending order.
        query = "SELECT * FROM " + contactType + " where cardid = ?" + " GROUP BY number" + " ORDER BY  " + " CASE " + " lower(numbertyoe) " + "   WHEN 'main' THEN 0 " + "    WHEN 'mobile' THEN 2 " + "    WHEN 'home' THEN 3 " + "    WHEN 'mobile number' THEN 5 " + "    WHEN 'mobile (home)' THEN 6 " + "    WHEN 'home fax' THEN 14 " + "    WHEN 'factory' THEN 7 " + "    WHEN 'work' THEN 10 " + "    WHEN 'mobile (work)' THEN 13 " + "    WHEN 'work fax' THEN 12 " + "    WHEN 'pager' THEN 17 " + "  END COLLATE NOCASE";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Open cursor of the card's address rows from address, tempAddress or employeeAddress by the
     * same type rules; unlisted types keep address. The caller closes it.
     */
    public Cursor getAddressCursor(String cardId, String type) {
        String contactType = "address";

        String query = "";

        switch (type) {
            case "Search":
            case "EmpolyeeSearch":

            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempAddress";
                break;
            case "EmpolyeeDirectory":
                contactType = "employeeAddress";
                break;

        }

        query = "SELECT * FROM " + contactType + " where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Open cursor of the card's emails, one row per distinct address, from email, tempEmail or
     * employeeEmail; unlisted types keep email.
     */
    public Cursor getEmailCursor(String cardId, String type) {
        String contactType = "email";

        String query = "";
        switch (type) {
            case "Search":
            case "EmpolyeeSearch":
            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempEmail";
                break;
            case "EmpolyeeDirectory":
                contactType = "employeeEmail";
                break;
        }

        // Ranks emailType after lowercasing: 'personal email' 0, 'personal' 1, 'work email' 2,
        // 'work' 3; any other type is NULL and sorts ahead of these.
        query = "SELECT * FROM " + contactType + " where cardid = ?" + " GROUP BY email ORDER BY  " + " CASE " + " lower(emailType) " + "   WHEN lower('personal email') THEN 0 " + "    WHEN 'personal' THEN 1 " + "    WHEN lower('work email') THEN 2 " + "    WHEN 'work' THEN 3 " + "  END COLLATE NOCASE";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Custom fields have a single table regardless of screen type; the caller closes the cursor.
     */
    public Cursor getCustomFieldsCursor(String cardId) {

        String query = "";

        query = "SELECT * FROM customFields where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Open cursor of social rows from social, tempSocial or employeeSocial, following the same
     * type mapping; the caller closes it.
     */
    public Cursor getSocialCursor(String cardId, String type) {
        String contactType = "social";

        String query = "";

        switch (type) {
            case "Search":
            case "EmpolyeeSearch":

            case "NotificationLive":
            case "NotificationRequest":
            case "PendingRequest":
            case "WhoHasMyCard":
            case "CardPreview":
                contactType = "tempSocial";
                break;
            case "EmpolyeeDirectory":
                contactType = "employeeSocial";
                break;
        }

        query = "SELECT * FROM " + contactType + " where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

    }

    /**
     * Private to buildCard, which only checks whether the cursor has a first row and then closes
     * it.
     */
    private Cursor getShareRequestCursor(String cardId) {

        String query = "SELECT * FROM cardShareRequest WHERE requestedcardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
    }

    /**
     * Counts rows holding this exact number whose cardid starts with 'Native'; SQLite LIKE matches
     * ASCII letters without regard to case, so 'native...' ids are counted too. Returns 0 when no
     * cursor comes back.
     */
    int countNativeNumber(String number) {

        String query = "SELECT count(*) from numbers where number = ? and cardid like 'Native%'";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(number)});

        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return 0;
    }

    /**
     * Open cursor of the office row from tempCompanyOffices; the caller closes it.
     */
    Cursor getCompanyOfficeCursor(String officeId) {

        String query = "SELECT * FROM tempCompanyOffices where officeid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(officeId)});
    }

    /**
     * Reads tempSocial directly, whatever the screen type; the caller closes the cursor.
     */
    Cursor getTempSocialCursor(String cardId) {

        String query = "SELECT * FROM tempSocial where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
    }

    /**
     * Reads tempAddress directly, whatever the screen type; the caller closes the cursor.
     */
    Cursor getTempAddressCursor(String cardId) {

        String query = "SELECT * FROM tempAddress where cardid = ?";

        return MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
    }

    /**
     * Returns the first email of the card only when the card is shared or has a card row with
     * visibility 'true', otherwise "". No ordering is applied, so with several emails the row
     * returned is whichever SQLite yields first.
     */
    String getVisibleEmail(String cardId) {

        String email = "";

        String query = "select email from email where cardid=? and ((select ? in (select sharedcardid from cardShared) = 1) = 1 or (select ? in (select cardid from card where visibility='true') = 1) = 1)";
        Cursor emailCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId), String.valueOf(cardId), String.valueOf(cardId)});

        if (emailCursor != null && emailCursor.moveToFirst()) {
            email = emailCursor.getString(0);
            emailCursor.close();
            return email;
        }

        if (emailCursor != null && !emailCursor.isClosed()) {
            emailCursor.close();
        }

        return email;
    }

    /**
     * Returns the first cardInvite nativeNumber that equals one of the card's numbers in numbers,
     * or "" when none match; the query text is written to the error log before it runs.
     */
    String getNativeNumber(String cardId) {

        String nativNumber = "";

        String query = "select nativeNumber from cardInvite where nativeNumber in  (select number from numbers where cardid =?)";

        Logger.logError("QueryNativePhone", "" + query);

        Cursor numberCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        if (numberCursor != null && numberCursor.moveToFirst()) {
            nativNumber = numberCursor.getString(0);
            numberCursor.close();
            return nativNumber;
        }

        if (numberCursor != null && !numberCursor.isClosed()) {
            numberCursor.close();

        }
        return nativNumber;
    }

    /**
     * Returns the lorraren column of the parent's card whose cardtype is 'personal', or null when
     * the parent has none; with several such rows only the first is read.
     */
    String getPersonalLorraRen(String parentCardId) {

        String query = "SELECT lorraren FROM card WHERE parentcardid =  ? AND cardtype = 'personal'";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});

        if (cursor != null && cursor.moveToFirst()) {
            String lorraRen = cursor.getString(0);
            cursor.close();
            return lorraRen;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return null;
    }

    /**
     * Makes one card the default. All cards flagged ismycard first lose the flag and only then is
     * the target set, so the order matters: running the steps the other way round would clear the
     * card just marked. Between the two statements no card is default.
     */
    public void setDefaultCard(String cardId) {

        String statement = "update card set isdefault='false' where ismycard='true'";
        SQLiteStatement sqLiteStatement = MyApplication.getDatabase().db.compileStatement(statement);
        sqLiteStatement.executeUpdateDelete();

        statement = "update card set isdefault='true' where cardid=?";

        sqLiteStatement = MyApplication.getDatabase().db.compileStatement(statement);
        // The id is bound as a string, so cardId must be non-null for bindString.
        sqLiteStatement.bindString(1, cardId);
        sqLiteStatement.executeUpdateDelete();

    }

    /**
     * Records a pending share request; buildCard marks a card's salutation "true" as long as a row
     * names it in requestedcardid.
     */
    public void insertShareRequest(CardRequest cardRequest) {
        ContentValues values = new ContentValues();
        values.put("parentcardid", cardRequest.getParentCardId());
        values.put("requestedcardid", cardRequest.getRequestedCardId());
        values.put("requestedcardparentcardid", cardRequest.getRequestedCardParentCardId());
        MyApplication.getDatabase().db.insert("cardShareRequest", null, values);
    }

    /**
     * Removes every request row for the requested card id, not just one.
     */
    void deleteShareRequest(String requestedCardId) {
        MyApplication.getDatabase().db.delete("cardShareRequest", "requestedcardid=?", new String[]{requestedCardId});
    }

    /**
     * Finds the notification for a requester parent and one of my cards; returns "" when there is
     * no match.
     */
    public String getNotificationId(String parentCardId, String mycardId) {

        String query = "select notificationid from notificationShow where requesterparentcarid = ? AND requestedmycardid = ?";

        Cursor notificationCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId), String.valueOf(mycardId)});

        if (notificationCursor != null && notificationCursor.moveToFirst()) {
            String notificationId = notificationCursor.getString(0);
            notificationCursor.close();
            return notificationId;
        }

        if (notificationCursor != null && !notificationCursor.isClosed()) {
            notificationCursor.close();
        }
        return "";
    }

    /**
     * Returns the parent id of a card, or "" when the card row does not exist.
     */
    public String getParentCardId(String cardId) {


        String query = "select parentcardid from card where cardid = ?";

        Cursor cardCursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (cardCursor != null && cardCursor.moveToFirst()) {

            String parentCardId = cardCursor.getString(cardCursor.getColumnIndex("parentcardid"));
            cardCursor.close();
            return parentCardId;
        }

        if (cardCursor != null && !cardCursor.isClosed()) {
            cardCursor.close();
        }

        return "";
    }

    /**
     * Cleans up after a shared parent is removed: its cardShared rows, then favourite and
     * following rows for its cards, then the favourite row of its native cards. cardIds is placed
     * straight into the IN clause, so getCardIdsIn must return a list already formatted for SQL.
     */
    public void deleteSharedCardData(String sharedCardParentId) {

        MyApplication.getDatabase().db.delete("cardShared", "sharedcardparentcardid=?", new String[]{String.valueOf(sharedCardParentId)});

        String cardIds = MyApplication.getDatabase().getCardIdsIn(sharedCardParentId);

        String nativecardIds = NativeCardStore.getInstance().getNativeCardIdByParentCardId(sharedCardParentId);

        MyApplication.getDatabase().db.delete("favourite", "cardid IN (" + cardIds + ")", null);
        MyApplication.getDatabase().db.delete("following", "followcardid IN (" + cardIds + ")", null);
        // The whole native id string is bound as one value, so this matches a favourite row whose
        // cardid equals that string.
        MyApplication.getDatabase().db.delete("favourite", "cardid IN (?)", new String[]{String.valueOf(nativecardIds)});

    }

    /**
     * Returns the parent's card marked isdefault 'true'; when none exists the parent id itself is
     * returned, so callers always get an id and can't tell the two cases apart.
     */
    public String getDefaultCardId(String parentId) {
        String query = "SELECT cardid FROM card WHERE parentcardid = ? AND isdefault = 'true'";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentId)});

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
                cursor.close();
                return cardId;
            } else {
                cursor.close();
                return parentId;
            }
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return parentId;
        }
    }

    /**
     * Collects every verified number from all cards of the parent, duplicates included; an empty
     * or missing result gives an empty list.
     */
    public ArrayList<String> getVerifiedNumbers(String parentCardId) {

        String query = "select number from numbers where isverified='true' and cardid in (select cardid from card where parentcardid = ?)";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});

        ArrayList<String> list = new ArrayList<>();


        // The counter loop walks exactly getCount rows after moveToFirst, so it ends at the last
        // row without checking moveToNext.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int i = 0;
            while (i < cursor.getCount()) {
                list.add(cursor.getString(0));
                ++i;
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;

    }

    /**
     * Searches verified numbers by substring: the number is wrapped in %, so "12345" also matches
     * a stored "+9112345". Returns the parentcardid of the first hit or null; the query text is
     * logged before it runs.
     */
    public String getCardIdByNumber(String number) {

        String query = "SELECT parentcardid FROM numbers WHERE isverified='true' AND number LIKE ?";

        Logger.logError("Q_getCardID", "" + query);
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{"%" + number + "%"});

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            String cardID = cursor.getString(cursor.getColumnIndex("parentcardid"));
            cursor.close();
            return cardID;
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;

    }

    /**
     * Joins first, middle and last name with single spaces, title-cases them and then replaces
     * double spaces with one, so an empty middle name gives "Ann Lee" from "ann", "" and "lee".
     * Returns "" when no row or no cursor.
     */
    public String getCardFullName(String cardId) {

        String query = "select * from card where cardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});

        if (cursor != null) {

            String full_name = "";

            if (cursor.moveToFirst()) {
                full_name = cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("middlename")) + " " + cursor.getString(cursor.getColumnIndex("lastname"));
                full_name = AppUtils.toTitleCase(full_name);
                full_name = full_name.replaceAll("  ", " ");
            }

            cursor.close();

            return full_name;

        } else {
            return "";
        }
    }

    /**
     * Returns email addresses of the parent's cards; the isverified filter is applied to the card
     * rows in the subquery, not to the email rows.
     */
    public ArrayList<String> getVerifiedEmails(String parentCardId) {

        ArrayList<String> list = new ArrayList<>();

        String query = "select * from email where cardid in (select cardid from card where parentcardid = ? and isverified='true')";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                while (i < cursor.getCount()) {
                    list.add(cursor.getString(cursor.getColumnIndex("email")));
                    cursor.moveToNext();
                    ++i;
                }
            }

            cursor.close();
            return list;
        } else {
            return list;
        }

    }

    /**
     * Writes the same picture URL to the card row and to the MyContacts row with that id, so both
     * stay in step.
     */
    public void updatePictureUrl(String pictureUrl, String cardId) {

        String statement = "update card set pictureurl=? where cardid=?";
        MyApplication.getDatabase().db.execSQL(statement, new Object[]{String.valueOf(pictureUrl), String.valueOf(cardId)});

        statement = "update MyContacts set pictureurl=? where cardid=?";
        MyApplication.getDatabase().db.execSQL(statement, new Object[]{String.valueOf(pictureUrl), String.valueOf(cardId)});

    }

    /**
     * Applies a favourite (type 1) or follow (type 2) change locally and records it in
     * favFollowOffline; status 1 means add, any other value means remove. The queue keeps only the
     * net pending change per card: an existing opposite entry is deleted instead of adding a new
     * one. For example an unlike queued as isFavourite 0 followed by a like removes that row and
     * leaves nothing queued, while a like with no queued row inserts isFavourite 1. Other type
     * values do nothing.
     */
    public void updateFavouriteOrFollow(int type, String cardId, String parentCardId, int status) {

        if (type == 1) {
            //Favourite

            Cursor offlineCursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where cardid = ? and isFavourite<>''", new String[]{String.valueOf(cardId)});

            // With a parent id the parent's favourite flag is recomputed from its remaining
            // favourite cards, and the queued row keeps the parent id so getFavouriteOfflineMap
            // picks it up.
            if (!TextUtils.isEmpty(parentCardId)) {

                if (status == 1) {

                    //Like
                    FavouriteStore.getInstance().addFavourite(cardId);

                    if (FavouriteStore.getInstance().countFavouriteCardsByParent(parentCardId) > 0) {
                        FavouriteStore.getInstance().setFavouriteByParent(parentCardId, "1");
                    } else {
                        FavouriteStore.getInstance().setFavouriteByParent(parentCardId, "0");
                    }

                    // Only the first queued row is inspected; if it already holds 1 the like is
                    // left as queued and nothing is inserted.
                    if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                        offlineCursor.moveToFirst();
                        if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFavourite")) == 0) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFavourite=?", new String[]{cardId, "0"});
                        }

                    } else {

                        ContentValues values = new ContentValues();
                        values.put("parentcardid", parentCardId);
                        values.put("cardid", cardId);
                        values.put("isFavourite", 1);
                        values.put("isFollowing", "");

                        MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                    }

                } else {

                    //Unlike
                    FavouriteStore.getInstance().removeFavourite(cardId);

                    if (FavouriteStore.getInstance().countFavouriteCardsByParent(parentCardId) > 0) {
                        FavouriteStore.getInstance().setFavouriteByParent(parentCardId, "1");
                    } else {
                        FavouriteStore.getInstance().setFavouriteByParent(parentCardId, "0");
                    }

                    if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                        offlineCursor.moveToFirst();
                        if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFavourite")) == 1) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFavourite=?", new String[]{cardId, "1"});
                        }

                    } else {

                        ContentValues values = new ContentValues();
                        values.put("parentcardid", parentCardId);
                        values.put("cardid", cardId);
                        values.put("isFavourite", 0);
                        values.put("isFollowing", "");

                        MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                    }

                }

            } else {

                // Without a parent id the card is treated through FavouriteStore's native-parent
                // lookup, and the queued row gets an empty parentcardid, which is what
                // getOfflineMapByFavourite selects.
                if (status == 1) {

                    //Like
                    FavouriteStore.getInstance().addFavourite(cardId);

                    int favCount = FavouriteStore.getInstance().countFavouritesByNativeParent(cardId);

                    String id = FavouriteStore.getInstance().getParentCardId(cardId);
                    // When the card has a parent in FavouriteStore that parent's flag is raised if
                    // any favourites remain; otherwise the card's own flag is set. This branch
                    // only ever sets "1", the unlike branch only "0".
                    if (!TextUtils.isEmpty(id)) {
                        if (favCount > 0) {
                            FavouriteStore.getInstance().setFavouriteByParent(id, "1");
                        }
                    } else {
                        if (FavouriteStore.getInstance().countFavouriteByCardId(cardId) > 0) {
                            FavouriteStore.getInstance().setFavouriteByCardId(cardId, "1");
                        }
                    }

                    if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                        offlineCursor.moveToFirst();
                        if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFavourite")) == 0) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFavourite=?", new String[]{cardId, "0"});
                        }

                    } else {

                        ContentValues values = new ContentValues();
                        values.put("parentcardid", "");
                        values.put("cardid", cardId);
                        values.put("isFavourite", 1);
                        values.put("isFollowing", "");

                        MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                    }

                } else {

                    //Unlike
                    FavouriteStore.getInstance().removeFavourite(cardId);

                    int favCount = FavouriteStore.getInstance().countFavouritesByNativeParent(cardId);

                    String id = FavouriteStore.getInstance().getParentCardId(cardId);
                    if (!TextUtils.isEmpty(id)) {
                        if (favCount <= 0) {
                            FavouriteStore.getInstance().setFavouriteByParent(id, "0");
                        }
                    } else {
                        if (FavouriteStore.getInstance().countFavouriteByCardId(cardId) <= 0) {
                            FavouriteStore.getInstance().setFavouriteByCardId(cardId, "0");
                        }
                    }

                    if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                        offlineCursor.moveToFirst();
                        if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFavourite")) == 1) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFavourite=?", new String[]{cardId, "1"});
                        }

                    } else {

                        ContentValues values = new ContentValues();
                        values.put("parentcardid", "");
                        values.put("cardid", cardId);
                        values.put("isFavourite", 0);
                        values.put("isFollowing", "");

                        MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                    }

                }

            }

            // The queue cursor was opened before branching and is read inside it, so it is closed
            // only after all branches finish.
            if (offlineCursor != null) {
                offlineCursor.close();
            }

        } else if (type == 2) {
            //Follow

            Cursor offlineCursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where cardid = ? and isFollowing<>''", new String[]{String.valueOf(cardId)});

            if (status == 1) {

                // The local following row is written with an empty cardId and the followed card in
                // followCardId.
                Following following = new Following();
                following.setCardId("");
                following.setFollowCardId(cardId);
                FollowingDao.getInstance().insertFollowing(following);

                // Same net-change rule as for favourites, on the isFollowing column; the parent id
                // is stored as passed, possibly empty.
                if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                    offlineCursor.moveToFirst();
                    if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFollowing")) == 0) {
                        MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFollowing=?", new String[]{cardId, "0"});
                    }

                } else {

                    ContentValues values = new ContentValues();
                    values.put("parentcardid", parentCardId);
                    values.put("cardid", cardId);
                    values.put("isFavourite", "");
                    values.put("isFollowing", 1);

                    MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                }

            } else {

                FollowingDao.getInstance().removeFollowing(cardId);

                if (offlineCursor != null && offlineCursor.getCount() >= 1) {

                    offlineCursor.moveToFirst();
                    if (offlineCursor.getInt(offlineCursor.getColumnIndex("isFollowing")) == 1) {
                        MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and isFollowing=?", new String[]{cardId, "1"});
                    }

                } else {

                    ContentValues values = new ContentValues();
                    values.put("parentcardid", parentCardId);
                    values.put("cardid", cardId);
                    values.put("isFavourite", "");
                    values.put("isFollowing", 0);

                    MyApplication.getDatabase().db.insert("favFollowOffline", null, values);
                }

            }

            if (offlineCursor != null) {
                offlineCursor.close();
            }

        }

    }

    /**
     * The argument is matched against parentcardid: returns the ids of that parent's cards that
     * have a favourite row.
     */
    public ArrayList<String> getFavouriteCardIds(String cardId) {

        String query = "select cardid from favourite where cardid in(select cardid from card where parentcardid = ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        ArrayList<String> list = new ArrayList<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        list.add(cursor.getString(0));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return list;

        } else {

            return list;

        }
    }

    /**
     * Ids of every native card registered under the parent in nativeCard; empty list when none.
     */
    public ArrayList<String> getNativeCardIds(String parentCardId) {

        String query = "select nativecardid from nativeCard where parentcardid = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(parentCardId)});
        ArrayList<String> list = new ArrayList<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        list.add(cursor.getString(0));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return list;

        } else {

            return list;

        }
    }

    /**
     * The argument is a parent id: returns that parent's card ids that appear as followcardid in
     * following.
     */
    public ArrayList<String> getFollowingCardIds(String cardId) {

        String query = "select followcardid from following where followcardid in(select cardid from card where parentcardid = ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(cardId)});
        ArrayList<String> list = new ArrayList<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        list.add(cursor.getString(0));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return list;

        } else {

            return list;

        }
    }

    /**
     * Maps card id to "state#parent" for favourite changes queued with a parent, e.g. "1#P7" for a
     * queued like under parent P7. A later row with the same card id overwrites the earlier one in
     * the map.
     */
    public HashMap<String, String> getFavouriteOfflineMap() {

        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where isFavourite<>'' and parentcardid<>''", null);
        HashMap<String, String> map = new HashMap<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        map.put(cursor.getString(cursor.getColumnIndex("cardid")), cursor.getString(cursor.getColumnIndex("isFavourite")) + "#" + cursor.getString(cursor.getColumnIndex("parentcardid")));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return map;

        } else {

            return map;

        }

    }

    /**
     * Deletes every queued favourite change, including those with an empty parentcardid that
     * getFavouriteOfflineMap does not return.
     */
    public void clearFavouriteOffline() {
        MyApplication.getDatabase().db.delete("favFollowOffline", "isFavourite<>''", new String[]{});
    }

    /**
     * Maps card id to "state#parent" for all queued follow changes, with or without a parent id.
     */
    public HashMap<String, String> getFollowingOfflineMap() {

        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where isFollowing<>''", null);
        HashMap<String, String> map = new HashMap<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        map.put(cursor.getString(cursor.getColumnIndex("cardid")), cursor.getString(cursor.getColumnIndex("isFollowing")) + "#" + cursor.getString(cursor.getColumnIndex("parentcardid")));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return map;

        } else {

            return map;

        }

    }

    /**
     * Deletes every queued follow change; rows that hold only a favourite change are kept.
     */
    public void clearFollowingOffline() {
        MyApplication.getDatabase().db.delete("favFollowOffline", "isFollowing<>''", new String[]{});
    }

    /**
     * Returns queued favourite changes without a parent, likes or unlikes as chosen. Values come
     * from the isFollowing column, which is "" for rows queued by updateFavouriteOrFollow type 1.
     */
    public HashMap<String, String> getOfflineMapByFavourite(boolean like) {

        Cursor cursor;
        if (like) {
            cursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where isFavourite='1' and parentcardid=''", null);
        } else {
            cursor = MyApplication.getDatabase().db.rawQuery("select * from favFollowOffline where isFavourite='0' and parentcardid=''", null);
        }
        HashMap<String, String> map = new HashMap<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int i = 0;
                    while (i < cursor.getCount()) {
                        map.put(cursor.getString(cursor.getColumnIndex("cardid")), cursor.getString(cursor.getColumnIndex("isFollowing")));
                        ++i;
                        cursor.moveToNext();
                    }
                }

            }

            cursor.close();

            return map;

        } else {

            return map;

        }

    }

    /**
     * Deletes only the parentless favourite changes of the chosen kind, the same rows
     * getOfflineMapByFavourite returns.
     */
    public void clearOfflineFavourite(boolean like) {
        if (like) {
            MyApplication.getDatabase().db.delete("favFollowOffline", "isFavourite='1' and parentcardid=''", new String[]{});
        } else {
            MyApplication.getDatabase().db.delete("favFollowOffline", "isFavourite='0' and parentcardid=''", new String[]{});
        }
    }

    /**
     * Turns portfolio rows, or tempPortfolio rows when called from a card preview, into ItemState
     * objects ordered by type. Each item is selected, carries the name as detail, the picture URL
     * as title, the type as subtitle and the token as note, and is active only for type ".pdf",
     * compared without case.
     */
    public ArrayList<ItemState> getPortfolio(String cardId, boolean fromCardPreview) {
        String tablename = "portfolio";
        if (fromCardPreview) {
            tablename = "tempPortfolio";
        }

        Cursor cur = MyApplication.getDatabase().db.rawQuery("select * from " + tablename + " where cardid=? " + "ORDER BY type ASC", new String[]{String.valueOf(cardId)});

        ArrayList<ItemState> list = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                int n = 0;
                while (n < cur.getCount()) {
                    String title = cur.getString(cur.getColumnIndex("name"));
                    ItemState state = new ItemState();
                    state.setSelected(true);
                    state.setDetail(title);
                    state.setTitle(cur.getString(cur.getColumnIndex("pictureurl")));
                    state.setSubtitle(cur.getString(cur.getColumnIndex("type")));
                    state.setActive(cur.getString(cur.getColumnIndex("type")).equalsIgnoreCase(".pdf"));
                    state.setNote(cur.getString(cur.getColumnIndex("token")));
                    list.add(state);
                    ++n;
                    cur.moveToNext();
                }
            }
        } catch (Exception ex) {
            //ignore
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Returns the card's email and its isverified text as a two-element array, or null when the
     * card has no email. Sorting isverified descending as text puts 'true' ahead of 'false', so a
     * verified address is preferred.
     */
    public String[] getEmailAndVerified(String cardId) {
        String sql = "select email,isverified from email where cardid=? order by isverified desc";

        String[] details = new String[2];

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(cardId)});

        if (cursor != null && cursor.moveToFirst()) {

            details[0] = cursor.getString(0);

            details[1] = cursor.getString(1);

            cursor.close();
            return details;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return null;
    }
}
