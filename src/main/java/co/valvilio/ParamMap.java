package co.valvilio;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A live view of a map converted from JSON, with the map it hangs under and the JSON it came from.
 */
final class ParamMap extends AbstractMap<String, Object> implements ConfigNode {

    private final Map<String, Object> map;
    final ParamMap parent;
    JSONObject json;

    ParamMap(Map map, ParamMap parent) {
        this.map = map;
        this.parent = parent;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean has(String key) {
        return containsKey(key);
    }

    @Override
    public long getLong(String key) {
        return ((Number) get(key)).longValue();
    }
}
