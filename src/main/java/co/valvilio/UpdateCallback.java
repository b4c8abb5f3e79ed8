package co.valvilio;

/**
 * Told about updates once a Monitor is bound to the network.
 */
interface UpdateCallback {
}
