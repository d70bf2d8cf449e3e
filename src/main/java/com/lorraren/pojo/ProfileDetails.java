/*
 * Mutable holder for a user's profile: name, phone, email and four address parts, all strings set
 * and read through paired accessors.
 */
package com.lorraren.pojo;

public class ProfileDetails {

    /**
     * There is no constructor and no JSON mapping; every field starts null and changes only
     * through its setter, with no checks on format or length.
     */
    private String name;
    private String phone;
    private String email;
    private String address;
    private String city;
    private String state;
    /**
     * Kept as a string, so leading zeros survive.
     */
    private String zipCode;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }
}
