package com.lorraren.homelisting.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One home-list row read from JSON: its id (name), the display name (address) and its numbers
 * (periods), the first of which is the contact's number.
 */
public class HomeListing {
    private String name = "";
    private String address = "";
    private List<HomeListingNumber> periods = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public List<HomeListingNumber> getPeriods() {
        return periods;
    }
}
