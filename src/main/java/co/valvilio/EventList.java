package co.valvilio;

/**
 * Result type of StoredTask's requests.
 */
final class EventList {
}
