package com.selnofen.core.io;

/**
 * A JSON body to post to a URL, valid until its expiry time. Its creation time keys it in a
 * restricted folder.
 */
public class JsonRequestItem implements IRestrictedFolderItem {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String jsonData;
    private final long expiryTime;
    /**
     * Taken from the wall clock at construction, so two items built in the same millisecond share
     * a key.
     */
    private final long timestamp = System.currentTimeMillis();
    private int numberOfRetries;

    public JsonRequestItem(String url, String jsonData, long expiryTime) {
        this.url = url;
        this.jsonData = jsonData;
        this.expiryTime = expiryTime;
    }

    public String getUrl() {
        return url;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void increaseNumberOfRetries() {
        numberOfRetries++;
    }

    @Override
    public boolean isValid() {
        // expiryTime is an absolute wall-clock time in ms; at exactly expiryTime the item is
        // already invalid.
        return System.currentTimeMillis() < expiryTime;
    }

    @Override
    public long getItemTimestamp() {
        return timestamp;
    }
}
