package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The corporate groups the user belongs to: one entry per company, each with its offices. With no
 * company, messagedata carries only a message.
 */
public class PojoCorporateGroupData {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private CorporateGroups messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public CorporateGroups getMessageData() {
        return messageData;
    }

    public class CorporateGroups {

        @SerializedName("companies")
        @Expose
        private List<CompanyInfo> companies;
        @SerializedName("message")
        @Expose
        private String message;

        public List<CompanyInfo> getCompanies() {
            return companies;
        }

        public String getMessage() {
            return message;
        }
    }

    public class CompanyInfo {

        @SerializedName("companyid")
        @Expose
        private String companyId;
        @SerializedName("companyname")
        @Expose
        private String companyName;
        @SerializedName("pictureurl")
        @Expose
        private String pictureUrl;
        @SerializedName("domainname")
        @Expose
        private String domainName;
        @SerializedName("createddate")
        @Expose
        private String createdDate;
        @SerializedName("totalemployee")
        @Expose
        private int totalEmployee;
        @SerializedName("exemployee")
        @Expose
        private int exEmployee;
        @SerializedName("offices")
        @Expose
        private List<OfficeInfo> offices;

        public String getCompanyId() {
            return companyId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public int getTotalEmployee() {
            return totalEmployee;
        }

        public int getExEmployee() {
            return exEmployee;
        }

        public List<OfficeInfo> getOffices() {
            return offices;
        }
    }

    public class OfficeInfo {

        @SerializedName("officeid")
        @Expose
        private String officeId;
        @SerializedName("officename")
        @Expose
        private String officeName;
        @SerializedName("pictureurl")
        @Expose
        private String pictureUrl;
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("landlinenumber")
        @Expose
        private String landlineNumber;
        @SerializedName("address")
        @Expose
        private List<AddressDetails> address;
        @SerializedName("createddate")
        @Expose
        private String createdDate;
        @SerializedName("totalemployee")
        @Expose
        private int totalEmployee;
        @SerializedName("exemployee")
        @Expose
        private int exEmployee;

        public String getOfficeId() {
            return officeId;
        }

        public String getOfficeName() {
            return officeName;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getEmail() {
            return email;
        }

        public String getLandlineNumber() {
            return landlineNumber;
        }

        public List<AddressDetails> getAddress() {
            return address;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public int getTotalEmployee() {
            return totalEmployee;
        }

        public int getExEmployee() {
            return exEmployee;
        }
    }
}
