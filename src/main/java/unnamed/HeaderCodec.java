/*
 * Converts a header map to JSON object text and back for Room's type converters. Each direction
 * maps null input to null, and a JSON failure is logged rather than thrown.
 */
package unnamed;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stores a header map in one text column as a JSON object (Room converter and cache tables). */
public class HeaderCodec {

    @TypeConverter
    public String encode(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            AppUtils.logException(e);
        }
        return json.toString();
    }

    @TypeConverter
    public Map<String, String> decode(String value) {
        // Empty text also decodes to null, not to an empty map.
        if (value == null || value.isEmpty()) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(value);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, json.optString(key, null));
            }
        } catch (JSONException e) {
            // Malformed text fails in the JSONObject constructor before any put, so decode returns
            // an empty map.
            AppUtils.logException(e);
        }
        return headers;
    }
}
