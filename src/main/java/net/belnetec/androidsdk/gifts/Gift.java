/*
 * Read-only view of a received gift: identity, bundle, send time, payload and optional sender.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.users.User;

public interface Gift {

    String getId();

    String getBundleId();

    Date getSendingTime();

    String getPayload();

    User getSender();

    boolean checkSender();
}
