package co.valvilio;

/**
 * Settings read by TimedSyncScheduler. Implementations are equal when their content is.
 */
interface ConfigNode {

    boolean has(String key);

    long getLong(String key);
}
