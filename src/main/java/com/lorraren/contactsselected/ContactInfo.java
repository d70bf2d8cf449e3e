/*
 * Holds one contact's data as mutable strings for ContactsAdapter, which reads them when it binds
 * a row. Numbers and yes/no values are stored as text and only interpreted by the adapter. No
 * setter checks or trims its input, and every field starts as null.
 */
package com.lorraren.contactsselected;

public class ContactInfo {
    private String firstName;
    private String lastName;
    private String prefix;
    private String displayName;
    private String cardId;

    /**
     * The adapter parses each flag with Integer.parseInt when the card id is set and differs from
     * the stored parent card id. A flag must therefore be null, empty or integer text. A value of
     * 1 in any flag gives the call icon its unlocked look when a phone number exists.
     */
    private String flagOne;
    private String flagTwo;
    private String flagThree;

    private String phoneNumber;
    private String companyName;
    private String email;
    /**
     * The adapter splits this on single spaces and shows the first token holding both "+91" and
     * "<b>". If no token matches, it shows the whole text.
     */
    private String phoneHtml;
    /**
     * Parsed as an int. Only values above zero show the mutual strip, so "0" and "" both hide it.
     */
    private String mutualCount;

    /**
     * The adapter compares invited ignoring case and reported with exact equality, so "TRUE"
     * counts as invited but " 1" does not count as reported.
     */
    private String invited; // "true" when already invited
    private String reported; // "1" when reported

    /**
     * Values starting with "content" or "http" are used as they are. Any other non-empty value is
     * appended to a fixed thumbnail base address.
     */
    private String photoUrl;
    private String extraOne;
    private String extraTwo;
    private String extraThree;

    public ContactInfo() {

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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getFlagOne() {
        return flagOne;
    }

    public void setFlagOne(String flagOne) {
        this.flagOne = flagOne;
    }

    public String getFlagTwo() {
        return flagTwo;
    }

    public void setFlagTwo(String flagTwo) {
        this.flagTwo = flagTwo;
    }

    public String getFlagThree() {
        return flagThree;
    }

    public void setFlagThree(String flagThree) {
        this.flagThree = flagThree;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneHtml() {
        return phoneHtml;
    }

    public void setPhoneHtml(String phoneHtml) {
        this.phoneHtml = phoneHtml;
    }

    public String getMutualCount() {
        return mutualCount;
    }

    public void setMutualCount(String mutualCount) {
        this.mutualCount = mutualCount;
    }

    public String getInvited() {
        return invited;
    }

    public void setInvited(String invited) {
        this.invited = invited;
    }

    public String getReported() {
        return reported;
    }

    public void setReported(String reported) {
        this.reported = reported;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public String getExtraThree() {
        return extraThree;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }
}
