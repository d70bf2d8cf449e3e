/*
 * Holds a string value with an enabled flag, both set only through the constructor, since neither
 * has a setter.
 */
package com.lorraren.pojo;

public class FlaggedValue {
  private final String value;
  private boolean enabled = false;

  public FlaggedValue(String value, boolean enabled){
    this.value = value;
    this.enabled = enabled;
  }

  public String getValue() {
    return value;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
