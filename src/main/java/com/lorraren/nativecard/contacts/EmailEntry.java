package com.lorraren.nativecard.contacts;

/**
 * An email address of a contact with its label. Neither can change after construction.
 */
public class EmailEntry {
    private String email;
    private String type;
    EmailEntry(String email, String label) {
        this.email = email;
        type = label;
    }
    public String getEmail() {
        return email;
    }
    public String getType() {
        return type;
    }
}
