/*
 * Callbacks receiving one parsed content entry, or an error message, from a query.
 */
package net.belnetec.androidsdk.rcontent;

public interface ContentInfoQueryListener {
    void querySucceeded(ContentImpl contentInfo);
    void queryFailed(String error);
}
