/*
 * Plain mutable contact record with name parts, job details, phone numbers, web and postal fields,
 * notes, a tag and a source, none of them mapped by Gson annotations. Every field starts null and
 * changes only through its setter; no method derives one field from another.
 */
package com.lorraren.pojo;

public class ContactDetails {
  /**
   * fullName is stored apart from firstName, middleName and lastName, so setting the parts does
   * not rebuild it, and setting it does not split it.
   */
  private String fullName;
  private String firstName;
  private String lastName;
  private String middleName;
  private String salutation;
  private String companyName;
  private String title;
  private String email;
  /**
   * phone, mobile and fax are independent strings with no format checks; any text, null included,
   * is stored as given.
   */
  private String phone;
  private String mobile;
  private String fax;
  private String website;
  /**
   * address holds its text on its own; city, state, country and zipCode are separate fields that
   * are never merged into it.
   */
  private String address;
  private String city;
  private String state;
  private String country;
  /**
   * Kept as a string, so leading zeros and letters in a code are preserved.
   */
  private String zipCode;
  private String department;
  private String notes;
  /**
   * tag and source are free text, with no fixed set of values enforced here.
   */
  private String tag;
  private String source;

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getMiddleName() {
    return middleName;
  }

  public void setMiddleName(String middleName) {
    this.middleName = middleName;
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

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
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

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getFax() {
    return fax;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getWebsite() {
    return website;
  }

  public void setFax(String fax) {
    this.fax = fax;
  }

  public String getZipCode() {
    return zipCode;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public String getDepartment() {
    return department;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getSource() {
    return source;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setSource(String source) {
    this.source = source;
  }
}
