/*
 * Keeps the local MyContacts table in step with contact cards from the server. saveContact first
 * drops a row for the same number that has an empty cardid. It then uses existsByParentCard to
 * choose between inserting a new row and updating the existing one keyed by parentcardid, filling
 * derived columns from the card, numbers, blocked and favourite data. For a contact flagged as one
 * of the user's contacts, it then links matching native cards. saveInvitedContact only inserts,
 * and only for complete, new entries. All queries go through the shared database handle from
 * MyApplication.
 */
package com.lorraren.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.ContactResponse2;

import java.util.List;

public class ContactDao {

    /**
     * A single lazily created instance; the class holds no other state.
     */
    private static ContactDao instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ContactDao getInstance() {
        if (instance == null) {
            instance = new ContactDao();
        }
        return instance;
    }

    /**
     * Writes one server card summary into MyContacts. String fields missing from the card are
     * stored as empty strings, and missing numeric ones as 0.
     */
    public void saveContact(CardListResponse2.CardSummary contact){

        // A row with the same number and an empty cardid is removed first, so only the card-linked
        // row written below remains for that number. String.valueOf turns a null number into the
        // text null.
        if(hasUnlinkedNumber(contact.getNumber())){
            String removeQuery = "delete from MyContacts where number=? and cardid=''";
            MyApplication.getDatabase().db.execSQL(removeQuery, new Object[]{String.valueOf(contact.getNumber())});
        }
        // parentcardid is the key. A new one inserts all 24 columns, while a known one updates
        // every column except parentcardid itself.
        if (!existsByParentCard(contact.getParentCardId())) {
            // Values bind by position with no column list, so the 24 binds must follow the table's
            // column order exactly. Adding a table column would break this insert.
            SQLiteStatement stmt = MyApplication.getDatabase().db
                    .compileStatement("insert into MyContacts values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            //cardid
            stmt.bindString(1, (!TextUtils.isEmpty(contact.getCardId())?contact.getCardId():""));
            //parentcardid
            stmt.bindString(2, (!TextUtils.isEmpty(contact.getParentCardId())?contact.getParentCardId():""));
            //firstname
            stmt.bindString(3, (!TextUtils.isEmpty(contact.getFirstName())?contact.getFirstName():""));
            //middlename
            stmt.bindString(4, (!TextUtils.isEmpty(contact.getMiddleName())?contact.getMiddleName():""));
            //lastname
            stmt.bindString(5, (!TextUtils.isEmpty(contact.getLastName())?contact.getLastName():""));
            //salutation
            stmt.bindString(6, (!TextUtils.isEmpty(contact.getSalutation())?contact.getSalutation():""));
            //pictureurl
            stmt.bindString(7, (!TextUtils.isEmpty(contact.getPictureUrl())?contact.getPictureUrl():""));
            //number
            stmt.bindString(8, (!TextUtils.isEmpty(contact.getNumber())?contact.getNumber():""));
            // companyname
            stmt.bindString(9, (!TextUtils.isEmpty(contact.getCompanyName())?contact.getCompanyName():""));
            // name => firstname+lastname
            stmt.bindString(10, ((!TextUtils.isEmpty(contact.getFirstName())?contact.getFirstName():"") + " " + (!TextUtils.isEmpty(contact.getLastName())?contact.getLastName():"")));
            // email
            stmt.bindString(11, (!TextUtils.isEmpty(contact.getCardEmails())?contact.getCardEmails():""));
            
            // nativeName is taken from a native card whose numbers include this contact's number.
            // The SQL joins first, middle and last name with spaces, so Ann, an empty middle name
            // and Lee give Ann  Lee with two spaces. It is empty when there is no match or no
            // number.
            if (!TextUtils.isEmpty(contact.getNumber())) {
                Cursor cursor = MyApplication.getDatabase().db
                        .rawQuery("Select name || ' ' || middlename || ' ' || lastname from card WHERE cardid in " +
                                "( " +
                                "      SELECT cardid FROM numbers " +
                                "      WHERE number = ?" +
                                ") " +
                                " AND cardtype='nativecard' limit 1", new String[]{contact.getNumber()});
                if (cursor.moveToFirst()) {
                    stmt.bindString(12, cursor.getString(0));
                } else {
                    stmt.bindString(12, "");
                }
                cursor.close();
            } else {
                stmt.bindString(12, "");
            }
            //ismycard
            String isMyCard = !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() + "" : "false";
            // A non-empty ismycard value is stored as given; otherwise the text false is stored.
            stmt.bindString(13, isMyCard);
            //ismycontact
            String isMyContact = !TextUtils.isEmpty(contact.getIsMyContact()) ? contact.getIsMyContact() + "" : "false";
            stmt.bindString(14, isMyContact);
            //ie = true (1)
            stmt.bindString(15, "true");
            //isFavourite

            int favc;
            // This is the local favourite count for the parent card, or 0 when there is no parent
            // id.
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                favc = FavouriteStore.getInstance().countFavouritesByParent(contact.getParentCardId());
            } else {
                favc = 0;
            }
            // A positive server value wins, so 2 from the server binds 2. A server value of 0 or
            // below, or none at all, binds the local count; for example, 3 locally stored
            // favourites binds 3.
            if(contact.getIsFavourite()!=null){
                int serverf = contact.getIsFavourite();
                if(serverf>0){
                    stmt.bindDouble(16, serverf);
                } else {
                    stmt.bindDouble(16, favc);
                }
            } else {
                stmt.bindDouble(16, favc);
            }
            //isBlocked
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                // isBlocked holds the number of blocked rows for the parent card. It is 0 when the
                // card is not blocked and exceeds 1 if the id is listed more than once.
                Cursor cursor = MyApplication.getDatabase().db.rawQuery("select count(*) from blocked where cardid=?;", new String[]{contact.getParentCardId()});
                cursor.moveToFirst();
                int isBlocked = cursor.getInt(0);
                cursor.close();
                stmt.bindDouble(17, (double) isBlocked);
            } else {
                stmt.bindDouble(17, (double) 0);
            }
            //personalcard
            stmt.bindDouble(18, (double) (contact.getPersonalProcess()!=null?contact.getPersonalProcess():0));
            //bizcard
            stmt.bindDouble(19, (double) (contact.getBizProcess()!=null?contact.getBizProcess():0));
            //verifiedbizcard
            stmt.bindDouble(20, (double) (contact.getVerifiedBiz()!=null?contact.getVerifiedBiz():0));
            //lastActiveOn
            stmt.bindString(21, (!TextUtils.isEmpty(contact.getLastActiveOn())? contact.getLastActiveOn() : ""));
            //isJunk
            stmt.bindDouble(22, contact.isJunk() ? 1 : 0);
            //callingnumber
            stmt.bindString(23, (!TextUtils.isEmpty(contact.getCallingNumber())? contact.getCallingNumber() : ""));
            //isdisplayjunk
            stmt.bindString(24, contact.isDisplayJunk() ? "1" : "0");
            stmt.executeInsert();
        } else {
            // The update binds shift down by one because parentcardid moves from position 2 to the
            // WHERE clause at position 23.
            SQLiteStatement stmt = MyApplication.getDatabase().db
                    .compileStatement("update MyContacts set cardid=?,firstname=?,middlename=?,lastname=?," +
                            "salutation=?,pictureurl=?,number=?,companyname=?,name=?,email=?,nativeName=?," +
                            "ismycard=?,ismycontact=?,isFavourite=?,isBlocked=?,personalcard=?,bizcard=?,verifiedbizcard=?,lastActiveOn=?,isJunk=?,callingnumber=?, isdisplayjunk=? " +
                            " where parentcardid=?");
            //cardid
            stmt.bindString(1, (!TextUtils.isEmpty(contact.getCardId())?contact.getCardId():""));
            //firstname
            stmt.bindString(2, (!TextUtils.isEmpty(contact.getFirstName())?contact.getFirstName():""));
            //middlename
            stmt.bindString(3, (!TextUtils.isEmpty(contact.getMiddleName())?contact.getMiddleName():""));
            //lastname
            stmt.bindString(4, (!TextUtils.isEmpty(contact.getLastName())?contact.getLastName():""));
            //salutation
            stmt.bindString(5, (!TextUtils.isEmpty(contact.getSalutation())?contact.getSalutation():""));
            //pictureurl
            stmt.bindString(6, (!TextUtils.isEmpty(contact.getPictureUrl())?contact.getPictureUrl():""));
            //number
            stmt.bindString(7, (!TextUtils.isEmpty(contact.getNumber())?contact.getNumber():""));
            // companyname
            stmt.bindString(8, (!TextUtils.isEmpty(contact.getCompanyName())?contact.getCompanyName():""));
            // name => firstname+lastname
            stmt.bindString(9, ((!TextUtils.isEmpty(contact.getFirstName())?contact.getFirstName():"") + " " + (!TextUtils.isEmpty(contact.getLastName())?contact.getLastName():"")));
            // email
            stmt.bindString(10, (!TextUtils.isEmpty(contact.getCardEmails())?contact.getCardEmails():""));
            // On update, nativeName is built from name and lastname only, without middlename, so
            // it can differ from the value written on insert.
            if (!TextUtils.isEmpty(contact.getNumber())) {
                Cursor cursor = MyApplication.getDatabase().db
                        .rawQuery("Select name || ' ' || lastname from card WHERE cardid in " +
                                "( " +
                                "      SELECT cardid FROM numbers " +
                                "      WHERE number = ?" +
                                ") " +
                                " AND cardtype='nativecard' limit 1", new String[]{contact.getNumber()});
                if (cursor.moveToFirst()) {
                    stmt.bindString(11, cursor.getString(0));
                } else {
                    stmt.bindString(11, "");
                }
                cursor.close();
            } else {
                stmt.bindString(11, "");
            }
            //ismycard
            String isMyCard = !TextUtils.isEmpty(contact.getIsMyCard()) ? contact.getIsMyCard() + "" : "false";
            stmt.bindString(12, isMyCard);
            //ismycontact
            String isMyContact = !TextUtils.isEmpty(contact.getIsMyContact()) ? contact.getIsMyContact() + "" : "false";
            stmt.bindString(13, isMyContact);
            //isFavourite
            int favc;
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                favc = FavouriteStore.getInstance().countFavouritesByParent(contact.getParentCardId());
            } else {
                favc = 0;
            }
            if(contact.getIsFavourite()!=null){
                int serverf = contact.getIsFavourite();
                if(serverf>0){
                    stmt.bindDouble(14, serverf);
                } else {
                    stmt.bindDouble(14, favc);
                }
            } else {
                stmt.bindDouble(14, favc);
            }
            //isBlocked
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                Cursor cursor = MyApplication.getDatabase().db.rawQuery("select count(*) from blocked where cardid=?;", new String[]{contact.getParentCardId()});
                cursor.moveToFirst();
                int isBlocked = cursor.getInt(0);
                cursor.close();
                stmt.bindDouble(15, (double) isBlocked);
            } else {
                stmt.bindDouble(15, (double) 0);
            }
            //personalcard
            stmt.bindDouble(16, (double) (contact.getPersonalProcess()!=null?contact.getPersonalProcess():0));
            //bizcard
            stmt.bindDouble(17, (double) (contact.getBizProcess()!=null?contact.getBizProcess():0));
            //verifiedbizcard
            stmt.bindDouble(18, (double) (contact.getVerifiedBiz()!=null?contact.getVerifiedBiz():0));
            //lastActiveOn
            stmt.bindString(19, (!TextUtils.isEmpty(contact.getLastActiveOn())? contact.getLastActiveOn() : ""));
            //isJunk
            stmt.bindDouble(20, contact.isJunk() ? 1 : 0);
            //callingnumber
            stmt.bindString(21, (!TextUtils.isEmpty(contact.getCallingNumber())? contact.getCallingNumber() : ""));
            //isdisplayjunk
            stmt.bindString(22, contact.isDisplayJunk() ? "1" : "0");
            //parentcardid
            stmt.bindString(23, (!TextUtils.isEmpty(contact.getParentCardId())?contact.getParentCardId():""));
            // Updates every row that has this parentcardid.
            stmt.executeUpdateDelete();
        }
        // Linking runs after both the insert and the update, and only when ismycontact reads as
        // true under Boolean.valueOf. That check ignores case, so TRUE also qualifies.
        if (!TextUtils.isEmpty(contact.getIsMyContact()) && (boolean) Boolean.valueOf(contact.getIsMyContact())) {
            // Native card ids and raw contact ids are both gathered for the same number. Each
            // non-empty card id is then linked to the whole list of raw ids under this parent
            // card.
            List<String> positiveCardIds = NativeCardStore.getInstance().getCardIdsByNumber(contact.getNumber());
            List<String> contactrawids = NativeCardStore.getInstance().getContactRawIdsByNumber(contact.getNumber());
            for (String cardId : positiveCardIds) {
                // Linking is skipped when no raw contacts match the number.
                if (!TextUtils.isEmpty(cardId) && contactrawids!=null && contactrawids.size() > 0) {
                    NativeCardStore.getInstance().linkContacts(cardId, contactrawids, contact.getParentCardId());
                }
            }
        }
    }

    /**
     * Whether a row with this number exists that is not linked to any card.
     */
    private boolean hasUnlinkedNumber(String number) {
        // Counts placeholder rows, meaning rows with the same number and an empty cardid.
        String query = "select count(cardid) from MyContacts where number=? and cardid=''; ";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(number)});
        cursor.moveToFirst();
        // Any count above 0 means such a row exists; the cursor is closed on both branches.
        if(cursor.getInt(0)>0){
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Inserts a row for an invited contact from the invite response. Unlike saveContact, it never
     * updates or removes rows. An existing parentcardid, or a missing first name, last name or
     * number, leaves the table unchanged.
     */
    public void saveInvitedContact(ContactResponse2.ContactCardData contact){

        if (!existsByParentCard(contact.getParentCardId())
                && !TextUtils.isEmpty(contact.getName())
                && !TextUtils.isEmpty(contact.getLastName())
                && !TextUtils.isEmpty(contact.getNumber())) {
            // Uses the same 24-column positional layout as the insert in saveContact.
            SQLiteStatement stmt = MyApplication.getDatabase().db
                    .compileStatement("insert into MyContacts values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            //cardid
            stmt.bindString(1, (!TextUtils.isEmpty(contact.getId()) ? contact.getId() : ""));
            //parentcardid
            stmt.bindString(2, (!TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : ""));
            //firstname
            stmt.bindString(3, (!TextUtils.isEmpty(contact.getName()) ? contact.getName() : ""));
            //middlename
            stmt.bindString(4, (!TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName() : ""));
            //lastname
            stmt.bindString(5, (!TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : ""));
            //salutation
            stmt.bindString(6, (!TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation() : ""));
            //pictureurl
            stmt.bindString(7, (!TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : ""));
            //number
            stmt.bindString(8, (!TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : ""));
            // companyname
            stmt.bindString(9, (!TextUtils.isEmpty(contact.getCompanyName()) ? contact.getCompanyName() : ""));
            // name => firstname+lastname
            stmt.bindString(10, ((!TextUtils.isEmpty(contact.getName()) ? contact.getName() : "") + " " + (!TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName() : "")));
            // email
            if (contact.getCardEmails().size() > 0) {
                // Only the first email in the list is stored.
                stmt.bindString(11, (!TextUtils.isEmpty(contact.getCardEmails().get(0).getEmail()) ? contact.getCardEmails().get(0).getEmail() : ""));
            } else {
                stmt.bindString(11, "");
            }
            // nativeName comes from the cardInvite table, matched by number, instead of from
            // native cards.
            if (!TextUtils.isEmpty(contact.getNumber())) {
                Cursor cursor = MyApplication.getDatabase().db
                        .rawQuery("select DISTINCT nativeName from cardInvite where nativeNumber = ?" +
                                " limit 1", new String[]{contact.getNumber()});
                if (cursor.moveToFirst()) {
                    stmt.bindString(12, cursor.getString(0));
                } else {
                    stmt.bindString(12, "");
                }
                cursor.close();
            } else {
                stmt.bindString(12, "");
            }
            //ismycard
            String isMyCard = "false";
            // Invited contacts are stored as neither the user's card nor the user's contact. The
            // favourite column and the three card-type columns are 0, and lastActiveOn is empty.
            stmt.bindString(13, isMyCard);
            //ismycontact
            String isMyContact = "false";
            stmt.bindString(14, isMyContact);
            //ie = true (1)
            stmt.bindString(15, "true");
            //isFavourite
            int favc;
            favc = 0;
            stmt.bindDouble(16, favc);
            //isBlocked
            if (!TextUtils.isEmpty(contact.getParentCardId())) {
                Cursor cursor = MyApplication.getDatabase().db.rawQuery("select count(*) from blocked where cardid=?;", new String[]{contact.getParentCardId()});
                cursor.moveToFirst();
                int isBlocked = cursor.getInt(0);
                cursor.close();
                stmt.bindDouble(17, (double) isBlocked);
            } else {
                stmt.bindDouble(17, (double) 0);
            }
            //personalcard
            stmt.bindDouble(18, (double) 0);
            //bizcard
            stmt.bindDouble(19, (double) 0);
            //verifiedbizcard
            stmt.bindDouble(20, (double) 0);
            //lastActiveOn
            stmt.bindString(21, "");
            //isJunk
            stmt.bindDouble(22, Boolean.TRUE.equals(contact.getJunk()) ? 1 : 0);
            //callingnumber
            stmt.bindString(23, (!TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : ""));
            //isdisplayjunk
            stmt.bindString(24, contact.isDisplayJunk() ? "1" : "0");
            // For invites, callingnumber repeats the contact number. isJunk is 1 only when getJunk
            // returns Boolean.TRUE, so null counts as 0.
            stmt.executeInsert();
        }
    }

    /**
     * Reports whether any MyContacts row has this parentcardid. Because of String.valueOf, a null
     * id is searched as the text null.
     */
    public boolean existsByParentCard(String id) {
        String query = "select exists(SELECT 1 " +
                " FROM MyContacts " +
                "WHERE parentcardid = ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(id)});
        try {
            // exists yields 0 or 1, and an empty cursor also counts as false. The finally block
            // closes the cursor even on return.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
