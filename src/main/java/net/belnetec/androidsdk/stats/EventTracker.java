package net.belnetec.androidsdk.stats;

import org.json.JSONObject;

/**
 * Analytics entry point. Each session and timed-event method has a variant that attaches a props
 * object.
 */
public interface EventTracker {
    public void flush();

    public void sessionStart();
    public void sessionStart(JSONObject props);

    public void sessionEnd();
    public void sessionEnd(JSONObject props);

    public void sessionPause();
    public void sessionPause(JSONObject props);

    public void sessionResume();
    public void sessionResume(JSONObject props);

    /**
     * Set timed event.
     * @param eventName event name.
     **/
    public void timedEventStart(String eventName);
    public void timedEventStart(String eventName, JSONObject props);

    /**
     * Ends the timed event started under the same name by timedEventStart.
     */
    public void timedEventEnd(String eventName);
    public void timedEventEnd(String eventName, JSONObject props);

    /**
     * Set custom event without duration.
     * @param eventName event name.
     **/
    public void customEvent(String eventName);

    /**
     * Set custom event without duration.
     * @param eventName event name.
     * @param props event properties (can be NULL).
     **/
    public void customEvent(String eventName, JSONObject props);

    /**
     * Mark that user bought item.
     * @param itemId item id.
     * @param currency purchase currency.
     * @param quantity purchase quantity.
     * @param method purchase method.
     * @param props item properties (can be NULL).
     **/
    public void itemPurchased(String itemId, String currency, float quantity, String method, JSONObject props);

    public void itemPurchased(String itemId, String currency, float quantity, String method);
}
