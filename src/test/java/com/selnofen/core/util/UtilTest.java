package com.selnofen.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * sizeOf returns the given size, so each test chooses how much of the cache limit an entry
     * takes.
     */
    static class Value implements ISizable, Serializable {
        final int size;
        final String text;

        Value(int size, String text) {
            this.size = size;
            this.text = text;
        }

        @Override
        public int sizeOf() {
            return size;
        }
    }

    @Test
    public void cacheGetPutRemoveClear() {
        SecuredCache<Value> cache = new SecuredCache<>(10, "key");
        cache.put("a", new Value(3, "x"));
        assertEquals("x", cache.get("a").text);
        // size() counts the sizeOf total, not the number of entries: one entry of size 3 gives 3.
        assertEquals(3, cache.size());
        assertEquals("x", cache.remove("a").text);
        assertNull(cache.get("a"));
        assertNull(cache.remove("a"));

        cache.put("b", new Value(2, "y"));
        cache.clearAll();
        assertEquals(0, cache.size());
    }

    @Test
    public void cacheEvictsLeastRecentlyUsedBySize() {
        SecuredCache<Value> cache = new SecuredCache<>(10, "key");
        // Here a(4) + b(4) = 8. Reading a leaves b least recently used. Adding c(4) would reach 12
        // > 10, so b is evicted and 8 remains.
        cache.put("a", new Value(4, "a"));
        cache.put("b", new Value(4, "b"));
        cache.get("a");
        cache.put("c", new Value(4, "c"));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(8, cache.size());
    }

    @Test
    public void cacheNullKey() {
        SecuredCache<Value> cache = new SecuredCache<>(10, "key");
        // Getting a null key gives null, while putting or removing one throws.
        assertNull(cache.get(null));
        assertThrows(NullPointerException.class, () -> cache.put(null, new Value(1, "x")));
        assertThrows(NullPointerException.class, () -> cache.put("k", null));
        assertThrows(NullPointerException.class, () -> cache.remove(null));
    }

    @Test
    public void serializeRoundTripAndBadBytes() {
        SerializeUtility<ArrayList<String>> serializer = new SerializeUtility<>();
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(list, serializer.fromBytes(serializer.toBytes(list)));
        // Bytes that are no serialized stream give null rather than an exception.
        assertNull(serializer.fromBytes(new byte[]{1, 2, 3}));
        assertThrows(NullPointerException.class, () -> serializer.toBytes(null));
    }

    @Test
    public void utility() throws Exception {
        // The digest is 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utility.md5("abc"));
        // The encoded text ends with a newline, and unBase64 accepts it back.
        assertEquals("aGVsbG8=\n", Utility.base64("hello"));
        assertEquals("hello", Utility.unBase64(Utility.base64("hello")));
        assertTrue(Utility.isBuildVersionAtLeast(Utility.BUILD_VERSION_MARSHMALLOW));
        assertFalse(Utility.isBuildVersionAtLeast(100));
        // The identity must stay the same across calls.
        assertEquals(Utility.getUniquePhoneIdentity(), Utility.getUniquePhoneIdentity());

        String trace = Utility.getStacktraceString(new IllegalStateException("broken"));
        assertTrue(trace.contains("IllegalStateException") && trace.contains("broken") && trace.contains("UtilTest"));
        assertTrue(Utility.getCurrentStacktrace(Thread.currentThread()).contains("utility"));
    }

    @Test
    public void applicationMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("channel", "beta");
        // The meta-data is set on the package info the shadow package manager hands out, which is
        // what getApplicationMetaData reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("beta", Utility.getApplicationMetaData(app).getString("channel"));
    }
}
