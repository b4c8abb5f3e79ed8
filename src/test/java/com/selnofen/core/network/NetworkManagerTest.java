package com.selnofen.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;
import com.selnofen.core.security.ICert;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private NetworkManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.stop();
            NetworkManager.removeInstance(manager.getUniqueKey());
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Creates, starts and waits (bounded) for a manager under the key. */
    private NetworkManager started(String key, ICert cert) throws InterruptedException {
        manager = (NetworkManager) NetworkManager.createInstance(key, cert);
        manager.start(context);
        // Bounded wait of up to 5 s for the request queue to report running.
        for (int i = 0; i < 100 && !manager.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.isRunning());
        return manager;
    }

    @Test
    public void instancesAreKeptByKeyAndCreatedOnce() {
        INetworkManager created = NetworkManager.createInstance("instances", null);
        assertSame(created, NetworkManager.getInstance("instances"));
        try {
            // Creating a second manager under a key already in use throws IllegalAccessError.
            NetworkManager.createInstance("instances", null);
            fail();
        } catch (IllegalAccessError expected) {
            // a key is registered once
        }
        assertSame(created, NetworkManager.removeInstance("instances"));
        assertNull(NetworkManager.getInstance("instances"));
        // A null key names an instance of its own.
        INetworkManager byDefault = NetworkManager.createInstance(null, null);
        assertSame(byDefault, NetworkManager.getInstance(null));
        assertSame(byDefault, NetworkManager.removeInstance(null));
    }

    @Test
    public void getAndPostReachTheServerAndHandBackJson() throws Exception {
        server = LocalServer.http();
        started("plain", null);
        // With no certificate, the manager builds an HttpClientStack.
        assertTrue(manager.createHttpStack(context) instanceof HttpClientStack);
        LocalServer.Results<JSONObject> results = new LocalServer.Results<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(server.url("/get"), results));
        // A GET sends an empty body, so the record is just "GET ".
        assertEquals("GET ", server.next(5000));
        assertEquals("ok {\"got\":\"\"}", results.next(5000));
        manager.addToRequestQueue(new PostRequestWithJsonResponse(server.url("/post"), "{\"a\":1}", results), "post");
        assertEquals("POST {\"a\":1}", server.next(5000));
        // The echoed body is escaped inside a JSON string, and that string is escaped again in
        // this Java literal.
        assertEquals("ok {\"got\":\"{\\\"a\\\":1}\"}", results.next(5000));
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        server = LocalServer.http();
        started("error", null);
        // The queued 500 answers only the next request.
        server.statuses.add(500);
        LocalServer.Results<JSONObject> results = new LocalServer.Results<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(server.url("/fail"), results));
        assertTrue(results.next(5000).startsWith("error "));
    }

    @Test
    public void certificateSelectsHurlStackWithItsKeyStore() throws Exception {
        ICert[] cert = new ICert[1];
        server = LocalServer.https(cert);
        // The provider goes first only while the manager builds its stack, so its key store lookup
        // yields PKCS12. It is removed in finally so later lookups are unaffected.
        Security.insertProviderAt(LocalServer.ANY_KEY_STORE, 1);
        try {
            started("secure", cert[0]);
            assertTrue(manager.createHttpStack(context) instanceof HurlStack);
        } finally {
            Security.removeProvider(LocalServer.ANY_KEY_STORE.getName());
        }
        LocalServer.Results<JSONObject> results = new LocalServer.Results<>();
        manager.addToRequestQueue(new PostRequestWithJsonResponse(server.url("/tls"), "{}", results));
        // Longer bounds leave time for the TLS handshake.
        assertEquals("POST {}", server.next(10000));
        assertEquals("ok {\"got\":\"{}\"}", results.next(10000));
    }

    @Test
    public void cancelledRequestsAndRequestsWhileStoppedAreDropped() throws Exception {
        server = LocalServer.http();
        started("cancel", null);
        LocalServer.Results<JSONObject> results = new LocalServer.Results<>();
        manager.stop();
        assertFalse(manager.isRunning());
        // Added while stopped, so this request is never sent.
        manager.addToRequestQueue(new GetRequestWithJsonResponse(server.url("/stopped"), results));
        manager.start(context);
        for (int i = 0; i < 100 && !manager.isRunning(); i++) {
            Thread.sleep(50);
        }
        GetRequestWithJsonResponse request = new GetRequestWithJsonResponse(server.url("/cancel"), results);
        manager.addToRequestQueue(request, "tag");
        // Cancelling by tag marks the queued request, and its answer never reaches the callback.
        manager.cancelPendingRequests("tag");
        assertTrue(request.isRequestCanceled());
        manager.addToRequestQueue(new GetRequestWithJsonResponse(server.url("/after"), results));
        assertEquals("ok {\"got\":\"\"}", results.next(5000));
        // Only the request sent after the cancel answers; nothing else arrives within 300 ms.
        assertNull(results.next(300));
    }

    @Test
    public void adaptersHandOnAndRefuseAnEmptyUrl() {
        try {
            // An empty URL is rejected when the adapter is built.
            new GetRequestWithJsonResponse("", null);
            fail();
        } catch (IllegalArgumentException expected) {
            // an adapter always has a URL
        }
        VolleyError error = new ServerError();
        AtomicReference<VolleyError> heard = new AtomicReference<>();
        ErrorListener listener = new ErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                heard.set(e);
            }
        });
        // ErrorListener hands the wrapped VolleyError, not its BaseNetworkError wrapper, to the
        // listener it was given.
        listener.onErrorResponse(new BaseNetworkError(error));
        assertSame(error, heard.get());
    }
}
