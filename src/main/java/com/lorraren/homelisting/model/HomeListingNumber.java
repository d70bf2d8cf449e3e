package com.lorraren.homelisting.model;

/**
 * A number of a HomeListing.
 */
public class HomeListingNumber {
    private String number = "";

    public String getNumber() {
        return number;
    }
}
