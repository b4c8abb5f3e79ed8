/*
 * Exposes a JsonObjectRequest through the IRequest interface by forwarding each call to the
 * wrapped Volley request. The constructor rejects a null or empty URL up front. Getters that can
 * throw AuthFailureError report it and return null, and the setters return the adapter so calls
 * can be chained.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Map;

class RequestAdapter<T> implements IRequest<T, Request<T>> {
  private final JsonObjectRequest request;
  private static final byte[] encodedBytes = {
      103, 71, 82, -52, -32, 3, 73, -70, -1, -16, 68, -80, 81, -69, -6, 66, -81,
      -10, 6, -3, 0, 3, 41, -70, -1, -16, -3, -4, -8, 81, -69, -6, 66, -72, -11, -6, -7, -8
  };

  /**
   * A null request fails with a NullPointerException at the first getUrl call; the exception
   * messages come from decodeString.
   */
  RequestAdapter(JsonObjectRequest request) throws NullPointerException {
    this.request = request;
    if (request.getUrl() == null) {
      byte b = (byte)encodedBytes[20];
      throw new NullPointerException(decodeString((byte)-encodedBytes[8], b, (byte)b).intern());
    }
    if (request.getUrl().length() == 0) {
      byte b1 = (byte)encodedBytes[20];
      throw new IllegalArgumentException(decodeString(b1, (byte)b1, (byte)-encodedBytes[8]).intern());
    }
  }

  @Override
  public Request<T> getRequest() {
    // Unchecked cast: the wrapped request is a Request of JSONObject, so T must be JSONObject for
    // callers to read results safely.
    return (Request<T>) request;
  }

  @Override
  public byte[] getRequestBody() {
    // Stays null when getBody throws AuthFailureError, so callers must handle a missing body.
    byte[] body = null;
    try {
      body = request.getBody();
    } catch (final AuthFailureError error) {
      CaughtExceptionManager.handleException(error);
    }
    return body;
  }

  @Override
  public IRetryPolicy getRetryPolicy() {
    // Each call creates a new wrapper around the current policy, so two calls do not return the
    // same object.
    return new RetryPolicyWrapper<>(request.getRetryPolicy());
  }

  @Override
  public String getRequestBodyContentType() {
    return request.getBodyContentType();
  }

  @Override
  public Map<String, String> getRequestHeaders() {
    Map<String, String> headers = null;
    try {
      headers = request.getHeaders();
    } catch (final AuthFailureError error) {
      CaughtExceptionManager.handleException(error);
    }
    return headers;
  }

  @Override
  public boolean isRequestCanceled() {
    return request.isCanceled();
  }

  @Override
  public void cancelRequest() {
    request.cancel();
  }

  @Override
  public String getRequestCacheKey() {
    return request.getCacheKey();
  }

  @Override
  public int getRequestSequence() {
    return request.getSequence();
  }

  @Override
  public IRequest<?, ?> setRequestSequence(int sequence) {
    request.setSequence(sequence);
    return this;
  }

  @Override
  public int getRequestTrafficStatsTag() {
    return request.getTrafficStatsTag();
  }

  @Override
  public Object getRequestTag() {
    return request.getTag();
  }

  @Override
  public IRequest<?, ?> setRequestTag(final Object tag) {
    request.setTag(tag);
    return this;
  }

  @Override
  public IRequest<?, ?> setRequestRetryPolicy(final IRetryPolicy retryPolicy) {
    // Unwraps the IRetryPolicy to the Volley policy it holds; a null retryPolicy throws here.
    request.setRetryPolicy(retryPolicy.getPolicy());
    return this;
  }

  @Override
  public IRequest<?, ?> setRequestShouldCache(final boolean shouldCache) {
    request.setShouldCache(shouldCache);
    return this;
  }

  @Override
  public boolean shouldCache() {
    return request.shouldCache();
  }

  @Override
  public void setErrorCallback(final ICallback<Exception> callback) {
    if (request instanceof BaseVolleyRequest) {
      request.setErrorCallback(callback);
    }
  }

  @Override
  public int getTimeoutMs() {
    return request.getTimeoutMs();
  }

  // Builds a string from encodedBytes: the first argument sets its length,
  // the second its first character, the third where in encodedBytes to read from.
  private static String decodeString(int length, int start, byte offset) {
    // The result has 19 minus twice length bytes, for example 9 when length is 5; the first byte
    // is start times 3 plus 85.
    int size = 19 - length * 2;
    byte[] decoded = new byte[size];
    int value = start * 3 + 85;
    // Reading starts at offset times 16 plus 4, for example index 20 when offset is 1.
    int index = (offset << 4) + 4;
    int position = 0;
    decoded[position] = (byte) value;
    while (++position != size) {
      // Each following character is the previous one minus the next table byte minus 3.
      value = value - encodedBytes[index] - 3;
      index++;
      decoded[position] = (byte) value;
    }
    return new String(decoded, 0);
  }
}
