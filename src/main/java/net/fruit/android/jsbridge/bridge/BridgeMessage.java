/*
 * Holds the fields of one message to the page, which fastjson turns into JSON.
 */
package net.fruit.android.jsbridge.bridge;

/** A message to the page: an answer ("callback", with the call's id) or an "event" with its id. */
public class BridgeMessage {

    public String __msg_type;
    public String __callback_id;
    public String __event_id;
    public Object __params;
}
