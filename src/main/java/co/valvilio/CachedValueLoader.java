/*
 * Base for suppliers whose loadValue result is saved to SecuredFilePersistence when storage was
 * supplied, then returned. Any throwable goes to CaughtExceptionManager, and get then returns
 * null.
 */
package co.valvilio;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.SecuredFilePersistence;

import java.io.IOException;

abstract class CachedValueLoader<T> implements ValueSupplier<T> {

    protected final SecuredFilePersistence storage;

    static {
        new Logger();
    }

    CachedValueLoader(SecuredFilePersistence storage) {
        this.storage = storage;
    }

    @Override
    public final T get() {
        T value = null;
        try {
            T loaded = loadValue();
            if (loaded != null) {
                if (storage != null) {
                    saveValue(loaded);
                }
                // The value is assigned only after saving succeeds, so a save failure also makes
                // get return null.
                value = loaded;
            }
        } catch (Throwable ex) {
            CaughtExceptionManager.handleException(ex);
        }
        return value;
    }

    protected void saveValue(T value) throws IOException {
        storage.save(value);
    }

    abstract T loadValue();

}
