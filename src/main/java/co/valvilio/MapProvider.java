package co.valvilio;

import java.util.Map;

/**
 * A value that can be sent as a map.
 */
interface MapProvider<K, V> {

    Map<K, V> asMap();
}
