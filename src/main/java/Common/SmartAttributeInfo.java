/*
 * Holds one SMART attribute entry as Gson maps it from JSON: a display name and a nested list of
 * drive model patterns, read back only through getters.
 */
package Common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmartAttributeInfo {
    @SerializedName("name")
    private String __Name;
    @SerializedName("deviceInfo")
    private DeviceInfo __DeviceInfo;

    public String getName() {
        return __Name;
    }

    public DeviceInfo getDeviceInfo() {
        return __DeviceInfo;
    }

    /**
     * Wraps the models array under the deviceInfo key, so a JSON entry without deviceInfo leaves
     * getDeviceInfo null.
     */
    public static class DeviceInfo {
        //Regular expressions of drive models
        @SerializedName("models")
        private List<String> __Models;

        public List<String> getModels() {
            return __Models;
        }
    }
}
