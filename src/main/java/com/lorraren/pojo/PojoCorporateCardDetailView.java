package com.lorraren.pojo;

import java.util.ArrayList;

/**
 * The values of a corporate card as the edit screen shows them.
 */
public class PojoCorporateCardDetailView {

    private String companyName;
    private String designation;
    private String email;
    private String brandId;
    private String companyPic;
    private String companyBg;
    private String skypeId;
    private String officeName;
    private String officeId;
    private boolean emailVerified;
    private ArrayList<PojoPhone> phones;
    private String landline;
    private String extension;

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setCompanyPic(String companyPic) {
        this.companyPic = companyPic;
    }

    public void setCompanyBg(String companyBg) {
        this.companyBg = companyBg;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setPhones(ArrayList<PojoPhone> phones) {
        this.phones = phones;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
