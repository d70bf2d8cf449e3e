/*
 * Plain mutable holder of twelve string fields, each written only by its setter and read back by
 * its getter, with no validation, trimming or defaults, so every field stays null until set.
 */
package com.lorraren.pojo;

public class CardInfo {

  /**
   * getLabel returns exactly what setLabel last stored, null included.
   */
  private String label;

  public String getNote() {
    return note;
  }

  /**
   * Overwrites the note unconditionally, so passing null clears it.
   */
  public void setNote(String note) {
    this.note = note;
  }

  private String note;

  private String code;

  private String detail;

  private String reference;

  /**
   * Free text: nothing here limits status to a fixed set of values.
   */
  private String status;

  private String extra;

  private String summary;

  private String subject;

  private String keyword;

  private String tag;

  private String remark;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getCode() {
    return code;
  }

  /**
   * Stored as given; the code is not parsed or checked for format.
   */
  public void setCode(String code) {
    this.code = code;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }
}
