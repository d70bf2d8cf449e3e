/*
 * Builds and rebuilds the app's local SQLite schema. The schema covers plain tables for cards and
 * their addresses, emails, numbers and social links, with parallel table sets for employees, for
 * people who hold the user's card and for temporary profiles. Views, FTS4 search tables, indexes
 * and triggers sit on top of those tables. createTables issues its statements in one fixed order,
 * so each table exists before the views, full-text tables, indexes and triggers that name it.
 * resetDatabase drops objects by name, clears a group of sync flags in SharedPreferences, then
 * calls createTables on the same handle. Most statements are plain CREATE without IF NOT EXISTS,
 * so createTables only succeeds on a database where those objects are absent.
 */
package com.lorraren.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.lorraren.R;
import com.lorraren.utils.Logger;

/**
 * Responsibility: Handles creation and dropping of tables on the database
 */
class SchemaManager {

    /**
     * Runs the whole schema as a series of execSQL calls on the caller's handle and returns
     * nothing. There is no transaction inside the method, so a failing statement throws out of it
     * and leaves whatever was created before it in place unless the caller wraps the call in one.
     * The card, employee, whohasmycard and tempCard tables share one column list keyed by cardid,
     * and their child tables point back by cardid. The views further down select many of these
     * columns by name, so renaming or removing a column here breaks the view or FTS definition
     * that names it.
     */
    public void createTables(SQLiteDatabase db) {
        // to store the contacts in mycontact table
        db.execSQL("CREATE TABLE MyContacts (\n" +
                "    cardid             TEXT    DEFAULT ('')," +
                "    parentcardid       TEXT    DEFAULT ('')," +
                "    firstname          TEXT," +
                "    middlename         TEXT," +
                "    lastname           TEXT," +
                "    salutation         TEXT," +
                "    pictureurl         TEXT," +
                "    number             TEXT," +
                "    companyname        TEXT," +
                "    name               TEXT    COLLATE NOCASE," +
                "    email              TEXT," +
                "    nativeName         TEXT," +
                "    ismycard          TEXT DEFAULT ('false')," +
                "    ismycontact          TEXT DEFAULT ('false')," +
                "isInvited          TEXT DEFAULT ('false')," +
                "    isFavourite        INTEGER," +
                "    isBlocked          INTEGER," +
                "    personalcard     INTEGER," +
                "    bizcard    INTEGER," +
                "    verifiedbizcard  INTEGER," +
                "lastActiveOn        INTEGER," +
                "isJunk      INTEGER," +
                "callingnumber TEXT," +
                "isdisplayjunk TEXT" +
                ");");

        // Creates the table card
        db.execSQL("CREATE TABLE card" +
                " (parentcardid TEXT, " +
                "cardid TEXT NOT NULL PRIMARY KEY, " +
                "salutation TEXT, " +
                "name TEXT, " +
                "middlename TEXT, " +
                "lastname TEXT, " +
                "cardtype TEXT, " +
                "visibility TEXT, " +
                "isCardShared TEXT,  " +
                "isnumbervisible TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "designation TEXT, " +
                "department TEXT, " +
                "emergencyNumber TEXT, " +
                "emergencyName TEXT, " +
                "pictureurl TEXT, " +
                "birthdate TEXT, " +
                "bloodGroup TEXT, " +
                "skypeid TEXT, " +
                "website TEXT, " +
                "extension TEXT, " +
                "skills TEXT, " +
                "landlineNumber TEXT, " +
                "lorraren TEXT,  " +
                "lmd TEXT, " +
                "cardLastUpdateDate TEXT, " +
                "dateofjoining TEXT, " +
                "ipphone TEXT, " +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "isheadoffice TEXT, " +
                "isdeleted TEXT, " +
                "isactive TEXT, " +
                "createddate TEXT, " +
                "language TEXT, " +
                "brandid TEXT, " +
                "brandname TEXT, " +
                "faxnumber TEXT, " +
                "ishistory TEXT, " +
                "statusmessage TEXT, " +
                "tagline TEXT," +
                "ismycontact TEXT," +
                "ismycard TEXT," +
                "isdefault TEXT," +
                "isotherofficeaccess TEXT," +
                "isJunk TEXT," +
                "suffix TEXT," +
                "backgroundpicture TEXT," +
                "hashtags TEXT," +
                "tags TEXT," +
                "isdisplayjunk TEXT," +
                "cardsubtype TEXT," +
                "aboutyourbusiness TEXT," +
                "isadmin TEXT," +
                "inviteby TEXT," +
                "isverified TEXT)");

        // to store address of the contact
        db.execSQL("CREATE TABLE address" + " (" +
                "cardid TEXT, " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT, " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT, " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "addressType TEXT, " +
                "maplocation TEXT" + " )");

        // to store all emails of contact
        db.execSQL("CREATE TABLE email" + " (" +
                "cardid TEXT, " +
                "email TEXT, " +
                "emailType TEXT, " +
                "isverified INTEGER DEFAULT 0, " +
                "isprimary TEXT" + " )");

        // to store all number of contact
        db.execSQL("CREATE TABLE numbers" + " (" +
                "cardid TEXT, " +
                "countryCode TEXT, " +
                "number TEXT, " +
                "numbertyoe TEXT, " +
                "isverified TEXT, " +
                "isprimary TEXT , " +
                "parentcardid TEXT" + ")");

        // to store all social links of contact
        db.execSQL("CREATE TABLE social" + " (" +
                "cardid TEXT, " +
                "socialLink TEXT,  " +
                "socialType TEXT" + " )");

        // to store all not added contact against local contact device
        db.execSQL("CREATE TABLE cardInvite" + " (" +
                "contactId TEXT, " +
                "contactRawId TEXT, " +
                "nativeName TEXT, " +
                "nativeNumber TEXT, " +
                "isInvited TEXT," +
                "contactUniqueId TEXT" + ")");

        // A single-column list of raw contact ids. It has no key or unique constraint, so
        // inserting the same id twice stores two rows.
        db.execSQL("CREATE TABLE addedRawIdDetected" + " ( " +
                "rawcontactid TEXT" + " )");

        // to store all custom fields added by the user
        db.execSQL("CREATE TABLE customFields" + " (" +
                "cardid TEXT, " +
                "label TEXT, " +
                "value TEXT" + " )");

        // to store the share card relation
        db.execSQL("CREATE TABLE cardShared" + " (" +
                "parentcardid TEXT, " +
                "sharedcardid TEXT, " +
                "sharedcardparentcardid TEXT" + " )");

        // to store the user request card
        db.execSQL("CREATE TABLE cardShareRequest" + " (" +
                "parentcardid TEXT, " +
                "requestedcardid TEXT, " +
                "requestedcardparentcardid TEXT" + " )");

        // to store the followed cards of the user
        db.execSQL("CREATE TABLE following" + " (" +
                "cardid TEXT, " +
                "followcardid TEXT" + " )");

        // to store the favourite cards of the user
        db.execSQL("CREATE TABLE favourite" + " (" +
                "cardid TEXT" + " )");

        // to store the sharked id followers of the user
        db.execSQL("CREATE TABLE followers" + " (" +
                "cardid TEXT, " +
                "followers TEXT" + " )");

        // to store the sharked id blocked by user
        db.execSQL("CREATE TABLE blocked" + " (" +
                "cardid TEXT" + " )");

        // to store the details of all company office
        db.execSQL("CREATE TABLE companyOffices" + " (" +
                "parentcardid TEXT, " +
                "companyid TEXT, " +
                "officeid TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "companyPicture TEXT,  " +
                "officePicture TEXT, " +
                "email TEXT,  " +
                "landlineNumber TEXT,  " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT,  " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT,  " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "cardtype TEXT, " +
                "companyTotalEmployee TEXT, " +
                "totalemployee TEXT" + " )");

        // to store the employee and the biz card users
        db.execSQL("CREATE TABLE employee" + " (" +
                "parentcardid TEXT, " +
                "cardid TEXT NOT NULL PRIMARY KEY, " +
                "salutation TEXT, " +
                "name TEXT, " +
                "middlename TEXT, " +
                "lastname TEXT, " +
                "cardtype TEXT, " +
                "visibility TEXT, " +
                "isCardShared TEXT,  " +
                "isnumbervisible TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "designation TEXT, " +
                "department TEXT, " +
                "emergencyNumber TEXT, " +
                "emergencyName TEXT, " +
                "pictureurl TEXT, " +
                "birthdate TEXT, " +
                "bloodGroup TEXT, " +
                "skypeid TEXT, " +
                "website TEXT, " +
                "extension TEXT, " +
                "skills TEXT, " +
                "landlineNumber TEXT, " +
                "lorraren TEXT,  " +
                "lmd TEXT, " +
                "cardLastUpdateDate TEXT, " +
                "dateofjoining TEXT, " +
                "ipphone TEXT, " +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "isheadoffice TEXT, " +
                "isdeleted TEXT, " +
                "isactive TEXT, " +
                "createddate TEXT, " +
                "language TEXT, " +
                "brandid TEXT, " +
                "brandname TEXT, " +
                "faxnumber TEXT, " +
                "ishistory TEXT, " +
                "statusmessage TEXT, " +
                "tagline TEXT," +
                "ismycontact TEXT," +
                "ismycard TEXT," +
                "isdefault TEXT," +
                "isotherofficeaccess TEXT," +
                "isJunk TEXT," +
                "suffix TEXT," +
                "backgroundpicture TEXT," +
                "hashtags TEXT," +
                "tags TEXT," +
                "isdisplayjunk TEXT," +
                "cardsubtype TEXT," +
                "aboutyourbusiness TEXT," +
                "isadmin TEXT," +
                "inviteby TEXT," +
                "isverified TEXT)");

        // Same columns as address, linked to employee.cardid. No foreign key is declared, so
        // removing an employee row leaves its address rows in place until they are deleted
        // separately.
        db.execSQL("CREATE TABLE employeeAddress" + " (" +
                "cardid TEXT, " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT, " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT, " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "addressType TEXT, " +
                "maplocation TEXT" + " )");

        // isverified falls back to 0 when an insert omits it. isprimary has no default and stays
        // NULL.
        db.execSQL("CREATE TABLE employeeEmail" + " (" +
                "cardid TEXT, " +
                "email TEXT, " +
                "emailType TEXT, " +
                "isverified INTEGER DEFAULT 0, " +
                "isprimary TEXT" + " )");

        // Same columns as numbers. viewEmployees joins this table to employee on cardid with an
        // INNER JOIN, so an employee card with no row here never shows up in that view or in
        // ftsEmployee.
        db.execSQL("CREATE TABLE employeeNumbers" + " (" +
                "cardid TEXT, " +
                "countryCode TEXT, " +
                "number TEXT, " +
                "numbertyoe TEXT, " +
                "isverified TEXT, " +
                "isprimary TEXT , " +
                "parentcardid TEXT" + ")");

        // One row per social link of an employee card, found only through cardid.
        db.execSQL("CREATE TABLE employeeSocial" + " (" +
                "cardid TEXT, " +
                "socialLink TEXT,  " +
                "socialType TEXT" + " )");

        // to store the cards whom the has MY card
        db.execSQL("CREATE TABLE whohasmycard" + " (" +
                "parentcardid TEXT, " +
                "cardid TEXT NOT NULL PRIMARY KEY, " +
                "salutation TEXT, " +
                "name TEXT, " +
                "middlename TEXT, " +
                "lastname TEXT, " +
                "cardtype TEXT, " +
                "visibility TEXT, " +
                "isCardShared TEXT,  " +
                "isnumbervisible TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "designation TEXT, " +
                "department TEXT, " +
                "emergencyNumber TEXT, " +
                "emergencyName TEXT, " +
                "pictureurl TEXT, " +
                "birthdate TEXT, " +
                "bloodGroup TEXT, " +
                "skypeid TEXT, " +
                "website TEXT, " +
                "extension TEXT, " +
                "skills TEXT, " +
                "landlineNumber TEXT, " +
                "lorraren TEXT,  " +
                "lmd TEXT, " +
                "cardLastUpdateDate TEXT, " +
                "dateofjoining TEXT, " +
                "ipphone TEXT, " +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "isheadoffice TEXT, " +
                "isdeleted TEXT, " +
                "isactive TEXT, " +
                "createddate TEXT, " +
                "language TEXT, " +
                "brandid TEXT, " +
                "brandname TEXT, " +
                "faxnumber TEXT, " +
                "ishistory TEXT, " +
                "statusmessage TEXT, " +
                "tagline TEXT," +
                "ismycontact TEXT," +
                "ismycard TEXT," +
                "isdefault TEXT," +
                "isotherofficeaccess TEXT," +
                "isJunk TEXT," +
                "suffix TEXT," +
                "backgroundpicture TEXT," +
                "hashtags TEXT," +
                "tags TEXT," +
                "isdisplayjunk TEXT," +
                "cardsubtype TEXT," +
                "aboutyourbusiness TEXT," +
                "isadmin TEXT," +
                "inviteby TEXT," +
                "isverified TEXT)");

        // Address rows for whohasmycard cards, with the same layout as address. viewWhoHasMyCard
        // does not read them.
        db.execSQL("CREATE TABLE addressWhoHasMyCard" + " (" +
                "cardid TEXT, " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT, " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT, " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "addressType TEXT, " +
                "maplocation TEXT" + " )");

        // viewWhoHasMyCard LEFT JOINs this table, so a card with no email row still appears, with
        // a NULL email. A card with several email rows is folded back to one row by the view's
        // GROUP BY.
        db.execSQL("CREATE TABLE emailWhoHasMyCard" + " (" +
                "cardid TEXT, " +
                "email TEXT, " +
                "emailType TEXT, " +
                "isverified INTEGER DEFAULT 0, " +
                "isprimary TEXT" + " )");

        // viewWhoHasMyCard INNER JOINs this table on cardid, so a whohasmycard card without at
        // least one number row is left out of the view and of ftsWhoHasMyCard.
        db.execSQL("CREATE TABLE numbersWhoHasMyCard" + " (" +
                "cardid TEXT, " +
                "countryCode TEXT, " +
                "number TEXT, " +
                "numbertyoe TEXT, " +
                "isverified TEXT, " +
                "isprimary TEXT , " +
                "parentcardid TEXT" + ")");

        // Social links for whohasmycard cards, keyed only by cardid, like social.
        db.execSQL("CREATE TABLE socialWhoHasMyCard" + " (" +
                "cardid TEXT, " +
                "socialLink TEXT,  " +
                "socialType TEXT" + " )");

        // to store nativeCard
        db.execSQL("CREATE TABLE nativeCard" + " (" +
                "parentcardid TEXT, " +
                "nativecardid TEXT, " +
                "contactRawId TEXT, " +
                "contactId TEXT, " +
                "nativeHash TEXT, " +
                "isdeleted TEXT" + " )");

        // to store the card selected by the user for the local contact card
        db.execSQL("CREATE TABLE cardSelected" + " (" +
                "parentcardid TEXT, " +
                "nativecardid TEXT, " +
                "position INTEGER" + ")");

        // parentcardid is the primary key, so this table holds at most one row per person. A
        // second plain insert for the same parentcardid fails unless a conflict clause such as
        // REPLACE is used.
        db.execSQL("CREATE TABLE whohasmynumber" + " (" +
                "parentcardid TEXT NOT NULL PRIMARY KEY, " +
                "salutation TEXT, " +
                "name TEXT, " +
                "middlename TEXT, " +
                "lastname TEXT, " +
                "pictureurl TEXT, " +
                "cardLastUpdateDate TEXT, " +
                "createddate TEXT, " +
                "suffix TEXT," +
                "number TEXT," +
                "email TEXT," +
                "isdisplayjunk TEXT)");

        // callid is an INTEGER PRIMARY KEY with AUTOINCREMENT, so it is the rowid itself and
        // SQLite does not hand out a value again after its row is deleted. viewCallHistory keeps
        // only rows whose isdeletedcalllog equals 0. A NULL there equals neither 0 nor 1, so such
        // a row is filtered out as well.
        db.execSQL("CREATE TABLE callHistory" + " (" +
                "callid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "callwebid TEXT," +
                "cardid TEXT," +
                "parentcardid TEXT," +
                "officeid TEXT," +
                "companyid TEXT," +
                "callhistoryid TEXT," +
                "nativeName TEXT, " +
                "nativeNumber TEXT, " +
                "callType INTEGER, " +
                "callDuration TEXT, " +
                "callDate DATETIME, " +
                "isfromsharkid INTEGER, " +
                "issynced INTEGER, " +
                "isdeletedcalllog INTEGER," + //0 for not deleted and 1 for deleted
                "originalrecentnumber TEXT," +
                "phoneaccountid TEXT," +
                "phoneaccountname TEXT," +
                "datetimestamp TEXT" + ")");

        // to store the data for notification
        db.execSQL("CREATE TABLE notificationShow" + "(" +
                "notificationid TEXT," +
                "notificationType TEXT," +
                "parentcardid TEXT," +
                "cardid TEXT, " +
                "cardtype TEXT, " +
                "rejectacceptcardid TEXT, " +
                "requesterparentcarid TEXT, " +
                "requestedmycardid TEXT, " +
                "groupid TEXT, " +
                "membercardid TEXT," +
                "time TEXT," +
                "message TEXT," +
                "pictureurl TEXT," +
                "isViewed TEXT," +
                "notificationRead TEXT" +
                ")");

        // to store the notification to be sync to the server
        db.execSQL("CREATE TABLE notificationSync" + "(" +
                "notificationid TEXT," +
                "notificationType TEXT," +
                "parentcardid TEXT," +
                "cardid TEXT, " +
                "cardtype TEXT, " +
                "rejectacceptcardid TEXT, " +
                "requesterparentcarid TEXT, " +
                "requestedmycardid TEXT, " +
                "groupid TEXT, " +
                "membercardid TEXT," +
                "time TEXT," +
                "issync INTEGER DEFAULT (0)" +
                " )");

        // to store the groups that user belongs too
        db.execSQL("CREATE TABLE groups" + " (" +
                "groupid TEXT, " +
                "groupname TEXT, " +
                "groupsharkid TEXT," +
                "grouppicture TEXT, " +
                "visibility TEXT, " +
                "creatername TEXT, " +
                "createdbyparentid TEXT, " +
                "createddate TEXT, " +
                "membersCount TEXT, " +
                "isgroupcorporate TEXT" +
                " )");

        // Membership rows tie a parentcardid and cardid to groups.groupid. There is no key, so the
        // same member can be stored more than once for a group.
        db.execSQL("CREATE TABLE groupmember" + " (" +
                "groupid TEXT, " +
                "parentcardid TEXT, " +
                "isadmin TEXT, " +
                "isdeleted TEXT, " +
                "ismoderatore TEXT, " +
                "ishistory TEXT, " +
                "cardid TEXT " +
                ")");

        // Company and office rows are kept apart from companyOffices and carry two pairs of
        // employee totals. None of the views built here read this table. Every column is TEXT, so
        // the totals are stored and compared as text.
        db.execSQL("CREATE TABLE corporateCompanyOffices" + " (" +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "companyPicture TEXT,  " +
                "officePicture TEXT, " +
                "email TEXT,  " +
                "domainName TEXT,  " +
                "landlineNumber TEXT,  " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT,  " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT,  " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "companyTotalEmployee TEXT, " +
                "companyTotalXEmployee TEXT, " +
                "totalemployee TEXT, " +
                "totalXemployee TEXT, " +
                "createddate TEXT" + " )");

        //to store the profile details saved through the NFC or the QR code
        db.execSQL("CREATE TABLE nearFieldData" + " (" +
                "type TEXT DEFAULT (1) ," +
                "searchid TEXT NOT NULL  DEFAULT (0) ," +
                "parentcardid TEXT," +
                "issaved TEXT NOT NULL  DEFAULT (0) ," +
                "isdeleted TEXT NOT NULL  DEFAULT (0) ," +
                "timestamp TEXT," +
                "distance TEXT DEFAULT (0) " +
                ")");

        // A bare list of parentcardids with no key, so repeats are kept.
        db.execSQL("CREATE TABLE referralUsers" + " (" +
                "parentcardid TEXT )");

        // For the temp storage of the profiles
        db.execSQL("CREATE TABLE tempCard" + " (" +
                "parentcardid TEXT, " +
                "cardid TEXT NOT NULL PRIMARY KEY, " +
                "salutation TEXT, " +
                "name TEXT, " +
                "middlename TEXT, " +
                "lastname TEXT, " +
                "cardtype TEXT, " +
                "visibility TEXT, " +
                "isCardShared TEXT,  " +
                "isnumbervisible TEXT, " +
                "companyname TEXT, " +
                "officeName TEXT, " +
                "designation TEXT, " +
                "department TEXT, " +
                "emergencyNumber TEXT, " +
                "emergencyName TEXT, " +
                "pictureurl TEXT, " +
                "birthdate TEXT, " +
                "bloodGroup TEXT, " +
                "skypeid TEXT, " +
                "website TEXT, " +
                "extension TEXT, " +
                "skills TEXT, " +
                "landlineNumber TEXT, " +
                "lorraren TEXT,  " +
                "lmd TEXT, " +
                "cardLastUpdateDate TEXT, " +
                "dateofjoining TEXT, " +
                "ipphone TEXT, " +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "isheadoffice TEXT, " +
                "isdeleted TEXT, " +
                "isactive TEXT, " +
                "createddate TEXT, " +
                "language TEXT, " +
                "brandid TEXT, " +
                "brandname TEXT, " +
                "faxnumber TEXT, " +
                "ishistory TEXT, " +
                "statusmessage TEXT, " +
                "tagline TEXT," +
                "ismycontact TEXT," +
                "ismycard TEXT," +
                "isdefault TEXT," +
                "isotherofficeaccess TEXT," +
                "isJunk TEXT," +
                "suffix TEXT," +
                "backgroundpicture TEXT," +
                "hashtags TEXT," +
                "tags TEXT," +
                "isdisplayjunk TEXT," +
                "cardsubtype TEXT," +
                "aboutyourbusiness TEXT," +
                "isadmin TEXT," +
                "inviteby TEXT," +
                "isverified TEXT)");

        // Address rows for tempCard profiles, with the same columns as address.
        db.execSQL("CREATE TABLE tempAddress" + " (" +
                "cardid TEXT, " +
                "buildingNameNumber TEXT, " +
                "landMark TEXT, " +
                "street TEXT, " +
                "area TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "country TEXT, " +
                "pincode TEXT, " +
                "geotag TEXT, " +
                "addressType TEXT, " +
                "maplocation TEXT" + " )");

        // Email rows for tempCard profiles. As in email, isverified defaults to 0 and isprimary to
        // NULL.
        db.execSQL("CREATE TABLE tempEmail" + " (" +
                "cardid TEXT, " +
                "email TEXT, " +
                "emailType TEXT, " +
                "isverified INTEGER DEFAULT 0, " +
                "isprimary TEXT" + " )");

        // Number rows for tempCard profiles, with the same columns as numbers.
        db.execSQL("CREATE TABLE tempNumbers" + " (" +
                "cardid TEXT, " +
                "countryCode TEXT, " +
                "number TEXT, " +
                "numbertyoe TEXT, " +
                "isverified TEXT, " +
                "isprimary TEXT , " +
                "parentcardid TEXT" + ")");

        // Social links for tempCard profiles, keyed by cardid.
        db.execSQL("CREATE TABLE tempSocial" + " (" +
                "cardid TEXT, " +
                "socialLink TEXT,  " +
                "socialType TEXT" + " )");

        // Differs from groups by holding grouptotalmembers and isrequestsend in place of the
        // creator and creation-date columns, so rows cannot be copied between the two tables
        // column for column.
        db.execSQL("CREATE TABLE tempGroups" + " (" +
                "groupid TEXT, " +
                "groupname TEXT, " +
                "groupsharkid TEXT," +
                "grouppicture TEXT, " +
                "visibility TEXT, " +
                "grouptotalmembers TEXT, " +
                "isrequestsend TEXT" +
                " )");

        // Office rows for temporary profiles, which keep separate web-side ids (webofficeid,
        // webcompanyid, webparentcompanyid) alongside officeid and companyid.
        db.execSQL("CREATE TABLE tempCompanyOffices" + " (" +
                "officeName TEXT, " +
                "language TEXT," +
                "pictureurl TEXT,  " +
                "isheadoffice TEXT," +
                "parentofficeid TEXT," +
                "parentcompanyid TEXT," +
                "webofficeid TEXT," +
                "webcompanyid TEXT," +
                "webparentcompanyid TEXT," +
                "email TEXT, " +
                "faxnumber TEXT, " +
                "landlineNumber TEXT,  " +
                "companyname TEXT, " +
                "emergencyNumber TEXT," +
                "mobilenumber TEXT," +
                "totalemployee TEXT, " +
                "officeid TEXT, " +
                "companyid TEXT, " +
                "hashtags TEXT, " +
                "lorraren TEXT" + ")");

        // A two-column subset of cardInvite: a number and its contactUniqueId, with no invite flag
        // or names.
        db.execSQL("CREATE TABLE cardInviteTemp" + " (" +
                "nativeNumber TEXT, " +
                "contactUniqueId TEXT" + " )");

        // Pairs a number with an INTEGER occurrence count. frequentNumber has no unique
        // constraint, so keeping one row per number is up to the code that writes here.
        db.execSQL("CREATE TABLE frequentCalls" + " (" +
                "frequentNumber TEXT," +
                "occurrence INTEGER)");

        // to store all the chat messages
        db.execSQL("CREATE TABLE shortMessages" + " ("
                + "_id TEXT, "
                + "messagetype TEXT, "
                + "senddate DATETIME, "
                + "isfavourite  INTEGER DEFAULT (0), "
                + "isread  INTEGER DEFAULT (0), "
                + "isdelivered  INTEGER DEFAULT (0), "
                + "message TEXT, "
                + "senderparentcardid TEXT, "
                + "receiverparentcardid TEXT, "
                + "rid TEXT "
                + ")");

        // to store the blocked user from the chat
        db.execSQL("CREATE TABLE blockedMessageUser" + " (" +
                "receiverparentcardid TEXT" + " )");

        // to store the blocked by user from the chat
        db.execSQL("CREATE TABLE blockByOther" + " (" +
                "cardid TEXT" + " )");

        //to store the predifined tags added by user from the server
        db.execSQL("CREATE TABLE predefinedTags" + " (\n" +
                "tags TEXT\n" + ")");

        //Creating the views
        String qCreateView = "CREATE VIEW viewWhoHasMyCard AS   \n" +
                "SELECT * from \n" +
                "( SELECT * from \n" +
                "( SELECT C.rowid, C.cardid, C.parentcardid, C.name AS firstname , C.lastname, C.salutation, C.pictureurl, N.number, N.isverified, C.visibility, C.isdisplayjunk, "
                + "(CASE WHEN (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true') is null  \n"
                + "THEN  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and companyname is not null order by  cardtype desc LIMIT 1)  \n"
                + "ELSE  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true')  \n"
                + "END  ) as companyname, "
                + "C.cardtype, (C. name  ||\" \"|| C. lastname "
                + ") AS name,  \n"
                + "E.email, \n" +
                "\n"
                + "(SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'false') AS ProCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'true') AS ProCountVisible, \n"
                + "(SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'false') AS PerBizCountHidden, \n"
                + "(SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'true') AS PerBizCountVisible," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'false') AS PerCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'true') AS PerCountVisible , C.createddate \n" +
                "\n" +
                "\n"
                + "FROM whohasmycard C INNER JOIN numbersWhoHasMyCard N ON C.cardid = N.cardid LEFT JOIN "
                + "emailWhoHasMyCard E ON C.cardid = E.cardid"
                + "\n where C.cardtype = 'personal' AND C.ismycard NOT IN ('true')  AND C.parentcardid NOT IN (SELECT cardid FROM blocked) GROUP BY C.parentcardid \n" +
                "\n" +
                "union all \n" +
                "\n" +
                "SELECT C.rowid,C.cardid, C.parentcardid, C.name AS firstname , C.lastname, C.salutation, C.pictureurl, N.number, N.isverified, C.visibility, C.isdisplayjunk, "
                + "(CASE WHEN (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true') is null  \n"
                + "THEN  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and companyname is not null order by  cardtype desc LIMIT 1)  \n"
                + "ELSE  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true')  \n"
                + "END  ) as companyname, "
                + "C.cardtype, (C. name  ||\" \"|| C. lastname "
                + ") AS name,  E.email, \n" +
                "\n"
                + "(SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'false') AS ProCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'true') AS ProCountVisible," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'false') AS PerBizCountHidden, \n"
                + "(SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'true') AS PerBizCountVisible," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'false') AS PerCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM whohasmycard WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'true') AS PerCountVisible , C.createddate \n" +
                "\n" +
                "\n"
                + "FROM whohasmycard C INNER JOIN numbersWhoHasMyCard N ON C.cardid = N.cardid LEFT JOIN "
                + "emailWhoHasMyCard E ON C.cardid = E.cardid "
                + "\n" +
                "where C.cardtype = 'professional' AND C.ismycard NOT IN ('true') and C.parentcardid not in (select parentcardid from whohasmycard where cardtype= 'personal')\n" +
                " AND C.parentcardid NOT IN (SELECT cardid FROM blocked) " + "\n" +
                "GROUP BY C.parentcardid " + ")" + "\n\n" + ")" + "";
        // Logging comes before execSQL, so the statement text is recorded even when the CREATE
        // fails. The view yields one row per person. Its first branch keeps personal cards. Its
        // second keeps professional cards only for parentcardids that have no personal card in
        // whohasmycard. Both branches drop cards marked ismycard 'true' and parentcardids listed
        // in blocked.cardid. GROUP BY parentcardid collapses a person's several number or email
        // rows into one, and the non-aggregated columns come from one of the grouped rows.
        Logger.logLong("Q_CreateWhoHasMyCardView", qCreateView);
        // companyname prefers the person's default non-personal card in card, not in whohasmycard.
        // When there is none, it takes the non-personal card that has a companyname, highest
        // cardtype first. Example: a 'personalbiz' card with 'A' and a 'professional' card with
        // 'B', neither default: descending order puts 'professional' first, giving 'B'. The six
        // counts tally the person's whohasmycard cards by type and visibility, so one visible and
        // one hidden professional card give ProCountVisible 1 and ProCountHidden 1. C.rowid is
        // kept because ftsWhoHasMyCard reads this view by rowid.
        db.execSQL(qCreateView);

        // A company-level row is one with a non-empty companyid and a NULL officeid. A NULL
        // companyid fails the <> '' test and is excluded. DISTINCT collapses repeated rows for the
        // same company.
        qCreateView = "CREATE VIEW viewCompanyList AS SELECT DISTINCT  CO.companyid, CO.companyname, CO.companyPicture, CO.companyTotalEmployee " +
                "FROM companyOffices CO " +
                "WHERE companyid <> '' and officeid is null";
        // Created after companyOffices, which it reads, so the table must stay ahead of this
        // statement.
        db.execSQL(qCreateView);

        // officeid <> '' excludes both empty and NULL office ids, since comparing NULL yields
        // NULL. The double-quoted "city" resolves to the city column because a column of that name
        // exists, so addressConcated holds just the city value.
        qCreateView = "CREATE VIEW viewOfficeList AS SELECT DISTINCT CO.officeid, CO.officeName, CO.officePicture, CO.totalemployee, CO.companyid, " +
                "(\"city\") AS addressConcated, " +
                "CO. email, CO.landlineNumber " +
                "FROM companyOffices CO " +
                "WHERE officeid <> '' ";
        db.execSQL(qCreateView);

        // Only professional employee cards are listed, one row per parentcardid, sorted
        // case-insensitively by name. The counts treat a card as visible when its visibility is
        // 'true' or its cardid appears in cardShared.sharedcardid, and as hidden otherwise.
        // Example: three professional cards with visibility 'false', one of them shared, give
        // ProCountHidden 2 and ProCountVisible 1. nativeName comes from cardInvite, matched on the
        // number, and is NULL when no invite row has that number.
        qCreateView = "CREATE VIEW viewEmployees AS SELECT " +
                "C.rowid, C.cardid, C.parentcardid, C.salutation, C.name, C.lastname, (C.salutation " +
                "||\" \"|| C.name ||\" \" || C.lastname) AS name, N.number, E.email, C.visibility, C.companyname, C.cardtype, C.designation, C.department," +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'false' AND cardid not in (select sharedcardid from cardShared)) AS ProCountHidden, " +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND (visibility = 'true' or  cardid in (select sharedcardid from cardShared ))) AS ProCountVisible, " +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'false' AND cardid not in (select sharedcardid from cardShared )) AS PerBizCountHidden, " +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND (visibility = 'true' or  cardid in (select sharedcardid from cardShared ))) AS PerBizCountVisible, " +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'false' AND cardid not in (select sharedcardid from cardShared )) AS PerCountHidden, " +
                "(SELECT COUNT(cardid) FROM employee WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND (visibility = 'true' or  cardid in (select sharedcardid from cardShared ))) AS PerCountVisible, " +
                "C.officeid, C.middlename, C.isCardShared, C.isnumbervisible, C.emergencyNumber, C.emergencyName, C.birthdate, C.bloodGroup, C.skypeid, " +
                "C.website, C.extension, C.skills, C.landlineNumber, C.lorraren, C.lmd, C.cardLastUpdateDate, C.dateofjoining, C.ipphone, C.companyid, " +
                "C.isheadoffice, C.isdeleted, C.isactive, C.createddate, C.language, C.brandid, C.brandname, C.faxnumber, C.ishistory, C.statusmessage, " +
                "C.tagline, C.ismycontact, CI.nativeName " +
                "FROM employee C INNER JOIN employeeNumbers N ON C.cardid = N.cardid " +
                "LEFT JOIN employeeEmail E ON C.cardid = E.cardid " +
                "LEFT JOIN cardInvite CI ON N.number = CI.nativeNumber " +
                " WHERE C.cardtype = 'professional' GROUP BY C.parentcardid ORDER BY LOWER(name)";
        // ftsEmployee uses this view as its content table and fetches columns by rowid and by
        // name. C.rowid and the selected column names therefore have to stay in step with the
        // ftsEmployee column list.
        db.execSQL(qCreateView);

        // parentcardid is taken from the card (C1) that owns the matching number when that value
        // is non-empty. Otherwise it is looked up in nativeCard by nativecardid = N.cardid.
        // Example: if the number matches a numbers row whose card has parentcardid 'p1', the view
        // shows 'p1'. If C1 is missing or its parentcardid is '', the nativeCard row for that
        // cardid supplies it. nativeName and isInvited come from cardInvite rows with the same
        // nativeNumber.
        qCreateView = "CREATE VIEW viewCallHistory AS SELECT C.rowid, " +
                " (SELECT nativeName from cardInvite where nativeNumber=c.nativeNumber) as nativeName, " +
                "C.nativeNumber, C.callDate, C.callType, N.cardid, (CASE WHEN ifNULL( C1.parentcardid, '') = '' THEN (" +
                "                       select parentcardid from nativeCard where nativecardid = N.cardid" +
                "                     )" +
                "                 ELSE (" +
                "                        C1.parentcardid" +
                "                     )" +
                "                 END) AS  parentcardid,C1.pictureurl,C.callhistoryid,C.callwebid,C.issynced," +
                "\n" +
                "C.callid,C.callDuration,C.isfromsharkid, (SELECT isInvited from cardInvite where nativeNumber=c.nativeNumber) as isInvited,(select count(callhistoryid) from callHistory where callhistoryid=c.callhistoryid) as count,C.originalrecentnumber " +
                "FROM callHistory C " +
                "LEFT OUTER JOIN numbers N ON N.number = C.nativeNumber " +
                "LEFT OUTER JOIN card C1 ON N.cardid =  C1.cardid where isdeletedcalllog=0  " +
                "order by callDate";
        // count is the number of callHistory rows sharing this row's callhistoryid, so three calls
        // with one callhistoryid each show 3. The LEFT OUTER JOIN keeps calls whose number matches
        // no numbers row, with NULL cardid. A number that matches two numbers rows yields the call
        // twice. Rows come out in ascending callDate.
        db.execSQL(qCreateView);

        // Lists cards linked through nearFieldData by parentcardid, one row per person, with the
        // same personal-first rule and companyname choice as viewWhoHasMyCard. Unlike that view,
        // its counts read card and numbers is LEFT JOINed, so a card without a number still
        // appears. It also does not filter out blocked people; it reports them instead through the
        // isBlocked count.
        qCreateView = "CREATE VIEW viewNearFieldCard AS " +
                "SELECT * from " + "\n" +
                "( SELECT * from " + "\n" +
                "( SELECT C.rowid, NB.type AS NFType, NB.issaved, C.cardid, C.parentcardid, C.name AS firstname , C.lastname, C.salutation, C.pictureurl, N.number, N.isverified, C.visibility,\n"
                + "(CASE WHEN (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true') is null  \n"
                + "THEN  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and companyname is not null order by  cardtype desc LIMIT 1)  \n"
                + "ELSE  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true')  \n"
                + "END  ) as companyname, "
                + "\nC.cardtype, (C. name  ||\" \"|| C. lastname "
                + ") AS name,  \n"
                + "E.email, \n" +
                "\n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'false') AS ProCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'true') AS ProCountVisible, \n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'false') AS PerBizCountHidden, \n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'true') AS PerBizCountVisible," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'false') AS PerCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'true') AS PerCountVisible," + "C.ismycontact, NB.timestamp , C.createddate , (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardid in (select cardid from favourite )) as isFavourite,\n" +
                "(select count(*) from blocked  as BL where BL.cardid in (select cardid from card CC where CC.parentcardid = C.parentcardid)) as isBlocked   , CI.nativeName\n"
                + "FROM card C INNER JOIN nearFieldData NB ON C.parentcardid = NB.parentcardid LEFT JOIN "
                + "numbers N ON C.cardid = N.cardid LEFT JOIN "
                + "email E ON C.cardid = E.cardid"
                + "\n LEFT JOIN cardInvite CI ON N.number = CI.nativeNumber \n"
                + " where C.cardtype = 'personal' AND C.ismycard NOT IN ('true') GROUP BY C.parentcardid \n" +
                "\n" +
                "union all " + "\n" +
                "\n" +
                "SELECT C.rowid, NB.type AS NFType, NB."
                + "issaved, C.cardid, C.parentcardid, C.name AS firstname , C.lastname, C.salutation, C.pictureurl, N.number, N.isverified, C.visibility, "
                + "(CASE WHEN (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true') is null  \n"
                + "THEN  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and companyname is not null order by  cardtype desc LIMIT 1)  \n"
                + "ELSE  (SELECT companyname from card where parentcardid = C.parentcardid and cardtype <> 'personal' and isdefault = 'true')  \n"
                + "END  ) as companyname, "
                + "C.cardtype, (C. name  ||\" \"|| C. lastname "
                + ") AS name,  E.email, \n" +
                "\n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'false') AS ProCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'professional' AND visibility = 'true') AS ProCountVisible,"
                + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'false') AS PerBizCountHidden, \n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personalbiz' AND visibility = 'true') AS PerBizCountVisible," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'false') AS PerCountHidden," + "\n"
                + " (SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardtype = 'personal' AND visibility = 'true') AS PerCountVisible ,C.ismycontact, NB.timestamp , C.createddate, \n"
                + "(SELECT COUNT(cardid) FROM card WHERE parentcardid = C.parentcardid AND cardid in (select cardid from favourite )) as isFavourite,\n" + "(select count(*) from blocked  as BL where BL.cardid in (select cardid from card CC where CC.parentcardid = C.parentcardid)) as isBlocked  ,CI.nativeName\n"
                + "FROM card C INNER JOIN nearFieldData NB ON C.parentcardid = NB.parentcardid LEFT JOIN "
                + "numbers N ON C.cardid = N.cardid LEFT JOIN "
                + "email E ON C.cardid = E.cardid "
                + " LEFT JOIN cardInvite CI ON N.number = CI.nativeNumber \n" +
                "where C.cardtype = 'professional' AND C.ismycard NOT IN ('true') and C.parentcardid not in (select parentcardid FROM card where cardtype= 'personal')\n"
                + "\n"
                + "GROUP BY C.parentcardid " + ")" + "\n\n" + "" + " ORDER BY LOWER(name))";
        // isFavourite counts how many of the person's cards are in favourite, and isBlocked counts
        // how many are in blocked, so any value above 0 means yes. NFType, issaved and timestamp
        // come from nearFieldData. The ORDER BY LOWER(name) sits inside the outer subquery, and
        // ftsNearFieldCard reads this view by rowid.
        db.execSQL(qCreateView);

        // Name of the general card search table, spliced into its CREATE statement below.
        String cardMetaTable = "ftsCard";
        // Name of the dialer search table, spliced into its CREATE statement below.
        String dialerCardMetaTable = "ftsCardDialer";
        /* Create a virtual table [ftsCard] to search a card*/
        qCreateView = "CREATE VIRTUAL TABLE IF NOT EXISTS " + cardMetaTable + " USING FTS4(" +
                "parentcardid TEXT , " +
                "cardid TEXT , " +
                "name TEXT  , " +
                "middlename TEXT , " +
                "lastname TEXT , " +
                "fullname TEXT , " +
                "number TEXT  , " +
                "content TEXT" +
                ");";

        // ftsCard is an ordinary FTS4 table that stores its own copy of each column, including a
        // free-text content column. createTables inserts no rows, so it starts empty. IF NOT
        // EXISTS lets this statement run again on a database that already has the table without
        // throwing.
        db.execSQL(qCreateView);

        /*Create a FTS4 table called ftsCardDialer for search contacts in dialpad.*/
        qCreateView = "CREATE VIRTUAL TABLE IF NOT EXISTS " + dialerCardMetaTable + " USING FTS4(" +
                "parentcardid TEXT , " +
                "cardid TEXT , " +
                "name TEXT  , " +
                "middlename TEXT , " +
                "lastname TEXT , " +
                "fullname TEXT , " +
                "number TEXT " +
                ");";
        // ftsCardDialer has the same columns as ftsCard minus content, so searches against it
        // cover only names and numbers. It also uses IF NOT EXISTS.
        db.execSQL(qCreateView);

        /* Create a virtual table [ftsEmployee] to search a employee*/
        db.execSQL("CREATE VIRTUAL TABLE ftsEmployee USING fts4(" +
                "content=viewEmployees, " +
                "parentcardid, " +
                "cardid, " +
                "salutation, " +
                "name, " +
                "lastname, " +
                "designation, " +
                "department, " +
                "email, " +
                "number, " +
                "officeid, " +

                "ProCountHidden, ProCountVisible, PerBizCountHidden, PerBizCountVisible, PerCountHidden, PerCountVisible, " +

                "middlename, " +
                "cardtype, " +
                "visibility, " +
                "isCardShared, " +
                "isnumbervisible, " +
                "companyname, " +
                "emergencyName, " +
                "emergencyNumber, " +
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
                "nativeName" +
                ")");

        // An external-content FTS4 table stores only its index and reads column values from
        // viewWhoHasMyCard by rowid. Each listed column must therefore exist in the view under the
        // same name. The index is not updated automatically when the underlying tables change; it
        // has to be filled or rebuilt through the FTS table itself, for example with its 'rebuild'
        // command.
        String qFtsWhoHasMyCard = "CREATE VIRTUAL TABLE ftsWhoHasMyCard USING fts4(" +
                "content=viewWhoHasMyCard, " +
                "parentcardid, " +
                "firstname, " +
                "lastname, " +
                "salutation, " +
                "number, " +
                "email, " +
                "companyname" +
                ")";
        // Must run after viewWhoHasMyCard has been created, since that view is its content source.
        db.execSQL(qFtsWhoHasMyCard);

        // Indexes the near-field view for search. NFType, issaved, ismycontact and timestamp are
        // included so that matched rows carry those values without a second lookup in
        // viewNearFieldCard.
        String qFtsViewNearFieldCard = "CREATE VIRTUAL TABLE ftsNearFieldCard USING fts4(" +
                "content=viewNearFieldCard, " +
                "NFType, " +
                "parentcardid, " +
                "firstname, " +
                "lastname, " +
                "salutation, " +
                "number, " +
                "email, " +
                "companyname, " +
                "issaved, " +
                "ismycontact, " +
                "timestamp" +
                ")";
        // Runs after viewNearFieldCard is created, keeping the content source ahead of the index
        // that reads it.
        db.execSQL(qFtsViewNearFieldCard);

        // Reuses the same string variable for a second statement. The block-list index takes its
        // values from viewMyBlockedContacts and covers five columns: parentcardid, the name parts
        // and companyname.
        qFtsViewNearFieldCard = "CREATE VIRTUAL TABLE ftsBlockList USING fts4(" +
                "content=viewMyBlockedContacts, " +
                "parentcardid, " +
                "firstname, " +
                "lastname, " +
                "salutation, " +
                "companyname" +
                ")";
        // Unlike ftsCard and ftsCardDialer, this statement and the other external-content FTS
        // statements lack IF NOT EXISTS and throw if the table is already there.
        db.execSQL(qFtsViewNearFieldCard);


        /* Create a indexes */
        /* Card table indexes */
        db.execSQL("CREATE INDEX \"main\".\"card_parentid_indx\" ON card (parentcardid)");
        // Index names are quoted and qualified with the main schema. resetDatabase drops them by
        // bare name, which resolves to the same index. A unique index means a second row with an
        // existing cardid is rejected.
        db.execSQL("CREATE UNIQUE INDEX \"main\".\"card_cardid_indx\" ON card (cardid)");
        // Serves lookups on isdefault such as the companyname subqueries in the views, which look
        // for isdefault = 'true' on a person's non-personal cards.
        db.execSQL("CREATE INDEX \"main\".\"card_isdefault_indx\" ON card (isdefault)");
        /* Card table indexes end */

        /* Employee table indexes */
        db.execSQL("CREATE INDEX \"main\".\"employee_parentid_indx\" ON employee (parentcardid)");
        // A second employee row with an existing cardid is rejected by this unique index.
        db.execSQL("CREATE UNIQUE INDEX \"main\".\"employee_cardid_indx\" ON employee (cardid)");
        /* Employee table indexes end*/

        /* Address table indexes */
        db.execSQL("CREATE INDEX address_cardid_idx ON address (cardid);");
        /* Address table indexes end */

        /* Blocked table indexes */
        db.execSQL("CREATE INDEX blocked_cardid_idx ON blocked (cardid);");
        /* Blocked table indexes end */

        /*  Email table indexes */
        db.execSQL("CREATE INDEX email_cardid_idx ON email (cardid);");
        /* Email table indexes end */

        /* MyContacts table indexes */
        db.execSQL("CREATE INDEX MyContacts_isBlock_idx ON MyContacts (isBlocked ASC);");
        // Supports the blocked triggers, which update MyContacts by parentcardid on every insert
        // or delete in blocked.
        db.execSQL("CREATE INDEX MyContacts_parentcardid_idx ON MyContacts (parentcardid);");
        // Lets MyContacts rows be found by cardid without a full scan. resetDatabase drops no
        // index by this name, but the index disappears when MyContacts is dropped.
        db.execSQL("CREATE INDEX MyContacts_cardid_idx ON MyContacts (cardid);");
        /* MyContacts table indexes end */

        /* Number table indexes */
        db.execSQL("CREATE INDEX number_cardid_idx ON numbers (cardid);");
        // Serves viewCallHistory's join of numbers on the number column, which otherwise scans
        // numbers once per call row.
        db.execSQL("CREATE INDEX number_number_idx ON numbers (number);");
        /* Number table indexes end */

        /* WhoHasMyCard table indexes */
        db.execSQL("CREATE INDEX whohasmycard_parentid_indx ON  whohasmycard (parentcardid);");
        // Lets rows in whohasmycard be found by cardid without a full table scan.
        db.execSQL("CREATE INDEX whohasmycard_cardid_indx ON whohasmycard ( cardid);");
        /* WhoHasMyCard table indexes end */
        /* Create a indexes end */

        /* Triggers */
        db.execSQL("CREATE TRIGGER \"blockAfterDelete\" AFTER DELETE ON \"blocked\" BEGIN update MyContacts set isBlocked=0 where parentcardid=OLD.cardid; END;");
        // Together with blockAfterDelete, this keeps MyContacts.isBlocked in step with the blocked
        // table: an insert sets 1 and a delete sets 0 on MyContacts rows whose parentcardid equals
        // the blocked cardid. If the same id was inserted twice, deleting one copy still sets
        // isBlocked to 0 although a row remains. Both triggers are dropped along with the blocked
        // table.
        db.execSQL("CREATE TRIGGER \"blockAfterInsert\" AFTER INSERT ON \"blocked\" BEGIN update MyContacts set isBlocked=1 where parentcardid=NEW.cardid; END;");
        /* Triggers end */

        //for friend section
        db.execSQL("CREATE TABLE mutual" + " (" +
                "parentcardid TEXT, " +
                "mutualcardid TEXT, " +
                "isfriend TEXT, " +
                "number TEXT )");
        // Holds one commonfrinedsCount per parentcardid and number pair. Nothing enforces one row
        // per pair, and its two indexes below are not unique.
        db.execSQL("CREATE TABLE mutualFriendCount" + " (" +
                "parentcardid TEXT, " +
                "commonfrinedsCount INTEGER, " +
                "number TEXT )");


        // id autoincrements, so the saved search tags can be read back in insertion order by
        // sorting on id.
        db.execSQL("CREATE TABLE shakidsearchhistory ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "searchtag TEXT )");

        // to store the reward functionalities
        db.execSQL("CREATE TABLE rewardfunctionality" + " (" +
                "functionalityId TEXT, " +
                "functionalityname TEXT, " +
                "type TEXT, " +
                "outofpoint TEXT, " +
                "currentpoint TEXT )");

        // to store the list of scanned promocode in case of no network
        db.execSQL("CREATE TABLE IF NOT EXISTS QrScannedOffline (promoCode TEXT, timestamp TEXT, issynced TEXT )");

        // Schema to store all the favourite contact from the device
        db.execSQL("CREATE TABLE IF NOT EXISTS nativeFavourite (number TEXT, contactId TEXT )");

        // tagid is an INTEGER PRIMARY KEY with AUTOINCREMENT, so ids are assigned automatically
        // and not reused. tagname must be present, and membercount starts at 0 unless a value is
        // supplied.
        db.execSQL("CREATE TABLE tagGroup (\n" +
                "tagid INTEGER PRIMARY KEY ASC AUTOINCREMENT UNIQUE,\n" +
                "tagname TEXT NOT NULL,\n" +
                "membercount INTEGER DEFAULT (0),\n" +
                "systemtag BOOLEAN DEFAULT false\n" + ");\n");

        // Every column except tagid is NOT NULL, so an insert missing parentcardid, cardid or
        // filterid fails. No constraint ties tagid to a row in tagGroup.
        db.execSQL("CREATE TABLE tagMembers (\n" +
                "tagid INTEGER,\n" +
                "parentcardid TEXT    NOT NULL,\n" +
                "cardid TEXT    NOT NULL,\n" +
                "filterid TEXT    NOT NULL\n" +
                ");\n");

        // indexes for the mutual, native card and call history tables
        db.execSQL("CREATE INDEX mutualfrd_parendcardId ON mutualFriendCount (     parentcardid );");
        // Pairs with the parentcardid index above, so mutualFriendCount can be looked up by person
        // or by number.
        db.execSQL("CREATE INDEX mutualfrdcount ON mutualFriendCount (     number ); ");
        // Lets mutual rows be found by number.
        db.execSQL("CREATE INDEX mutualTbl_number ON mutual (     number ); ");
        // Lets mutual rows be found by parentcardid.
        db.execSQL("CREATE INDEX mutualTbl_parentcardid ON mutual (     parentcardid ); ");
        // Serves viewCallHistory's fallback lookup of parentcardid in nativeCard by nativecardid.
        db.execSQL("CREATE INDEX nativeCard_nativecardID ON nativeCard (     nativecardid ); ");
        // Unique on callid, which is already the rowid, so an insert with an existing callid is
        // rejected.
        db.execSQL("CREATE UNIQUE INDEX callHistoryTbl_callid ON callHistory (     callid ); ");
        // Lets callHistory rows be found by cardid.
        db.execSQL("CREATE INDEX callHistoryTbl_cardid ON callHistory (     cardid ); ");
        // Serves lookups of calls by number, which is how viewCallHistory ties calls to numbers
        // and cardInvite.
        db.execSQL("CREATE INDEX callHistoryTbl_nativenumber ON callHistory (nativeNumber);");

        //to store the name change and prefix addition records for unknown numbers
        db.execSQL("CREATE TABLE unknownNumberNames (\n" +
                "number TEXT, name TEXT, prefixtext TEXT );\n");


        //to store the favourite and follow actions done offline
        db.execSQL("CREATE TABLE IF NOT EXISTS favFollowOffline (parentcardid TEXT, cardid TEXT, isFavourite INTEGER, isFollowing INTEGER )");

        // to store the portfolio of the user
        db.execSQL("CREATE TABLE IF NOT EXISTS portfolio (cardid TEXT, name TEXT, type TEXT, token TEXT, pictureurl TEXT )");
        // to store the portfolio before user validates
        db.execSQL("CREATE TABLE IF NOT EXISTS tempPortfolio (cardid TEXT, name TEXT, type TEXT, token TEXT, pictureurl TEXT )");

        // Like the other IF NOT EXISTS tables near the end, this statement does not throw when the
        // table already exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS deletereasons(reason TEXT);");

        // to store the reason of spam
        db.execSQL("CREATE TABLE IF NOT EXISTS spamreasons(reportreason TEXT);");

        // to store the blocked by user contact not available in the contact table of lorraren
        db.execSQL("CREATE TABLE IF NOT EXISTS blocknative(number TEXT,cardid TEXT)");
    }

    /**
     * Drops the schema objects by name, clears the sync flags, then recreates everything. Every
     * object that createTables makes with a plain CREATE is removed first: tables, views and FTS
     * tables explicitly, and indexes and triggers along with their tables. That keeps the rebuild
     * from failing on existing names. QrScannedOffline is the one table left in place, and because
     * it is created with IF NOT EXISTS its rows survive the reset.
     */
    void resetDatabase(SQLiteDatabase db, Context context, int oldVersion, int newVersion) {

        // IF EXISTS turns each drop into a no-op when the object is absent, so a reset also works
        // on a partial or empty schema.
        db.execSQL("DROP TABLE IF EXISTS MyContacts");
        // Dropping a table also drops its indexes in SQLite, so the card indexes are already gone
        // before the DROP INDEX statements below run.
        db.execSQL("DROP TABLE IF EXISTS card");
        db.execSQL("DROP TABLE IF EXISTS address");
        // Dropping email does not affect employeeEmail, emailWhoHasMyCard or tempEmail; each of
        // those is dropped by its own statement.
        db.execSQL("DROP TABLE IF EXISTS email");
        db.execSQL("DROP TABLE IF EXISTS numbers");
        db.execSQL("DROP TABLE IF EXISTS social");
        // cardInvite is read by viewEmployees, viewCallHistory and viewNearFieldCard. SQLite lets
        // the table go while those views still exist, and the views are dropped further down.
        db.execSQL("DROP TABLE IF EXISTS cardInvite");
        db.execSQL("DROP TABLE IF EXISTS customFields");
        db.execSQL("DROP TABLE IF EXISTS cardShared");
        db.execSQL("DROP TABLE IF EXISTS cardShareRequest");
        db.execSQL("DROP TABLE IF EXISTS following");
        db.execSQL("DROP TABLE IF EXISTS favourite");
        db.execSQL("DROP TABLE IF EXISTS followers");
        // Dropping blocked also removes the blockAfterInsert and blockAfterDelete triggers
        // attached to it and its blocked_cardid_idx index.
        db.execSQL("DROP TABLE IF EXISTS blocked");
        db.execSQL("DROP TABLE IF EXISTS companyOffices");
        // viewEmployees still exists at this point. SQLite resolves a view's tables only when the
        // view is queried, so dropping the table first does not fail.
        db.execSQL("DROP TABLE IF EXISTS employee");
        db.execSQL("DROP TABLE IF EXISTS employeeAddress");
        db.execSQL("DROP TABLE IF EXISTS employeeEmail");
        db.execSQL("DROP TABLE IF EXISTS employeeNumbers");
        db.execSQL("DROP TABLE IF EXISTS employeeSocial");
        // Removes the people-who-hold-my-card table. Its child tables are dropped by the
        // statements that follow.
        db.execSQL("DROP TABLE IF EXISTS whohasmycard");
        db.execSQL("DROP TABLE IF EXISTS addressWhoHasMyCard");
        db.execSQL("DROP TABLE IF EXISTS emailWhoHasMyCard");
        db.execSQL("DROP TABLE IF EXISTS numbersWhoHasMyCard");
        db.execSQL("DROP TABLE IF EXISTS socialWhoHasMyCard");
        db.execSQL("DROP TABLE IF EXISTS nativeCard");
        db.execSQL("DROP TABLE IF EXISTS cardSelected");
        // whohasmynumber is created without IF NOT EXISTS, so it has to be dropped here for
        // createTables to succeed.
        db.execSQL("DROP TABLE IF EXISTS whohasmynumber");
        db.execSQL("DROP TABLE IF EXISTS tagGroup");
        db.execSQL("DROP TABLE IF EXISTS tagMembers");
        db.execSQL("DROP TABLE IF EXISTS unknownNumberNames");
        // Dropping callHistory discards its AUTOINCREMENT sequence counter along with its rows, so
        // callid numbering starts over after the rebuild.
        db.execSQL("DROP TABLE IF EXISTS callHistory");
        db.execSQL("DROP TABLE IF EXISTS notificationShow");
        db.execSQL("DROP TABLE IF EXISTS notificationSync");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS groupmember");
        db.execSQL("DROP TABLE IF EXISTS corporateCompanyOffices");
        db.execSQL("DROP TABLE IF EXISTS nearFieldData");
        db.execSQL("DROP TABLE IF EXISTS referralUsers");
        // Clears the tempCard profile store. Its tempAddress, tempEmail, tempNumbers and
        // tempSocial child tables follow.
        db.execSQL("DROP TABLE IF EXISTS tempCard");
        db.execSQL("DROP TABLE IF EXISTS tempAddress");
        db.execSQL("DROP TABLE IF EXISTS tempEmail");
        db.execSQL("DROP TABLE IF EXISTS tempNumbers");
        db.execSQL("DROP TABLE IF EXISTS tempSocial");
        db.execSQL("DROP TABLE IF EXISTS tempGroups");
        db.execSQL("DROP TABLE IF EXISTS tempCompanyOffices");
        db.execSQL("DROP TABLE IF EXISTS cardInviteTemp");
        db.execSQL("DROP TABLE IF EXISTS blockByOther");
        db.execSQL("DROP TABLE IF EXISTS predefinedTags");
        db.execSQL("DROP TABLE IF EXISTS frequentCalls");
        // favFollowOffline is created with IF NOT EXISTS, so without this drop its offline rows
        // would survive the rebuild.
        db.execSQL("DROP TABLE IF EXISTS favFollowOffline");

        // drop the views
        db.execSQL("DROP VIEW IF EXISTS viewWhoHasMyCard");
        // Views are dropped explicitly because their CREATE VIEW statements have no IF NOT EXISTS
        // and would throw if a view of that name remained.
        db.execSQL("DROP VIEW IF EXISTS viewCompanyList");
        db.execSQL("DROP VIEW IF EXISTS viewOfficeList");
        db.execSQL("DROP VIEW IF EXISTS viewEmployees");
        db.execSQL("DROP VIEW IF EXISTS viewCallHistory");
        // viewNearFieldCard is dropped after card and nearFieldData, which SQLite allows for
        // views.
        db.execSQL("DROP VIEW IF EXISTS viewNearFieldCard");

        // drop the full text search tables
        db.execSQL("DROP TABLE IF EXISTS ftsCard");
        // Dropping an FTS4 virtual table also removes the shadow tables that hold its index.
        db.execSQL("DROP TABLE IF EXISTS ftsCardDialer");
        db.execSQL("DROP TABLE IF EXISTS ftsEmployee");
        db.execSQL("DROP TABLE IF EXISTS ftsWhoHasMyCard");
        db.execSQL("DROP TABLE IF EXISTS ftsNearFieldCard");
        // ftsBlockList is created without IF NOT EXISTS, so it has to be removed before the
        // rebuild.
        db.execSQL("DROP TABLE IF EXISTS ftsBlockList");

        // drop the indexes
        db.execSQL("DROP INDEX IF EXISTS card_parentid_indx");
        // These index drops run after their tables are gone, so most are already removed. IF
        // EXISTS keeps them from throwing.
        db.execSQL("DROP INDEX IF EXISTS card_cardid_indx");
        db.execSQL("DROP INDEX IF EXISTS card_isdefault_indx");
        db.execSQL("DROP INDEX IF EXISTS employee_parentid_indx");
        db.execSQL("DROP INDEX IF EXISTS employee_cardid_indx");
        db.execSQL("DROP INDEX IF EXISTS address_cardid_idx");
        db.execSQL("DROP INDEX IF EXISTS blocked_cardid_idx");
        db.execSQL("DROP INDEX IF EXISTS email_cardid_idx");
        db.execSQL("DROP INDEX IF EXISTS MyContacts_isBlock_idx");
        db.execSQL("DROP INDEX IF EXISTS MyContacts_parentcardid_idx");
        db.execSQL("DROP INDEX IF EXISTS number_cardid_idx");
        db.execSQL("DROP INDEX IF EXISTS number_number_idx");
        db.execSQL("DROP INDEX IF EXISTS whohasmycard_parentid_indx");
        db.execSQL("DROP INDEX IF EXISTS whohasmycard_cardid_indx");

        // The same applies to the mutual, nativeCard and callHistory indexes, whose tables were
        // dropped above or are dropped below.
        db.execSQL("DROP INDEX IF EXISTS mutualfrd_parendcardId");
        db.execSQL("DROP INDEX IF EXISTS mutualfrdcount");
        db.execSQL("DROP INDEX IF EXISTS mutualTbl_number");
        db.execSQL("DROP INDEX IF EXISTS mutualTbl_parentcardid");
        db.execSQL("DROP INDEX IF EXISTS nativeCard_nativecardID");
        db.execSQL("DROP INDEX IF EXISTS callHistoryTbl_callid");
        db.execSQL("DROP INDEX IF EXISTS callHistoryTbl_cardid");
        db.execSQL("DROP INDEX IF EXISTS callHistoryTbl_nativenumber");

        //drop the protfolio table
        db.execSQL("DROP TABLE IF EXISTS portfolio");
        // The portfolio tables are created with IF NOT EXISTS, so these drops are what empties
        // them on reset.
        db.execSQL("DROP TABLE IF EXISTS tempPortfolio");

        // Removes the stored delete reasons so the rebuilt table starts empty.
        db.execSQL("DROP TABLE IF EXISTS deletereasons");
        // Removes the stored spam reasons so the rebuilt table starts empty.
        db.execSQL("DROP TABLE IF EXISTS spamreasons");

        // drop the blocked contact table not in device
        db.execSQL("DROP TABLE IF EXISTS blocknative");

        // drop the friends tables
        db.execSQL("DROP TABLE IF EXISTS mutual");
        // mutualFriendCount's two indexes go with the table.
        db.execSQL("DROP TABLE IF EXISTS mutualFriendCount");

        // Drop the saved shark id search history
        db.execSQL("DROP TABLE IF EXISTS shakidsearchhistory");

        // rewardfunctionality is created without IF NOT EXISTS, so it must be dropped before the
        // rebuild.
        db.execSQL("DROP TABLE IF EXISTS rewardfunctionality");

        // addedRawIdDetected is created with a plain CREATE, so this drop is needed before the
        // rebuild.
        db.execSQL("DROP TABLE IF EXISTS addedRawIdDetected");

        // drop the favourite contacts saved from the device
        db.execSQL("DROP TABLE IF EXISTS nativeFavourite");

        // drop the chat tables
        db.execSQL("DROP TABLE IF EXISTS shortMessages");
        // The chat tables go last among the drops. blockByOther was already dropped with the other
        // tables.
        db.execSQL("DROP TABLE IF EXISTS blockedMessageUser");

        //reset the sync of group details
        SharedPreferences pref = context.getSharedPreferences(
                context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Each removal opens its own Editor and applies it. apply updates the in-memory
        // preferences at once and writes to disk in the background, so later reads of these keys
        // in the same process get their defaults even before the write finishes.
        pref.edit().remove(context.getString(R.string.prefIsMyGroupDetailsSynced)).apply();
        pref.edit().remove(context.getString(R.string.prefIsMyGroupDetailsSyncingInProgress)).apply();
        pref.edit().remove(context.getString(R.string.prefIsMyCorporateGroupDetailsSynced)).apply();
        // Clears the group-list sync flag alongside the group detail flags above.
        pref.edit().remove(context.getString(R.string.prefIsMyGroupListSync)).apply();

        // Clears the follower-fetched flag so that state reads as unset after the reset.
        pref.edit().remove(context.getString(R.string.pref_follower_data_fetched)).apply();
        // Clears the contacts-synced flag in the same way.
        pref.edit().remove(context.getString(R.string.prefIsMyContactsSynced)).apply();

        // Clears the app-data sync flag in the same way.
        pref.edit().remove(context.getString(R.string.prefIsAppDataSynced)).apply();
        pref.edit().remove(context.getString(R.string.prefAreContactSynced)).apply();
        pref.edit().remove(context.getString(R.string.prefNativeCardSynced)).apply();
        pref.edit().remove(context.getString(R.string.pref_native_synced_synchronization)).apply();
        // Clears the tag-loaded flag; the tagGroup and tagMembers tables it relates to were
        // dropped above.
        pref.edit().remove(context.getString(R.string.pref_is_tag_loaded)).apply();

        // Only this last removal is wrapped, so an exception thrown while looking up or removing
        // this key is printed and the method still goes on to rebuild the tables.
        try {
            pref.edit().remove(context.getString(R.string.prefIsMyCardDetailsSynced)).apply();
        } catch (Exception e) {
            // The exception is printed and swallowed, so a failure here neither stops the reset
            // nor reaches the caller.
            e.printStackTrace();
        }

        // Re-creating database
        createTables(db);
    }
}
