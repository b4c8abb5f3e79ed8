package com.selnofen.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IoTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Timestamps of items that are no longer valid. */
    static final Set<Long> EXPIRED = new HashSet<>();

    /**
     * Validity is looked up in EXPIRED by timestamp, so a test can expire an item after it has
     * been stored.
     */
    static class Item implements IRestrictedFolderItem {
        final long timestamp;
        final String data;

        Item(long timestamp, String data) {
            this.timestamp = timestamp;
            this.data = data;
        }

        @Override
        public boolean isValid() {
            return !EXPIRED.contains(timestamp);
        }

        @Override
        public long getItemTimestamp() {
            return timestamp;
        }
    }

    @Test
    public void securedFileTextAndBytes() throws Exception {
        File file = new File(temp.getRoot(), "text");
        SecuredFile secured = new SecuredFile(file.getPath(), "key");
        secured.save("line one\nline two");
        // The bytes on disk differ from the text, so save does not write plain text.
        assertNotEquals("line one\nline two", new String(Files.readAllBytes(file.toPath())));
        // A new instance with the same key reads the text back, so nothing needed for reading is
        // kept in the first instance.
        assertEquals("line one\nline two", new SecuredFile(file.getPath(), "key").read());

        byte[] bytes = new byte[5000];
        Arrays.fill(bytes, (byte) 7);
        secured.save(bytes, 0, bytes.length);
        assertArrayEquals(bytes, secured.readBytes());
        // Offset 1 and length 2 store only {2, 3}, and the new content fully replaces the earlier
        // 5000 bytes.
        secured.save(new byte[] {1, 2, 3, 4}, 1, 2);
        assertArrayEquals(new byte[] {2, 3}, secured.readBytes());

        secured.deleteFile();
        assertFalse(secured.exists());
        // Reading a missing file gives null, but deleting a missing file throws IOException.
        assertNull(secured.read());
        assertThrows(IOException.class, secured::deleteFile);
    }

    @Test
    public void folderPutPeekReplaceRemove() throws Exception {
        BaseRestrictedFolder<Item> folder = new BaseRestrictedFolder<>(temp.newFolder(), BaseRestrictedFolder.CAPACITY_1MB);
        // The key is the item's timestamp as a decimal string.
        assertEquals("10", folder.put(new Item(10, "a")));
        folder.put(new Item(9, "b"));
        assertEquals("a", folder.peek("10").data);
        // A peek without a key returns the oldest timestamp, 9, not the first item put.
        assertEquals("b", folder.peek().data);

        assertEquals("10", folder.replace(new Item(10, "c")));
        assertEquals("c", folder.peek("10").data);
        assertEquals("b", folder.remove().data);
        assertFalse(folder.contains("9"));
        assertEquals("c", folder.remove("10").data);
        assertNull(folder.peek());
        // Replacing a key that is not stored throws instead of adding the item.
        assertThrows(FileNotFoundException.class, () -> folder.replace(new Item(11, "d")));
    }

    @Test
    public void expiredItemsAreDroppedWhenLookingForTheOldestValid() throws Exception {
        BaseRestrictedFolder<Item> folder = new BaseRestrictedFolder<>(temp.newFolder(), BaseRestrictedFolder.CAPACITY_1MB);
        folder.put(new Item(101, "a"));
        folder.put(new Item(102, "b"));
        folder.put(new Item(103, "c"));
        EXPIRED.addAll(Arrays.asList(101L, 102L));
        try {
            // Putting an invalid item stores nothing and returns null.
            assertNull(folder.put(new Item(101, "x")));
            // Looking up the oldest valid key deletes the expired files it passes on the way.
            assertEquals("103", folder.getOldestValidKey());
            assertFalse(folder.contains("101"));
            assertFalse(folder.contains("102"));
        } finally {
            EXPIRED.clear();
        }
    }

    @Test
    public void unreadableOldestFileIsDroppedWhenLookingForTheOldestValid() throws Exception {
        File dir = temp.newFolder();
        BaseRestrictedFolder<Item> folder = new BaseRestrictedFolder<>(dir, BaseRestrictedFolder.CAPACITY_1MB);
        // An empty file named like a key cannot be read as an item, so the lookup deletes it.
        assertTrue(new File(dir, "5").createNewFile());
        folder.put(new Item(6, "a"));
        assertEquals("6", folder.getOldestValidKey());
        assertFalse(folder.contains("5"));
    }

    @Test
    public void oldestItemIsEvictedPastCapacity() throws Exception {
        File probe = temp.newFolder();
        new BaseRestrictedFolder<Item>(probe, BaseRestrictedFolder.CAPACITY_1MB).put(new Item(1, "payload"));
        // The stored size of one item is measured with a probe folder, because it depends on how
        // the folder encodes items.
        long size = new File(probe, "1").length();

        // A cap of 2.5 items, e.g. 100-byte files give 250, holds two files, so a third put evicts
        // the oldest.
        BaseRestrictedFolder<Item> folder = new BaseRestrictedFolder<>(temp.newFolder(), size * 5 / 2);
        folder.put(new Item(1, "payload"));
        folder.put(new Item(2, "payload"));
        assertEquals("3", folder.put(new Item(3, "payload")));
        assertFalse(folder.contains("1"));
        assertTrue(folder.contains("2"));
        assertTrue(folder.contains("3"));

        // A failed replace takes its file off the total once, so the cap still holds afterwards.
        EXPIRED.add(2L);
        try {
            assertNull(folder.replace(new Item(2, "payload"), "2"));
        } finally {
            EXPIRED.clear();
        }
        assertFalse(folder.contains("2"));
        folder.put(new Item(4, "payload"));
        folder.put(new Item(5, "payload"));
        // Files 4 and 5 leave no room for 3. If the failed replace had been taken off the total
        // twice, the total would read too low and 3 would stay.
        assertFalse(folder.contains("3"));
    }

    @Test
    public void streamGobblerHandsOnLines() throws Exception {
        List<String> lines = new ArrayList<>();
        StreamGobbler toList = new StreamGobbler(new ByteArrayInputStream("a\nb\n".getBytes()), lines);
        toList.start();
        // Join waits until the stream is exhausted, so every line has been handed on.
        toList.join();
        assertEquals(Arrays.asList("a", "b"), lines);

        final List<String> heard = new ArrayList<>();
        // A last line without a trailing newline is still delivered.
        StreamGobbler toListener = new StreamGobbler(new ByteArrayInputStream("c\nd".getBytes()), heard::add);
        toListener.start();
        toListener.join();
        assertEquals(Arrays.asList("c", "d"), heard);
    }
}
