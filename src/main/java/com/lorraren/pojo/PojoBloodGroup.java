/*
 * Holds a blood group name, fixed at construction, with a selected flag that setSelected can
 * change later; the class implements Serializable.
 */
package com.lorraren.pojo;

import java.io.Serializable;

public class PojoBloodGroup implements Serializable{

    private final String name;

    private boolean selected = false;


    public PojoBloodGroup(String name, boolean isSelected) {
        this.name = name;
        this.selected = isSelected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
