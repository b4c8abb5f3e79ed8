/*
 * TimedSyncScheduler for a fixed task. It reports permission as granted, but isSupported and
 * isReady are false and it builds no CallbackTask request. createTask wraps a VersionStore in a
 * TokenTask with token 1005. The constructor decodes a storage key and a cache file path under the
 * app's files directory, and pairs the SecuredFilePersistence for that file with the dependencies'
 * reportStore.
 */
package co.valvilio;

import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.SecuredFilePersistence;

final class StoredTask extends TimedSyncScheduler<EventList> {

    private static final byte[] encodedData = {50, 2, -81, -96, 15, -13, -4, 19, -15, -34, 44, -3, 0, -7, -2, 17, -5, 3, -30, 13, 18, -8, -67, 1, -9, 13, -13, 67, 15, -13, -4, 19, -15, -69, 67, 12, -3, 0, -7, -2, 17, -5, 3, -82, 84, -19, 18, -8, 2, -1, 0, 5, -7, 54, -3, 19, -1, 0, 5, 47, 0, -39, 37, -8, 9, -43, 37, -3, 0, -53, -1, 0, 5, 15, -13, -4, 19, -15, -19, 19, 11, -1, 3, 2, -32, 13, 18, -8, -67, 1, -9, 13, -13, 67, 15, -13, -4, 19, -15, -69, 82, -13, 11, -1, 3, 2, -84, 84, -19, 18, -8, -1, -25, 27, -12, -3, 19, -15, -34, 44, -1, -8, 3, -2, -63, 1, -9, 13, -13, 67, 12, -1, -8, 3, -2, -71, 72, -7, 21, -17, -69, 66, 3, 0, 9, -78, 85, -5, -12, -3, 19, -15, -1};

    static {
        new Logger();
    }

    private final VersionStore store;
    private final int taskId = 1005;
    private final String storageKey;

    @Override
    public final boolean hasPermission() {
        return true;
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    final CallbackTask<EventList> createRequest() {
        return null;
    }

    @Override
    final TokenTask createTask() {
        // taskId is passed as the TokenTask token, and the VersionStore as its target.
        return new TokenTask(this.taskId, this.store);
    }

    @Override
    final void onConfigChanged() {

    }

    @Override
    final String keyPrefix() {
        byte encodeFlag1 = encodedData[23];
        byte encodeFlag2 = encodedData[12];
        // These are the same arguments the constructor uses for storageKey. Because the result is
        // interned, both hold the same String instance.
        return decodeString((byte) encodeFlag1, (byte) encodeFlag2, (byte) (encodeFlag2 | 55));
    }

    StoredTask(ReportDependencies deps) throws NullPointerException {
        super(deps);
        byte encodeFlag5 = encodedData[23];
        byte encodeFlag6 = encodedData[12];
        this.storageKey = decodeString((byte) encodeFlag5, (byte) encodeFlag6, (byte) (encodeFlag6 | 55));
        // The decoded suffix is appended to the files directory's path string.
        String cachePath = deps.context.getContext().getFilesDir() + decodeString((byte) encodedData[12], (byte) encodedData[51], (byte) -encodedData[124]);
        SecuredFilePersistence cacheFile = new SecuredFilePersistence(cachePath, decodeString((byte) encodedData[64], (byte) encodedData[80], 52));
        this.store = new VersionStore(cacheFile, deps.reportStore);
    }

    /**
     * The output length is count + 4 and the first byte is 47 + 2 * offset. Each later byte j adds
     * encodedData[110 - key + j] to the previous byte. For example, count = 0 gives 4 bytes using
     * entries 111-key to 113-key. A key above 111 indexes below zero and throws.
     */
    private static String decodeString(int offset, int count, int key) {
        int len = count + 4;
        byte[] buf = new byte[len];
        int baseIdx = 111 - key;
        int k = offset * 2;
        int value = 47 + k;
        int i = 0;
        while (true) {
            int next = i + 1;
            buf[i] = (byte) value;
            if (next == buf.length) {
                return new String(buf, 0).intern();
            }
            int curKey = encodedData[baseIdx];
            value += curKey;
            baseIdx++;
            i = next;
        }
    }
}
