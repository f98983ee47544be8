package com.peldara.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * LocalNotificationsController provides methods to schedule notification.
 * 
 */
public class LocalNotificationsController {
	
	/**
	 * Sets the default small and large icons for the notification.
	 * @param context Application context.
	 * @param smallIconName Name of the small icon.
	 * @param largeIconName Name of the large icon.
	 */
	public static void SetDefaultIcons(Context context, String smallIconName, String largeIconName){
		LocalNotificationsHelper.SetDefaultIcons(context, smallIconName, largeIconName);		
	}
	
	/**
	 * Immediately shows the Notification to the user.
	 * @param context The context to use.
	 * @param title Title message.
	 * @param message Notification message.
	 * @param smallIconName Name of the small icon in resources. If null default small icon will be used.
	 * @param largeIconName Name of the large icon in resources. If null default large icon will be used.
	 * @param soundName Name of the sound in resources. If null default notification sound will be used.
	 * @param token Notification token.
	 * @param planedTime Planed time of the notification.
	 * @param fireTime Fire time of the notification.
	 */
	public static void SetNotification(Context context, 					 
								String title, 
								String message, 
								String smallIconName, 
								String largeIconName, 
								String soundName,
								String token,
								String planedTime,
								String fireTime)
	{
		// Takes a fresh ID from the persisted counter, so successive immediate notifications get
		// distinct IDs and do not replace each other.
		SetNotification(context, LocalNotificationsHelper.GetNoficiationID(context), title, message, smallIconName, largeIconName, soundName, token, planedTime, fireTime);
	}
	
	/**
	 * Schedules the notification.
	 * @param context The context to use.
	 * @param title Title message.
	 * @param message Notification message.
	 * @param smallIconName Name of the small icon in resources. If null default small icon will be used.
	 * @param largeIconName Name of the large icon in resources. If null default large icon will be used.
	 * @param soundName Name of the sound in resources. If null default notification sound will be used.
	 * @param minutes Delay in minutes before the notification is shown.
	 * @param token Notification token.
	 * @param planedTime Planed time of the notification.
	 * @param fireTime Fire time of the notification.
	 */
	public static void SetScheduledNotification(Context context, 					 
								String title, 
								String message, 
								String smallIconName, 
								String largeIconName, 
								String soundName,
								double minutes,
								String token,
								String planedTime,
								String fireTime) 
	{	
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Rounds half up to whole minutes: 2.5 gives 3, 2.4 gives 2, -0.5 gives 0. A result of
		// zero or less sets a trigger time at or before now.
		int minutesToAdd = (int)Math.floor(minutes + 0.5);
		calendar.add(Calendar.MINUTE, minutesToAdd);
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(
	            Activity.ALARM_SERVICE);		
		// Both keys are prefixed with the package name. ScheduledNotificationAlarm builds the same
		// keys, so the two must change together.
		String extrasKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationExtrasKey;
		String notificationIdKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationIdKey;
		// This ID is the PendingIntent request code and later the shown notification ID. Alarms
		// with equal codes would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
		// the earlier extras.
		int ScheduledNotificationId = LocalNotificationsHelper.GetNoficiationID(context);
		Intent intend = new Intent(context, com.peldara.localnotifications.ScheduledNotificationAlarm.class)
			.putExtra(extrasKey, new String[]{title, message, smallIconName, largeIconName, soundName})
			.putExtra(notificationIdKey, ScheduledNotificationId)
			.putExtra(TokenKey, token)
			.putExtra(PlanedKey, planedTime)
			.putExtra(FireTimeKey, fireTime);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ScheduledNotificationId, intend, PendingIntent.FLAG_UPDATE_CURRENT);
		// Recorded so CancelScheduledNotifications can find the alarm. SetNotification removes it
		// again once it is shown.
		LocalNotificationsHelper.SaveNotificationId(context, ScheduledNotificationId);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Cancels all previously scheduled notifications.
	 * @param context The context to use.
	 */
	public static void CancelScheduledNotifications(Context context) {
		ArrayList<Integer> ids = GetNotificationIds(context);
		for (Integer id : ids) {
			CancelScheduledNotification(context, id);
		}
		// This clears the whole preferences file, including the ID counter and the default icon
		// names, so IDs restart at 1 afterwards.
		RemoveAllNotificationIds(context);
	}
	
	/**
	 * Cancels specific previously scheduled notifications.
	 * @param context The context to use.
	 * @param notificationID ID of the notification to be canceled.
	 */
	public static void CancelScheduledNotification(Context context, Integer notificationID) {
	
		Intent intend = new Intent(context, com.peldara.localnotifications.ScheduledNotificationAlarm.class);
		// Matching ignores extras and compares request code and target component, so a bare intent
		// with the same ID finds the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intend, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(
	            Activity.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);		
	}
	
	/**
	 * Removed previously shown notifications from the notification bar.
	 * @param context The context to use.
	 */
	public static void DismissNotifications(Context context) 
	{
	     String ns = Context.NOTIFICATION_SERVICE;
	     NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
	     // Removes every notification this app has posted, not just those created here.
	     nMgr.cancelAll();
	}
	
	public static final String TokenKey =  "token";
	public static final String PlanedKey = "planedTime";
	public static final String FireTimeKey =  "fireTime";
	
	/**
	 * Returns the custom data of recently clicked notification.
	 * @param context The context to use.
	 * @return String array that contain the custom information
	 */
	public static String[] GetStartNotificationCustomInfo(Context context) {
		// The context must be an Activity, or the cast throws. A null context passes the cast and
		// is handled below.
		Activity activity = (Activity)context;
		String[] info = new String[3];
		if (activity != null) {
			Intent intend = activity.getIntent();
			if (intend != null) {
				info[0] = intend.getStringExtra(TokenKey);
				info[1] = intend.getStringExtra(PlanedKey);
				info[2] = intend.getStringExtra(FireTimeKey);				
			} else {
				Log.w("LocalNotifications", "intend is null");
			}
		} else {
			Log.w("LocalNotifications", "activity is null");
		}
		// Missing values come back as empty strings. Callers always get three non-null entries in
		// the order token, planed time, fire time.
		if (info[0] == null) {
			Log.w("LocalNotifications", "'" + TokenKey + "' is null");
			info[0] = "";
		}
		if (info[1] == null) {
			Log.w("LocalNotifications", "'" + PlanedKey + "' is null");				
			info[1] = "";
		}
		if (info[2] == null) {
			Log.w("LocalNotifications", "'" + FireTimeKey + "' is null");
			info[2] = "";
		}
		return info;
	}
	
	/**
	 * Immediately shows the Notification to the user.
	 * @param context The context to use.
	 * @param notificationID The ID of th notification.
	 * @param title Title message.
	 * @param message Notification message.
	 * @param smallIconName Name of the small icon in resources. If null default small icon will be used.
	 * @param largeIconName Name of the large icon in resources. If null default large icon will be used.
	 * @param soundName Name of the sound in resources. If null default notification sound will be used.
	 * @param token Notification token.
	 * @param planedTime Planed time of the notification.
	 * @param fireTime Fire time of the notification.
	 */
	static void SetNotification(Context context, 
								int notificationID, 
								String title, 
								String message, 
								String smallIconName, 
								String largeIconName, 
								String soundName,
								String token,
								String planedTime,
								String fireTime)
	{
		PackageManager pm = context.getPackageManager();		
		
		// Requires a launch activity for the package, because the launch intent is null without
		// one.
		Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName())
			.putExtra(TokenKey, token)
			.putExtra(PlanedKey, planedTime)
			.putExtra(FireTimeKey, fireTime);
		// With these flags, an existing instance of the launch activity is brought forward and
		// receives the intent through onNewIntent instead of a new instance being created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The per-notification request code keeps each notification's extras separate under
		// FLAG_UPDATE_CURRENT.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		NotificationManager notificationManager = 
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(context)
		    .setSmallIcon(LocalNotificationsHelper.GetSmallIconID(context, smallIconName))
		    .setLargeIcon(LocalNotificationsHelper.GetLargeIcon(context, largeIconName))
		    .setSound(LocalNotificationsHelper.GetSound(context, soundName))
		    .setContentTitle(title)
		    .setContentText(message)
		    .setContentIntent(pendingIntent)
		    .setAutoCancel(true)
		    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		    .build();
		
		notificationManager.notify(notificationID, notification);
		
		// A shown notification no longer needs cancelling. This is a no-op for immediate
		// notifications, whose IDs were never saved.
		RemoveNotificationId(context, notificationID);
	}
	
	/**
	 * Rewrites the stored list without the ID. Preferences are left untouched when the ID is
	 * absent.
	 */
	private static void RemoveNotificationId(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences(LocalNotificationsHelper.SharedPrefsKey, Context.MODE_PRIVATE);
		ArrayList<Integer> ids = LocalNotificationsHelper.StringToList(settings.getString(LocalNotificationsHelper.NotificationPrefsKey, ""));
		if (ids.contains(id)) {
			ids.remove((Integer)id);
			settings.edit();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LocalNotificationsHelper.NotificationPrefsKey, LocalNotificationsHelper.ListToString(ids));
			editor.commit();		
		}
	}
	
	private static void RemoveAllNotificationIds(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LocalNotificationsHelper.SharedPrefsKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Returns an empty list when nothing is stored.
	 */
	private static ArrayList<Integer> GetNotificationIds(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LocalNotificationsHelper.SharedPrefsKey, Context.MODE_PRIVATE);
		return LocalNotificationsHelper.StringToList(settings.getString(LocalNotificationsHelper.NotificationPrefsKey, ""));
	}
}
