package net.fruit.android.jsbridge.bridge;

/** A native job that the page calls by name. */
public interface BridgeHandler {

    /** @param data the JSON object that the page sent; the callback answers it. */
    void handler(String data, Callback callback);
}
