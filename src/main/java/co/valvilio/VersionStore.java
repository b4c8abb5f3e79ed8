package co.valvilio;

import com.selnofen.core.storage.SecuredFilePersistence;

/**
 * Posts the cached record to the report store.
 */
final class VersionStore extends CachedPostRequest<StatsRecord> {

    VersionStore(SecuredFilePersistence cacheFile, UserAgentStore reportStore) {
        super(cacheFile, reportStore);
    }

    @Override
    int getRequestType() {
        return 1;
    }
}
