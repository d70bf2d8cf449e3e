package com.lorraren.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone-contact card being edited, as its form holds it; kept in the saved state through Gson.
 */
public class CardDetails {

    private String firstName;
    private String middleName;
    private String lastName;
    private String suffix;
    private String salutation;
    private String companyName;
    private String designation;
    private String birthDate;
    private String bloodGroup;
    private String tags;
    private String pictureUrl;
    private List<PojoPhone> phones = new ArrayList<>();
    private List<EmailCardInfo> emails = new ArrayList<>();
    private List<AddressInfo> addresses = new ArrayList<>();
    private List<NameValuePair> customFields = new ArrayList<>();

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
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

    public String getSuffix() {
        return suffix;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public List<PojoPhone> getPhones() {
        return phones;
    }

    public List<EmailCardInfo> getEmails() {
        return emails;
    }

    public List<AddressInfo> getAddresses() {
        return addresses;
    }

    public List<NameValuePair> getCustomFields() {
        return customFields;
    }

    // ---- part: promotions ----
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    // ---- end part: promotions ----
}
