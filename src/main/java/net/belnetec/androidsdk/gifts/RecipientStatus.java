/*
 * Read-only eligibility of one user for a gift bundle, with cooldown details.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

public interface RecipientStatus {
    String getUserId();

    boolean isAvailable();

    int getCooldown();

    Date getCooldownEndingDate();
}
