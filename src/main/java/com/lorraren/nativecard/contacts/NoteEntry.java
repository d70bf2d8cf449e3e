package com.lorraren.nativecard.contacts;

/**
 * A note of a contact, kept as a custom field: the note text is the value and the label is the
 * field name.
 */
public class NoteEntry {
    private String value;
    private String name;
    NoteEntry(String note, String label) {
        value = note;
        name = label;
    }
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
}
