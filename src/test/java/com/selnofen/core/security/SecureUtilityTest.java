package com.selnofen.core.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.selnofen.core.Exceptions.SecureUtilityException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class SecureUtilityTest {

    /**
     * Characters outside ASCII check that text round-trips as UTF-8.
     */
    private static final String TEXT = "h\u00e9llo w\u00f6rld \u2713";

    /** Serves a PKCS12 key store under whatever type name is asked for. */
    private static final class AnyKeyStoreType extends Provider {
        AnyKeyStoreType() {
            super("AnyKeyStoreType", "1", "PKCS12 under any key store type");
        }

        @Override
        public synchronized Service getService(String type, String algorithm) {
            if (!"KeyStore".equals(type)) {
                return null;
            }
            // The class name is given for the Service record, but newInstance builds the key store
            // directly.
            return new Service(this, type, algorithm, PKCS12KeyStoreSpi.BCPKCS12KeyStore.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new PKCS12KeyStoreSpi.BCPKCS12KeyStore();
                }
            };
        }
    }

    @After
    public void removeProvider() {
        // Removed after each test, because a provider in first place would answer every later
        // KeyStore lookup.
        Security.removeProvider("AnyKeyStoreType");
    }

    @Test
    public void stringsAndBytesRoundTrip() {
        SecureUtility utility = new SecureUtility("key");
        String encrypted = utility.encrypt(TEXT);
        assertEquals(TEXT, utility.decrypt(encrypted));
        // A fresh instance with the same key decrypts, so no state of the encrypting instance is
        // needed.
        assertEquals(TEXT, new SecureUtility("key").decrypt(encrypted));
        // Bytes cover zero, -1 and both extremes of a signed byte.
        byte[] bytes = {0, 1, 2, -1, 127, -128};
        assertArrayEquals(bytes, utility.decrypt(utility.encrypt(bytes)));
    }

    @Test
    public void anotherKeyCannotDecrypt() {
        final byte[] encrypted = new SecureUtility("one").encrypt(TEXT.getBytes(StandardCharsets.UTF_8));
        // A wrong key throws SecureUtilityException rather than returning other text.
        assertThrows(SecureUtilityException.class, () -> new SecureUtility("two").decrypt(encrypted));
    }

    @Test
    public void sslSocketFactoryFromKeyStore() throws Exception {
        // Put first so that both the "any" lookup below and any key store lookup in
        // sslSocketFactory get a PKCS12 store.
        Security.insertProviderAt(new AnyKeyStoreType(), 1);
        String store = keyStore("secret".toCharArray());
        assertNotNull(SecureUtility.sslSocketFactory(store, "secret".toCharArray()));
        // A wrong password gives IOException.
        assertThrows(IOException.class, () -> SecureUtility.sslSocketFactory(store, "wrong".toCharArray()));
    }

    private static String keyStore(char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("any");
        // Loading from null makes an empty store, which is then saved under the password and
        // Base64-encoded, the form sslSocketFactory takes.
        keyStore.load(null, password);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
