/*
 * Starts an asynchronous ping whose outcome arrives through a PingListener.
 */
package net.belnetec.androidsdk.reachability;

public interface ReachabilityManager {
    void rslPing(PingListener listener);
}
