/*
 * Single-method supply contract. CachedValueLoader implements it and returns null when loading or
 * saving fails.
 */
package co.valvilio;

interface ValueSupplier<T> {

    T get();
}
