package com.lorraren.services;

/**
 * One phone row of a device contact: the number, its contact id, raw contact id and data row id.
 */
public class ContactEntry {
    private final String number;
    private final String contactId;
    private final String rawContactId;
    private final String dataId;

    public ContactEntry(String number, String contactId, String rawContactId, String dataId) {
        this.number = number;
        this.contactId = contactId;
        this.rawContactId = rawContactId;
        this.dataId = dataId;
    }

    public String getNumber() {
        return number;
    }

    public String getContactId() {
        return contactId;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public String getDataId() {
        return dataId;
    }
}
