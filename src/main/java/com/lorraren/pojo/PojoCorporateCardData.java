/*
 * Gson model of a corporate card response: a result flag, message type, version, error code and a
 * messagedata object. That object holds a message, the company, its offices with addresses, its
 * brands and the company details. Fields at the top level and in Messagedata, Address and
 * CompanyDetails carry only @SerializedName. Brandinfo, Companyinfo, Officeinfo and Sociallinks
 * also mark every field with @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation
 * would read only those four. The nested classes are static, so they hold no outer reference and
 * can be built and serialized on their own; all of them implement Serializable.
 */
package com.lorraren.pojo;

import java.io.Serializable;
import java.util.List;

public class PojoCorporateCardData implements Serializable {

    @com.google.gson.annotations.SerializedName("_resultflag")
    private String resultFlag;
    /**
     * messageType, version and errorCode have no getters; within this class only toString reads
     * them.
     */
    @com.google.gson.annotations.SerializedName("messagetype")
    private String messageType;
    @com.google.gson.annotations.SerializedName("messagedata")
    private Messagedata messageData;
    @com.google.gson.annotations.SerializedName("version")
    private String version;
    @com.google.gson.annotations.SerializedName("errorcode")
    private String errorCode;

    public String getResultFlag() {
        return resultFlag;
    }

    public Messagedata getMessageData() {
        return messageData;
    }

    /**
     * This is a second accessor for the same messageData field that getMessageData returns.
     */
    public Messagedata getData() {
        return messageData;
    }

    /**
     * Replaces the whole messagedata object; the old one is not merged.
     */
    public void setMessageData(Messagedata messageData) {
        this.messageData = messageData;
    }

    @Override
    public String toString() {
        // Null strings are concatenated as "null". For example, resultFlag "1" with a null version
        // gives "_resultflag='1'" and "version='null'". messageData is appended through its own
        // toString, which Messagedata does not override.
        return "PojoCorporateCardData{" +
                "_resultflag='" + resultFlag + '\'' +
                ", messagetype='" + messageType + '\'' +
                ", messagedata=" + messageData +
                ", version='" + version + '\'' +
                ", errorcode='" + errorCode + '\'' +
                '}';
    }

    /**
     * The location fields are public and also have accessors, and both paths read and write the
     * same fields.
     */
    public static class Address implements Serializable{

        /**
         * The JSON keys are lowercase and map to camel-case fields, for example
         * "buildingnamenumber" to buildingNameNumber.
         */
        @com.google.gson.annotations.SerializedName("geotag")
        public String geoTag;
        @com.google.gson.annotations.SerializedName("buildingnamenumber")
        public String buildingNameNumber;
        @com.google.gson.annotations.SerializedName("landmark")
        public String landmark;
        @com.google.gson.annotations.SerializedName("street")
        public String street;
        @com.google.gson.annotations.SerializedName("area")
        public String area;
        @com.google.gson.annotations.SerializedName("city")
        public String city;
        @com.google.gson.annotations.SerializedName("state")
        public String state;
        @com.google.gson.annotations.SerializedName("country")
        public String country;
        @com.google.gson.annotations.SerializedName("pincode")
        public String pincode;
        /**
         * Unlike the fields above it, this one is private and reached only through its accessors.
         */
        @com.google.gson.annotations.SerializedName("maplocation")
        private String mapLocation;
        private String extraInfo;
        /**
         * Starts false. Besides setValid, only classes in com.lorraren.pojo can change it, because
         * the field is package-private.
         */
        boolean valid;

        public String getGeoTag() {
            return geoTag;
        }

        public void setGeoTag(String geoTag) {
            this.geoTag = geoTag;
        }

        public String getBuildingNameNumber() {
            return buildingNameNumber;
        }

        public void setBuildingNameNumber(String buildingNameNumber) {
            this.buildingNameNumber = buildingNameNumber;
        }

        public String getLandmark() {
            return landmark;
        }

        public void setLandmark(String landmark) {
            this.landmark = landmark;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getArea() {
            return area;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCity() {
            return city;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }

        public void setPincode(String pincode) {
            this.pincode = pincode;
        }

        public String getPincode() {
            return pincode;
        }

        public void setMapLocation(String mapLocation) {
            this.mapLocation = mapLocation;
        }

        public String getMapLocation() {
            return mapLocation;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }
    }

    /**
     * One brand, read from "_id", "brandname" and "officeid".
     */
    public static class Brandinfo implements Serializable{

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("_id")
        private String brandId;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("brandname")
        private String brandName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("officeid")
        private String officeId;

        public String getBrandId() {
            return brandId;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getOfficeId() {
            return officeId;
        }

    }

    /**
     * Company profile. Its socialLinks are typed Sociallinks entries, whereas Officeinfo keeps its
     * links as untyped objects.
     */
    public static class Companyinfo implements Serializable{

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("_id")
        private String companyId;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("companyname")
        private String companyName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("pictureurl")
        private String pictureUrl;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("tagline")
        private String tagline;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("sociallinks")
        private List<Sociallinks> socialLinks;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("domainname")
        private String domainName;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("bgimageurl")
        private String bgImageUrl;
        /**
         * Read from the JSON key "hastags".
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("hastags")
        private List<String> hasTags;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("website")
        private String website;

        public String getCompanyId() {
            return companyId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getTagline() {
            return tagline;
        }

        public List<Sociallinks> getSocialLinks() {
            return socialLinks;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getBgImageUrl() {
            return bgImageUrl;
        }

        public List<String> getHasTags() {
            return hasTags;
        }

        public String getWebsite() {
            return website;
        }

    }

    /**
     * The fields are public and also have getters and setters, and both routes reach the same
     * fields. The fields are declared after the accessors, which makes no difference in Java.
     */
    public static class Messagedata implements Serializable {
        @com.google.gson.annotations.SerializedName("message")
        public String message;

        public String getMessage() {
            return message;
        }

        public List<Officeinfo> getOfficeInfo() {
            return officeInfo;
        }

        public void setOfficeInfo(List<Officeinfo> officeInfo) {
            this.officeInfo = officeInfo;
        }

        public Companyinfo getCompanyInfo() {
            return companyInfo;
        }

        public void setCompanyInfo(Companyinfo companyInfo) {
            this.companyInfo = companyInfo;
        }

        public List<Brandinfo> getBrandInfo() {
            return brandInfo;
        }

        public void setBrandInfo(List<Brandinfo> brandInfo) {
            this.brandInfo = brandInfo;
        }

        @com.google.gson.annotations.SerializedName("officeinfo")
        public List<Officeinfo> officeInfo;
        @com.google.gson.annotations.SerializedName("companyinfo")
        public Companyinfo companyInfo;
        @com.google.gson.annotations.SerializedName("brandinfo")
        public List<Brandinfo> brandInfo;
        /**
         * Only a getter is provided; no setter exists for this field in the class.
         */
        @com.google.gson.annotations.SerializedName("companydetails")
        public CompanyDetails companyDetails;

        public CompanyDetails getCompanyDetails() {
            return companyDetails;
        }

    }

    /**
     * The company and office an office save answers with, and the company's card logo.
     */
    public static class CompanyDetails implements Serializable {

        @com.google.gson.annotations.SerializedName("companyid")
        private String companyId;
        @com.google.gson.annotations.SerializedName("officeid")
        private String officeId;
        @com.google.gson.annotations.SerializedName("companyname")
        private String companyName;
        @com.google.gson.annotations.SerializedName("cardlogo")
        private String cardLogo;

        public String getCompanyId() {
            return companyId;
        }

        public String getOfficeId() {
            return officeId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCardLogo() {
            return cardLogo;
        }
    }

    /**
     * One office, with its id, name, landline and a list of Address entries.
     */
    public static class Officeinfo implements Serializable{

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("_id")
        private String officeId;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("officename")
        private String officeName;
        /**
         * The explicit null matches the default; Gson replaces it only when the "address" key is
         * present.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("address")
        private List<Address> addresses = null;
        /**
         * With an element type of Object, Gson builds its own generic values: maps for JSON
         * objects, strings, and doubles for numbers. No getter exposes this list.
         */
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("sociallinks")
        private List<Object> socialLinks = null;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("landlinenumber")
        private String landlineNumber;

        public String getOfficeId() {
            return officeId;
        }

        public String getOfficeName() {
            return officeName;
        }

        public List<Address> getAddresses() {
            return addresses;
        }

        public String getLandlineNumber() {
            return landlineNumber;
        }

    }

    /**
     * One social link: a type label and a single links string, read from "type" and "links".
     */
    public static class Sociallinks implements Serializable{

        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("type")
        private String type;
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("links")
        private String links;

        public String getType() {
            return type;
        }

        public String getLinks() {
            return links;
        }

    }

}
