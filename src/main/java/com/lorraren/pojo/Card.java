/*
 * Maps one card record between JSON and Java through Gson: each field binds to the key named in
 * its @SerializedName, and most getters and setters read or replace a field directly, with no
 * validation and no copying of lists. Every @Expose string starts as an empty string and every
 * @Expose list as an empty ArrayList, so a key absent from the JSON leaves an empty value rather
 * than null, while fields with no initializer start null or false. Nested records arrive through
 * the list fields as CardNumber, CardEmail, AddressDetails and other element types. Fields marked
 * transient hold device-side state that Gson skips by default.
 */
package com.lorraren.pojo;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * No constructor is declared, so the implicit no-arg constructor exists; Gson uses it, which runs
 * the field initializers before values from the JSON are written over them.
 */
public class Card {

    /**
     * The class offers isVerified but no setter, so outside Gson this flag is read-only through
     * the accessors. The explicit false matches the default a boolean field gets anyway.
     */
    @Expose
    @SerializedName("isverified")
    private boolean verified = false;

    /**
     * Read-only through the accessors as well: getInviteBy exists, but there is no setter.
     */
    @Expose
    @SerializedName("inviteby")
    private String inviteBy = "";

    @Expose
    @SerializedName("aboutyourbusiness")
    private String aboutYourBusiness = "";

    /**
     * Each element of the portfolio array is parsed as a ShareTarget; with the empty-list default,
     * a card without this key iterates as zero elements instead of returning null.
     */
    @Expose
    @SerializedName("portfolio")
    private List<ShareTarget> portfolio = new ArrayList<>();

    @Expose
    @SerializedName("cardsubtype")
    private String cardSubType = "";

    /**
     * This and the following primitive flags fall back to false whenever the JSON omits their key,
     * because a primitive cannot hold null.
     */
    @Expose
    @SerializedName("ishistory")
    private boolean history;

    @Expose
    @SerializedName("isdisplayjunk")
    private boolean displayJunk;

    @Expose
    @SerializedName("isjunk")
    private boolean junk;

    @Expose
    @SerializedName("isdefault")
    private boolean defaultCard;

    @Expose
    @SerializedName("visibility")
    private Boolean visibility;

    @Expose
    @SerializedName("isheadoffice")
    private boolean headOffice;

    @Expose
    @SerializedName("isactive")
    private boolean active;

    @Expose
    @SerializedName("isCardShared")
    private boolean cardShared;

    @Expose
    @SerializedName("isotherofficeaccess")
    private boolean otherOfficeAccess;

    @SerializedName("isadmin")
    private boolean admin;

    @Expose
    @SerializedName("isdeleted")
    private boolean deleted;

    @Expose
    @SerializedName("isnumbervisible")
    private boolean numberVisible;

    @Expose
    @SerializedName("cardid")
    private String cardId = "";

    @Expose
    @SerializedName("language")
    private String language = "";

    @Expose
    @SerializedName("parentcardid")
    private String parentCardId = "";

    @Expose
    @SerializedName("cardtype")
    private String cardType = "";

    @Expose
    @SerializedName("lorraren")
    private String lorraRen = "";

    @Expose
    @SerializedName("lmd")
    private String lmd = "";

    /**
     * Dates here and under createddate, birthdate and dateofjoining are kept as the raw JSON
     * strings; nothing in this class parses them or checks their format.
     */
    @Expose
    @SerializedName("updateddate")
    private String updatedDate = "";

    @Expose
    @SerializedName("createddate")
    private String createdDate = "";

    @Expose
    @SerializedName("companyid")
    private String companyId = "";

    @Expose
    @SerializedName("officeid")
    private String officeId = "";

    @Expose
    @SerializedName("brandid")
    private String brandId = "";

    @Expose
    @SerializedName("name")
    private String name = "";

    @Expose
    @SerializedName("middlename")
    private String middleName = "";

    @Expose
    @SerializedName("lastname")
    private String lastName = "";

    @Expose
    @SerializedName("salutation")
    private String salutation = "";

    @Expose
    @SerializedName("bloodgroup")
    private String bloodGroup = "";

    @Expose
    @SerializedName("skypeid")
    private String skypeId = "";

    @Expose
    @SerializedName("website")
    private String website = "";

    @Expose
    @SerializedName("emergencyno")
    private String emergencyNo = "";

    @Expose
    @SerializedName("emergencyname")
    private String emergencyName = "";

    @Expose
    @SerializedName("pictureurl")
    private String pictureUrl = "";

    @Expose
    @SerializedName("designation")
    private String designation = "";

    @Expose
    @SerializedName("department")
    private String department = "";

    @Expose
    @SerializedName("ipphone")
    private String ipPhone = "";

    @Expose
    @SerializedName("extension")
    private String extension = "";

    @Expose
    @SerializedName("companyname")
    private String companyName = "";

    @Expose
    @SerializedName("dateofjoining")
    private String dateOfJoining = "";

    @Expose
    @SerializedName("skills")
    private String skills = "";

    @Expose
    @SerializedName("webemployeeid")
    private String webEmployeeId = "";

    /**
     * The JSON key is singular but the field is a list, so Gson expects an array under address,
     * and each element becomes an AddressDetails.
     */
    @Expose
    @SerializedName("address")
    private List<AddressDetails> addresses = new ArrayList<>();

    /**
     * Each entry is a CardNumber, whose primary and verified flags are strings, while the
     * CardEmail entries in the next list carry real booleans for the same keys.
     */
    @Expose
    @SerializedName("cardnumbers")
    private List<CardNumber> cardNumbers = new ArrayList<>();

    @Expose
    @SerializedName("cardemails")
    private List<CardEmail> cardEmails = new ArrayList<>();

    @Expose
    @SerializedName("sociallinks")
    private List<LinkInfo> socialLinks = new ArrayList<>();

    @Expose
    @SerializedName("about")
    private String about = "";

    @Expose
    @SerializedName("officename")
    private String officeName = "";

    @Expose
    @SerializedName("tagline")
    private String tagline = "";

    @Expose
    @SerializedName("statusmessage")
    private String statusMessage = "";

    @Expose
    @SerializedName("webofficeid")
    private String webOfficeId = "";

    @Expose
    @SerializedName("webcompanyid")
    private String webCompanyId = "";

    @Expose
    @SerializedName("landlinenumber")
    private String landlineNumber = "";

    @Expose
    @SerializedName("faxnumber")
    private String faxNumber = "";

    @Expose
    @SerializedName("brandname")
    private String brandName = "";

    /**
     * hastags arrives as an array of strings, separate from the single tags string further down;
     * the two are stored independently and nothing in this class keeps them in step.
     */
    @Expose
    @SerializedName("hastags")
    private List<String> hasTags = new ArrayList<>();

    @Expose
    @SerializedName("suffix")
    private String suffix = "";

    @Expose
    @SerializedName("backgroundpicture")
    private String backgroundPicture = "";

    @Expose
    @SerializedName("birthdate")
    private String birthDate = "";

    /**
     * The JSON key is camel-cased here, whereas CardListResponse2.CardSummary reads lowercase
     * ismycontact; Gson matches keys case-sensitively, so each class picks up only its own
     * spelling. The value is a string, not a boolean, as is isMyCard below.
     */
    @Expose
    @SerializedName("isMyContact")
    private String isMyContact = "";

    @Expose
    @SerializedName("ismycard")
    private String isMyCard = "";

    @Expose
    @SerializedName("referralcode")
    private String referralCode = "";

    @Expose
    @SerializedName("referralby")
    private String referralBy = "";

    @Expose
    @SerializedName("referralurl")
    private String referralUrl = "";

    @Expose
    @SerializedName("tags")
    private String tags = "";

    @Expose
    @SerializedName("contactid")
    private String contactId = "";

    /**
     * Contact ids arrive as a list of strings, while contactid above is a single string; the two
     * are held separately and are not derived from each other.
     */
    @Expose
    @SerializedName("contactrawid")
    private List<String> contactRawIds = new ArrayList<>();

    /**
     * Free-form extra fields, each one a NameValuePair from the customfields array.
     */
    @Expose
    @SerializedName("customfields")
    private List<NameValuePair> customFields = new ArrayList<>();

    /**
     * Returns the stored list itself, so adding to or removing from the result changes this card
     * directly.
     */
    public List<String> getContactRawIds() {
        return contactRawIds;
    }

    /**
     * Stores the reference as given: passing null replaces the empty default, and getContactRawIds
     * then returns null.
     */
    public void setContactRawIds(List<String> contactRawIds) {
        this.contactRawIds = contactRawIds;
    }

    public String getCardId() {
        if (TextUtils.isEmpty(cardId) && !TextUtils.isEmpty("")) {
            return "";
        } else {
            return cardId;
        }
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getParentCardId() {
        return parentCardId;
    }

    public void setParentCardId(String parentCardId) {
        this.parentCardId = parentCardId;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLorraRen() {
        return lorraRen;
    }

    public void setLorraRen(String lorraRen) {
        this.lorraRen = lorraRen;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public String getLmd() {
        return lmd;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public boolean isHeadOffice() {
        return headOffice;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isNumberVisible() {
        return numberVisible;
    }

    public void setNumberVisible(boolean numberVisible) {
        this.numberVisible = numberVisible;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmergencyNo() {
        return emergencyNo;
    }

    public void setEmergencyNo(String emergencyNo) {
        this.emergencyNo = emergencyNo;
    }

    public String getEmergencyName() {
        return emergencyName;
    }

    public void setEmergencyName(String emergencyName) {
        this.emergencyName = emergencyName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getIpPhone() {
        return ipPhone;
    }

    public void setIpPhone(String ipPhone) {
        this.ipPhone = ipPhone;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDateOfJoining() {
        return dateOfJoining;
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public boolean isHistory() {
        return history;
    }

    /**
     * Like every list getter in this class, hands back the live list, not a copy.
     */
    public List<AddressDetails> getAddresses() {
        return addresses;
    }

    /**
     * Like the other list setters, keeps the caller's list object, so later changes the caller
     * makes to that list show up on this card.
     */
    public void setAddresses(List<AddressDetails> addresses) {
        this.addresses = addresses;
    }

    public List<CardNumber> getCardNumbers() {
        return cardNumbers;
    }

    public void setCardNumbers(List<CardNumber> cardNumbers) {
        this.cardNumbers = cardNumbers;
    }

    public List<CardEmail> getCardEmails() {
        return cardEmails;
    }

    public void setCardEmails(List<CardEmail> cardEmails) {
        this.cardEmails = cardEmails;
    }

    public List<LinkInfo> getSocialLinks() {
        return socialLinks;
    }

    public void setSocialLinks(List<LinkInfo> socialLinks) {
        this.socialLinks = socialLinks;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getLandlineNumber() {
        return landlineNumber;
    }

    public void setLandlineNumber(String landlineNumber) {
        this.landlineNumber = landlineNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public boolean isCardShared() {
        return cardShared;
    }

    public void setCardShared(boolean cardShared) {
        this.cardShared = cardShared;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Returns the raw string from the JSON; callers interpret its text themselves, since it is not
     * stored as a boolean.
     */
    public String getIsMyContact() {
        return isMyContact;
    }

    public void setIsMyContact(String isMyContact) {
        this.isMyContact = isMyContact;
    }

    public String getIsMyCard() {
        return isMyCard;
    }

    public void setIsMyCard(String isMyCard) {
        this.isMyCard = isMyCard;
    }

    public boolean isDefaultCard() {
        return defaultCard;
    }

    public boolean isOtherOfficeAccess() {
        return otherOfficeAccess;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getReferralBy() {
        return referralBy;
    }

    public String getReferralUrl() {
        return referralUrl;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Takes a primitive, so after any call here the boxed visibility field holds a non-null value.
     */
    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDefaultCard(boolean defaultCard) {
        this.defaultCard = defaultCard;
    }

    public boolean isJunk() {
        return junk;
    }

    public void setJunk(boolean junk) {
        this.junk = junk;
    }

    /**
     * Returns the list parsed from hastags, not the tags string that getTags returns.
     */
    public List<String> getHasTags() {
        return hasTags;
    }

    public void setHasTags(List<String> hasTags) {
        this.hasTags = hasTags;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getBackgroundPicture() {
        return backgroundPicture;
    }

    public void setBackgroundPicture(String backgroundPicture) {
        this.backgroundPicture = backgroundPicture;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<NameValuePair> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<NameValuePair> customFields) {
        this.customFields = customFields;
    }

    public boolean isDisplayJunk() {
        return displayJunk;
    }

    public void setDisplayJunk(boolean displayJunk) {
        this.displayJunk = displayJunk;
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getCardSubType() {
        return cardSubType;
    }

    public void setCardSubType(String cardSubType) {
        this.cardSubType = cardSubType;
    }

    public List<ShareTarget> getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(List<ShareTarget> portfolio) {
        this.portfolio = portfolio;
    }

    public String getAboutYourBusiness() {
        return aboutYourBusiness;
    }

    public void setAboutYourBusiness(String aboutYourBusiness) {
        this.aboutYourBusiness = aboutYourBusiness;
    }

    public String getInviteBy() {
        return inviteBy;
    }

    public boolean isVerified() {
        return verified;
    }
    // ---- part: groups ----
    // Written by the corporate card preview (ActivityAddEditCorporateCard) and the join request
    // screen (ActivityPendingRequests).

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("anniversary")
    private String anniversary;

    @SerializedName("iscorporate")
    private boolean corporate;

    @SerializedName("messengerid")
    private String messengerId;

    @SerializedName("cardversion")
    private String cardVersion;

    @SerializedName("notes")
    private String notes;

    @SerializedName("qrcode")
    private String qrCode;

    @SerializedName("isprofessional")
    private boolean professional;

    @SerializedName("ispersonal")
    private boolean personal;

    @SerializedName("syncstatus")
    private String syncStatus;

    /**
     * The group has setters only; the class exposes no getter for any of these values, so reading
     * them back goes through serialization or reflection rather than this class's accessors.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAnniversary(String anniversary) {
        this.anniversary = anniversary;
    }

    public void setCorporate(boolean corporate) {
        this.corporate = corporate;
    }

    public void setMessengerId(String messengerId) {
        this.messengerId = messengerId;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setProfessional(boolean professional) {
        this.professional = professional;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
    // ---- end part: groups ----
    // ---- part: registration ----
    // Marks a card built on the device for the registration preview; not sent by the server.
    private transient boolean temporary;

    /**
     * Being transient, this flag is skipped by Gson by default in both directions, so a temporary
     * card turned back into JSON carries no trace of it; there is no getter either.
     */
    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }
    // ---- end part: registration ----
    // ---- part: promotions ----
    // Flags the native contact sync sets on the cards it builds. The card table keeps no column
    // for them (favourites and blocks have their own tables), so they are transient: only the
    // deleted flag reaches the database.
    private transient boolean synced;
    private transient boolean nativeCard;
    private transient boolean favourite;
    private transient boolean blocked;
    /**
     * The three string fields here start as empty strings, unlike the transient booleans above,
     * which default to false; Gson skips all of them like any other transient field.
     */
    private transient String title = "";
    private transient String phoneticName = "";
    private transient String phoneticNickname = "";

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Each transient field set from here down has a setter but no getter in this class.
     */
    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setNativeCard(boolean nativeCard) {
        this.nativeCard = nativeCard;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public void setPhoneticNickname(String phoneticNickname) {
        this.phoneticNickname = phoneticNickname;
    }
    // ---- end part: promotions ----
}
