/*
 * Parses a UTF-8 JSON stream into a map from SMART attribute id to its list of SmartAttributeInfo
 * entries. GetSmartData parses the stream once into a new map, and Close releases the stream
 * afterwards.
 */
package Common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

//Reads {"<attribute id>": [{"name": ..., "deviceInfo": {"models": [<model regex>, ...]}}, ...], ...}
public class SmartJsonReader {
    private final InputStream __Stream;

    public SmartJsonReader(InputStream stream) {
        __Stream = stream;
    }

    /**
     * A null stream gives an empty map. The anonymous TypeToken keeps the generic key and list
     * types that Gson needs to build typed entries and to parse the JSON keys as integers.
     */
    public HashMap<Integer, List<SmartAttributeInfo>> GetSmartData() {
        if (__Stream == null) {
            return new HashMap<>();
        }
        return new Gson().fromJson(new InputStreamReader(__Stream, StandardCharsets.UTF_8),
                new TypeToken<HashMap<Integer, List<SmartAttributeInfo>>>() {}.getType());
    }

    public void Close() {
        try {
            if (__Stream != null) {
                __Stream.close();
            }
        } catch (IOException ex) {
            // A failure to close is logged, not rethrown.
            TalvodorLogger.WriteError(ex);
        }
    }
}
