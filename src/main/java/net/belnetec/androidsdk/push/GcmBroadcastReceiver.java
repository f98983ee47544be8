/*
 * Receives push broadcasts, logs the action, hands the intent to GcmIntentService through
 * runIntentInService, and marks the broadcast result as OK with no data.
 */
package net.belnetec.androidsdk.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.belnetec.androidsdk.common.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
		Log.v("onReceive: " + intent.getAction());
        GcmIntentService.runIntentInService(context, intent, GcmIntentService.class.getName());
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}
