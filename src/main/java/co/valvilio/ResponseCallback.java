package co.valvilio;

import org.json.JSONObject;

/**
 * Gets the server's answer to a request that waits for one.
 */
interface ResponseCallback {

    void onFinished(JSONObject response);

    void onError(Throwable error);
}
