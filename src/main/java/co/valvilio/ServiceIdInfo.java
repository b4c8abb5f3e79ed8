/*
 * Holds an identifier and a limit flag, and converts a JSONObject into a ParamMap tree. toMap
 * creates the root and fills its backing HashMap, while convertValue sends each value by type to
 * the object, array or List converters. Map values are wrapped in a ParamMap as they stand,
 * without recursion. Nested maps receive the root as their parent at every depth, and
 * JSONObject.NULL entries are dropped.
 */
package co.valvilio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceIdInfo {

    String advertisingId;
    boolean limitAdTracking;

    ServiceIdInfo(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    ServiceIdInfo() {
    }

    static ParamMap toMap(JSONObject json) throws JSONException, NullPointerException {
        HashMap<String, Object> map;
        ParamMap root = null;

        try {
            map = new HashMap<String, Object>();
            // root is still null here, so the top-level ParamMap gets a null parent. Its map is
            // filled only after construction.
            root = new ParamMap(map, root);
            root.json = json;


            Iterator<String> keyIterator = json.keys();
            do {
                if (!keyIterator.hasNext()) {
                    break;
                }
                String key = keyIterator.next();
                Object val = convertValue(json.get(key), root);
                // A key whose value converted to null is left out rather than mapped to null.
                if (val != null) {
                    map.put(key, val);
                }
            } while (true);
        } catch (NullPointerException npe) {
            throw npe;
        } catch (JSONException ex) {
            throw ex;
        } catch (Throwable e) {
            // NullPointerException and JSONException propagate. For example, a null json throws at
            // json.keys(). Any other throwable makes toMap return null.
            return null;
        }

        return root;
    }

    private static Object convertValue(Object val, ParamMap parent) throws JSONException, NullPointerException {
        if (val instanceof Map) {
            val = new ParamMap((Map) val, parent);
        } else if (val instanceof JSONObject) {
            val = convertObject((JSONObject) val, parent);
        } else if (val instanceof List) {
            val = convertList((List) val, parent);
        } else if (val instanceof JSONArray) {
            val = convertArray((JSONArray) val, parent);
        } else if (val.equals(JSONObject.NULL)) {
            val = null;
        }

        return val;
    }

    /**
     * Null results are skipped, so the list can be shorter than the array. For example, [1, null,
     * 2] becomes [1, 2].
     */
    private static ArrayList convertArray(JSONArray arr, ParamMap parent) throws JSONException {
        int count = arr.length();
        ArrayList list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            Object val = convertValue(arr.get(i), parent);
            if (val != null) {
                list.add(val);
            }
        }
        return list;
    }

    private static ArrayList convertList(List arr, ParamMap parent) throws JSONException {
        int count = arr.size();
        ArrayList list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            Object val = convertValue(arr.get(i), parent);
            if (val != null) {
                list.add(val);
            }
        }
        return list;
    }

    private static ParamMap convertObject(JSONObject json, ParamMap parent) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keyIterator = json.keys();

        do {
            if (!keyIterator.hasNext()) {
                break;
            }
            String key = keyIterator.next();
            Object val = convertValue(json.get(key), parent);
            if (val != null) {
                map.put(key, val);
            }
        } while (true);

        return new ParamMap(map, parent);
    }
}
