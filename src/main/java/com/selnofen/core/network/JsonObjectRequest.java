/*
 * Turns a raw Volley network response into a JSONObject and passes it to an ICallback.
 * parseNetworkResponse reads the body and builds a Volley Response, and onResponse forwards a
 * delivered result to the callback. Both read the callback and skipResponseParsing fields, which a
 * constructor sets once. Charset and JSON failures are reported to CaughtExceptionManager and
 * become a ParseError. decodeString builds strings from the static byte table by a running sum.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.Logger;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose response body is parsed into a JSONObject and passed to callback. With no
 * callback, or with skipResponseParsing set, the body is never parsed.
 */
final class JsonObjectRequest extends BaseVolleyRequest<JSONObject> {
  /**
   * Read only through decodeString and by direct index; in parseNetworkResponse, element 84
   * supplies the start argument of each decodeString call.
   */
  private static final byte[] encodedBytes = {103, 71, 82, -52, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3,
      -1, -1, 5, -14, -61, 1, -9, 13, -13, 83, -11, 7, 6, -9, -8, -68, 73, -2, 7, 1, 3, -13, -69, 82, -13, 14, -3,
      -1, -1, 5, -14, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13,
      -13, 80, -15, 17, 1, -10, 5, -7, -71, 69, 13, 0, -3, 3, -68, -14, 35, 37, -7, 17, 1, -14, 15, -84, 5, 78,
      -71, -12, 83, 1, -2, -9, 5, -7, -45, -26, 5, 78, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14,
      -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 80, -15, 17, 1, -10, 5, -7, -71, 69, 13, 0, -3, 3, -74, 77, -7, 5,
      2, -5, 0, -1, 3, 2, -15, -1, -68, 69, 9, -11, 12, -11, 5, 5, -7, -45, -26, 5, 78, -74, 15, -13, -4, 19, -15,
      -69, 42, 41, -4, -1, -78, 82, -13, 12, 4, -16, 14, 1, -70, -14, 85, -3, -6, -50, -21, 78, -15, 17, 1, -14,
      -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 74, 9, -4, -1, -52, -21,
      78, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13, -13, 83, 1,
      -19, 17, 2, -15, 17, 1, -14, -23, 23, 15, 3, -8, 3, -7, -25, 19, 14, -3, -1, -1, 5, -14, -61, 1, -9, 13,
      -13, 78, 1, -79, 67, -2, 11, 0, -10, -1, 2, 8};
  private static int decodeBase = 81;
  private final ICallback<JSONObject> callback;
  /**
   * When true, parseNetworkResponse returns a null result without reading the body, so the
   * callback receives null.
   */
  private boolean skipResponseParsing;

  static {
    new Logger();
  }

  /**
   * Body and headers are passed in as given. Headers are applied only after the base constructor
   * runs. Parsing always happens here, since skipResponseParsing starts false.
   */
  JsonObjectRequest(final String url,
      final byte[] body,
      final Map<String, String> headers,
      final ICallback<JSONObject> callback) {
    super(url, body, callback);
    decodeString(encodedBytes[6], encodedBytes[90], decodeBase + 5);
    this.callback = callback;
    this.skipResponseParsing = false;
    super.setHeaders(headers);
  }

  JsonObjectRequest(final int method,
      final String url,
      final String jsonRequest,
      final ICallback<JSONObject> callback,
      final boolean skipResponseParsing) {
    super(method,
        url,
        jsonRequest,
        callback);
    decodeString(encodedBytes[6], encodedBytes[90], decodeBase + 5);
    this.callback = callback;
    this.skipResponseParsing = skipResponseParsing;
  }

  @Override
  final void onResponse(final JSONObject response) {
    // With no callback there is nobody to notify, which matches parseNetworkResponse returning a
    // null result in that case.
    if (null == callback) {
      return;
    }
    // The response can be null when parsing was skipped or the body was empty, so callbacks must
    // accept null.
    callback.onFinished(response);
  }

  @Override
  protected final Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
    try {
      byte first = encodedBytes[84];
      byte second = (byte) (first | 0x22);
      decodeString(first, second, second - 5);
      // The checks run in this order: a missing callback, then skipResponseParsing, then an empty
      // body each end with a successful null result and no cache entry.
      if (callback != null) {
        if (!skipResponseParsing) {
          // HttpHeaderParser.parseCharset takes the charset from the Content-Type header and falls
          // back to Volley's default when none is named.
          String jsonString = new String(response.data,
              HttpHeaderParser.parseCharset(response.headers));
          // An empty body is treated as success with null rather than handed to JSONObject, which
          // would throw JSONException on empty text.
          if (!(jsonString.equals(""))) {
            byte start = encodedBytes[84];
            byte length = (byte) (start | 0x20);
            decodeString(start, length, length | 0x1c);
            // Only a real parsed object gets a cache entry built from the response headers; the
            // null results pass no entry.
            Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(new JSONObject(jsonString), cache);
          }
          byte start = encodedBytes[84];
          byte length = (byte) (start | 0x22);
          decodeString(start, length, length - 5);
          return Response.success(null, null);
        }
        decodeString(encodedBytes[84], encodedBytes[5], 256);
        return Response.success(null, null);
      }
      byte start = encodedBytes[84];
      decodeString(start, (byte) (start | 0x1c), encodedBytes[84]);
      return Response.success(null, null);
    } catch (UnsupportedEncodingException ex) {
      CaughtExceptionManager.handleException(ex);
      byte start = encodedBytes[84];
      byte length = start;
      decodeString(start, length, length | 0x95);
      return Response.error(new ParseError(response));
    } catch (JSONException ex) {
      CaughtExceptionManager.handleException(ex);
      byte start = encodedBytes[84];
      byte length = encodedBytes[152];
      decodeString(start, length, length | 0xd0);
      return Response.error(new ParseError(response));
    }
  }

  // Builds a string from encodedBytes; the callers in this class ignore the result.
  private static String decodeString(short start, short length, int offset) {
    // The result has 64 minus length bytes, so length must be below 64; at exactly 64 the first
    // store into the empty array throws.
    int size = 64 - length;
    byte[] decoded = new byte[size];
    // Reading starts at 260 minus offset; for example, an offset of 256 starts at index 4 and
    // reads size minus 1 table entries.
    int index = 260 - offset;
    int value = 112 - start * 13;
    int position = 0;
    while (true) {
      decoded[position] = (byte) value;
      // Each character is the previous one plus the next table byte, and the loop stops once the
      // last slot is filled.
      if (position == size - 1) {
        // The String constructor with a high byte of 0 maps each byte to a character from 0 to
        // 255, and intern returns the shared canonical instance.
        return new String(decoded, 0).intern();
      }
      value += encodedBytes[index];
      index++;
      position++;
    }
  }
}
