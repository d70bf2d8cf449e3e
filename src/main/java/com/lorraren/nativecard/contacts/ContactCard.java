/*
 * Gathers all the data for one aggregated contact, identified by the id given to the constructor.
 * Single-valued fields such as the name parts, photo, company, tag, blood type and event date are
 * replaced on each setter call. The add methods append a new entry each time, so repeated data
 * rows build up in the collections. The getters return the live collections, so a caller that
 * modifies one changes the card itself. The package-private setters and adders can be called only
 * from within this package.
 */
package com.lorraren.nativecard.contacts;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactCard {

    /**
     * Assigned once in the constructor, and no getter exposes it.
     */
    private String contactId;
    private String photo;
    private String givenName;
    private String middleName;
    private String familyName;
    private String prefix;
    private String suffix;
    private String company;
    private String jobTitle;
    private String tag;
    private String bloodType;
    private String eventDate;
    private ArrayList<EmailEntry> emails;
    private ArrayList<PhoneEntry> phones;
    /**
     * Entries are Address2 objects created by addAddress.
     */
    private HashSet<Address2> addresses;
    private ArrayList<NoteEntry> notes;
    /**
     * A set, so the same raw id recorded from many data rows of one raw contact is stored once.
     */
    private HashSet<String> rawContactIds;

    /**
     * Every collection starts empty rather than null, so callers can iterate the getters without
     * null checks, while the scalar fields stay null until set.
     */
    public ContactCard(String id) {
        contactId = id;
        emails = new ArrayList<>();
        phones = new ArrayList<>();
        addresses = new HashSet<>();
        notes = new ArrayList<>();
        rawContactIds = new HashSet<>();
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Package-private, unlike most of the name and organisation setters.
     */
    void setPhoto(String photo) {
        this.photo = photo;
    }

    public HashSet<String> getRawContactIds() {
        return rawContactIds;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getEventDate() {
        return eventDate;
    }

    /**
     * Package-private and, like setPhoto, replaces any earlier value.
     */
    void setEventDate(String event) {
        this.eventDate = event;
    }

    public ArrayList<EmailEntry> getEmails() {
        return emails;
    }

    public ArrayList<PhoneEntry> getPhones() {
        return phones;
    }

    public HashSet<Address2> getAddresses() {
        return addresses;
    }

    public ArrayList<NoteEntry> getNotes() {
        return notes;
    }

    /**
     * No duplicate check, so the same address and label added twice produces two entries.
     */
    void addEmail(String email, String label) {
        emails.add(new EmailEntry(email, label));
    }

    void addPhone(String phone, String label) {
        phones.add(new PhoneEntry(phone, label));
    }

    void addAddress(String addr, String label) {
        addresses.add(new Address2(addr, label));
    }

    /**
     * Every note receives the fixed label "Note", because notes carry no type of their own.
     */
    void addNote(String note) {
        notes.add(new NoteEntry(note, "Note"));
    }

    void addRawContactId(String raw_contact_id) {
        rawContactIds.add(raw_contact_id);
    }

}
