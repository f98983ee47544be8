/*
 * Receives the outcome of one ping: a parsed reply or a message.
 */
package net.belnetec.androidsdk.reachability;

public interface PingListener {
    void onPingSucceeded(PingResponse response);
    void onPingFailed(String msg);
}
