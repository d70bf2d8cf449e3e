package com.lorraren.nativecard.contacts;

/**
 * A phone number of a contact with its label. Neither can change after construction.
 */
public class PhoneEntry {
    private String number;
    private String type;
    PhoneEntry(String number, String label) {
        this.number = number;
        type = label;
    }
    public String getNumber() {
        return number;
    }
    public String getType() {
        return type;
    }
}
