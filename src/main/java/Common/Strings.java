/*
 * Looks up fixed English labels for the SMART attribute table by key, from a static map filled
 * once when the class loads.
 */
package Common;

import java.util.HashMap;

public final class Strings {
    private static final HashMap<String, String> __Strings = new HashMap<>();

    static {
        __Strings.put("SMARTAttributeNumber", "ID");
        __Strings.put("SMARTAttributeName", "Attribute");
        __Strings.put("SMARTAttributeValue", "Value");
        __Strings.put("SMARTAttributeWorst", "Worst");
        __Strings.put("SMARTAttributeThreshold", "Threshold");
        __Strings.put("SMARTAttributeRAW", "Raw");
        __Strings.put("SMARTAttributeStatus", "Status");
        __Strings.put("SMARTAttributeStatusOK", "OK");
        __Strings.put("SMARTAttributeStatusFail", "Fail");
    }

    /**
     * An unknown key comes back unchanged as its own label, so Get does not return null for a
     * non-null key.
     */
    public static String Get(String key) {
        return __Strings.getOrDefault(key, key);
    }
}
