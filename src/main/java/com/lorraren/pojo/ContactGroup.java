/*
 * Plain, non-Gson model of a titled group of selectable members, with a subtitle and a
 * description. Text fields start as empty strings and members as an empty ArrayList; getMembers
 * returns that live list, so adding to it changes the group, and setMembers stores whatever list
 * it is given, null included.
 */
package com.lorraren.pojo;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {
  private String title = "";
  private String subtitle = "";
  private List<GroupMember> members = new ArrayList<>();
  private String description = "";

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

  public List<GroupMember> getMembers() {
    return members;
  }

  public void setMembers(List<GroupMember> members) {
    this.members = members;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }


  /**
   * A non-static inner class, so each instance needs an enclosing ContactGroup, as in group.new
   * GroupMember(). A member starts with an empty label and unselected.
   */
  public class GroupMember {
    private String label = "";
    private boolean selected = false;

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }
  }
}
