/*
 * Holds one postal address string and its label, both fixed once the package-private constructor
 * has run.
 */
package com.lorraren.nativecard.contacts;

public class Address2 {
    private String address;
    private String label;
    Address2(String addr, String lbl) {
        address = addr;
        label = lbl;
    }
    public String getAddress()  {
        return address;
    }
    public String getLabel() {
        return label;
    }
}
