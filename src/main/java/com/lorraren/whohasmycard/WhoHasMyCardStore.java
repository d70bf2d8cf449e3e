/*
 * Writes a Card and its child lists into the local SQLite tables reached through
 * MyApplication.getDatabase(). save looks up the card by cardid and then takes one of two paths:
 * it inserts a new 47-column whohasmycard row, or it calls update2 to rewrite the existing row in
 * place. Both paths then store emails, numbers, addresses and social links. Each child writer
 * first deletes every row for that cardid and then writes the list again. saveNumbers reads
 * parentcardid back from the whohasmycard row, so the card row must be written before the child
 * lists.
 */
package com.lorraren.whohasmycard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.LinkInfo;

import java.util.List;

/**
 * Has no fields besides the singleton reference, so every call works only on the shared database
 * handle and keeps no per-instance state.
 */
public class WhoHasMyCardStore {

    /**
     * Created on the first getInstance call and reused after that; the null check has no locking.
     */
    private static WhoHasMyCardStore instance;


    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static WhoHasMyCardStore getInstance() {
        if (instance == null) {
            instance = new WhoHasMyCardStore();
        }
        return instance;
    }

    /**
     * Insert-or-update entry point. If the cardid is null or empty, the lookup is skipped,
     * isCardAvailable stays false and a new row is always inserted. Any existing row with the same
     * cardid sends the card to update2 instead.
     */
    public void save(Card card) {
        boolean isCardAvailable = false;
        if (!TextUtils.isEmpty(card.getCardId())) {
            String sql = "SELECT cardid FROM whohasmycard WHERE cardid = ?";
            // The cardid is passed as a bound argument, so quotes in it need no escaping here.
            Cursor c = MyApplication.getDatabase().db.rawQuery(sql, new String[]{card.getCardId()});
            if (c != null) {
                // Only the row count matters: one or more matching rows count as found, and no
                // column is read.
                if (c.getCount() > 0)
                    isCardAvailable = true;
            }
            // Closed on both outcomes before any insert or update runs on the same database.
            if (c != null) {
                c.close();
            }
        }
        if (!isCardAvailable) {

            // Column order fixes the bind indices below. There are 47 placeholders (20 + 20 + 7),
            // and the columns run from parentcardid at 1 to isdisplayjunk at 47. Adding a column
            // means changing both lists and every later index.
            String insertSql = "insert into whohasmycard " +
                    "(parentcardid, cardid, salutation, name, middlename, lastname, cardtype, visibility, " +
                    "isCardShared, isnumbervisible, companyname, officeName, designation, department, " +
                    "emergencyNumber, emergencyName, pictureurl, birthdate, bloodGroup, skypeid, " +
                    "website, extension, skills, landlineNumber, lorraren, lmd, cardLastUpdateDate, " +
                    "dateofjoining, ipphone, officeid, companyid, isheadoffice, isdeleted, isactive, " +
                    "createddate, language, brandid, brandname, faxnumber, ishistory, statusmessage, " +
                    "tagline, ismycontact, ismycard, isdefault, isotherofficeaccess, isdisplayjunk) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                            "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                            "?,?,?,?,?,?,?)";

            // Compiled on each save call and bound by position.
            SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement(insertSql);
			// TextUtils.isEmpty is true for null and for "", so each text column gets "" instead
			// of a null bind. For example, a missing parent id stores "" and not NULL.
			insertStmt.bindString(1, (!TextUtils.isEmpty( card.getParentCardId()) ? card.getParentCardId() : ""));
			insertStmt.bindString(2, (!TextUtils.isEmpty( card.getCardId()) ? card.getCardId() : ""));
			// Name-like fields (salutation, names, company, office, designation, department,
			// emergency name) are trimmed before storing; ids, dates and URLs are stored as given.
			insertStmt.bindString(3, (!TextUtils.isEmpty( card.getSalutation()) ? card.getSalutation().trim() : ""));
			insertStmt.bindString(4, (!TextUtils.isEmpty( card.getName()) ? card.getName().trim() : ""));
			insertStmt.bindString(5, (!TextUtils.isEmpty( card.getMiddleName()) ? card.getMiddleName().trim() : ""));
			insertStmt.bindString(6, (!TextUtils.isEmpty( card.getLastName()) ? card.getLastName().trim() : ""));
			insertStmt.bindString(7, (!TextUtils.isEmpty( card.getCardType()) ? card.getCardType() : ""));
			// Visibility and the boolean flags are stored as text through String.valueOf, so a
			// true isCardShared is stored as "true".
			insertStmt.bindString(8, String.valueOf(card.getVisibility()));
			insertStmt.bindString(9, String.valueOf(card.isCardShared()));
			insertStmt.bindString(10, String.valueOf(card.isNumberVisible()));
			insertStmt.bindString(11, (!TextUtils.isEmpty( card.getCompanyName()) ? card.getCompanyName().trim() : ""));
			insertStmt.bindString(12, (!TextUtils.isEmpty( card.getOfficeName()) ? card.getOfficeName().trim() : ""));
			insertStmt.bindString(13, (!TextUtils.isEmpty( card.getDesignation()) ? card.getDesignation().trim() : ""));
			insertStmt.bindString(14, (!TextUtils.isEmpty( card.getDepartment()) ? card.getDepartment().trim() : ""));
			insertStmt.bindString(15, (!TextUtils.isEmpty( card.getEmergencyNo()) ? card.getEmergencyNo() : ""));
			insertStmt.bindString(16, (!TextUtils.isEmpty( card.getEmergencyName()) ? card.getEmergencyName().trim() : ""));
			insertStmt.bindString(17, (!TextUtils.isEmpty( card.getPictureUrl()) ? card.getPictureUrl() : ""));
			insertStmt.bindString(18, (!TextUtils.isEmpty( card.getBirthDate()) ? card.getBirthDate() : ""));
			insertStmt.bindString(19, (!TextUtils.isEmpty( card.getBloodGroup()) ? card.getBloodGroup() : ""));
			insertStmt.bindString(20, (!TextUtils.isEmpty( card.getSkypeId()) ? card.getSkypeId() : ""));
			insertStmt.bindString(21, (!TextUtils.isEmpty( card.getWebsite()) ? card.getWebsite() : ""));
			insertStmt.bindString(22, (!TextUtils.isEmpty( card.getExtension()) ? card.getExtension() : ""));
			insertStmt.bindString(23, (!TextUtils.isEmpty( card.getSkills()) ? card.getSkills() : ""));

			insertStmt.bindString(24, (!TextUtils.isEmpty( card.getLandlineNumber()) ? card.getLandlineNumber() : ""));
			insertStmt.bindString(25, (!TextUtils.isEmpty( card.getLorraRen()) ? card.getLorraRen() : "" ));
			insertStmt.bindString(26, (!TextUtils.isEmpty( card.getLmd()) ? card.getLmd() : ""));
			// The cardLastUpdateDate column is filled from getUpdatedDate.
			insertStmt.bindString(27, (!TextUtils.isEmpty( card.getUpdatedDate()) ? card.getUpdatedDate() : ""));
			insertStmt.bindString(28, (!TextUtils.isEmpty( card.getDateOfJoining()) ? card.getDateOfJoining() : ""));
			insertStmt.bindString(29, (!TextUtils.isEmpty( card.getIpPhone()) ? card.getIpPhone() : ""));
			insertStmt.bindString(30, (!TextUtils.isEmpty( card.getOfficeId()) ? card.getOfficeId() : ""));
			insertStmt.bindString(31, (!TextUtils.isEmpty( card.getCompanyId()) ? card.getCompanyId() : ""));
			insertStmt.bindString(32, String.valueOf(card.isHeadOffice()));
			insertStmt.bindString(33, String.valueOf(card.isDeleted()));
			insertStmt.bindString(34, String.valueOf(card.isActive()));
			insertStmt.bindString(35, !TextUtils.isEmpty(card.getCreatedDate()) ? card.getCreatedDate() : "");
			insertStmt.bindString(36, !TextUtils.isEmpty( card.getLanguage() ) ? card.getLanguage() : "");
			insertStmt.bindString(37, !TextUtils.isEmpty(card.getBrandId()) ? card.getBrandId() : "");
			insertStmt.bindString(38, !TextUtils.isEmpty(card.getBrandName()) ? card.getBrandName() : "");
			insertStmt.bindString(39, (!TextUtils.isEmpty( card.getFaxNumber() ) ? card.getFaxNumber() : ""));

			insertStmt.bindString(40, String.valueOf(card.isHistory()));
			insertStmt.bindString(41, (!TextUtils.isEmpty( card.getStatusMessage() ) ? card.getStatusMessage() : ""));
			insertStmt.bindString(42, (!TextUtils.isEmpty( card.getTagline() ) ? card.getTagline() : ""));
			// Empty string flags fall back to fixed defaults: ismycontact becomes "true" and
			// ismycard becomes "false".
			insertStmt.bindString(43, (!TextUtils.isEmpty( card.getIsMyContact() ) ? card.getIsMyContact() : "true"));
			insertStmt.bindString(44, (!TextUtils.isEmpty( card.getIsMyCard() ) ? card.getIsMyCard() : "false"));
			insertStmt.bindString(45, String.valueOf(card.isDefaultCard()));
			insertStmt.bindString(46, String.valueOf(card.isOtherOfficeAccess()));
			// isdisplayjunk is stored as "1"/"0", unlike the other flags, which are stored as
			// "true"/"false". Readers of this column must compare against "1".
			insertStmt.bindString(47, card.isDisplayJunk() ? "1" : "0");

            // The card row must exist before the child writes below, because saveNumbers selects
            // parentcardid from it.
            insertStmt.executeInsert();

            List<CardEmail> mEmailList = card.getCardEmails();
            List<CardNumber> mNumberList = card.getCardNumbers();
            List<AddressDetails> mAddressList = card.getAddresses();
            List<LinkInfo> mSocialLinkList = card.getSocialLinks();


            // Emails and numbers are rewritten only when the database helper's
            // hasEmails/hasNumbers check passes; otherwise their existing rows are left as they
            // are. Addresses and social links are always deleted and rewritten, so an empty list
            // clears them.
            if( MyApplication.getDatabase().hasEmails(mEmailList) ){
                saveEmails( mEmailList, card.getCardId() );
            }

            if( MyApplication.getDatabase().hasNumbers(mNumberList) ){
                saveNumbers( mNumberList, card.getCardId() );
            }

            saveAddresses( mAddressList, card.getCardId() );
            saveSocialLinks( mSocialLinkList, card.getCardId() );

        } else { //update card if card found
            // A row with this cardid already exists, so every column is overwritten and the child
            // lists are rewritten the same way.
            update2( card );
        }
    }

    /**
     * Replaces the card's email rows. It clears all rows for the cardid, then walks the list and
     * inserts or updates each entry keyed on cardid plus email.
     */
    private void saveEmails( List<CardEmail> mEmailList, String cardid ){

        MyApplication.getDatabase().db.delete( "emailWhoHasMyCard",
                "cardid=?", new String[]{cardid} );

        // Because the delete above already removed this card's rows, the existence check inside
        // the loop can only match rows inserted earlier in this loop. A list holding the same
        // address twice therefore ends with one row that carries the later entry's type and flags.
        for( int i = 0; i< mEmailList.size(); i++ ){
            CardEmail cardEmail = mEmailList.get(i);
            // quotes are doubled because the query is passed on as plain SQL text
            String strEmail = "select exists(SELECT 1  FROM emailWhoHasMyCard"
                    + " WHERE cardid = '" + cardid.replace("'", "''") + "'"
                    + " AND email = '" + String.valueOf(cardEmail.getEmail()).replace("'", "''") + "')";

            // The query yields one row holding 1 or 0, depending on whether a cardid and email
            // pair is already stored.
            boolean isDefineRowExist = MyApplication.getDatabase().queryExists( strEmail );

            ContentValues values = new ContentValues();
            values.put("cardid", cardid);
            values.put("email", cardEmail.getEmail());
            values.put("emailType", cardEmail.getType());
            // isverified and isprimary are written as the text "true"/"false", not as integers.
            values.put("isverified",  cardEmail.isVerified() ? "true" : "false");
            values.put("isprimary",  cardEmail.isPrimary() ? "true" : "false");
            if( !isDefineRowExist ) {
                MyApplication.getDatabase().db.insert( "emailWhoHasMyCard", null, values );
            } else {

                // The update matches on both cardid and email, so only the row for this address is
                // changed.
                MyApplication.getDatabase().db.update("emailWhoHasMyCard", values,
                        "cardid = ? AND email = ?",
                        new String[]{cardid, cardEmail.getEmail()});
            }

        }

    }

    /**
     * Replaces the card's phone number rows. It clears all rows for the cardid, then looks up each
     * number by cardid plus number and inserts it or updates it. The column name numbertyoe is
     * used as the table defines it.
     */
    private void saveNumbers( List<CardNumber> mNumberList,String cardid ){

        MyApplication.getDatabase().db.delete( "numbersWhoHasMyCard",
                "cardid=?", new String[]{cardid} );

        for( int i = 0; i< mNumberList.size(); i++ ){

            // Reset for each number, so one entry's lookup result never carries over to the next.
            boolean isCardAvailable = false;
            CardNumber cardNumber = mNumberList.get(i);

            String sql = "SELECT cardid FROM numbersWhoHasMyCard WHERE cardid = ? AND number = ?";
            // The number is bound through String.valueOf, so a null number is looked up as the
            // text "null".
            Cursor c = MyApplication.getDatabase().db.rawQuery(sql,
                    new String[]{cardid, String.valueOf(cardNumber.getNumber())});
            if( c!= null ){
                if( c.getCount() > 0 ){
                    isCardAvailable = true;
                }
            }

            if (c != null) {
                c.close();
            }

            // As in saveEmails, after the delete only an earlier duplicate in the same list can be
            // found here, and it takes the update branch.
            if( !isCardAvailable ) {
                String insertSqlNumber = "insert into numbersWhoHasMyCard"
                        + " (cardid, number, numbertyoe, isverified, isprimary , parentcardid ) values (?,?,?,?,?,?)";


                SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement( insertSqlNumber );
                // Values 1 to 5 follow the same empty-to-"" rule as the card row; verified and
                // primary are stored as the strings the CardNumber returns.
                insertStmt.bindString( 1, (!TextUtils.isEmpty( cardid ) ? cardid : "") );
                insertStmt.bindString( 2, (!TextUtils.isEmpty( cardNumber.getNumber()) ? cardNumber.getNumber() : "") );
                insertStmt.bindString( 3, (!TextUtils.isEmpty( cardNumber.getType()) ? cardNumber.getType() : "") );
                insertStmt.bindString( 4, (!TextUtils.isEmpty( cardNumber.getVerified()) ? cardNumber.getVerified() : "") );
                insertStmt.bindString( 5, (!TextUtils.isEmpty( cardNumber.getPrimary()) ? cardNumber.getPrimary() : "") );
                // parentcardid is read from the whohasmycard row for this cardid, which save or
                // update2 wrote just before. The query runs again for each inserted number.
                Cursor parentCursor = MyApplication.getDatabase().db.rawQuery(
                        "select parentcardid from whohasmycard where cardid = ?", new String[]{cardid});
                // moveToFirst must come before getString(0); it positions the cursor on the single
                // matching card row.
                parentCursor.moveToFirst();

                // Copies the card's stored parent id, which is "" when the card had none, into the
                // number row.
                insertStmt.bindString( 6, (parentCursor.getString( 0 )) );
                insertStmt.executeInsert();
                parentCursor.close();

            } else { //update card numbers if card found


                // cardid and number are set to the same values used in the WHERE clause, so in
                // effect only the type, verified and primary columns change. parentcardid is left
                // untouched.
                String updateSqlNumber = "UPDATE numbersWhoHasMyCard SET cardid = ? ,number = ?, numbertyoe = ?, "
                        + "isverified = ?, isprimary = ? WHERE cardid = ? AND number = ?";

                SQLiteStatement updateStmt = MyApplication.getDatabase().db.compileStatement(updateSqlNumber);
                updateStmt.bindString(1, (!TextUtils.isEmpty( cardid ) ? cardid : ""));
                updateStmt.bindString(2, (!TextUtils.isEmpty( cardNumber.getNumber() ) ? cardNumber.getNumber() : ""));
                updateStmt.bindString(3, (!TextUtils.isEmpty( cardNumber.getType() ) ? cardNumber.getType() : ""));
                updateStmt.bindString(4, (!TextUtils.isEmpty( cardNumber.getVerified() ) ? cardNumber.getVerified() : ""));
                updateStmt.bindString(5, (!TextUtils.isEmpty( cardNumber.getPrimary() ) ? cardNumber.getPrimary() : ""));
                updateStmt.bindString(6, (!TextUtils.isEmpty( cardid ) ? cardid : ""));
                updateStmt.bindString(7,(!TextUtils.isEmpty( cardNumber.getNumber() ) ? cardNumber.getNumber() : "") );
                updateStmt.executeUpdateDelete();
            }
        }
    }

    /**
     * Replaces the card's addresses. After the delete, each list entry is inserted as a new row
     * with no existence check, so duplicate entries produce duplicate rows.
     */
    private void saveAddresses( List<AddressDetails> mAddressList,String cardid ){
        MyApplication.getDatabase().db.delete( "addressWhoHasMyCard",
                "cardid=?", new String[]{cardid} );

        for( int i = 0; i< mAddressList.size(); i++ ) {

            AddressDetails addressObj = mAddressList.get(i);
            String sql = "insert into addressWhoHasMyCard"
                    + " (cardid, buildingNameNumber, landMark, street, area, city, state, country, pincode, geotag, addressType) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?)";

            // Compiled again for each address, and the 11 placeholders are bound by position in
            // the column order above.
            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement( sql );
            // cardid falls back to "" when null, matching the whohasmycard row. The same holds in
            // saveSocialLinks.
            statement.bindString( 1, (!TextUtils.isEmpty( cardid ) ? cardid : "") );
            // Every address field uses the empty-to-"" rule, so a missing city, for example, is
            // stored as "".
            statement.bindString( 2, (!TextUtils.isEmpty(addressObj.getBuildingNameNumber())
                    ? addressObj.getBuildingNameNumber() : "") );
            statement.bindString( 3, (!TextUtils.isEmpty(addressObj.getLandmark())
                    ? addressObj.getLandmark() : "") );
            statement.bindString( 4, (!TextUtils.isEmpty(addressObj.getStreet())
                    ? addressObj.getStreet() : "") );
            statement.bindString( 5, (!TextUtils.isEmpty(addressObj.getArea())
                    ? addressObj.getArea() : "") );
            statement.bindString( 6, (!TextUtils.isEmpty(addressObj.getCity())
                    ? addressObj.getCity() : "") );
            statement.bindString( 7, (!TextUtils.isEmpty(addressObj.getState())
                    ? addressObj.getState() : "") );
            statement.bindString( 8, (!TextUtils.isEmpty(addressObj.getCountry())
                    ? addressObj.getCountry() : "") );
            statement.bindString( 9, (!TextUtils.isEmpty(addressObj.getPincode())
                    ? addressObj.getPincode() : "") );
            statement.bindString( 10, (!TextUtils.isEmpty(addressObj.getGeoTag())
                    ? addressObj.getGeoTag() : "") );
            statement.bindString( 11, (!TextUtils.isEmpty(addressObj.getType())
                    ? addressObj.getType() : "") );

            statement.executeInsert();

        }


    }

    /**
     * Replaces the card's social links in the same way as saveAddresses: delete all rows for the
     * cardid, then insert one row per list entry, with no duplicate check.
     */
    private void saveSocialLinks(List<LinkInfo> mSocialLinkList,String cardid){

        MyApplication.getDatabase().db.delete( "socialWhoHasMyCard",
                "cardid=?", new String[]{cardid} );
        for( int i = 0; i< mSocialLinkList.size(); i++ ) {

            LinkInfo socialObj = mSocialLinkList.get(i);
            String sql = "insert into socialWhoHasMyCard (cardid, socialLink, socialType) values (?,?,?)";
            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement( sql );
            statement.bindString( 1, (!TextUtils.isEmpty( cardid ) ? cardid : "") );
            // Both the link text and its type fall back to "" when null or empty.
            statement.bindString( 2, (!TextUtils.isEmpty(socialObj.getLinks())
                    ? socialObj.getLinks() : "") );
            statement.bindString( 3, (!TextUtils.isEmpty(socialObj.getType())
                    ? socialObj.getType() : "") );

            statement.executeInsert();

        }
    }


    /**
     * Rewrites every column of an existing card row and then its child lists. The SET list uses
     * the same order and indices 1 to 47 as the insert in save, and index 48 is the WHERE cardid.
     * Unlike the insert, name-like fields are stored here without trimming.
     */
    private void update2( Card cardObj) {
		String sql = "update whohasmycard set " +
                "parentcardid=?, cardid=?, salutation=?, name=?, middlename=?, lastname=?, cardtype=?, " +
                "visibility=?, isCardShared=?, isnumbervisible=?, companyname=?, officeName=?, " +
                "designation=?, department=?, emergencyNumber=?, emergencyName=?, pictureurl=?, " +
                "birthdate=?, bloodGroup=?, skypeid=?, website=?, extension=?, skills=?, " +
                "landlineNumber=?, lorraren=?, lmd=?, cardLastUpdateDate=?, " +
                "dateofjoining=?, ipphone=?, officeid=?, companyid=?, " +
                "isheadoffice=?, isdeleted=?, isactive=?, createddate=?, language=?, " +
                "brandid=?, brandname=?, faxnumber=?, ishistory=?, statusmessage=?, " +
                "tagline=?, ismycontact=?,ismycard=?,isdefault=?, isotherofficeaccess=?, isdisplayjunk=? where cardid=?";

        // Compiled on each call; all 48 placeholders must be bound before executeUpdateDelete.
        SQLiteStatement updateStmt = MyApplication.getDatabase().db.compileStatement(sql);
		updateStmt.bindString(1, (!TextUtils.isEmpty( cardObj.getParentCardId() ) ? cardObj.getParentCardId() : ""));
		// cardid is set to the same value it is matched on at index 48, so the row's key does not
		// change.
		updateStmt.bindString(2, (!TextUtils.isEmpty( cardObj.getCardId() ) ? cardObj.getCardId() : ""));
		updateStmt.bindString(3, (!TextUtils.isEmpty( cardObj.getSalutation() ) ? cardObj.getSalutation() : ""));
		updateStmt.bindString(4, (!TextUtils.isEmpty( cardObj.getName() ) ? cardObj.getName() : ""));
		updateStmt.bindString(5, (!TextUtils.isEmpty( cardObj.getMiddleName() ) ? cardObj.getMiddleName() : ""));
		updateStmt.bindString(6, (!TextUtils.isEmpty( cardObj.getLastName() ) ? cardObj.getLastName() : ""));
		updateStmt.bindString(7, (!TextUtils.isEmpty( cardObj.getCardType() ) ? cardObj.getCardType() : ""));
		updateStmt.bindString(8, String.valueOf(cardObj.getVisibility()));
		updateStmt.bindString(9, String.valueOf(cardObj.isCardShared()));
		updateStmt.bindString(10, String.valueOf(cardObj.isNumberVisible()));
		updateStmt.bindString(11, (!TextUtils.isEmpty( cardObj.getCompanyName() ) ? cardObj.getCompanyName() : ""));
		updateStmt.bindString(12, (!TextUtils.isEmpty( cardObj.getOfficeName() ) ? cardObj.getOfficeName() : ""));
		updateStmt.bindString(13, (!TextUtils.isEmpty( cardObj.getDesignation() ) ? cardObj.getDesignation() : ""));
		updateStmt.bindString(14, (!TextUtils.isEmpty( cardObj.getDepartment() ) ? cardObj.getDepartment() : ""));
		updateStmt.bindString(15, (!TextUtils.isEmpty( cardObj.getEmergencyNo() ) ? cardObj.getEmergencyNo() : ""));
		updateStmt.bindString(16, (!TextUtils.isEmpty( cardObj.getEmergencyName() ) ? cardObj.getEmergencyName() : ""));
		updateStmt.bindString(17, (!TextUtils.isEmpty( cardObj.getPictureUrl() ) ? cardObj.getPictureUrl() : ""));
		updateStmt.bindString(18, (!TextUtils.isEmpty( cardObj.getBirthDate() ) ? cardObj.getBirthDate() : ""));
		updateStmt.bindString(19, (!TextUtils.isEmpty( cardObj.getBloodGroup() ) ? cardObj.getBloodGroup() : ""));
		updateStmt.bindString(20, (!TextUtils.isEmpty( cardObj.getSkypeId() ) ? cardObj.getSkypeId() : ""));
		updateStmt.bindString(21, (!TextUtils.isEmpty( cardObj.getWebsite() ) ? cardObj.getWebsite() : ""));
		updateStmt.bindString(22, (!TextUtils.isEmpty( cardObj.getExtension() ) ? cardObj.getExtension() : ""));
		updateStmt.bindString(23, (!TextUtils.isEmpty( cardObj.getSkills() ) ? cardObj.getSkills() : ""));
		updateStmt.bindString(24, (!TextUtils.isEmpty( cardObj.getLandlineNumber() ) ? cardObj.getLandlineNumber() : ""));
		updateStmt.bindString(25, (!TextUtils.isEmpty( cardObj.getLorraRen() ) ? cardObj.getLorraRen() : ""));
		updateStmt.bindString(26, (!TextUtils.isEmpty( cardObj.getLmd() ) ? cardObj.getLmd() : ""));
		updateStmt.bindString(27, (!TextUtils.isEmpty( cardObj.getUpdatedDate() ) ? cardObj.getUpdatedDate() : ""));

		updateStmt.bindString(28, (!TextUtils.isEmpty( cardObj.getDateOfJoining() ) ? cardObj.getDateOfJoining() : ""));
		updateStmt.bindString(29, (!TextUtils.isEmpty( cardObj.getIpPhone() ) ? cardObj.getIpPhone() : ""));
		updateStmt.bindString(30, (!TextUtils.isEmpty( cardObj.getOfficeId() ) ? cardObj.getOfficeId() : ""));
		updateStmt.bindString(31, (!TextUtils.isEmpty( cardObj.getCompanyId() ) ? cardObj.getCompanyId() : ""));
		updateStmt.bindString(32, String.valueOf(cardObj.isHeadOffice()));
		updateStmt.bindString(33, String.valueOf(cardObj.isDeleted()));
		updateStmt.bindString(34, String.valueOf(cardObj.isActive()));
		updateStmt.bindString(35, !TextUtils.isEmpty(cardObj.getCreatedDate()) ? cardObj.getCreatedDate() : "");
		updateStmt.bindString(36, !TextUtils.isEmpty( cardObj.getLanguage() ) ? cardObj.getLanguage() : "");
		updateStmt.bindString(37, !TextUtils.isEmpty( cardObj.getBrandId() ) ? cardObj.getBrandId() : "");
		updateStmt.bindString(38, !TextUtils.isEmpty( cardObj.getBrandName() ) ? cardObj.getBrandName() : "");
		updateStmt.bindString(39, (!TextUtils.isEmpty( cardObj.getFaxNumber() ) ? cardObj.getFaxNumber() : ""));

		updateStmt.bindString(40, String.valueOf(cardObj.isHistory()));
		updateStmt.bindString(41, (!TextUtils.isEmpty( cardObj.getStatusMessage() ) ? cardObj.getStatusMessage() : ""));
		updateStmt.bindString(42, (!TextUtils.isEmpty( cardObj.getTagline() ) ? cardObj.getTagline() : ""));
		updateStmt.bindString(43, (!TextUtils.isEmpty( cardObj.getIsMyContact() ) ? cardObj.getIsMyContact() : "true"));
		updateStmt.bindString(44, (!TextUtils.isEmpty( cardObj.getIsMyCard() ) ? cardObj.getIsMyCard() : "false"));

		updateStmt.bindString(45, String.valueOf(cardObj.isDefaultCard()));
		updateStmt.bindString(46, String.valueOf(cardObj.isOtherOfficeAccess()));
		updateStmt.bindString(47, (cardObj.isDisplayJunk() ? "1" : "0"));

		// save only reaches update2 after finding a row for a non-empty cardid, so on that path
		// this binds the real id and never the "" fallback.
		updateStmt.bindString(48, !TextUtils.isEmpty( cardObj.getCardId() ) ? cardObj.getCardId() : "");
        // Runs the update, which rewrites only rows whose cardid matches index 48.
        updateStmt.executeUpdateDelete();

        // The child lists are handled exactly as in save's insert path, so an update and a fresh
        // insert leave the same child rows.
        List<CardEmail> mEmailList = cardObj.getCardEmails();
        List<CardNumber> mNumberList = cardObj.getCardNumbers();
        List<AddressDetails> mAddressList = cardObj.getAddresses();
        List<LinkInfo> mSocialLinkList = cardObj.getSocialLinks();

        if( MyApplication.getDatabase().hasEmails(mEmailList) ){
            saveEmails( mEmailList, cardObj.getCardId() );
        }

        // Numbers are written after the update above, so the parentcardid that saveNumbers reads
        // back is the value just bound at index 1.
        if( MyApplication.getDatabase().hasNumbers(mNumberList) ){
            saveNumbers( mNumberList, cardObj.getCardId() );
        }


        // Addresses and social links are always replaced, even when the incoming card carries
        // empty lists.
        saveAddresses( mAddressList, cardObj.getCardId() );
        saveSocialLinks( mSocialLinkList, cardObj.getCardId() );

    }


}
