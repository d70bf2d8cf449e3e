/*
 * Parses a device list reply. Under messagedata sit two arrays of Device entries, mydevices and
 * alreadyregisterdevice, and each entry holds a device id and a label.
 */
package com.lorraren.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevicesResponse {

    @SerializedName("_resultflag")
    @Expose
    private String resultFlag;
    @SerializedName("messagedata")
    @Expose
    private DeviceData messageData;

    public String getResultFlag() {
        return resultFlag;
    }

    public DeviceData getMessageData() {
        return messageData;
    }

    public class DeviceData{

        @SerializedName("mydevices")
        @Expose
        private List<Device> myDevices;
        /**
         * Filled from the alreadyregisterdevice key and kept apart from myDevices. The two lists
         * are parsed independently, so one may be null while the other is set.
         */
        @SerializedName("alreadyregisterdevice")
        @Expose
        private List<Device> alreadyRegisteredDevices;

        public List<Device> getMyDevices() {
            return myDevices;
        }

        public List<Device> getAlreadyRegisteredDevices() {
            return alreadyRegisteredDevices;
        }

        public class Device{

            @SerializedName("deviceid")
            @Expose
            private String deviceId;
            /**
             * Read from the JSON key lable, which must match the reply's key exactly or the label
             * stays null.
             */
            @SerializedName("lable")
            @Expose
            private String label;

            public String getDeviceId() {
                return deviceId;
            }

            public String getLabel() {
                return label;
            }
        }
    }
}
