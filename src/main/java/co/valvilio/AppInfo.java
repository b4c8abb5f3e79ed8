package co.valvilio;

import java.util.HashMap;
import java.util.Map;

/**
 * What PackageInfoLoader reads about one installed package.
 */
final class AppInfo implements MapProvider<String, Object> {

    final String name;
    final String label;
    final String text;
    final long first;
    final long second;
    final boolean flagged;
    boolean enabled;

    AppInfo(String name, String label, String text, long first, long second, boolean flagged, boolean enabled) {
        this.name = name;
        this.label = label;
        this.text = text;
        this.first = first;
        this.second = second;
        this.flagged = flagged;
        this.enabled = enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("label", label);
        map.put("text", text);
        map.put("first", first);
        map.put("second", second);
        map.put("flagged", flagged);
        map.put("enabled", enabled);
        return map;
    }
}
