package net.belnetec.androidsdk.gifts;

import java.util.Collection;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

/*
 * Gifts query result interface. Intended to deliver received gifts to the API user.
 */
public interface GiftsQueryListener extends AsyncTaskWithResultListener<Collection<Gift>> {
}
