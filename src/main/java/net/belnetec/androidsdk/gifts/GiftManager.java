/*
 * Asynchronous gift operations for an account chosen by UUID: list received gifts, consume one,
 * send one with an optional payload, and ask which recipients can currently get a bundle. Results
 * arrive through the listeners.
 */
package net.belnetec.androidsdk.gifts;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface GiftManager {
    void queryGifts(UUID accountId, GiftsQueryListener queryListener);

    void consumeGift(String giftId, UUID accountId, AsyncTaskListener taskListener);

    void sendGift(String bundleId, String recipientId, UUID accountId, AsyncTaskListener taskListener);

    void sendGift(String bundleId, String recipientId, String payload, UUID accountId, AsyncTaskListener taskListener);

    void queryRecipientsStatus(String bundleId, String[] ids, UUID accountId, RecipientsStatusQueryListener queryListener);
}
