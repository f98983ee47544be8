/*
 * Callback type that receives the recipient statuses from a status query.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Collection;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface RecipientsStatusQueryListener extends AsyncTaskWithResultListener<Collection<RecipientStatus>> {
}
