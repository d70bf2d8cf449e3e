package com.lorraren.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A business card being edited, as its form holds it; kept in the saved state through Gson.
 */
public class ContactProfile {

    private String name;
    private String email;
    private boolean verified;
    private List<String> tags;
    private String designation;
    private List<PojoPhone> phones = new ArrayList<>();
    private List<EmailCardInfo> cards = new ArrayList<>();
    private List<AddressInfo> offices = new ArrayList<>();
    private List<ContactGroup> groups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public List<PojoPhone> getPhones() {
        return phones;
    }

    public List<EmailCardInfo> getCards() {
        return cards;
    }

    public List<AddressInfo> getOffices() {
        return offices;
    }

    public List<ContactGroup> getGroups() {
        return groups;
    }
}
