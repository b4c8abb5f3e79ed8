package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

public class PostRequestWithJsonResponse extends RequestAdapter<JSONObject> {
    /**
     * The String-body form passes false for skipResponseParsing.
     */
    public PostRequestWithJsonResponse(String url, String body, ICallback<JSONObject> callback) {
        this(url, body, callback, false);
    }

    /**
     * This constructor takes raw bytes and headers and passes no method or parsing flag, unlike the
     * other two.
     */
    public PostRequestWithJsonResponse(String url, byte[] body, Map<String, String> headers, ICallback<JSONObject> callback) {
        super(new JsonObjectRequest(url, body, headers, callback));
    }

    public PostRequestWithJsonResponse(String url, String body, ICallback<JSONObject> callback, boolean skipResponseParsing) {
        // POST requests always carry the body given here.
        super(new JsonObjectRequest(Request.Method.POST, url, body, callback, skipResponseParsing));
    }
}
