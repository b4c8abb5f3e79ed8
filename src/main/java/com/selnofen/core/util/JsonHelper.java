package com.selnofen.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class JsonHelper {

    /** Converts a map, with nested maps and collections, to a JSONObject. */
    public static JSONObject toJSON(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null" and keys with the same
            // string form overwrite each other.
            json.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
        }
        return json;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJSON((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        // Anything else, arrays included, is put as it is; JSONObject.put with a null value leaves
        // the key out.
        return value;
    }
}
