/*
 * Wraps a GET JsonObjectRequest, with a null body and the given JSONObject callback, in a
 * RequestAdapter; the three-argument constructor lets the caller choose skipResponseParsing, which
 * JsonObjectRequest receives unchanged.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.android.volley.Request;

import org.json.JSONObject;

public class GetRequestWithJsonResponse extends RequestAdapter<JSONObject> {

    public GetRequestWithJsonResponse(String url, ICallback<JSONObject> callback) {
        // The two-argument form passes false for skipResponseParsing.
        this(url, callback, false);
    }

    public GetRequestWithJsonResponse(String url, ICallback<JSONObject> callback, boolean skipResponseParsing) {
        super(new JsonObjectRequest(Request.Method.GET, url, null, callback, skipResponseParsing));
    }
}
