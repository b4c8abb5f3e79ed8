// Stands in for the reporting library's report server: a small HTTP endpoint on 127.0.0.1 that
// stores each JSON report posted to it and answers with JSON built from what it has stored.
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportServer implements HttpHandler {

    private final HttpServer server;
    private final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

    /** Starts on a free port of 127.0.0.1. */
    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reports";
    }

    /** The reports stored so far, oldest first. */
    public List<JSONObject> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers {"stored": count, "report": the stored report}, or 400 when the body is no JSON object. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject report = new JSONObject(body);
            reports.add(report);
            answer.put("stored", reports.size()).put("report", report);
        } catch (JSONException e) {
            status = 400;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
