/*
 * Stores a synced employee directory in the app's SQLite database and reads it back as cursors for
 * lists and full-text search. Companies and offices share the companyOffices table: saveCompanies
 * writes rows with no officeid, and saveOffices writes rows that carry both a companyid and an
 * officeid. saveEmployee inserts or updates a card row in the employee table. It then rewrites the
 * card's emails, numbers, addresses and social links in child tables keyed by cardid, deleting the
 * old rows before inserting the new ones. The read methods query views and the ftsEmployee table
 * and attach favourite, mutual-friend and picture data per parentcardid. Search text goes through
 * toFtsQuery before it is bound to MATCH, and all access goes through
 * MyApplication.getDatabase().db.
 */
package com.lorraren.employeedirectory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.CompanyInfo;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.Office;
import com.lorraren.utils.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Tables and views for the employee directory
 * Tables - companyOffices, employee, employeeAddress, employeeEmail, employeeNumbers, employeeSocial
 * Views - viewCompanyList, viewOfficeList, viewEmployees
 */

public class EmployeeStore {
    /**
     * Shared instance, created on the first getInstance call; the class keeps no other state, so
     * every call works only on the database.
     */
    private static EmployeeStore instance;

    /**
     * Returns the shared instance, creating it on first use; later calls return the same object.
     */
    public static EmployeeStore getInstance() {
        if (instance == null) {
            instance = new EmployeeStore();
        }
        return instance;
    }

    /**
     * Inserts or updates one companyOffices row per company, in list order. An empty list writes
     * nothing.
     */
    void saveCompanies(List<CompanyInfo> companies) {
        for (int i = 0; i < companies.size(); i++) {
            CompanyInfo companyInfo = companies.get(i);

            // Only rows with a null officeid count as the company row, so office rows saved for
            // the same companyid do not make this report true.
            String query = "select exists(SELECT 1  FROM companyOffices WHERE companyid = ? and officeid is null)";
            // select exists(...) always yields one row holding 0 or 1, which existsRecord reads as
            // false or true.
            boolean isExists = existsRecord(query, companyInfo.getId());

            ContentValues contentValues = new ContentValues();
            String id = companyInfo.getId();
            contentValues.put("companyid", id);

            String companyPicture = companyInfo.getPictureUrl();
            // Null or empty fields are left out of the values. An update then keeps the stored
            // column value instead of blanking it, and an insert leaves the column at its default.
            if (!TextUtils.isEmpty(companyPicture)) {
                contentValues.put("companyPicture", companyPicture);
            }

            String companyname = companyInfo.getCompanyName();
            if (!TextUtils.isEmpty(companyname)) {
                contentValues.put("companyname", companyname);
            }

            String companyTotalEmployee = companyInfo.getTotalEmployee();
            if (!TextUtils.isEmpty(companyTotalEmployee)) {
                contentValues.put("companyTotalEmployee", companyTotalEmployee);
            }

            // A company not yet present as a row with a null officeid is inserted. Otherwise every
            // row with this companyid is updated, office rows included, because the update's
            // condition does not test officeid.
            if (!isExists) {
                MyApplication.getDatabase().db.insert("companyOffices", null, contentValues);
            } else {
                MyApplication.getDatabase().db.update("companyOffices", contentValues, "companyid = ?", new String[]{id + ""});
            }
        }
    }

    /**
     * Returns an open cursor on viewCompanyList, sorted by companyname ignoring ASCII case; the
     * caller must close it.
     */
    Cursor getCompanyList() {
        String query = "SELECT * FROM viewCompanyList ORDER BY companyname COLLATE NOCASE";
        return MyApplication.getDatabase().db.rawQuery(query, null);
    }

    /**
     * Inserts or updates one companyOffices row per office, tagging each with the given companyid.
     * Offices are matched by officeid alone, whatever company they were stored under before.
     */
    void saveOffices(List<Office> offices, String companyid) {
        for (int i = 0; i < offices.size(); i++) {
            Office office = offices.get(i);
            String officeid = office.getOfficeId();

            // The existence check looks at officeid across all companies, so an office id already
            // stored under another company is updated rather than inserted again.
            String query = "select exists(SELECT 1  FROM companyOffices WHERE officeid = ?)";
            boolean isExists = existsRecord(query, officeid);

            ContentValues contentValues = new ContentValues();

            // With an empty companyid this return leaves the whole method on the first office, so
            // no office in the list is saved. The existence query has already run by then.
            if (TextUtils.isEmpty(companyid)) {
                return;
            }

            contentValues.put("companyid", companyid);
            contentValues.put("officeid", officeid);

            String officePicture = office.getPictureUrl();
            if (!TextUtils.isEmpty(officePicture)) {
                contentValues.put("officePicture", officePicture);
            }

            String officename = office.getOfficeName();
            if (!TextUtils.isEmpty(officename)) {
                contentValues.put("officeName", officename);
            }

            // getTotalEmployee() is turned into text with toString(), so a null value throws
            // NullPointerException here and stops the loop.
            String totalemployee = office.getTotalEmployee().toString();
            if (!TextUtils.isEmpty(totalemployee)) {
                contentValues.put("totalemployee", totalemployee);
            }

            String email = office.getEmail();
            if (!TextUtils.isEmpty(email)) {
                contentValues.put("email", email);
            }

            String landlineNumber = office.getLandlineNumber();
            if (!TextUtils.isEmpty(landlineNumber)) {
                contentValues.put("landlineNumber", landlineNumber);
            }

            // Only the first address is copied into the office row, and the rest are ignored. With
            // an empty address list the address columns are left out of the values, as with empty
            // fields.
            List<AddressInfo> addressList = offices.get(i).getAddresses();

            if (addressList.size() > 0) {
                AddressInfo addressInfo = addressList.get(0);

                String buildingNameNumber = addressInfo.getBuildingNameNumber();
                if (!TextUtils.isEmpty(buildingNameNumber)) {
                    contentValues.put("buildingNameNumber", buildingNameNumber);
                }

                String landMark = addressInfo.getLandmark();
                if (!TextUtils.isEmpty(landMark)) {
                    contentValues.put("landMark", landMark);
                }

                String street = addressInfo.getStreet();
                if (!TextUtils.isEmpty(street)) {
                    contentValues.put("street", street);
                }

                String area = addressInfo.getArea();
                if (!TextUtils.isEmpty(area)) {
                    contentValues.put("area", area);
                }

                String city = addressInfo.getCity();
                if (!TextUtils.isEmpty(city)) {
                    contentValues.put("city", city);
                }

                String state = addressInfo.getState();
                if (!TextUtils.isEmpty(state)) {
                    contentValues.put("state", state);
                }

                String country = addressInfo.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    contentValues.put("country", country);
                }

                String pincode = addressInfo.getPincode();
                if (!TextUtils.isEmpty(pincode)) {
                    contentValues.put("pincode", pincode);
                }

                String geotag = addressInfo.getGeotag();
                if (!TextUtils.isEmpty(geotag)) {
                    contentValues.put("geotag", geotag);
                }
            }

            // Inserts a new office row or updates the existing row with this officeid. As with
            // companies, empty fields are not written, so their stored values survive an update.
            if (!isExists) {
                MyApplication.getDatabase().db.insert("companyOffices", null, contentValues);
            } else {
                MyApplication.getDatabase().db.update("companyOffices", contentValues, "officeid = ?", new String[]{officeid + ""});
            }
        }
    }

    /**
     * Returns an open cursor on one company's offices, sorted by name ignoring ASCII case.
     * String.valueOf turns a null id into the text "null".
     */
    Cursor getOfficeList(String companyID) {
        String selectQuery = "SELECT * FROM viewOfficeList where companyid = ? ORDER BY officeName COLLATE NOCASE";
        return MyApplication.getDatabase().db.rawQuery(selectQuery, new String[]{String.valueOf(companyID)});
    }

    /**
     * Deletes every companyOffices row whose officeid is null or empty. This includes the company
     * rows written by saveCompanies, which never set officeid.
     */
    void deleteOrphanOffices() {
        String query = "delete from companyOffices where officeid is null or officeid = ''";
        MyApplication.getDatabase().db.execSQL(query);
    }

    /**
     * Deletes the company row and all office rows stored under this companyid. Employee rows are
     * not touched.
     */
    void deleteOfficesOfCompany(String companyid) {
        String query = "delete from companyOffices where companyid = ?";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(companyid)});
    }

    /**
     * Inserts the card as a new employee row together with its child rows, or hands it to
     * updateEmployee when a row with the same cardid exists. A card with an empty cardid skips the
     * lookup and is always inserted.
     */
    public void saveEmployee(Card card) {
        boolean isExists = false;

        if (!TextUtils.isEmpty(card.getCardId())) {
            String query = "select exists(SELECT 1  FROM employee WHERE cardid = ?)";
            isExists = existsRecord(query, card.getCardId());
        }

        if (!isExists) {
            // The column list has 46 names and the values clause has 46 placeholders. The bind
            // positions below must follow this column order exactly, so adding a column means
            // changing all three.
            String insertQuery = "insert into employee " +
                    "(parentcardid, " +
                    "cardid, " +
                    "salutation, " +
                    "name, " +
                    "middlename, " +
                    "lastname, " +
                    "cardtype, " +
                    "visibility, " +
                    "isCardShared, " +
                    "isnumbervisible, " +
                    "companyname, " +
                    "officeName, " +
                    "designation, " +
                    "department, " +
                    "emergencyNumber, " +
                    "emergencyName, " +
                    "pictureurl, " +
                    "birthdate, " +
                    "bloodGroup, " +
                    "skypeid, " +
                    "website, " +
                    "extension, " +
                    "skills, " +
                    "landlineNumber, " +
                    "lorraren, " +
                    "lmd, " +
                    "cardLastUpdateDate, " +
                    "dateofjoining, " +
                    "ipphone, " +
                    "officeid, " +
                    "companyid, " +
                    "isheadoffice, " +
                    "isdeleted, " +
                    "isactive, " +
                    "createddate, " +
                    "language, " +
                    "brandid, " +
                    "brandname, " +
                    "faxnumber, " +
                    "ishistory, " +
                    "statusmessage, " +
                    "tagline, " +
                    "ismycontact, " +
                    "ismycard, " +
                    "isdefault, " +
                    "isotherofficeaccess) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement(insertQuery);

            // Null or empty values are bound as "" so that bindString never receives null. Name,
            // designation and similar text fields are trimmed on insert.
            statement.bindString(1, !TextUtils.isEmpty(card.getParentCardId()) ? card.getParentCardId() : "");
            statement.bindString(2, !TextUtils.isEmpty(card.getCardId()) ? card.getCardId() : "");
            statement.bindString(3, !TextUtils.isEmpty(card.getSalutation()) ? card.getSalutation().trim() : "");
            statement.bindString(4, !TextUtils.isEmpty(card.getName()) ? card.getName().trim() : "");
            statement.bindString(5, !TextUtils.isEmpty(card.getMiddleName()) ? card.getMiddleName().trim() : "");
            statement.bindString(6, !TextUtils.isEmpty(card.getLastName()) ? card.getLastName().trim() : "");
            statement.bindString(7, !TextUtils.isEmpty(card.getCardType()) ? card.getCardType() : "");
            // Visibility and the boolean flags are stored as text through String.valueOf, for
            // example "true" or "false".
            statement.bindString(8, String.valueOf(card.getVisibility()));
            statement.bindString(9, String.valueOf(card.isCardShared()));
            statement.bindString(10, String.valueOf(card.isNumberVisible()));
            statement.bindString(11, !TextUtils.isEmpty(card.getCompanyName()) ? card.getCompanyName().trim() : "");
            statement.bindString(12, !TextUtils.isEmpty(card.getOfficeName()) ? card.getOfficeName().trim() : "");
            statement.bindString(13, !TextUtils.isEmpty(card.getDesignation()) ? card.getDesignation().trim() : "");
            statement.bindString(14, !TextUtils.isEmpty(card.getDepartment()) ? card.getDepartment().trim() : "");
            statement.bindString(15, !TextUtils.isEmpty(card.getEmergencyNo()) ? card.getEmergencyNo() : "");
            statement.bindString(16, !TextUtils.isEmpty(card.getEmergencyName()) ? card.getEmergencyName().trim() : "");
            statement.bindString(17, !TextUtils.isEmpty(card.getPictureUrl()) ? card.getPictureUrl() : "");
            statement.bindString(18, !TextUtils.isEmpty(card.getBirthDate()) ? card.getBirthDate() : "");
            statement.bindString(19, !TextUtils.isEmpty(card.getBloodGroup()) ? card.getBloodGroup() : "");
            statement.bindString(20, !TextUtils.isEmpty(card.getSkypeId()) ? card.getSkypeId() : "");
            statement.bindString(21, !TextUtils.isEmpty(card.getWebsite()) ? card.getWebsite() : "");
            statement.bindString(22, !TextUtils.isEmpty(card.getExtension()) ? card.getExtension() : "");
            statement.bindString(23, !TextUtils.isEmpty(card.getSkills()) ? card.getSkills() : "");
            statement.bindString(24, !TextUtils.isEmpty(card.getLandlineNumber()) ? card.getLandlineNumber() : "");
            statement.bindString(25, !TextUtils.isEmpty(card.getLorraRen()) ? card.getLorraRen() : "");
            statement.bindString(26, !TextUtils.isEmpty(card.getLmd()) ? card.getLmd() : "");
            statement.bindString(27, !TextUtils.isEmpty(card.getUpdatedDate()) ? card.getUpdatedDate() : "");
            statement.bindString(28, !TextUtils.isEmpty(card.getDateOfJoining()) ? card.getDateOfJoining() : "");
            statement.bindString(29, !TextUtils.isEmpty(card.getIpPhone()) ? card.getIpPhone() : "");
            statement.bindString(30, !TextUtils.isEmpty(card.getOfficeId()) ? card.getOfficeId() : "");
            statement.bindString(31, !TextUtils.isEmpty(card.getCompanyId()) ? card.getCompanyId() : "");
            statement.bindString(32, String.valueOf(card.isHeadOffice()));
            statement.bindString(33, String.valueOf(card.isDeleted()));
            statement.bindString(34, String.valueOf(card.isActive()));
            statement.bindString(35, !TextUtils.isEmpty(card.getCreatedDate()) ? card.getCreatedDate() : "");
            statement.bindString(36, !TextUtils.isEmpty(card.getLanguage()) ? card.getLanguage() : "");
            statement.bindString(37, !TextUtils.isEmpty(card.getBrandId()) ? card.getBrandId() : "");
            statement.bindString(38, !TextUtils.isEmpty(card.getBrandName()) ? card.getBrandName() : "");
            statement.bindString(39, !TextUtils.isEmpty(card.getFaxNumber()) ? card.getFaxNumber() : "");
            statement.bindString(40, String.valueOf(card.isHistory()));
            statement.bindString(41, !TextUtils.isEmpty(card.getStatusMessage()) ? card.getStatusMessage() : "");
            statement.bindString(42, !TextUtils.isEmpty(card.getTagline()) ? card.getTagline() : "");
            // When the card gives no value, ismycontact defaults to "true" and ismycard defaults
            // to "false".
            statement.bindString(43, !TextUtils.isEmpty(card.getIsMyContact()) ? card.getIsMyContact() : "true");
            statement.bindString(44, !TextUtils.isEmpty(card.getIsMyCard()) ? card.getIsMyCard() : "false");
            statement.bindString(45, String.valueOf(card.isDefaultCard()));
            statement.bindString(46, String.valueOf(card.isOtherOfficeAccess()));

            // The parent row is inserted before any child rows. saveEmployeeNumbers reads this
            // row's parentcardid for each number, so the order matters.
            statement.executeInsert();

            List<CardEmail> emailList = card.getCardEmails();
            List<CardNumber> numberList = card.getCardNumbers();
            List<AddressDetails> addressList = card.getAddresses();
            List<LinkInfo> socialList = card.getSocialLinks();

            // Emails and numbers are written only when the database helper's hasEmails or
            // hasNumbers accepts the list. Otherwise the child tables are left as they are for
            // this cardid.
            if (MyApplication.getDatabase().hasEmails(emailList)) {
                saveEmployeeEmails(emailList, card.getCardId());
            }

            if (MyApplication.getDatabase().hasNumbers(numberList)) {
                saveEmployeeNumbers(numberList, card.getCardId());
            }

            // Addresses and social links are always rewritten, so both lists must be non-null. A
            // null list passes the delete and then throws at size().
            saveEmployeeAddresses(addressList, card.getCardId());
            saveEmployeeSocialLinks(socialList, card.getCardId());
        } else {
            // An existing card goes through updateEmployee, which rewrites all 46 columns and
            // every child table.
            updateEmployee(card);
        }
    }

    /**
     * Replaces all email rows for cardid: it deletes first, then inserts one row per entry. An
     * empty list therefore clears the card's emails. isverified is stored as the text "true" or
     * "false".
     */
    private void saveEmployeeEmails(List<CardEmail> emailList, String cardid) {
        MyApplication.getDatabase().db.delete("employeeEmail", "cardid = ? ", new String[]{cardid});

        for (int i = 0; i < emailList.size(); i++) {
            CardEmail cardEmail = emailList.get(i);
            ContentValues values = new ContentValues();

            values.put("cardid", cardid);
            values.put("email", cardEmail.getEmail());
            values.put("emailType", cardEmail.getType());
            values.put("isverified", cardEmail.isVerified() ? "true" : "false");

            MyApplication.getDatabase().db.insert("employeeEmail", null, values);
        }
    }

    /**
     * Replaces all number rows for cardid in the same delete-then-insert way. Each inserted row
     * also copies the card's parentcardid from the employee table.
     */
    private void saveEmployeeNumbers(List<CardNumber> numberList, String cardid) {
        MyApplication.getDatabase().db.delete("employeeNumbers", "cardid = ? ", new String[]{cardid});

        for (int i = 0; i < numberList.size(); i++) {
            CardNumber cardNumber = numberList.get(i);
            ContentValues values = new ContentValues();

            values.put("cardid", cardid);
            values.put("number", cardNumber.getNumber());
            values.put("numbertyoe", cardNumber.getType());
            values.put("isverified", !TextUtils.isEmpty(cardNumber.getVerified()) ? cardNumber.getVerified() : "");
            values.put("isprimary", !TextUtils.isEmpty(cardNumber.getPrimary()) ? cardNumber.getPrimary() : "");

            // Looks up the parent id once per number. The employee row for cardid must already
            // exist; otherwise moveToFirst finds no row and getString fails.
            String parentCardIdQuery = "select parentcardid from employee where cardid = ?";
            Cursor cursor = MyApplication.getDatabase().db.rawQuery(parentCardIdQuery, new String[]{String.valueOf(cardid)});
            // The parent id is read from the first result column. The cursor is closed only after
            // the insert.
            cursor.moveToFirst();

            values.put("parentcardid ", cursor.getString(0));
            MyApplication.getDatabase().db.insert("employeeNumbers", null, values);
            cursor.close();
        }
    }

    /**
     * Replaces all address rows for cardid. It compiles one insert per address and binds empty
     * strings for missing fields, so the row is written even when every field is empty.
     */
    private void saveEmployeeAddresses(List<AddressDetails> addressList, String cardid) {
        MyApplication.getDatabase().db.delete("employeeAddress", "cardid = ? ", new String[]{cardid});
        for (int i = 0; i < addressList.size(); i++) {
            AddressDetails addressDetails = addressList.get(i);

            String insertAddress = "insert into employeeAddress " +
                    "(cardid, " +
                    "buildingNameNumber, " +
                    "landMark, " +
                    "street, " +
                    "area, " +
                    "city, " +
                    "state, " +
                    "country, " +
                    "pincode, " +
                    "geotag, " +
                    "addressType) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement(insertAddress);
            statement.bindString(1, cardid);
            statement.bindString(2, !TextUtils.isEmpty(addressDetails.getBuildingNameNumber()) ? addressDetails.getBuildingNameNumber() : "");
            statement.bindString(3, !TextUtils.isEmpty(addressDetails.getLandmark()) ? addressDetails.getLandmark() : "");
            statement.bindString(4, !TextUtils.isEmpty(addressDetails.getStreet()) ? addressDetails.getStreet() : "");
            statement.bindString(5, !TextUtils.isEmpty(addressDetails.getArea()) ? addressDetails.getArea() : "");
            statement.bindString(6, !TextUtils.isEmpty(addressDetails.getCity()) ? addressDetails.getCity() : "");
            statement.bindString(7, !TextUtils.isEmpty(addressDetails.getState()) ? addressDetails.getState() : "");
            statement.bindString(8, !TextUtils.isEmpty(addressDetails.getCountry()) ? addressDetails.getCountry() : "");
            statement.bindString(9, !TextUtils.isEmpty(addressDetails.getPincode()) ? addressDetails.getPincode() : "");
            statement.bindString(10, !TextUtils.isEmpty(addressDetails.getGeoTag()) ? addressDetails.getGeoTag() : "");
            statement.bindString(11, !TextUtils.isEmpty(addressDetails.getType()) ? addressDetails.getType() : "");

            statement.executeInsert();
        }
    }

    /**
     * Replaces all social-link rows for cardid, one row per link, with "" for a missing link or
     * type.
     */
    private void saveEmployeeSocialLinks(List<LinkInfo> socialList, String cardid) {
        MyApplication.getDatabase().db.delete("employeeSocial", "cardid = ? ", new String[]{cardid});
        for (int i = 0; i < socialList.size(); i++) {
            LinkInfo socialInfo = socialList.get(i);

            String insertSocialQuery = "insert into employeeSocial (cardid, socialLink, socialType) values (?,?,?)";
            SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement(insertSocialQuery);

            statement.bindString(1, cardid);
            statement.bindString(2, !TextUtils.isEmpty(socialInfo.getLinks()) ? socialInfo.getLinks() : "");
            statement.bindString(3, !TextUtils.isEmpty(socialInfo.getType()) ? socialInfo.getType() : "");

            statement.executeInsert();
        }
    }

    /**
     * Overwrites every column of the employee row whose cardid matches the card, then rewrites all
     * four child tables. Unlike the insert path, name fields are not trimmed here.
     */
    private void updateEmployee(Card card) {
        String query = "update employee set " +
                "parentcardid=?, " +
                "cardid=?, " +
                "salutation=?, " +
                "name=?, " +
                "middlename=?, " +
                "lastname=?, " +
                "cardtype=?, " +
                "visibility=?, " +
                "isCardShared=?, " +
                "isnumbervisible=?, " +
                "companyname=?, " +
                "officeName=?, " +
                "designation=?, " +
                "department=?, " +
                "emergencyNumber=?, " +
                "emergencyName=?, " +
                "pictureurl=?, " +
                "birthdate=?, " +
                "bloodGroup=?, " +
                "skypeid=?, " +
                "website=?, " +
                "extension=?, " +
                "skills=?, " +
                "landlineNumber=?, " +
                "lorraren=?, " +
                "lmd=?, " +
                "cardLastUpdateDate=?, " +
                "dateofjoining=?, " +
                "ipphone=?, " +
                "officeid=?, " +
                "companyid=?, " +
                "isheadoffice=?, " +
                "isdeleted=?, " +
                "isactive=?, " +
                "createddate=?, " +
                "language=?, " +
                "brandid=?, " +
                "brandname=?, " +
                "faxnumber=?, " +
                "ishistory=?, " +
                "statusmessage=?, " +
                "tagline=?, " +
                "ismycontact=?," +
                "ismycard=?," +
                "isdefault=?, " +
                "isotherofficeaccess=? where cardid=?";

        // This statement has 47 placeholders. The first 46 follow the insert's column order, and
        // the 47th binds the cardid used in the where clause.
        SQLiteStatement statement = MyApplication.getDatabase().db.compileStatement(query);
        statement.bindString(1, !TextUtils.isEmpty(card.getParentCardId()) ? card.getParentCardId() : "");
        statement.bindString(2, !TextUtils.isEmpty(card.getCardId()) ? card.getCardId() : "");
        statement.bindString(3, !TextUtils.isEmpty(card.getSalutation()) ? card.getSalutation() : "");
        statement.bindString(4, !TextUtils.isEmpty(card.getName()) ? card.getName() : "");
        statement.bindString(5, !TextUtils.isEmpty(card.getMiddleName()) ? card.getMiddleName() : "");
        statement.bindString(6, !TextUtils.isEmpty(card.getLastName()) ? card.getLastName() : "");
        statement.bindString(7, !TextUtils.isEmpty(card.getCardType()) ? card.getCardType() : "");
        statement.bindString(8, String.valueOf(card.getVisibility()));
        statement.bindString(9, String.valueOf(card.isCardShared()));
        statement.bindString(10, String.valueOf(card.isNumberVisible()));
        statement.bindString(11, !TextUtils.isEmpty(card.getCompanyName()) ? card.getCompanyName() : "");
        statement.bindString(12, !TextUtils.isEmpty(card.getOfficeName()) ? card.getOfficeName() : "");
        statement.bindString(13, !TextUtils.isEmpty(card.getDesignation()) ? card.getDesignation() : "");
        statement.bindString(14, !TextUtils.isEmpty(card.getDepartment()) ? card.getDepartment() : "");
        statement.bindString(15, !TextUtils.isEmpty(card.getEmergencyNo()) ? card.getEmergencyNo() : "");
        statement.bindString(16, !TextUtils.isEmpty(card.getEmergencyName()) ? card.getEmergencyName() : "");
        statement.bindString(17, !TextUtils.isEmpty(card.getPictureUrl()) ? card.getPictureUrl() : "");
        statement.bindString(18, !TextUtils.isEmpty(card.getBirthDate()) ? card.getBirthDate() : "");
        statement.bindString(19, !TextUtils.isEmpty(card.getBloodGroup()) ? card.getBloodGroup() : "");
        statement.bindString(20, !TextUtils.isEmpty(card.getSkypeId()) ? card.getSkypeId() : "");
        statement.bindString(21, !TextUtils.isEmpty(card.getWebsite()) ? card.getWebsite() : "");
        statement.bindString(22, !TextUtils.isEmpty(card.getExtension()) ? card.getExtension() : "");
        statement.bindString(23, !TextUtils.isEmpty(card.getSkills()) ? card.getSkills() : "");
        statement.bindString(24, !TextUtils.isEmpty(card.getLandlineNumber()) ? card.getLandlineNumber() : "");
        statement.bindString(25, !TextUtils.isEmpty(card.getLorraRen()) ? card.getLorraRen() : "");
        statement.bindString(26, !TextUtils.isEmpty(card.getLmd()) ? card.getLmd() : "");
        statement.bindString(27, !TextUtils.isEmpty(card.getUpdatedDate()) ? card.getUpdatedDate() : "");
        statement.bindString(28, !TextUtils.isEmpty(card.getDateOfJoining()) ? card.getDateOfJoining() : "");
        statement.bindString(29, !TextUtils.isEmpty(card.getIpPhone()) ? card.getIpPhone() : "");
        statement.bindString(30, !TextUtils.isEmpty(card.getOfficeId()) ? card.getOfficeId() : "");
        statement.bindString(31, !TextUtils.isEmpty(card.getCompanyId()) ? card.getCompanyId() : "");
        statement.bindString(32, String.valueOf(card.isHeadOffice()));
        statement.bindString(33, String.valueOf(card.isDeleted()));
        statement.bindString(34, String.valueOf(card.isActive()));
        statement.bindString(35, !TextUtils.isEmpty(card.getCreatedDate()) ? card.getCreatedDate() : "");
        statement.bindString(36, !TextUtils.isEmpty(card.getLanguage()) ? card.getLanguage() : "");
        statement.bindString(37, !TextUtils.isEmpty(card.getBrandId()) ? card.getBrandId() : "");
        statement.bindString(38, !TextUtils.isEmpty(card.getBrandName()) ? card.getBrandName() : "");
        statement.bindString(39, !TextUtils.isEmpty(card.getFaxNumber()) ? card.getFaxNumber() : "");
        statement.bindString(40, String.valueOf(card.isHistory()));
        statement.bindString(41, !TextUtils.isEmpty(card.getStatusMessage()) ? card.getStatusMessage() : "");
        statement.bindString(42, !TextUtils.isEmpty(card.getTagline()) ? card.getTagline() : "");
        statement.bindString(43, !TextUtils.isEmpty(card.getIsMyContact()) ? card.getIsMyContact() : "true");
        statement.bindString(44, !TextUtils.isEmpty(card.getIsMyCard()) ? card.getIsMyCard() : "false");
        statement.bindString(45, String.valueOf(card.isDefaultCard()));
        statement.bindString(46, String.valueOf(card.isOtherOfficeAccess()));
        // If the card has no cardid, the where clause matches rows whose cardid is "", so no real
        // card is changed by this statement.
        statement.bindString(47, !TextUtils.isEmpty(card.getCardId()) ? card.getCardId() : "");

        statement.executeUpdateDelete();

        // An empty ismycard is treated as "false", the same default used for the stored column.
        String primaryCard = !TextUtils.isEmpty(card.getIsMyCard()) ? card.getIsMyCard() : "false";

        // Propagate name changes of the own personal card to its personalbiz cards
        if (primaryCard.equalsIgnoreCase("true") && "personal".equalsIgnoreCase(card.getCardType())) {
            // Copies the salutation and name parts to every 'personalbiz' row that shares this
            // card's parentcardid. For example, if this is the user's own 'personal' card with
            // parent id P, each personalbiz card under P gets the same four name fields.
            String primaryQuery = "update employee set salutation=?, name=?, middlename=?, lastname=? " +
                    " where cardid IN (select cardid from employee card where parentcardid=?) and cardtype='personalbiz'";

            SQLiteStatement primaryStatement = MyApplication.getDatabase().db.compileStatement(primaryQuery);
            primaryStatement.bindString(1, !TextUtils.isEmpty(card.getSalutation()) ? card.getSalutation() : "");
            primaryStatement.bindString(2, !TextUtils.isEmpty(card.getName()) ? card.getName() : "");
            primaryStatement.bindString(3, !TextUtils.isEmpty(card.getMiddleName()) ? card.getMiddleName() : "");
            primaryStatement.bindString(4, !TextUtils.isEmpty(card.getLastName()) ? card.getLastName() : "");
            // The parent id is bound through String.valueOf, so a null parent id becomes the text
            // "null" and matches only rows holding that text.
            primaryStatement.bindString(5, String.valueOf(card.getParentCardId()));

            primaryStatement.executeUpdateDelete();
        }

        // Unlike saveEmployee, emails and numbers are rewritten here without the hasEmails or
        // hasNumbers checks. An empty list therefore clears the stored rows, and all four lists
        // must be non-null.
        saveEmployeeEmails(card.getCardEmails(), card.getCardId());
        saveEmployeeNumbers(card.getCardNumbers(), card.getCardId());
        saveEmployeeAddresses(card.getAddresses(), card.getCardId());
        saveEmployeeSocialLinks(card.getSocialLinks(), card.getCardId());
    }

    /**
     * Reports whether any employee row, whatever its office or company, has this parentcardid.
     */
    boolean existsWithParentCardId(String parentid) {
        String query = "select exists(SELECT 1  FROM employee WHERE parentcardid = ?)";
        return existsRecord(query, parentid);
    }

    /**
     * Runs a single-argument select exists(...) query and returns true only when its first column
     * is 1. The finally block closes the cursor even if reading it throws.
     */
    private boolean existsRecord(String query, String arg) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(query, new String[]{String.valueOf(arg)});
        try {
            // An empty result counts as false. String.valueOf turns a null argument into the text
            // "null", so a null id matches nothing unless that text is stored.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the employee rows of one office. Their email, number, address and social rows in the
     * child tables are left in place.
     */
    void deleteEmployeesInOffice(String officeId) {
        String query = "delete from employee where officeid = ?";
        MyApplication.getDatabase().db.execSQL(query, new Object[]{String.valueOf(officeId)});
    }

    /**
     * Returns every viewEmployees row of each person, keyed by parentcardid, who has at least one
     * employee row in this office. A person's cards from other offices are therefore included too.
     * Blocked parent ids are excluded.
     */
    Cursor getEmployeesInOffice(String officeId) {
        // For each row, isFavourite counts that person's cards that appear in favourite, and
        // pictureurl is taken from one of the person's rows in this office (limit 1).
        String selectEmployeeQuery = "SELECT *, " +
                "(SELECT COUNT(cardid) FROM card WHERE parentcardid = viewEmployees.parentcardid AND cardid in (select cardid from favourite )) as isFavourite," +
                "(select commonfrinedsCount FROM mutualFriendCount where parentcardid = viewEmployees.parentcardid) as commonfrinedsCount," +
                "(select pictureurl from employee where officeid=? and parentcardid = viewEmployees.parentcardid limit 1) as pictureurl " +
                " FROM viewEmployees where parentcardid in (select parentcardid from employee where officeid = ?)" +
                " and parentcardid not in blocked";

        // The office id is bound twice: first for the pictureurl subquery, then for the outer
        // parentcardid filter, in the order the placeholders appear.
        return MyApplication.getDatabase().db.rawQuery(selectEmployeeQuery,
                new String[]{String.valueOf(officeId), String.valueOf(officeId)});
    }

    /**
     * Counts employee rows, not people, for everyone with a row in this office. A person with two
     * cards, one of them elsewhere, adds 2. It returns 0 when the query yields no row.
     */
    int countEmployeesInOffice(String officeId) {
        String countQuery = "SELECT COUNT(*) FROM employee where parentcardid in (select parentcardid from employee where officeid = ?)";
        Cursor cursor = MyApplication.getDatabase().db.rawQuery(countQuery, new String[]{String.valueOf(officeId)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int total = cursor.getInt(0);
                cursor.close();
                return total;
            }
        }
        return 0;
    }

    /**
     * Full-text search limited to people with a row in this office, excluding blocked parent ids.
     * Results are sorted by first and then last name, ignoring ASCII case, and cardid is exposed
     * as rowid.
     */
    Cursor searchEmployeesInOffice(String searchText, String officeid) {
        String selectEmployeeQuery = "SELECT *, " +
                "(SELECT COUNT(cardid) FROM card WHERE parentcardid = ftsEmployee.parentcardid AND cardid in (select cardid from favourite )) as isFavourite," +
                "(select commonfrinedsCount FROM mutualFriendCount where parentcardid= ftsEmployee.parentcardid) as commonfrinedsCount," +
                "(select pictureurl from employee where officeid=? and parentcardid = ftsEmployee.parentcardid limit 1) as pictureurl, " +
                "cardid AS rowid FROM ftsEmployee where parentcardid in (select parentcardid from  employee where officeid = ?) AND ftsEmployee MATCH ? and parentcardid not in blocked " +
                "ORDER BY name COLLATE NOCASE, lastname COLLATE NOCASE ASC";

        // Logs the SQL text only; the search words are bound separately and do not appear in the
        // log.
        Logger.logError(getClass().getSimpleName() + "getEmployeesFromOffice", "selectEmployeeQuery = " + selectEmployeeQuery);

        // The argument order is office id for the pictureurl subquery, office id for the office
        // filter, then the converted search text for MATCH.
        return MyApplication.getDatabase().db.rawQuery(selectEmployeeQuery,
                new String[]{String.valueOf(officeid), String.valueOf(officeid), toFtsQuery(searchText)});
    }

    /**
     * Finds people who have any ftsEmployee match and any employee row in this company, then
     * returns all of those people's ftsEmployee rows, including rows that did not match. Blocked
     * ids are not filtered here.
     */
    Cursor searchEmployeesInCompany(String searchText, String companyid) {
        String selectEmployeeQuery = "SELECT * , cardid AS  rowid " +
                ", (SELECT COUNT(cardid) FROM card WHERE parentcardid = ftsEmployee.parentcardid AND cardid in (select cardid from favourite )) as isFavourite,(select commonfrinedsCount FROM mutualFriendCount where parentcardid= ftsEmployee.parentcardid) as commonfrinedsCount," +
                "(select pictureurl from employee where companyid=? and parentcardid = ftsEmployee.parentcardid limit 1) as pictureurl " +
                "from ftsEmployee WHERE parentcardid in(select parentcardid FROM employee " +
                "WHERE parentcardid in (select parentcardid FROM ftsEmployee " +
                "WHERE ftsEmployee MATCH ?) " +
                " AND companyid = ?)" +
                " ORDER BY name COLLATE NOCASE, lastname COLLATE NOCASE ASC";

        Logger.logError(getClass().getSimpleName() + "getEmployeesFromCompany", "selectEmployeeQuery = " + selectEmployeeQuery);
        // The argument order follows the placeholders: company id for pictureurl, search text for
        // MATCH, then company id for the company filter.
        return MyApplication.getDatabase().db.rawQuery(selectEmployeeQuery,
                new String[]{String.valueOf(companyid), toFtsQuery(searchText), String.valueOf(companyid)});
    }

    /**
     * Searches ftsEmployee across all companies. pictureurl is filled with the first non-empty
     * picture found among any of the person's employee rows.
     */
    Cursor searchAllEmployees(String searchText) {
        String selectEmployeeQuery = "SELECT " +
                "*," +
                "cardid AS rowid," +
                "(select commonfrinedsCount FROM mutualFriendCount where parentcardid= e.parentcardid) as commonfrinedsCount," +
                " (select pictureurl  from employee where parentcardid=e.parentcardid and pictureurl   != '' limit 1) as pictureurl," +
                "(SELECT COUNT(cardid) FROM card WHERE parentcardid = e.parentcardid AND cardid in (select cardid from favourite )) as isFavourite " +
                "FROM ftsEmployee e where ftsEmployee MATCH ? " +
                "ORDER BY name COLLATE NOCASE, lastname COLLATE NOCASE ASC";

        Logger.logError(getClass().getSimpleName() + "getAllEmployees", "selectEmployeeQuery = " + selectEmployeeQuery);
        return MyApplication.getDatabase().db.rawQuery(selectEmployeeQuery, new String[]{toFtsQuery(searchText)});
    }

    /**
     * Turns each word of the search text into an FTS prefix term.
     */
    private String toFtsQuery(String q) {
        // Each word gets a trailing "*" so FTS MATCH treats it as a prefix. Words are implicitly
        // ANDed. For example "ann" becomes "ann* " and "ann   lee" becomes "ann* lee*". A null q
        // throws here. Characters other than letters, digits and whitespace become spaces so
        // that MATCH does not read them as operators.
        q = q.replaceAll("[^\\p{L}\\p{N}\\s]", " ").trim();
        // Input made only of punctuation or spaces becomes "", which is returned without any
        // prefix star.
        if (q.isEmpty()) {
            return q;
        }
        // A single word returns with a trailing space, for example "lee" becomes "lee* ", since
        // the trim below is only reached on the multi-word path.
        if (!q.contains(" ")) {
            return q + "* ";
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Splitting on \s+ collapses runs of whitespace. The text was trimmed above, so no word
        // is empty.
        List<String> strings = Arrays.asList(q.split("\\s+"));

        // For example "o'neil-smith" was turned into "o neil smith" above, so this loop builds "o*
        // neil* smith* ", which the trim then shortens to "o* neil* smith*".
        for (int i = 0; i < strings.size(); i++) {
            stringBuilder.append(strings.get(i)).append("* ");
        }
        String converted = stringBuilder.toString().trim();
        return converted;
    }

    /**
     * Joins every non-empty distinct companyid in companyOffices into one string, with a comma
     * after each id. For example, ids 7 and 9 give "7,9,". No rows gives "".
     */
    String getDistinctCompanyIds() {
        StringBuilder idsBuilder = new StringBuilder();
        String companyQuery = "SELECT DISTINCT companyid FROM companyOffices";

        Cursor cursor = MyApplication.getDatabase().db.rawQuery(companyQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The loop runs getCount() times and advances with moveToNext, so it visits each row
            // once starting from the first.
            for (int i = 0; i < cursor.getCount(); i++) {
                String companyid = cursor.getString(cursor.getColumnIndex("companyid"));

                // Null or empty company ids are skipped, so no empty entry or doubled comma
                // appears in the result.
                if (!TextUtils.isEmpty(companyid)) {
                    idsBuilder.append(companyid);
                    idsBuilder.append(",");
                }
                cursor.moveToNext();
            }

            cursor.close();
            return idsBuilder.toString();
        }
        // Reached only when the query returns no rows; the cursor is still closed before "" is
        // returned.
        if (cursor != null) {
            cursor.close();
        }

        return "";
    }
}
