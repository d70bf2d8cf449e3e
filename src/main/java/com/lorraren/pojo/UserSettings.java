/*
 * Mutable holder for one named setting with two independent flags, enabled and visible.
 */
package com.lorraren.pojo;

public class UserSettings {
    private String name;
    /**
     * Both flags start false and change only through their setters, and name starts null.
     */
    private boolean enabled;
    private boolean visible;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
