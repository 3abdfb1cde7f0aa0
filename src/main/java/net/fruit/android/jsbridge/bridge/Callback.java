/*
 * Whatever object is passed to onCallback becomes the answer message's __params.
 */
package net.fruit.android.jsbridge.bridge;

/** Sends an answer back to the page's call. */
public interface Callback {

    void onCallback(Object data);
}
