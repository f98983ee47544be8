/*
 * Handles the alarm broadcast set when a notification is scheduled: it unpacks the saved texts, ID
 * and custom info and shows the notification at once through SetNotification, which also drops
 * that ID from the saved list.
 */
package com.peldara.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * ScheduledNotificationAlarm provide a custom BroadcastReceiver for scheduling notifications.
 * 
 */
public class ScheduledNotificationAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		// These package-prefixed keys must match the ones used when the alarm intent was built, or
		// the lookups find nothing.
		String extrasKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationExtrasKey;
		String notificationIdKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationIdKey;
		
		Bundle extrasB = intent.getExtras();
		String[] extrasS = extrasB.getStringArray(extrasKey);
		// Yields 0 when the ID extra is absent.
		Integer notificationID = extrasB.getInt(notificationIdKey);
						
		// Array order is title, message, small icon, large icon, sound.
		if (extrasS != null) {
		
			LocalNotificationsController.SetNotification(context, 
														notificationID, 
														extrasS[0], 
														extrasS[1], 
														extrasS[2], 
														extrasS[3], 
														extrasS[4],
														extrasB.getString(LocalNotificationsController.TokenKey),
														extrasB.getString(LocalNotificationsController.PlanedKey),
														extrasB.getString(LocalNotificationsController.FireTimeKey));									
		}
	} 
}
