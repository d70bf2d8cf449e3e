/*
 * Mutable holder of a primary and a secondary string; both start null and change only through the
 * setters shown.
 */
package com.lorraren.pojo;

public class ValuePair {

    private String primary;
    private String secondary;

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }
}
