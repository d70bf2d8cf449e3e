/*
 * Mutable state for one list item: four text fields and two flags, changed only through setters.
 */
package com.lorraren.pojo;

public class ItemState {
    private boolean active;
    private String title;
    private String subtitle;
    private String detail;
    private String note;
    /**
     * Kept apart from active; nothing here links the two flags, so both can be true at once.
     */
    private boolean selected;

    /**
     * Starts every string as an empty string rather than null, so getters can be used before any
     * setter runs; both flags start false.
     */
    public ItemState() {
        active = false;
        title = "";
        subtitle ="";
        detail = "";
        note = "";
        selected = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
