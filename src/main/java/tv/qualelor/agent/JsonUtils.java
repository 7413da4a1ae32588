/*
 * Converts between org.json JSONObject and plain String arrays or String maps. Any entry that
 * fails is logged and skipped instead of thrown, so each method always returns a non-null object,
 * possibly empty.
 */
package tv.qualelor.agent;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtils {
    public static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    static JSONObject toJson(String[] strings) {
        JSONObject jSONObject = new JSONObject();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                try {
                    // Array indexes become keys, so {"a","b"} yields {"0":"a","1":"b"}. A null
                    // element stores nothing, because org.json removes the key when put gets a
                    // null value.
                    jSONObject.put(String.valueOf(i), strings[i]);
                } catch (JSONException e) {
                    Log.e(TAG, "Error while converting to json", e);
                }
            }
        }
        return jSONObject;
    }

    static JSONObject mapToJson(Map<String, String> map) {
        JSONObject jSONObject = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    // String.valueOf turns a null key into the text "null" rather than passing
                    // null to put.
                    jSONObject.put(String.valueOf(entry.getKey()), entry.getValue());
                } catch (JSONException e) {
                    Log.e(TAG, "Error while converting to json", e);
                }
            }
        }
        return jSONObject;
    }

    static Map<String, String> jsonToMap(String str) {
        Map<String, String> hashtable = new HashMap<>();
        try {
            // Malformed text throws here before any key is read, so the caught exception leaves
            // the map empty.
            JSONObject jSONObject = new JSONObject(str);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                // getString turns non-string values into text, so a number 5 is stored as "5".
                hashtable.put(next, jSONObject.getString(next));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while converting from json", e);
        }
        return hashtable;
    }
}
