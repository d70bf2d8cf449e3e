/*
 * Models the company payload that arrives under messagedata in a card data reply: lists of cards,
 * group entries and brand offices, plus a message string. Each group entry wraps a GroupDetails
 * object. Each brand entry is an OfficeInfo carrying contact numbers, ids, addresses, social links
 * and tags. Gson fills every field from the JSON key in its @SerializedName. A key missing from
 * the reply leaves an object field null, so each list getter can return null rather than an empty
 * list.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanyData {

    @SerializedName("cards")
    @Expose
    private List<Card> cards;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("group")
    @Expose
    private List<GroupItem> group;
    @SerializedName("brand")
    @Expose
    private List<OfficeInfo> brand;

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it also changes this
     * object's data.
     */
    public List<Card> getCards() {
        return cards;
    }

    public String getMessage() {
        return message;
    }

    public List<GroupItem> getGroup() {
        return group;
    }

    public List<OfficeInfo> getBrand() {
        return brand;
    }

    /**
     * Wraps one element of the group array; the group's own data sits one level down, under
     * groupdetails.
     */
    public class GroupItem{

        @SerializedName("groupdetails")
        @Expose
        private GroupDetails groupDetails;

        public GroupDetails getGroupDetails() {
            return groupDetails;
        }

        /**
         * Returns the same GroupDetails object as getGroupDetails, so the two getters can be used
         * interchangeably.
         */
        public GroupDetails getGroup() {
            return groupDetails;
        }
    }

    /**
     * Describes a single group. Its ids, names, picture and date are all kept as raw strings, with
     * no parsing done here.
     */
    public class GroupDetails{

        @SerializedName("_id")
        @Expose
        private String id;
        @SerializedName("visibility")
        @Expose
        private String visibility;
        @SerializedName("lorraren")
        @Expose
        private String lorraRen;
        @SerializedName("groupname")
        @Expose
        private String groupName;
        @SerializedName("grouppicture")
        @Expose
        private String groupPicture;
        /**
         * A primitive, so a missing isrequestsend key reads as false rather than null.
         */
        @SerializedName("isrequestsend")
        @Expose
        private boolean requestSend;
        /**
         * Likewise an int, so an absent membercount reads as 0, which looks the same as a group
         * with no members.
         */
        @SerializedName("membercount")
        @Expose
        private int memberCount;
        @SerializedName("creatername")
        @Expose
        private String creatorName;
        @SerializedName("createddate")
        @Expose
        private String createdDate;

        public String getId() {
            return id;
        }

        public String getVisibility() {
            return visibility;
        }

        public String getLorraRen() {
            return lorraRen;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupPicture() {
            return groupPicture;
        }

        public boolean isRequestSend() {
            return requestSend;
        }

        /**
         * The only setter in this file. It changes only this in-memory object; nothing here sends
         * the new value back to the server.
         */
        public void setRequestSend(boolean requestSend) {
            this.requestSend = requestSend;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public String getCreatorName() {
            return creatorName;
        }

        /**
         * Returned exactly as sent under createddate; any date parsing or formatting is left to
         * the caller.
         */
        public String getCreatedDate() {
            return createdDate;
        }
    }

    /**
     * Describes one office in the brand list. It is keyed by officeid and companyid, and the
     * parent and web forms of those ids are kept as separate strings.
     */
    public class OfficeInfo{

        @SerializedName("officename")
        @Expose
        private String officeName;
        @SerializedName("language")
        @Expose
        private String language;
        @SerializedName("pictureurl")
        @Expose
        private String pictureUrl;
        /**
         * A boxed Boolean, unlike requestSend, so a missing isheadoffice key yields null, and
         * unboxing that null in a condition throws NullPointerException.
         */
        @SerializedName("isheadoffice")
        @Expose
        private Boolean headOffice;
        @SerializedName("parentofficeid")
        @Expose
        private String parentOfficeId;
        @SerializedName("parentcompanyid")
        @Expose
        private String parentCompanyId;
        @SerializedName("webofficeid")
        @Expose
        private String webOfficeId;
        @SerializedName("webparentcompanyid")
        @Expose
        private String webParentCompanyId;
        @SerializedName("webcompanyid")
        @Expose
        private String webCompanyId;
        /**
         * Each entry is an AddressDetails object parsed from the address array; the list is null
         * if the key is absent.
         */
        @SerializedName("address")
        @Expose
        private List<AddressDetails> address;
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("faxnumber")
        @Expose
        private String faxNumber;
        @SerializedName("landlinenumber")
        @Expose
        private String landlineNumber;
        @SerializedName("companyname")
        @Expose
        private String companyName;
        @SerializedName("emergencynumber")
        @Expose
        private String emergencyNumber;
        @SerializedName("mobilenumber")
        @Expose
        private String mobileNumber;
        @SerializedName("sociallinks")
        @Expose
        private List<LinkInfo> socialLinks;
        /**
         * Kept as a string, so a count such as 250 arrives as "250" and must be parsed before any
         * arithmetic.
         */
        @SerializedName("totalemployee")
        @Expose
        private String totalEmployee;
        @SerializedName("officeid")
        @Expose
        private String officeId;
        @SerializedName("companyid")
        @Expose
        private String companyId;
        @SerializedName("hastags")
        @Expose
        private List<String> hasTags;

        public String getOfficeName() {
            return officeName;
        }

        public String getLanguage() {
            return language;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public Boolean isHeadOffice() {
            return headOffice;
        }

        public String getParentOfficeId() {
            return parentOfficeId;
        }

        public String getParentCompanyId() {
            return parentCompanyId;
        }

        public String getWebOfficeId() {
            return webOfficeId;
        }

        public String getWebParentCompanyId() {
            return webParentCompanyId;
        }

        public String getWebCompanyId() {
            return webCompanyId;
        }

        public List<AddressDetails> getAddress() {
            return address;
        }

        public String getEmail() {
            return email;
        }

        public String getFaxNumber() {
            return faxNumber;
        }

        public String getLandlineNumber() {
            return landlineNumber;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getEmergencyNumber() {
            return emergencyNumber;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public List<LinkInfo> getSocialLinks() {
            return socialLinks;
        }

        public String getTotalEmployee() {
            return totalEmployee;
        }

        public String getOfficeId() {
            return officeId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public List<String> getHasTags() {
            return hasTags;
        }
    }
}
