package com.lorraren.services;

import java.util.ArrayList;
import java.util.List;

/**
 * One device contact (id and display name) with the phone entries read for it.
 */
public class ContactGroup {
    private final String id;
    private final String title;
    private final List<ContactEntry> entries = new ArrayList<>();

    public ContactGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void addEntry(String number, String contactId, String rawContactId, String dataId) {
        entries.add(new ContactEntry(number, contactId, rawContactId, dataId));
    }

    public List<ContactEntry> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }
}
