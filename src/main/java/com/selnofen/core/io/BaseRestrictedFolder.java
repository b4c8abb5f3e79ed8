/*
 * Keeps items as files in one directory, each named by its item's timestamp, and holds the
 * directory's total size under a cap by evicting the oldest files after every write. The
 * constructor clamps the cap, makes sure the directory exists and sums the sizes of the files
 * already there into a running total. put and replace write through the persistence object from
 * getPersistence, then writeItem deletes files with the smallest numeric names until the total
 * fits. remove and peek read items back through the same persistence, and their no-argument forms
 * start from the oldest file and discard invalid items. The running total is kept in step by
 * adding or subtracting file lengths around each write and delete instead of rescanning the
 * directory.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.IPersistence;
import com.selnofen.core.storage.SecuredFilePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * T's timestamp supplies the file name and its isValid result decides whether an item is stored
 * and whether it is handed back.
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {
    /**
     * Capacity presets in bytes, using binary multiples: 1KB is 1024, so 100KB is 102400 and 1GB
     * is 1073741824.
     */
    public static final long CAPACITY_100B = 100L;
    public static final long CAPACITY_100KB = 102400L;
    public static final long CAPACITY_100MB = 104857600L;
    public static final long CAPACITY_10KB = 10240L;
    public static final long CAPACITY_10MB = 10485760L;
    public static final long CAPACITY_1GB = 1073741824L;
    public static final long CAPACITY_1KB = 1024L;
    public static final long CAPACITY_1MB = 1048576L;
    protected static final ILogger logger = new Logger();
    private static final byte[] ENCODED_STRINGS = {65, -110, 10, 104, -11, 0, 6, -67, 1, -9, 13, -13, 75, -6, 20, -63, -26, 5, 78, -11, 0, 6, -67, 1, 5, -1, -76, 1, -9, 13, -13, 70, 3, 3, -7, -69, 69, 19, -15, 10, 1, -1, -83, 65, 11, 6, -13, -4, 3, 21, -89, 13, -13, 79, 7, -17, 13, 0, -9, -5, 5, 5, -7, 12, -1, 6, -19, 8, 5, 5, -75, 1, 5, -1, -76, 1, -9, 13, -13, 87, -14, 3, -7, -69, 87, -22, 18, -83, 78, 1, 5, -84, 87, -5, -9, 11, 0, -15, 9, -2, 15, -76, 1, 20, -3, -69, 68, 5, 9, -13, -2, 17, -5, 3, 7, -89, 78, -9, 4, 11, -12, -3, 13, -82, 68, 11, -10, 14, -83, 78, 1, 5, -84, 69, 19, -15, 10, 1, -1, -83, 78, 1, 3, -82, 73, 11, -84, 67, 12, 6, -9, -8, -68, 66, 3, -69, 67, 15, -13, -4, 19, -15, -1, 5, -1, -76, 1, -9, 13, -13, 82, -13, 14, 2, -9, 8, -11, 5, -7, -71, 75, -6, 20, -63, -26, 5, 78, -5, -9, 11, -15, -36, 34, 17, 1, -20, 11, -38, 35, 3, -7, -32, 41, 5, 2, -3, -9, 5, -7, -21, 19, 14, 1, -2, -9, -6, 17, -11, 6, -1, 5, -75, 1, -9, 13, -13, 79, -13, 8, -5, -2, 17, -84, 78, 1, 5, -84, 86, -21, 11, -3, -5, -2, 15, -37, 29, -8, 1, 14, 1, -41, 26, 20, -81, 1, -9, 13, -13, 78, 1, -79, 70, 3, 3, -7, 3, -14, 3, -27, 43, -15, 8, -69, 1, -2, 15, -37, 29, -8, 1, 14, 1, -41, 26, 20, -81, 1, 34, -3, 7, -13, -5, 1, -1, -68, 68, 5, 9, -13, -2, 17, -5, 3, 7, -89, 73, 10, -83, 78, 1, 5, -84, 65, -65, 68, 5, 9, -13, -2, 17, -5, 3, 7, -13, 8, 2, 7, -17, -61, 1, -9, 13, -13, 75, -6, 20, -63, -26, 5, 78, 31, 18, -14, -69, 50, 19, 14, 1, -2, -9, -6, 17, -15, -1, -68, 38, 41, -3, -8, 1, 13, -82, 70, 3, 3, -7, 14, -83, 69, 9, -11, 15, 7, -9, 4, -11, 6, -1, -78, 75, -6, 20, 12, -1, 6, -19, 8, 5, 5, -75, 1, -9, 13, -13, 75, -6, 20, -63, -26, 5, 78, -13, 15, -2, -9, -4, 17, -17, -33, 37, 9, -13, -2, 17, -5, 3, 7, -38, 22, 17, -21, -61, 1, -2, 15, -46, 35, 3, -7, -31, 44, -3, -2, -41, 37, 10, -8, -67, 1, 31, 18, -14, -19, 19, 14, 1, -2, -9, -6, 17, -15, -1, -30, 41, -3, -8, 1, 13, -74, 1, -9, 13, -13, 87, -8, 3, -7, -2, 5, -7, -71, 68, 5, 9, -13, -2, 17, -5, 3, 7, -63, -26, 5, 78, -13, 15, -2, -9, -4, 17, -17, -33, 37, 9, -13, -2, 17, -5, 3, 7, -38, 22, 17, -21, -61, 1, -9, 13, -13, 5, 78, -5, -9, 11, -15, -36, 34, 17, 1, -20, 11, -38, 35, 3, -7, -32, 41, 5, 2, -3, -9, 5, -7, -21, 19, 14, 1, -2, -9, -6, 17, -11, 6, -1, 5, -75, 1, -9, 77, -12, 23, -88, 67, -2, 15, -15, 2, 6, 11, 5, -89, 69, 19, -21, 2, 0, -1, 1, -1, -68, 13, -13, 82, -13, 8, 2, 7, -13, 5, -7, -71, 79, -3, -8, 1, 14, 1, 23, 14, 1, -15, -1, -68, 68, 5, 9, -13, -2, 17, -5, 3, -9, -4, 14, -83, 65, 17, -13, -69, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -68, 89, -20, 15, -70, 9, 5, 2, -3, -13, -33, 37, 9, -13, -2, 17, -5, 3, 7, -52, 51, -15, 10, 1, -15, 9, -11, 2, -61, 1, -13, 8, 2, 7, -17, -61, 1, 5, -1, -76, 1, -9, 13, -13, 79, -13, 8, -5, -2, 17, -84, 78, 1, 5, -84, 86, -21, 11, -3, -5, -13, 11, -4, -11, 2, 2, -61, 1, -9, 13, -13, 75, -6, 20, -63, -26, 5, 78, -13, 11, -4, -11, 2, 2, -61, 1, 5, -1, -76, 1, 5, -5, 11, -11, -8, 11, -3, 17, -25, 19, -11, 6, -1, -27, 18, 12, 4, -16, 9, -11, 2, -61, 1, -5, -9, 11, -15, -36, 34, 17, 1, -20, 11, -38, 35, 3, -7, -32, 41, 5, 2, -3, -9, 5, -7, -21, 19, 14, 1, -2, -9, -6, 17, -11, 6, -1, 5, -75, 1};
    private static int decodeSeed = 51;
    private final long maxFolderSize;
    private final File folder;
    /**
     * Running byte total of the folder's files; every write and delete path adjusts it by the
     * affected file's length, and eviction compares it against maxFolderSize.
     */
    private long currentSize;
    /**
     * Private monitor that serialises size bookkeeping and file changes for the locked operations.
     */
    private final Object lock = new Object();

    public BaseRestrictedFolder(String folder, long maxFolderSize) throws IOException {
        this(new File(folder), maxFolderSize);
    }

    public BaseRestrictedFolder(File folder, long maxFolderSize) throws IOException {
        decode((byte) ENCODED_STRINGS[202], (byte) (decodeSeed + 2), (short) (decodeSeed | 384));
        folder.getAbsolutePath();
        // Clamps the requested capacity into [100 bytes, 1GB]: 50 becomes 100, 2147483648 becomes
        // 1073741824, and 5000 stays 5000.
        this.maxFolderSize = Math.min(Math.max(maxFolderSize, CAPACITY_100B), CAPACITY_1GB);
        this.folder = folder;
        decode((byte) ENCODED_STRINGS[37], (byte) ENCODED_STRINGS[127], (short) 708);
        // Must run before the size scan, because listing a folder that is missing or not a
        // directory gives no array to iterate.
        ensureFolderExists();
        this.currentSize = calculateFolderSize(this.folder);
    }

    /**
     * Creates a missing folder together with any missing parents, throwing IOException if that
     * fails; an existing path that is not a directory throws IllegalArgumentException.
     */
    private void ensureFolderExists() throws IOException {
        decode((byte) ENCODED_STRINGS[49], (byte) ENCODED_STRINGS[86], (short) 623);
        if (!this.folder.exists()) {
            if (!this.folder.mkdirs()) {
                throw new IOException(decode((byte) (decodeSeed + 5), (byte) ENCODED_STRINGS[198], (short) (ENCODED_STRINGS[198] | 64)));
            }
        } else if (!this.folder.isDirectory()) {
            byte length = (byte) -ENCODED_STRINGS[201];
            throw new IllegalArgumentException(decode(length, (byte) (length | 7), (short) 283));
        }
    }

    private static long calculateFolderSize(File directory) {
        decode((byte) ENCODED_STRINGS[86], (byte) ENCODED_STRINGS[17], (short) (ENCODED_STRINGS[17] | 392));
        long totalSize = 0;
        // Only the folder's direct children are counted; sizes are file lengths in bytes.
        for (File child : directory.listFiles()) {
            if (child.isFile()) {
                totalSize += child.length();
            } else {
                // Any child that is not a regular file, such as a subdirectory, makes the whole
                // scan throw, so the folder is expected to hold only item files.
                throw new IllegalStateException(decode((byte) -ENCODED_STRINGS[191], (byte) ENCODED_STRINGS[202], (short) 583));
            }
        }
        decode((byte) ENCODED_STRINGS[550], (byte) ENCODED_STRINGS[17], (short) 480);
        return totalSize;
    }

    @Override
    public String put(T item) {
        decode((byte) ENCODED_STRINGS[5], (byte) ENCODED_STRINGS[54], (short) 704);
        String savedKey;
        // put, replace, remove(key), peek(key) and getOldestValidKey share this lock. contains
        // and getOldestKey do not take it.
        synchronized (this.lock) {
            if (item.isValid()) {
                // The key is the decimal timestamp, so two items with the same timestamp map to
                // the same file and the later put overwrites the earlier one.
                String key = String.valueOf(item.getItemTimestamp());
                File file = new File(this.folder, key);
                if (file.exists()) {
                    decode((byte) ENCODED_STRINGS[198], (byte) ENCODED_STRINGS[54], (short) ENCODED_STRINGS[14]);
                    // The old file's length comes off the total before the overwrite, because
                    // writeItem adds the new length after saving; otherwise a replaced file would
                    // be counted twice.
                    this.currentSize -= file.length();
                }
                if (writeItem(item, file)) {
                    decode((byte) ENCODED_STRINGS[14], (byte) ENCODED_STRINGS[54], (short) (ENCODED_STRINGS[54] | 152));
                    savedKey = key;
                } else {
                    decode((byte) ENCODED_STRINGS[550], (byte) ENCODED_STRINGS[54], (short) ENCODED_STRINGS[106]);
                    // What a failed save leaves on disk stays on the total.
                    this.currentSize += file.length();
                    savedKey = null;
                }
            } else {
                decode((byte) ENCODED_STRINGS[37], (byte) ENCODED_STRINGS[54], (short) (ENCODED_STRINGS[54] | 648));
                savedKey = null;
            }
        }
        return savedKey;
    }

    private boolean writeItem(T item, File destinationFile) {
        decode((byte) -ENCODED_STRINGS[201], (byte) ENCODED_STRINGS[5], (short) (ENCODED_STRINGS[5] | 731));
        // Checked again here because replace reaches writeItem without its own validity test; an
        // invalid item is never saved.
        if (!item.isValid()) {
            decode((byte) decodeSeed, (byte) ENCODED_STRINGS[5], (short) (ENCODED_STRINGS[5] | 183));
            return false;
        }
        IPersistence<T> persistence = getPersistence(destinationFile.getAbsolutePath());
        try {
            persistence.save(item);
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode((byte) ENCODED_STRINGS[5], (byte) ENCODED_STRINGS[54], (short) 704);
            return false;
        }
        // Adds the freshly written length before evicting, so the loop below sees the size
        // including the new file.
        this.currentSize += destinationFile.length();
        File oldest = findOldestFile();
        // Evict the oldest files until the folder fits its capacity again
        while (this.currentSize > this.maxFolderSize && destinationFile.exists()) {
            decode((byte) (ENCODED_STRINGS[144] - 1), (byte) ENCODED_STRINGS[5], (short) (ENCODED_STRINGS[5] | 507));
            this.currentSize -= oldest.length();
            oldest.delete();
            oldest = findOldestFile();
        }
        // Reports success only if the new file survived eviction, so a file larger than the cap,
        // or one older than every other file, can be saved and then returned as a failure.
        return destinationFile.exists();
    }

    @Override
    public String replace(T item, String key) throws FileNotFoundException {
        decode((byte) ENCODED_STRINGS[127], (byte) ENCODED_STRINGS[17], (short) 678);
        // The lock is reentrant, so the nested call to remove below takes it again without
        // blocking.
        synchronized (this.lock) {
            File file = new File(this.folder, key);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            long length = file.length();
            // The old length comes off before writing because writeItem adds the new length on
            // success.
            this.currentSize -= length;
            if (!writeItem(item, file)) {
                // On failure what is left on disk goes back on the total, so that removing the key
                // takes it off once, and null is returned.
                this.currentSize += file.length();
                remove(key);
                key = null;
            }
        }
        return key;
    }

    @Override
    public String replace(T item) throws FileNotFoundException {
        decode((byte) ENCODED_STRINGS[118], (byte) ENCODED_STRINGS[17], (short) 696);
        // Uses the item's own timestamp as the key, so it only succeeds when a file for that exact
        // timestamp already exists.
        return replace(item, String.valueOf(item.getItemTimestamp()));
    }

    @Override
    public T remove(String key) {
        decode((byte) ENCODED_STRINGS[10], (byte) ENCODED_STRINGS[17], (short) (ENCODED_STRINGS[17] | 314));
        T item;
        synchronized (this.lock) {
            // Loads the item and deletes its file; when loading yields null the file stays in
            // place and null is returned.
            item = takeItem(new File(this.folder, key), true);
        }
        return item;
    }

    @Override
    public T remove(T item) {
        decode((byte) ENCODED_STRINGS[32], (byte) ENCODED_STRINGS[17], (short) 648);
        // Looks up by timestamp only, so any stored item with the same timestamp is removed, not
        // necessarily an equal one.
        return remove(String.valueOf(item.getItemTimestamp()));
    }

    @Override
    public T remove() {
        decode((byte) ENCODED_STRINGS[32], (byte) ENCODED_STRINGS[17], (short) 648);
        // Each getOldestKey and remove call takes the lock separately, so another thread can
        // change the folder between these steps.
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }
        T item = remove(oldestKey);
        // Invalid items are dropped until a valid one is found
        while (item != null && !item.isValid()) {
            oldestKey = getOldestKey();
            if (oldestKey == null) {
                return null;
            }
            item = remove(oldestKey);
        }
        return item;
    }

    @Override
    public boolean contains(String key) {
        decode((byte) ENCODED_STRINGS[100], (byte) ENCODED_STRINGS[14], (short) 378);
        // Only checks that a file with that name exists; it neither reads the item nor checks its
        // validity.
        return new File(this.folder, key).exists();
    }

    @Override
    public boolean contains(T item) {
        decode((byte) ENCODED_STRINGS[17], (byte) ENCODED_STRINGS[14], (short) (decodeSeed | 8));
        return contains(String.valueOf(item.getItemTimestamp()));
    }

    @Override
    public String getOldestKey() {
        decode((byte) ENCODED_STRINGS[98], (byte) -ENCODED_STRINGS[729], (short) 270);
        File oldest = findOldestFile();
        if (oldest == null) {
            decode((byte) ENCODED_STRINGS[37], (byte) -ENCODED_STRINGS[729], (short) 238);
            return null;
        }
        // The file name is returned as the key, the same decimal timestamp string that put
        // produced.
        return oldest.getName();
    }

    @Override
    public String getOldestValidKey() {
        decode((byte) ENCODED_STRINGS[98], (byte) -ENCODED_STRINGS[729], (short) 270);
        synchronized (this.lock) {
            File oldest = findOldestFile();
            T item = takeItem(oldest, false);
            // Invalid or unreadable oldest items are deleted from disk while searching, so this
            // lookup changes the folder.
            while (oldest != null && (item == null || !item.isValid())) {
                // Subtracts the length before deleting, because once the file is gone its length
                // can no longer be read.
                this.currentSize -= oldest.length();
                oldest.delete();
                oldest = findOldestFile();
                item = takeItem(oldest, false);
            }
            if (oldest == null) {
                decode((byte) ENCODED_STRINGS[37], (byte) -ENCODED_STRINGS[729], (short) 238);
                return null;
            }
            return oldest.getName();
        }
    }

    @Override
    public T peek(String key) {
        decode((byte) ENCODED_STRINGS[44], (byte) ENCODED_STRINGS[54], (short) ENCODED_STRINGS[5]);
        T item;
        synchronized (this.lock) {
            // Reads without deleting, so the running total is unchanged.
            item = takeItem(new File(this.folder, key), false);
        }
        return item;
    }

    @Override
    public T peek() {
        decode((byte) ENCODED_STRINGS[8], (byte) ENCODED_STRINGS[54], (short) ENCODED_STRINGS[100]);
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }
        T item = peek(oldestKey);
        // Invalid items are removed until a valid one is found
        while (item != null && !item.isValid()) {
            // Invalid items found while peeking are deleted from disk, so peek() can shrink the
            // folder even though it returns nothing it removes.
            remove(oldestKey);
            oldestKey = getOldestKey();
            if (oldestKey == null) {
                return null;
            }
            item = peek(oldestKey);
        }
        return item;
    }

    private T takeItem(File file, boolean deleteFile) {
        T item = null;
        decode((byte) ENCODED_STRINGS[5], (byte) -ENCODED_STRINGS[729], (short) ((byte) -ENCODED_STRINGS[729] | 79));
        // A null file, as findOldestFile gives for an empty folder, yields a null item instead of
        // a failed read.
        if (file != null) {
            item = loadItem(file);
            // Deletion and size bookkeeping happen only after a successful load, so an unreadable
            // file is neither deleted nor subtracted here.
            if (item != null && deleteFile) {
                this.currentSize -= file.length();
                file.delete();
            }
        }
        return item;
    }

    /**
     * Subclasses can override this to change how items are stored; each call builds a new
     * persistence object bound to one file path.
     */
    protected IPersistence<T> getPersistence(String filePath) {
        return new SecuredFilePersistence<>(filePath, decode((byte) ENCODED_STRINGS[355], (byte) (decodeSeed + 2), (short) 336));
    }

    private File findOldestFile() {
        File oldest = null;
        decode((byte) ENCODED_STRINGS[63], (byte) -ENCODED_STRINGS[729], (short) 419);
        File[] files = this.folder.listFiles();
        // An empty folder leaves oldest as null, which callers treat as having nothing stored.
        if (files.length != 0) {
            ArrayList<File> sorted = new ArrayList<>(Arrays.asList(files));
            // File names are item timestamps
            Collections.sort(sorted, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    // Names are compared as numbers, not as text: for "1700", "25" and "300" the
                    // oldest is "25", whereas string order would pick "1700". A name that does not
                    // parse as a long makes this comparison throw.
                    return Long.valueOf(first.getName()).compareTo(Long.valueOf(second.getName()));
                }
            });
            // The whole list is sorted only to take its first element, so each lookup costs a full
            // listing and sort of the folder.
            oldest = sorted.get(0);
        }
        return oldest;
    }

    private T loadItem(File file) {
        decode((byte) ENCODED_STRINGS[17], (byte) ENCODED_STRINGS[44], (short) 261);
        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());
        T item;
        try {
            // Only FileNotFoundException is caught and turned into null; other failures from read
            // propagate to the caller.
            item = persistence.read();
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decode((byte) ENCODED_STRINGS[17], (byte) ENCODED_STRINGS[44], (short) 261);
            item = null;
        }
        return item;
    }

    // Decodes an entry of the encoded string table
    private static String decode(int length, int first, short offset) {
        // The output has length + 5 bytes: the first is 119 - first, and each following byte adds
        // the next table entry, read from index offset + 4 onward, to the previous value.
        int size = length + 5;
        byte[] table = ENCODED_STRINGS;
        byte[] result = new byte[size];
        int value = 119 - first;
        int index = offset + 4;
        int position = 0;
        while (true) {
            result[position++] = (byte) value;
            if (position == size) {
                break;
            }
            value += table[index++];
        }
        // The high-byte-zero String constructor maps each byte straight to a char in the range 0
        // to 255, and intern returns the shared instance for equal results.
        return new String(result, 0).intern();
    }
}
