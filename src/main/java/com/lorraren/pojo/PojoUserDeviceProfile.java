package com.lorraren.pojo;

/**
 * What the registration screens keep about the device and the profile being made, stored as JSON
 * in the preferences.
 */
public class PojoUserDeviceProfile {

    private String deviceId;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String pushToken;
    private String imei;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getImei() {
        return imei;
    }
}
