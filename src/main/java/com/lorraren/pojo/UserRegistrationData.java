package com.lorraren.pojo;

import java.util.List;
import java.util.Map;

/**
 * What the new registration steps have collected so far, stored as JSON in the preferences so
 * that each step can fill its form again. currentStep and age record how far the user got.
 */
public class UserRegistrationData {

    private String firstName;
    private String middleName;
    private String lastName;
    private String gender;
    private String email;
    private String mobile;
    private String dateOfBirth;
    private String address;
    private String pinCode;
    private String state;
    private String cityStateCountry;
    private String occupation;
    private String hashTags;
    private Map<String, List<String>> preferences;
    private Double latitude;
    private Double longitude;
    private boolean locationSet;
    private String mapLocation;
    private int age;
    private int currentStep;
    /** Set by the sample cards on the way into the new registration; the splash then takes it again. */
    private boolean termsAccepted;

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCityStateCountry(String cityStateCountry) {
        this.cityStateCountry = cityStateCountry;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getHashTags() {
        return hashTags;
    }

    public void setHashTags(String hashTags) {
        this.hashTags = hashTags;
    }

    public Map<String, List<String>> getPreferences() {
        return preferences;
    }

    public void setPreferences(Map<String, List<String>> preferences) {
        this.preferences = preferences;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLocationSet(boolean locationSet) {
        this.locationSet = locationSet;
    }

    public void setMapLocation(String mapLocation) {
        this.mapLocation = mapLocation;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public boolean isNewRegistrationEnabled() {
        return termsAccepted;
    }
}
