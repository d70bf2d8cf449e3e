package com.lorraren.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lorraren.carddetails.CardDao;
import com.lorraren.notifications.NotificationDao;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.CardShare;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.NameValuePair;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The one local database of the app. MyApplication opens it once; every class reads and writes
 * through the handle db. The schema lives in SchemaManager and the search SQL in SearchQueries.
 * Flags are stored as the text "true" or "false", like the other stores do.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lorraren.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private final SchemaManager schemaManager = new SchemaManager();

    public SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public void open() {
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        schemaManager.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        schemaManager.resetDatabase(db, context, oldVersion, newVersion);
    }

    /**
     * Drops and re-creates every table and clears the sync preferences, as after a deleted
     * account.
     */
    public void clearAllTables() {
        schemaManager.resetDatabase(db, context, DATABASE_VERSION, DATABASE_VERSION);
    }

    // ==================== Cards ====================

    public boolean cardExists(String cardId) {
        return queryExists("select exists(SELECT 1 FROM card WHERE cardid = ?)", cardId);
    }

    /**
     * Whether a MyContacts row is linked to this card.
     */
    public boolean hasCardInTable(String cardId) {
        return queryExists("select exists(SELECT 1 FROM MyContacts WHERE cardid = ?)", cardId);
    }

    /**
     * A known person: some card of this parent is stored.
     */
    public boolean isFollower(String parentCardId) {
        return queryExists("select exists(SELECT 1 FROM card WHERE parentcardid = ?)", parentCardId);
    }

    /**
     * Runs "select exists(...)" SQL, finished or with its values as args, and tells whether its
     * first column is above 0.
     */
    public boolean queryExists(String query, String... args) {
        Cursor cursor = db.rawQuery(query, bindArgs(args));
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the card, or overwrites every column of the stored row with this cardid, then
     * replaces its child rows and re-indexes it for search. Emails and numbers are replaced only
     * when the card brings some, so a card sent without them keeps the stored ones.
     */
    public void saveCard(Card card) {
        String cardId = text(card.getCardId());
        ContentValues values = new ContentValues();
        values.put("parentcardid", text(card.getParentCardId()));
        values.put("cardid", cardId);
        values.put("salutation", text(card.getSalutation()).trim());
        values.put("name", text(card.getName()).trim());
        values.put("middlename", text(card.getMiddleName()).trim());
        values.put("lastname", text(card.getLastName()).trim());
        values.put("cardtype", text(card.getCardType()));
        values.put("visibility", String.valueOf(card.getVisibility()));
        values.put("isCardShared", String.valueOf(card.isCardShared()));
        values.put("isnumbervisible", String.valueOf(card.isNumberVisible()));
        values.put("companyname", text(card.getCompanyName()).trim());
        values.put("officeName", text(card.getOfficeName()).trim());
        values.put("designation", text(card.getDesignation()).trim());
        values.put("department", text(card.getDepartment()).trim());
        values.put("emergencyNumber", text(card.getEmergencyNo()));
        values.put("emergencyName", text(card.getEmergencyName()).trim());
        values.put("pictureurl", text(card.getPictureUrl()));
        values.put("birthdate", text(card.getBirthDate()));
        values.put("bloodGroup", text(card.getBloodGroup()));
        values.put("skypeid", text(card.getSkypeId()));
        values.put("website", text(card.getWebsite()));
        values.put("extension", text(card.getExtension()));
        values.put("skills", text(card.getSkills()));
        values.put("landlineNumber", text(card.getLandlineNumber()));
        values.put("lorraren", text(card.getLorraRen()));
        values.put("lmd", text(card.getLmd()));
        values.put("cardLastUpdateDate", text(card.getUpdatedDate()));
        values.put("dateofjoining", text(card.getDateOfJoining()));
        values.put("ipphone", text(card.getIpPhone()));
        values.put("officeid", text(card.getOfficeId()));
        values.put("companyid", text(card.getCompanyId()));
        values.put("isheadoffice", String.valueOf(card.isHeadOffice()));
        values.put("isdeleted", String.valueOf(card.isDeleted()));
        values.put("isactive", String.valueOf(card.isActive()));
        values.put("createddate", text(card.getCreatedDate()));
        values.put("language", text(card.getLanguage()));
        values.put("brandid", text(card.getBrandId()));
        values.put("brandname", text(card.getBrandName()));
        values.put("faxnumber", text(card.getFaxNumber()));
        values.put("ishistory", String.valueOf(card.isHistory()));
        values.put("statusmessage", text(card.getStatusMessage()));
        values.put("tagline", text(card.getTagline()));
        // Same defaults as the other stores: a card without the flags is a contact, not my card.
        values.put("ismycontact", !TextUtils.isEmpty(card.getIsMyContact()) ? card.getIsMyContact() : "true");
        values.put("ismycard", !TextUtils.isEmpty(card.getIsMyCard()) ? card.getIsMyCard() : "false");
        values.put("isdefault", String.valueOf(card.isDefaultCard()));
        values.put("isotherofficeaccess", String.valueOf(card.isOtherOfficeAccess()));
        values.put("isJunk", String.valueOf(card.isJunk()));
        values.put("suffix", text(card.getSuffix()));
        values.put("backgroundpicture", text(card.getBackgroundPicture()));
        values.put("hashtags", card.getHasTags() != null ? TextUtils.join(",", card.getHasTags()) : "");
        values.put("tags", text(card.getTags()));
        // isdisplayjunk is the one flag kept as "1"/"0".
        values.put("isdisplayjunk", card.isDisplayJunk() ? "1" : "0");
        values.put("cardsubtype", text(card.getCardSubType()));
        values.put("aboutyourbusiness", text(card.getAboutYourBusiness()));
        values.put("isadmin", String.valueOf(card.isAdmin()));
        values.put("inviteby", text(card.getInviteBy()));
        values.put("isverified", String.valueOf(card.isVerified()));

        if (db.update("card", values, "cardid = ?", new String[]{cardId}) == 0) {
            db.insert("card", null, values);
        }

        if (hasEmails(card.getCardEmails())) {
            db.delete("email", "cardid = ?", new String[]{cardId});
            for (CardEmail cardEmail : card.getCardEmails()) {
                ContentValues email = new ContentValues();
                email.put("cardid", cardId);
                email.put("email", text(cardEmail.getEmail()));
                email.put("emailType", text(cardEmail.getType()));
                email.put("isverified", cardEmail.isVerified() ? "true" : "false");
                email.put("isprimary", cardEmail.isPrimary() ? "true" : "false");
                db.insert("email", null, email);
            }
        }

        if (hasNumbers(card.getCardNumbers())) {
            db.delete("numbers", "cardid = ?", new String[]{cardId});
            for (CardNumber cardNumber : card.getCardNumbers()) {
                ContentValues number = new ContentValues();
                number.put("cardid", cardId);
                number.put("number", text(cardNumber.getNumber()));
                number.put("numbertyoe", text(cardNumber.getType()));
                number.put("isverified", text(cardNumber.getVerified()));
                number.put("isprimary", text(cardNumber.getPrimary()));
                number.put("parentcardid", text(card.getParentCardId()));
                db.insert("numbers", null, number);
            }
        }

        db.delete("address", "cardid = ?", new String[]{cardId});
        if (card.getAddresses() != null) {
            for (AddressDetails addressDetails : card.getAddresses()) {
                ContentValues address = new ContentValues();
                address.put("cardid", cardId);
                address.put("buildingNameNumber", text(addressDetails.getBuildingNameNumber()));
                address.put("landMark", text(addressDetails.getLandmark()));
                address.put("street", text(addressDetails.getStreet()));
                address.put("area", text(addressDetails.getArea()));
                address.put("city", text(addressDetails.getCity()));
                address.put("state", text(addressDetails.getState()));
                address.put("country", text(addressDetails.getCountry()));
                address.put("pincode", text(addressDetails.getPincode()));
                address.put("geotag", text(addressDetails.getGeoTag()));
                address.put("addressType", text(addressDetails.getType()));
                address.put("maplocation", text(addressDetails.getMapLocation()));
                db.insert("address", null, address);
            }
        }

        db.delete("social", "cardid = ?", new String[]{cardId});
        if (card.getSocialLinks() != null) {
            for (LinkInfo linkInfo : card.getSocialLinks()) {
                ContentValues social = new ContentValues();
                social.put("cardid", cardId);
                social.put("socialLink", text(linkInfo.getLinks()));
                social.put("socialType", text(linkInfo.getType()));
                db.insert("social", null, social);
            }
        }

        db.delete("customFields", "cardid = ?", new String[]{cardId});
        if (card.getCustomFields() != null) {
            for (NameValuePair customField : card.getCustomFields()) {
                ContentValues field = new ContentValues();
                field.put("cardid", cardId);
                field.put("label", text(customField.getName()));
                field.put("value", text(customField.getValue()));
                db.insert("customFields", null, field);
            }
        }

        SearchQueries.refreshFtsCard(db, cardId);
    }

    public boolean hasEmails(List<CardEmail> emails) {
        return emails != null && emails.size() > 0;
    }

    public boolean hasNumbers(List<CardNumber> numbers) {
        return numbers != null && numbers.size() > 0;
    }

    /**
     * Marks a card as saved to the user's contacts after the server took it. The screen it was
     * saved from ("CallerID", "MyContacts") has no column of its own and is not kept.
     */
    public void updateCardType(String cardId, String source) {
        ContentValues values = new ContentValues();
        values.put("ismycontact", "true");
        db.update("card", values, "cardid = ?", new String[]{String.valueOf(cardId)});
    }

    /**
     * Replaces the user's old number on every card of the parent with the new one.
     */
    public void updateMobileNumber(String parentCardId, String newMobile, String oldMobile) {
        ContentValues values = new ContentValues();
        values.put("number", newMobile);
        db.update("numbers", values, "number = ? AND cardid IN (SELECT cardid FROM card WHERE parentcardid = ?)",
                new String[]{String.valueOf(oldMobile), String.valueOf(parentCardId)});
    }

    public void deleteCard(String cardId) {
        deleteCard("card", cardId);
    }

    /**
     * type names the store the card lives in: "card" (also ""), "employee", "whohasmycard", or
     * "whohasmynumber", which is keyed by parent card id.
     */
    public void deleteCard(String type, String cardId) {
        String[] args = new String[]{String.valueOf(cardId)};
        switch (type) {
            case "whohasmynumber":
                db.delete("whohasmynumber", "parentcardid = ?", args);
                break;
            case "employee":
                db.delete("employee", "cardid = ?", args);
                db.delete("employeeAddress", "cardid = ?", args);
                db.delete("employeeEmail", "cardid = ?", args);
                db.delete("employeeNumbers", "cardid = ?", args);
                db.delete("employeeSocial", "cardid = ?", args);
                break;
            case "whohasmycard":
                db.delete("whohasmycard", "cardid = ?", args);
                db.delete("addressWhoHasMyCard", "cardid = ?", args);
                db.delete("emailWhoHasMyCard", "cardid = ?", args);
                db.delete("numbersWhoHasMyCard", "cardid = ?", args);
                db.delete("socialWhoHasMyCard", "cardid = ?", args);
                break;
            default:
                db.delete("card", "cardid = ?", args);
                db.delete("address", "cardid = ?", args);
                db.delete("email", "cardid = ?", args);
                db.delete("numbers", "cardid = ?", args);
                db.delete("social", "cardid = ?", args);
                db.delete("customFields", "cardid = ?", args);
                db.delete("MyContacts", "cardid = ?", args);
                db.delete("ftsCard", "cardid = ?", args);
                db.delete("ftsCardDialer", "cardid = ?", args);
                break;
        }
    }

    /**
     * Removes a person: all cards of the parent with their child rows, and the MyContacts row.
     */
    public void deleteCardByParentId(String parentCardId) {
        NotificationDao.getInstance().deleteCardDetails(parentCardId);
        db.delete("ftsCard", "parentcardid = ?", new String[]{String.valueOf(parentCardId)});
        db.delete("ftsCardDialer", "parentcardid = ?", new String[]{String.valueOf(parentCardId)});
    }

    /**
     * "card" removes the whole person as deleteCardByParentId does; any other table loses its
     * rows of that parent. The table name must be a fixed name, never user input.
     */
    public void deleteByParentCardId(String table, String parentCardId) {
        if (table.equals("card")) {
            deleteCardByParentId(parentCardId);
        } else {
            db.delete(table, "parentcardid = ?", new String[]{String.valueOf(parentCardId)});
        }
    }

    /**
     * Deletes the rows of a fixed table linked to the card id.
     */
    public void deleteFromTable(String table, String cardId) {
        db.delete(table, "cardid = ?", new String[]{String.valueOf(cardId)});
    }

    /**
     * Empties the temp tables that card previews and the not-yet-saved card screens read, so the
     * next screen shows only what it stores itself.
     */
    public void clearTempData() {
        db.delete("tempCard", null, null);
        db.delete("tempAddress", null, null);
        db.delete("tempEmail", null, null);
        db.delete("tempNumbers", null, null);
        db.delete("tempSocial", null, null);
        db.delete("tempPortfolio", null, null);
        db.delete("tempCompanyOffices", null, null);
    }

    /**
     * Re-reads viewEmployees into its full-text index after employees were written or removed.
     */
    public void finishBulkInsert() {
        db.execSQL("INSERT INTO ftsEmployee(ftsEmployee) VALUES('rebuild')");
    }

    public void saveCardShare(CardShare cardShare) {
        ContentValues values = new ContentValues();
        values.put("parentcardid", text(cardShare.getParentCardId()));
        values.put("sharedcardid", text(cardShare.getSharedCardId()));
        values.put("sharedcardparentcardid", text(cardShare.getSharedCardParentCardId()));
        db.insert("cardShared", null, values);
    }

    // ==================== Lookups ====================

    public String getParentCardId(String cardId) {
        return CardDao.getInstance().getParentCardId(cardId);
    }

    public ArrayList<String> getVerifiedEmails(String parentCardId) {
        return CardDao.getInstance().getVerifiedEmails(parentCardId);
    }

    /**
     * The parent's card ids joined by commas, e.g. "c1,c2"; "" when it has none.
     */
    public String getCardIdsByParentCardId(String parentCardId) {
        return firstString("SELECT ifnull(group_concat(cardid), '') FROM card WHERE parentcardid = ?", parentCardId);
    }

    /**
     * The parent's card ids as quoted SQL literals for an IN list, e.g. "'c1','c2'"; "" when it
     * has none (SQLite accepts an empty IN list).
     */
    public String getCardIdsIn(String parentCardId) {
        return firstString("SELECT ifnull(group_concat(quote(cardid)), '') FROM card WHERE parentcardid = ?", parentCardId);
    }

    /**
     * The stored card's id, or "" when the card is not stored.
     */
    public String getCardEntry(String cardId) {
        return firstString("SELECT cardid FROM card WHERE cardid = ?", cardId);
    }

    /**
     * The contact's name under this parent card id, or "" when it is not a stored contact.
     */
    public String getFriendName(String friendId) {
        return firstString("SELECT name FROM MyContacts WHERE parentcardid = ? OR cardid = ?", friendId, friendId).trim();
    }

    /**
     * Parent card ids that group members and referred users name but no stored card has yet, to
     * be fetched from the server a page at a time.
     */
    public JSONArray getParentCardIds() {
        return new JSONArray(strings("SELECT DISTINCT parentcardid FROM (SELECT parentcardid FROM groupmember "
                + "UNION SELECT parentcardid FROM referralUsers) WHERE ifnull(parentcardid, '') <> '' "
                + "AND parentcardid NOT IN (SELECT parentcardid FROM card) LIMIT 50"));
    }

    /**
     * The numbers of a card, or of every card when a parent card id is given.
     */
    public List<String> getNumbersForCard(String cardId) {
        return strings("SELECT DISTINCT number FROM numbers WHERE cardid = ? OR parentcardid = ?", cardId, cardId);
    }

    /**
     * The emails of every card of the parent.
     */
    public List<EmailCardInfo> getEmailsByCardId(String parentCardId) {
        List<EmailCardInfo> emails = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM email WHERE cardid IN (SELECT cardid FROM card WHERE parentcardid = ?)",
                new String[]{String.valueOf(parentCardId)});
        while (cursor.moveToNext()) {
            EmailCardInfo info = new EmailCardInfo();
            info.setCardId(cursor.getString(cursor.getColumnIndex("cardid")));
            info.setEmails(cursor.getString(cursor.getColumnIndex("email")));
            info.setCardType(cursor.getString(cursor.getColumnIndex("emailType")));
            info.setPrimary("true".equals(cursor.getString(cursor.getColumnIndex("isprimary"))));
            info.setVerified("true".equals(cursor.getString(cursor.getColumnIndex("isverified"))));
            emails.add(info);
        }
        cursor.close();
        return emails;
    }

    public List<String> getDeleteReasons() {
        return strings("SELECT reason FROM deletereasons");
    }

    /**
     * An office of the company, from the corporate offices when isCorporate is set; "" when none
     * is stored.
     */
    public String getOfficeIdForCompany(String companyId, boolean isCorporate) {
        String table = isCorporate ? "corporateCompanyOffices" : "companyOffices";
        return firstString("SELECT officeid FROM " + table + " WHERE companyid = ? AND ifnull(officeid, '') <> '' LIMIT 1", companyId);
    }

    /**
     * Whether a contact with this number is stored already.
     */
    public boolean isQueued(String number) {
        return queryExists("select exists(SELECT 1 FROM MyContacts WHERE number = ? OR callingnumber = ?)", number, number);
    }

    /**
     * The stored contact with this number, with one mutual friend's parent card id (friend) and
     * the common friends count (totalFriends). The caller closes the cursor.
     */
    public Cursor getCallerCursor(String number) {
        return db.rawQuery("SELECT c.*, "
                + "(SELECT mutualcardid FROM mutual WHERE (c.parentcardid <> '' AND parentcardid = c.parentcardid) "
                + "OR number = c.number LIMIT 1) AS friend, "
                + "(CASE WHEN c.parentcardid = '' THEN (SELECT commonfrinedsCount FROM mutualFriendCount WHERE number = c.number) "
                + "ELSE (SELECT commonfrinedsCount FROM mutualFriendCount WHERE parentcardid = c.parentcardid) END) AS totalFriends "
                + "FROM MyContacts c WHERE c.number = ? OR c.callingnumber = ? LIMIT 1",
                new String[]{String.valueOf(number), String.valueOf(number)});
    }

    // ==================== Searches (SQL in SearchQueries; the caller closes the cursor) ====================

    public Cursor searchContacts(String query, boolean isDialer, String filter) {
        return SearchQueries.queryContacts(db, query, filter);
    }

    /**
     * Contacts outside the group; a null group searches all contacts.
     */
    public Cursor searchContacts(String query, String groupId) {
        return SearchQueries.queryContactsNotInGroup(db, query, groupId);
    }

    /**
     * mode is "names", "numbers" or anything else for all fields; notIn is an IN list of ids
     * already shown.
     */
    public Cursor searchMyCards(String query, String notIn, String mode) {
        return SearchQueries.queryRecentCalls(db, query, notIn, mode);
    }

    public Cursor searchGlobalNames(String query, boolean isDialer, String filter) {
        return SearchQueries.queryContactsByName(db, query, filter);
    }

    public Cursor searchGlobalNumbers(String query, boolean isDialer, String filter, String notIn) {
        return SearchQueries.queryContactsExcluding(db, query, filter, notIn);
    }

    public Cursor searchGlobalFields(String query, boolean isDialer, String filter, String notIn) {
        return SearchQueries.queryContactsExcludingFts(db, query, filter, notIn);
    }

    public Cursor searchCorporateContacts(String query, String companyId, String officeId, boolean isExEmployee) {
        return SearchQueries.queryCorporateContacts(db, query, companyId, officeId, isExEmployee);
    }

    public Cursor searchFavouriteContacts(String query) {
        return SearchQueries.queryFavouriteContacts(db, query);
    }

    public Cursor searchBlockedContacts(String query) {
        return SearchQueries.queryBlockedContacts(db, query);
    }

    public Cursor searchFollowings(String query) {
        return SearchQueries.queryFollowingContacts(db, query);
    }

    public Cursor getFollowersBySearch(String query) {
        return SearchQueries.queryFollowerContacts(db, query);
    }

    public Cursor searchGroups(String query) {
        return SearchQueries.queryGroups(db, query);
    }

    // ==================== Helpers ====================

    private List<String> strings(String query, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, bindArgs(args));
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private String firstString(String query, String... args) {
        Cursor cursor = db.rawQuery(query, bindArgs(args));
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * A null value is bound as the text "null", as the other stores do through String.valueOf.
     */
    private static String[] bindArgs(String[] args) {
        String[] bindArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            bindArgs[i] = String.valueOf(args[i]);
        }
        return bindArgs;
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
