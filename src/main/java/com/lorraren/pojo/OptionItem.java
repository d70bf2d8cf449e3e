/*
 * Holds one selectable option: a title, a subtitle and a checked flag.
 */
package com.lorraren.pojo;

public class OptionItem {
    private String title;
    private String subtitle;
    /**
     * No constructor sets defaults, so title and subtitle start null and checked starts false
     * until their setters run.
     */
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public boolean isChecked() {
        return checked;
    }
}
