/*
 * Stages search results in temporary tables of the app's SQLite database, reached through
 * MyApplication.getDatabase().db, and keeps a short history of search tags. insertCard writes one
 * tempCard row and then passes the card's emails, numbers, addresses, social links and portfolio
 * to helpers that key each child row by the card id. insertCompanyOffice writes a
 * tempCompanyOffices row and sends its social links and addresses to the same helpers, keyed by
 * the office id. Email and number rows are updated in place when a row with the same card id and
 * value already exists. Address and social rows are always appended, and portfolio rows are
 * replaced for each card. clearTempTables empties only the office, social and address tables.
 */
package com.lorraren.searchsharkid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.MyApplication;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ShareTarget;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.CompanyData;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-call state, so every caller shares the same database handle and the same temp
 * tables.
 */
public class SearchCardStore {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static SearchCardStore sCardStore;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SearchCardStore getInstance() {

        if (sCardStore == null)
            sCardStore = new SearchCardStore();

        return sCardStore;
    }

    /**
     * Writes one office row and then its child rows; the office row is inserted first, before
     * insertSocialLinks and insertAddresses are called.
     */
    public void insertCompanyOffice(CompanyData.OfficeInfo office, final String shareId) {

        SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("INSERT INTO tempCompanyOffices (officeName, language, pictureurl, isheadoffice,parentofficeid,parentcompanyid,webofficeid,webparentcompanyid,webcompanyid,email,faxnumber,landlineNumber,companyname,emergencyNumber,mobilenumber,totalemployee,officeid,companyid,hashtags,lorraren) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // bindString does not accept null, so each text column falls back to "" when the getter
        // returns null or an empty string; missing and empty values are stored the same way.
        insertStmt.bindString(1, !TextUtils.isEmpty(office.getOfficeName()) ? office.getOfficeName() : "");
        insertStmt.bindString(2, !TextUtils.isEmpty(office.getLanguage()) ? office.getLanguage() : "");
        insertStmt.bindString(3, !TextUtils.isEmpty(office.getPictureUrl()) ? office.getPictureUrl() : "");
        // isHeadOffice returns a nullable Boolean; null is stored as "false", so the column only
        // ever holds the text "true" or "false".
        if (office.isHeadOffice() != null)
            insertStmt.bindString(4, office.isHeadOffice() ? "true" : "false");
        else
            insertStmt.bindString(4, "false");
        insertStmt.bindString(5, !TextUtils.isEmpty(office.getParentOfficeId()) ? office.getParentOfficeId() : "");
        insertStmt.bindString(6, !TextUtils.isEmpty(office.getParentCompanyId()) ? office.getParentCompanyId() : "");


        insertStmt.bindString(7, !TextUtils.isEmpty(office.getWebOfficeId()) ? office.getWebOfficeId() : "");
        insertStmt.bindString(8, !TextUtils.isEmpty(office.getWebParentCompanyId()) ? office.getWebParentCompanyId() : "");
        insertStmt.bindString(9, !TextUtils.isEmpty(office.getWebCompanyId()) ? office.getWebCompanyId() : "");
        insertStmt.bindString(10, !TextUtils.isEmpty(office.getEmail()) ? office.getEmail() : "");

        insertStmt.bindString(11, !TextUtils.isEmpty(office.getFaxNumber()) ? office.getFaxNumber() : "");
        insertStmt.bindString(12, !TextUtils.isEmpty(office.getLandlineNumber()) ? office.getLandlineNumber() : "");
        insertStmt.bindString(13, !TextUtils.isEmpty(office.getCompanyName()) ? office.getCompanyName() : "");
        insertStmt.bindString(14, !TextUtils.isEmpty(office.getEmergencyNumber()) ? office.getEmergencyNumber() : "");

        insertStmt.bindString(15, !TextUtils.isEmpty(office.getMobileNumber()) ? office.getMobileNumber() : "");
        insertStmt.bindString(16, !TextUtils.isEmpty(office.getTotalEmployee()) ? office.getTotalEmployee() : "");
        insertStmt.bindString(17, !TextUtils.isEmpty(office.getOfficeId()) ? office.getOfficeId() : "");
        insertStmt.bindString(18, !TextUtils.isEmpty(office.getCompanyId()) ? office.getCompanyId() : "");

        // getHasTags must return a non-null list because size() is called on it directly.
        List<String> brandHashList = office.getHasTags();
        Log.e("BRAND HASH", "size : " + brandHashList.size());
        String hash = "";
        // Joins the tags with commas and no spaces, so ["a","b","c"] becomes "a,b,c", a single tag
        // is stored as it is, and an empty list leaves "".
        for (int i = 0; i < brandHashList.size(); i++) {
            if (i == 0)
                hash = brandHashList.get(i);
            else
                hash = hash + "," + brandHashList.get(i);
        }

        insertStmt.bindString(19, hash);
        // The share id goes into the lorraren column of the office row; an empty or null share id
        // is stored as "".
        insertStmt.bindString(20, TextUtils.isEmpty(shareId) ? "" : shareId);

        insertStmt.executeInsert();


        // The children are keyed by the office id, not the share id, so tempSocial and tempAddress
        // rows for offices carry an office id in their cardid column. Both lists must be non-null,
        // and empty lists skip the helper call.
        if (office.getSocialLinks().size() > 0)
            insertSocialLinks(office.getSocialLinks(), office.getOfficeId());

        if (office.getAddress().size() > 0)
            insertAddresses(office.getAddress(), office.getOfficeId());

    }

    /**
     * Deletes every row from the three tables without a WHERE clause; tempCard, tempEmail,
     * tempNumbers, tempPortfolio and the search history are left untouched here.
     */
    public void clearTempTables() {
        MyApplication.getDatabase().db.delete("tempCompanyOffices", null, null);
        MyApplication.getDatabase().db.delete("tempSocial", null, null);
        MyApplication.getDatabase().db.delete("tempAddress", null, null);
    }

    /**
     * Binds all 54 columns of tempCard in the same order as the column list in the SQL, so adding
     * a column means adding both a name and a matching placeholder and bind index.
     */
    public void insertCard(Card card) {

        SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into tempCard (parentcardid, cardid, salutation, name, middlename, lastname, cardtype, visibility, isCardShared, isnumbervisible, companyname, officeName, designation, department, emergencyNumber, emergencyName, pictureurl, birthdate, bloodGroup, skypeid, website, extension, skills, landlineNumber, lorraren, lmd, cardLastUpdateDate, dateofjoining, ipphone, officeid, companyid, isheadoffice, isdeleted, isactive, createddate, language, brandid, brandname, faxnumber, ishistory, statusmessage, tagline, ismycontact, ismycard, isdefault, isotherofficeaccess,isJunk,suffix,backgroundpicture,hashtags,tags,isdisplayjunk,aboutyourbusiness,isverified) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        insertStmt.bindString(1, !TextUtils.isEmpty(card.getParentCardId()) ? card.getParentCardId() : "");
        insertStmt.bindString(2, !TextUtils.isEmpty(card.getCardId()) ? card.getCardId() : "");
        insertStmt.bindString(3, !TextUtils.isEmpty(card.getSalutation()) ? card.getSalutation() : "");

        insertStmt.bindString(4, !TextUtils.isEmpty(card.getName()) ? card.getName() : "");
        insertStmt.bindString(5, !TextUtils.isEmpty(card.getMiddleName()) ? card.getMiddleName() : "");
        insertStmt.bindString(6, !TextUtils.isEmpty(card.getLastName()) ? card.getLastName() : "");
        insertStmt.bindString(7, !TextUtils.isEmpty(card.getCardType()) ? card.getCardType() : "");
        // String.valueOf turns these flags into text such as "true" or "false", so they are stored
        // as strings rather than as SQLite integers.
        insertStmt.bindString(8, String.valueOf(card.getVisibility()));
        insertStmt.bindString(9, String.valueOf(card.isCardShared()));
        insertStmt.bindString(10, String.valueOf(card.isNumberVisible()));
        insertStmt.bindString(11, !TextUtils.isEmpty(card.getCompanyName()) ? card.getCompanyName() : "");


        insertStmt.bindString(12, !TextUtils.isEmpty(card.getOfficeName()) ? card.getOfficeName() : "");
        insertStmt.bindString(13, !TextUtils.isEmpty(card.getDesignation()) ? card.getDesignation() : "");
        insertStmt.bindString(14, !TextUtils.isEmpty(card.getDepartment()) ? card.getDepartment() : "");
        insertStmt.bindString(15, !TextUtils.isEmpty(card.getEmergencyNo()) ? card.getEmergencyNo() : "");
        insertStmt.bindString(16, !TextUtils.isEmpty(card.getEmergencyName()) ? card.getEmergencyName() : "");
        insertStmt.bindString(17, !TextUtils.isEmpty(card.getPictureUrl()) ? card.getPictureUrl() : "");
        insertStmt.bindString(18, !TextUtils.isEmpty(card.getBirthDate()) ? card.getBirthDate() : "");
        insertStmt.bindString(19, !TextUtils.isEmpty(card.getBloodGroup()) ? card.getBloodGroup() : "");
        insertStmt.bindString(20, !TextUtils.isEmpty(card.getSkypeId()) ? card.getSkypeId() : "");
        insertStmt.bindString(21, !TextUtils.isEmpty(card.getWebsite()) ? card.getWebsite() : "");
        insertStmt.bindString(22, !TextUtils.isEmpty(card.getExtension()) ? card.getExtension() : "");

        insertStmt.bindString(23, !TextUtils.isEmpty(card.getSkills()) ? card.getSkills() : "");
        insertStmt.bindString(24, !TextUtils.isEmpty(card.getLandlineNumber()) ? card.getLandlineNumber() : "");

        insertStmt.bindString(25, !TextUtils.isEmpty(card.getLorraRen()) ? card.getLorraRen() : "");
        insertStmt.bindString(26, !TextUtils.isEmpty(card.getLmd()) ? card.getLmd() : "");
        insertStmt.bindString(27, !TextUtils.isEmpty(card.getUpdatedDate()) ? card.getUpdatedDate() : "");
        insertStmt.bindString(28, !TextUtils.isEmpty(card.getDateOfJoining()) ? card.getDateOfJoining() : "");
        insertStmt.bindString(29, !TextUtils.isEmpty(card.getIpPhone()) ? card.getIpPhone() : "");
        insertStmt.bindString(30, !TextUtils.isEmpty(card.getOfficeId()) ? card.getOfficeId() : "");
        insertStmt.bindString(31, !TextUtils.isEmpty(card.getCompanyId()) ? card.getCompanyId() : "");
        insertStmt.bindString(32, String.valueOf(card.isHeadOffice()));
        insertStmt.bindString(33, String.valueOf(card.isDeleted()));
        insertStmt.bindString(34, String.valueOf(card.isActive()));
        insertStmt.bindString(35, !TextUtils.isEmpty(card.getCreatedDate()) ? card.getCreatedDate() : "");


        insertStmt.bindString(36, !TextUtils.isEmpty(card.getLanguage()) ? card.getLanguage() : "");
        insertStmt.bindString(37, !TextUtils.isEmpty(card.getBrandId()) ? card.getBrandId() : "");
        insertStmt.bindString(38, !TextUtils.isEmpty(card.getBrandName()) ? card.getBrandName() : "");
        insertStmt.bindString(39, !TextUtils.isEmpty(card.getFaxNumber()) ? card.getFaxNumber() : "");
        insertStmt.bindString(40, String.valueOf(card.isHistory()));
        insertStmt.bindString(41, !TextUtils.isEmpty(card.getStatusMessage()) ? card.getStatusMessage() : "");
        insertStmt.bindString(42, !TextUtils.isEmpty(card.getTagline()) ? card.getTagline() : "");

        // These two columns use different defaults from the rest: a missing isMyContact is stored
        // as "true" and a missing isMyCard as "false", not as "".
        insertStmt.bindString(43, !TextUtils.isEmpty(card.getIsMyContact()) ? card.getIsMyContact() : "true");
        insertStmt.bindString(44, !TextUtils.isEmpty(card.getIsMyCard()) ? card.getIsMyCard() : "false");

        insertStmt.bindString(45, String.valueOf(card.isDefaultCard()));
        insertStmt.bindString(46, String.valueOf(card.isOtherOfficeAccess()));

        insertStmt.bindString(47, String.valueOf(card.isJunk()));

        insertStmt.bindString(48, !TextUtils.isEmpty(card.getSuffix()) ? card.getSuffix() : "");
        insertStmt.bindString(49, !TextUtils.isEmpty(card.getBackgroundPicture()) ? card.getBackgroundPicture() : "");
        // Comma-joins the hashtag list the same way as for offices. For example, ["x","y"] gives
        // "x,y", while a null or empty list leaves the builder empty and binds "".
        StringBuilder tags = new StringBuilder();
        if (card.getHasTags() != null && card.getHasTags().size() > 0) {
            for (int i = 0; i < card.getHasTags().size(); i++) {
                if (i == 0)
                    tags = new StringBuilder(card.getHasTags().get(i));
                else
                    tags.append(",").append(card.getHasTags().get(i));
            }
        }

        insertStmt.bindString(50, !TextUtils.isEmpty(tags.toString()) ? tags.toString() : "");
        insertStmt.bindString(51, !TextUtils.isEmpty(card.getTags()) ? card.getTags() : "");

        // isdisplayjunk is stored as "1" or "0", whereas the other flags are stored as "true" or
        // "false", so queries on this column must compare against the digit form.
        insertStmt.bindString(52, card.isDisplayJunk() ? "1" : "0");

        insertStmt.bindString(53, !TextUtils.isEmpty(card.getAboutYourBusiness()) ? card.getAboutYourBusiness() : "");

        // isverified is written as the text "true" or "false", matching the other boolean columns.
        insertStmt.bindString(54, card.isVerified() ? "true" : "false");

        // The card row must exist before the child inserts, because insertNumbers reads
        // parentcardid back from tempCard by this card id.
        insertStmt.executeInsert();

        List<CardEmail> emailList = card.getCardEmails();
        List<CardNumber> numberList = card.getCardNumbers();
        List<AddressDetails> addressList = card.getAddresses();
        List<LinkInfo> socialList = card.getSocialLinks();
        List<ShareTarget> portfolioList = card.getPortfolio();


        // Emails and numbers are written only when the database helper's hasEmails and hasNumbers
        // checks pass on the lists.
        if (MyApplication.getDatabase().hasEmails(emailList))
            insertEmails(emailList, card.getCardId());

        if (MyApplication.getDatabase().hasNumbers(numberList))
            insertNumbers(numberList, card.getCardId());

        // Addresses, social links and portfolio are passed on without a check, so these lists must
        // be non-null; empty lists just run zero loop iterations.
        insertAddresses(addressList, card.getCardId());
        insertSocialLinks(socialList, card.getCardId());
        insertPortfolios(portfolioList, card.getCardId());
    }

    /**
     * Upserts each email keyed by the pair (cardid, email): it inserts a new row when none matches
     * and otherwise overwrites the type and flag columns of the matching row.
     */
    private void insertEmails(List<CardEmail> list, String cardId) {
        CardEmail temp;
        for (int i = 0; i < list.size(); i++) {

            temp = list.get(i);

            // The existence query is built as a string, so both values are quoted with
            // sqlEscapeString; String.valueOf turns a null id or email into the text "null" before
            // quoting.
            boolean existInScheduleList = MyApplication.getDatabase().queryExists("select exists(SELECT 1 " +
                    " FROM tempEmail WHERE " +
                    "cardid = " + DatabaseUtils.sqlEscapeString(String.valueOf(cardId)) + " AND email = "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(temp.getEmail())) + ")");
            ContentValues contentValues = new ContentValues();
            contentValues.put("cardid", cardId);
            contentValues.put("email", temp.getEmail());
            contentValues.put("emailType", temp.getType());
            // Verified and primary flags are stored as the text "true" or "false", like the
            // card-level flags.
            contentValues.put("isverified", temp.isVerified() ? "true" : "false");
            contentValues.put("isprimary", temp.isPrimary() ? "true" : "false");
            // The update's WHERE clause uses the same pair as the existence check, so it rewrites
            // exactly the row that was found.
            if (!existInScheduleList)
                MyApplication.getDatabase().db.insert("tempEmail", null, contentValues);
            else
                MyApplication.getDatabase().db.update("tempEmail", contentValues, "cardid = ? AND email = ?",
                        new String[]{cardId, temp.getEmail()});
        }
    }

    /**
     * Upserts each number keyed by (cardid, number). The existence test counts the rows returned
     * by a parameterized query instead of using queryExists as insertEmails does.
     */
    private void insertNumbers(List<CardNumber> list, String cardId) {
        String query;
        CardNumber temp;
        for (int i = 0; i < list.size(); i++) {
            temp = list.get(i);
            query = "SELECT cardid FROM tempNumbers WHERE cardid = ? AND number = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(query,
                    new String[]{String.valueOf(cardId), String.valueOf(temp.getNumber())});
            // The cursor is closed right after counting, before any write, so no cursor stays open
            // while the insert or update runs.
            boolean result = (cursor != null && cursor.getCount() > 0);
            if (cursor != null)
                cursor.close();
            if (result == false) {
                SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into tempNumbers (cardid, number, numbertyoe, isverified, isprimary , parentcardid ) values (?,?,?,?,?,?)");
                insertStmt.bindString(1, !TextUtils.isEmpty(cardId) ? cardId : "");
                insertStmt.bindString(2, !TextUtils.isEmpty(temp.getNumber()) ? temp.getNumber() : "");
                insertStmt.bindString(3, !TextUtils.isEmpty(temp.getType()) ? temp.getType() : "");
                insertStmt.bindString(4, !TextUtils.isEmpty(temp.getVerified()) ? temp.getVerified() : "");
                insertStmt.bindString(5, !TextUtils.isEmpty(temp.getPrimary()) ? temp.getPrimary() : "");

                // New rows copy parentcardid from the tempCard row with this card id, which
                // insertCard has just written. The value is read from the first row returned by
                // the query.
                Cursor parentCursor = MyApplication.getDatabase().db.rawQuery("select parentcardid from tempCard where cardid = ?",
                        new String[]{String.valueOf(cardId)});
                parentCursor.moveToFirst();
                insertStmt.bindString(6, parentCursor.getString(0));

                insertStmt.executeInsert();
                // parentCursor is closed only after executeInsert, so it stays open for the whole
                // insert.
                parentCursor.close();
            } else {
                // The update sets cardid and number to the values already used in its WHERE
                // clause, so only the type, verified and primary columns really change;
                // parentcardid is left as it was first stored.
                SQLiteStatement updateStmt = MyApplication.getDatabase().db.compileStatement("UPDATE tempNumbers SET cardid = ? ,number = ?, numbertyoe = ?, isverified = ?, isprimary = ? WHERE cardid = ? AND number = ?");
                updateStmt.bindString(1, !TextUtils.isEmpty(cardId) ? cardId : "");
                updateStmt.bindString(2, !TextUtils.isEmpty(temp.getNumber()) ? temp.getNumber() : "");
                updateStmt.bindString(3, !TextUtils.isEmpty(temp.getType()) ? temp.getType() : "");
                updateStmt.bindString(4, !TextUtils.isEmpty(temp.getVerified()) ? temp.getVerified() : "");
                updateStmt.bindString(5, !TextUtils.isEmpty(temp.getPrimary()) ? temp.getPrimary() : "");
                updateStmt.bindString(6, !TextUtils.isEmpty(cardId) ? cardId : "");
                updateStmt.bindString(7, !TextUtils.isEmpty(temp.getNumber()) ? temp.getNumber() : "");
                updateStmt.executeUpdateDelete();
            }
        }
    }

    /**
     * Appends one row per address with no duplicate check, so calling this twice for the same id
     * doubles the rows unless clearTempTables runs between the calls.
     */
    private void insertAddresses(List<AddressDetails> list, String cardId) {
        for (int i = 0; i < list.size(); i++) {
            AddressDetails temp = list.get(i);
            SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into tempAddress (cardid, buildingNameNumber, landMark, street, area, city, state, country, pincode, geotag, addressType,maplocation) values (?,?,?,?,?,?,?,?,?,?,?,?)");

            // cardId is bound directly without the "" fallback used for the other fields, so
            // callers must pass a non-null id.
            insertStmt.bindString(1, cardId);
            insertStmt.bindString(2, !TextUtils.isEmpty(temp.getBuildingNameNumber()) ? temp.getBuildingNameNumber() : "");
            insertStmt.bindString(3, !TextUtils.isEmpty(temp.getLandmark()) ? temp.getLandmark() : "");
            insertStmt.bindString(4, !TextUtils.isEmpty(temp.getStreet()) ? temp.getStreet() : "");
            insertStmt.bindString(5, !TextUtils.isEmpty(temp.getArea()) ? temp.getArea() : "");
            insertStmt.bindString(6, !TextUtils.isEmpty(temp.getCity()) ? temp.getCity() : "");
            insertStmt.bindString(7, !TextUtils.isEmpty(temp.getState()) ? temp.getState() : "");
            insertStmt.bindString(8, !TextUtils.isEmpty(temp.getCountry()) ? temp.getCountry() : "");
            insertStmt.bindString(9, !TextUtils.isEmpty(temp.getPincode()) ? temp.getPincode() : "");
            insertStmt.bindString(10, !TextUtils.isEmpty(temp.getGeoTag()) ? temp.getGeoTag() : "");
            insertStmt.bindString(11, !TextUtils.isEmpty(temp.getType()) ? temp.getType() : "");
            insertStmt.bindString(12, !TextUtils.isEmpty(temp.getMapLocation()) ? temp.getMapLocation() : "");

            insertStmt.executeInsert();

        }
    }

    /**
     * Appends one tempSocial row per link with no duplicate check, like insertAddresses; the id is
     * bound directly and must be non-null.
     */
    private void insertSocialLinks(List<LinkInfo> list, String cardId) {
        for (int i = 0; i < list.size(); i++) {
            LinkInfo temp = list.get(i);
            SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into tempSocial (cardid, socialLink, socialType) values (?,?,?)");

            insertStmt.bindString(1, cardId);
            insertStmt.bindString(2, !TextUtils.isEmpty(temp.getLinks()) ? temp.getLinks() : "");
            insertStmt.bindString(3, !TextUtils.isEmpty(temp.getType()) ? temp.getType() : "");

            insertStmt.executeInsert();

        }
    }

    /**
     * Replaces this card's portfolio: all existing tempPortfolio rows for the card id are deleted
     * first, so after the call the table holds exactly the rows from this list.
     */
    private void insertPortfolios(List<ShareTarget> list, String cardId) {

        String deletePortfolios = "delete from tempPortfolio where cardid = ?";
        MyApplication.getDatabase().db.execSQL(deletePortfolios, new Object[]{String.valueOf(cardId)});

        ContentValues companyOfficeValues;
        for (int i = 0; i < list.size(); i++) {
            ShareTarget portfolio = list.get(i);
            companyOfficeValues = new ContentValues();
            companyOfficeValues.put("cardid", cardId);
            companyOfficeValues.put("name", portfolio.getName());
            companyOfficeValues.put("type", portfolio.getType());
            companyOfficeValues.put("token", portfolio.getToken());
            // The picture column is the token and type joined as they are, with no separator; for
            // example token "t1" and type "jpg" store "t1jpg". Unlike the SQLiteStatement helpers,
            // ContentValues accepts null values here.
            companyOfficeValues.put("pictureurl", portfolio.getToken() + portfolio.getType());
            MyApplication.getDatabase().db.insert("tempPortfolio", null, companyOfficeValues);
        }
    }

    /**
     * Adds a tag only when it is not already in the history, so repeating a search neither
     * duplicates it nor moves it to the end. A tag that is already present leaves the table
     * unchanged.
     */
    public void saveSearchTag(String tag) {
        final String previousTag = "select * from shakidsearchhistory where searchtag = ?";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(previousTag, new String[]{String.valueOf(tag)});
        if (cursor != null) {
            if (cursor.getCount() < 1) {
                final String oldTag = "select * from shakidsearchhistory";
                Cursor historyCursor = MyApplication.getDatabase().db.rawQuery(oldTag, null);
                // Drop the oldest tag so the history keeps at most five entries
                if (historyCursor.getCount() > 4) {
                    // The row with the smallest id is deleted first. For example, with five stored
                    // tags holding ids 1 to 5, adding a new tag removes id 1 and leaves five rows.
                    MyApplication.getDatabase().db.delete("shakidsearchhistory", " id = (SELECT MIN(id) from shakidsearchhistory)", null);
                }
                SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement("insert into shakidsearchhistory (searchtag) values (?)");

                // A null or empty tag is stored as "".
                insertStmt.bindString(1, TextUtils.isEmpty(tag) ? "" : tag);

                insertStmt.executeInsert();
                historyCursor.close();
            }
            cursor.close();
        }
    }

    /**
     * Returns the tags oldest first by ascending id, matching the order in which saveSearchTag
     * inserted them; with no rows the result is an empty list.
     */
    public ArrayList<String> getSearchHistory() {
        final String getSearchHistory = "select * from shakidsearchhistory ORDER BY id ASC";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(getSearchHistory, null);
        ArrayList<String> tags = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()){
                tags.add(cursor.getString(cursor.getColumnIndex("searchtag")));
            }
            cursor.close();
        }
        return tags;
    }

    /**
     * A null tag clears the whole history, while any other value deletes only the rows whose
     * searchtag equals it exactly.
     */
    public void removeSearchTag(String tag) {
        if (tag == null){
            MyApplication.getDatabase().db.delete("shakidsearchhistory", null, null);
        }else {
            MyApplication.getDatabase().db.delete("shakidsearchhistory", "searchtag = ?", new String[]{tag});
        }
    }
}
