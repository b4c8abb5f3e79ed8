package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.selnofen.core.security.ICert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * An HTTP or HTTPS server on 127.0.0.1 for the network tests: it records "METHOD body" of each
 * request and answers {"got": body} with the next queued status (200 when none is queued).
 */
final class LocalServer {
    /**
     * The same password protects both the key store and the key inside it.
     */
    static final char[] PASSWORD = "secret".toCharArray();

    /**
     * Put first while a manager builds its stack: KeyStore.getInstance answers with the JDK's
     * PKCS12 key store for whatever type it is asked.
     */
    static final Provider ANY_KEY_STORE = new Provider("AnyKeyStore", "1", "PKCS12 for any key store type") {
        @Override
        public synchronized Service getService(String type, String algorithm) {
            // Only KeyStore lookups are answered; returning null for every other type lets later
            // providers serve them.
            return "KeyStore".equals(type) ? Security.getProvider("SUN").getService(type, "PKCS12") : null;
        }
    };

    /**
     * The handler runs on the server's threads while the test polls, so a blocking queue carries
     * requests between them.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Statuses are queued by the test before a request and taken one per request, in order.
     */
    final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    LocalServer(HttpServer server) throws IOException {
        this.server = server;
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    static LocalServer http() throws IOException {
        return new LocalServer(HttpServer.create());
    }

    /** An HTTPS server whose key store (made by the JDK's keytool) the returned cert carries. */
    static LocalServer https(ICert[] cert) throws Exception {
        File file = File.createTempFile("server", ".p12");
        // Only the unique name is kept, so keytool creates a new store rather than finding an
        // empty file at that path.
        file.delete();
        String pass = new String(PASSWORD);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass,
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        // Drain keytool's output before waiting, so a full pipe cannot block it.
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The store's bytes are kept in memory, so the file is no longer needed.
        file.delete();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(bytes), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; the other two arguments fall back to the JDK defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The cert handed to the manager is the Base64 of the whole PKCS12 store, opened with
        // PASSWORD.
        String encoded = Base64.getEncoder().encodeToString(bytes);
        cert[0] = new ICert() {
            @Override
            public String getCert() {
                return encoded;
            }

            @Override
            public char[] getKeyStore() {
                return PASSWORD;
            }
        };
        return new LocalServer(server);
    }

    String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next recorded request, or null when none came within the bound. */
    String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestMethod() + " " + body);
        Integer status = statuses.poll();
        // The body is quoted as a JSON string, e.g. {"a":1} comes back as {"got":"{\"a\":1}"}.
        byte[] out = ("{\"got\":" + JSONObject.quote(body) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is sent up front, so exactly out.length bytes must follow.
        exchange.sendResponseHeaders(status == null ? 200 : status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** A callback that queues "ok " + result or "error " + message, for bounded polls. */
    static final class Results<T> implements ICallback<T> {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onFinished(T result) {
            queue.add("ok " + result);
        }

        @Override
        public void onError(Throwable e) {
            queue.add("error " + e.getMessage());
        }

        String next(long millis) throws InterruptedException {
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        }
    }
}
