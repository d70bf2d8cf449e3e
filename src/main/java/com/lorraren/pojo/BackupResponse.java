/*
 * Binds a reply listing stored backups: _resultflag, then messagedata holding backuplist, whose
 * items carry an id, a date string and a contact count.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class BackupResponse {

  public String getResultFlag() {
    return resultFlag;
  }

  public BackupData getMessageData() {
    return messageData;
  }

  @SerializedName("_resultflag")
  @Expose
  private String resultFlag;

  @SerializedName("messagedata")
  @Expose
  private BackupData messageData;

  public class BackupData {

    @SerializedName("backuplist")
    @Expose
    private List<BackupItem> backupList;

    /**
     * Exposes backupList under another name and returns null, not an empty list, when the key is
     * absent.
     */
    public List<BackupItem> getBackups() {
      return backupList;
    }
  }

  public class BackupItem {

    public String getId() {
      return id;
    }

    public String getBackupDate() {
      return backupDate;
    }

    public Integer getTotalContact() {
      return totalContact;
    }

    @SerializedName("_id")
    @Expose
    private String id;

    @SerializedName("backupdate")
    @Expose
    private String backupDate;

    /**
     * Boxed Integer, so a missing totalcontact stays null, and unboxing it into an int throws.
     */
    @SerializedName("totalcontact")
    @Expose
    private Integer totalContact;
  }
}
