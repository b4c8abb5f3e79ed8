package com.selnofen.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.security.SecureUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecuredStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every instance uses the same "prefs" file, so instances made with different keys read the
     * same stored entries.
     */
    private SecuredPreferences preferences(String key, boolean encryptKeys) {
        return new SecuredPreferences(app, "prefs", new SecureUtility(key), encryptKeys);
    }

    @Test
    public void eachTypeRoundTripsAndNothingIsStoredInPlainText() {
        SecuredPreferences prefs = preferences("key", true);
        prefs.putString("name", "alice");
        prefs.putInt("count", 42);
        prefs.putBoolean("flag", true);
        prefs.putLong("big", Long.MAX_VALUE);

        assertEquals("alice", prefs.getString("name", null));
        assertEquals(Integer.valueOf(42), prefs.getInt("count", 0));
        assertEquals(Boolean.TRUE, prefs.getBoolean("flag", false));
        assertEquals(Long.valueOf(Long.MAX_VALUE), prefs.getLong("big", 0L));
        assertTrue(prefs.containsKey("name"));

        // This reads the raw file underneath. With encryptKeys true, neither the names nor the
        // values may appear there as given.
        Map<String, ?> stored = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll();
        // Four puts give exactly four entries, so each name is stored once with nothing beside it.
        assertEquals(4, stored.size());
        for (String plain : new String[]{"name", "count", "flag", "big"}) {
            assertFalse(stored.containsKey(plain));
        }
        for (String plain : new String[]{"alice", "42", "true", String.valueOf(Long.MAX_VALUE)}) {
            assertFalse(stored.containsValue(plain));
        }
    }

    @Test
    public void absentKeyGivesDefaultAndRemoveAndClearDrop() {
        SecuredPreferences prefs = preferences("key", true);
        prefs.putString("a", "1");
        prefs.putString("b", "2");
        assertEquals("default", prefs.getString("missing", "default"));
        assertEquals(Integer.valueOf(7), prefs.getInt("missing", 7));

        prefs.removeValue("a");
        assertFalse(prefs.containsKey("a"));
        assertEquals("gone", prefs.getString("a", "gone"));
        assertTrue(prefs.containsKey("b"));

        prefs.clear();
        assertFalse(prefs.containsKey("b"));
    }

    @Test
    public void badInputAndUnreadableValues() {
        assertThrows(SecurePreferencesException.class, () -> new SecuredPreferences(app, null, new SecureUtility("key"), false));
        SecuredPreferences prefs = preferences("key", false);
        prefs.putString("s", "kept");
        // A null value throws and leaves the earlier value in place, as the next line checks.
        assertThrows(NullPointerException.class, () -> prefs.putString("s", null));
        assertEquals("kept", prefs.getString("s", null));

        // Text that is no int gives the default; a value another key encrypted can't be decrypted.
        prefs.putString("n", "12a");
        assertEquals(Integer.valueOf(5), prefs.getInt("n", 5));
        // This is a fresh instance on the same "prefs" file with another key, so it meets
        // ciphertext it cannot decrypt.
        assertThrows(SecurePreferencesException.class, () -> preferences("other", false).getString("s", null));
    }

    @Test
    public void persistenceRoundTripsObjectsAndDeletes() throws Exception {
        String path = new File(app.getFilesDir(), "object").getPath();
        SecuredFilePersistence<HashMap<String, Integer>> persistence = new SecuredFilePersistence<>(path, "key");
        // Reading before any save gives null rather than throwing.
        assertNull(persistence.read());

        HashMap<String, Integer> map = new HashMap<>();
        map.put("a", 1);
        persistence.save(map);
        // A second instance on the same path reads the map back, so the data lives in the file and
        // not in the first instance.
        assertEquals(map, new SecuredFilePersistence<HashMap<String, Integer>>(path, "key").read());
        assertTrue(persistence.lastSavedTimestamp() > 0);

        // After delete, reading gives null just as it does before the first save.
        persistence.delete();
        assertNull(persistence.read());
        assertThrows(NullPointerException.class, () -> persistence.save(null));
    }
}
