package com.peldara.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

/**
 * LocalNotificationsHelper provides helper methods to LocalNotificationsController.
 * 
 */
public class LocalNotificationsHelper {
	
	public static final String NotificationsIDCounterKey 	= "NotificationsIDCounter";
	/**
	 * These suffixes are appended to the package name: "com.example.app" gives
	 * "com.example.app.ID" and "com.example.app.Message".
	 */
	public static final String ScheduledNotificationIdKey 	= ".ID";
	public static final String ScheduledNotificationExtrasKey = ".Message";
	/**
	 * The ID list under this key is a comma-terminated string, e.g. "3,5,".
	 */
	public static final String NotificationPrefsKey = "ScheduleNotificationId";
	public static final String SharedPrefsKey = "LocalNotifications";
	public static final String DefaultSmallIconKey = ".DefaultSmallIcon";	
	public static final String DefaultLargeIconKey = ".DefaultLargeIcon";	
	
	/**
	 * Returns available notification ID.
	 * @param context The context to use.
	 * @return ID of the notification.
	 */
	public static int GetNoficiationID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SharedPrefsKey, Context.MODE_PRIVATE);
		// The counter starts at 1, since a missing value reads as 0. Each call persists the
		// increment, so two calls return 1, then 2.
		int notificationID = settings.getInt(NotificationsIDCounterKey, 0) + 1;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NotificationsIDCounterKey, notificationID);
		editor.commit();
		return notificationID;
	}
	
	/**
	 * Save ID of a scheduled notification.
	 * @param context The context to use.
	 * @param id ID of the scheduled notification.
	 */
	public static void SaveNotificationId(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences(SharedPrefsKey, Context.MODE_PRIVATE);
		ArrayList<Integer> ids = StringToList(settings.getString(NotificationPrefsKey, ""));
		// Duplicates are skipped, so each ID appears at most once.
		if (!ids.contains(id)) {
			ids.add(id);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(NotificationPrefsKey, ListToString(ids));
			editor.commit();		
		}
	}
	
	/**
	 * Returns ID of small icon in resources.
	 * @param context The context to use.
	 * @param smallIconName Name of the small icon in resources.
	 * @return ID of the small icon in resources.
	 */
	public static int GetSmallIconID(Context context, String smallIconName) {
		Resources r = context.getResources();		
		int id = 0;
		if (smallIconName != null) {
			id = GetIconID(context, smallIconName);
		} 
		
		// Fallback order is the given name, then the stored default, then drawable "app_icon".
		// getIdentifier returns 0 when nothing matches, and 0 is returned if all three fail.
		if (id <= 0) {
			id = GetIconID(context, GetDefaultSmallIconName(context));
		}
		
		if (id <= 0) {
			id = r.getIdentifier("app_icon", "drawable", context.getPackageName());
		}
		
		return id;
	}
	
	/**
	 * Returns Bitmap of large icon in resources.
	 * @param context The context to use.
	 * @param largeIconName Name of the large icon in resources.
	 * @return Bitmap of the large icon in resources.
	 */
	public static Bitmap GetLargeIcon(Context context, String largeIconName) {
		Resources r = context.getResources();
		int id = 0;
		if (largeIconName != null) {
			id = GetIconID(context, largeIconName);
		}
		
		if (id <= 0) {
			id = GetIconID(context, GetDefaultLargeIconName(context));
		}
		
		if (id <= 0) {
			id = r.getIdentifier("app_icon", "drawable", context.getPackageName());
		}
		// decodeResource may return null, for instance when no icon was found. The notification
		// then gets no large icon.
		return BitmapFactory.decodeResource(context.getResources(), id);		
	}
	
	/**
	 * Returns Uri of sound.
	 * @param context The context to use.
	 * @param soundName Name of the sound in resources.
	 * @return Uri of the sound.
	 */
	public static Uri GetSound(Context context, String soundName){
		Uri soundUri = null;
		if (soundName == null) {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			Resources r = context.getResources();
			// Resource names are lowercase, so the name is lowercased. An unknown name yields id 0
			// and a URI ending in "/0".
			int id = r.getIdentifier(soundName.toLowerCase(), "raw", context.getApplicationInfo().packageName);												
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
		}
		return soundUri;
	}
	
	/**
	 * Helper method to convert integer list to string representation.
	 * @param list Integer list.
	 * @return String representations of the integer list.
	 */
	static String ListToString(ArrayList<Integer> list) {
		String result = "";
		for (Integer id : list) {
			// Every ID is followed by a comma: [3, 5] gives "3,5,", and an empty list gives "".
			result = result + id + ",";
		}
		return result;
	}
	
	/**
	 * Helper method to convert string representations of an integer list to integer list.
	 * @param ids String representations of an integer list.
	 * @return Integer list.
	 */
	static ArrayList<Integer> StringToList(String ids) {
		// split drops trailing empty strings, so "3,5," gives ["3", "5"]. Entries that fail to
		// parse, including the one from an empty input, are dropped silently.
		String[] arrayIds = ids.split("\\,");
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for (String id : arrayIds) {
			try {
				arrayList.add(Integer.parseInt(id));
			} catch (NumberFormatException nfe){}
		};
		return arrayList;
	}
	
	static void SetDefaultIcons(Context context, String smallIconName, String largeIconName)
	{
		SharedPreferences settings = context.getSharedPreferences(SharedPrefsKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// A null or empty name removes the stored default, so lookups fall through to "app_icon".
		if (smallIconName != null && !smallIconName.isEmpty()) {
			editor.putString(DefaultSmallIconKey, smallIconName);
		} else {
			editor.remove(DefaultSmallIconKey);
		}
		if (largeIconName != null && !largeIconName.isEmpty()) {
			editor.putString(DefaultLargeIconKey, largeIconName);
		} else {
			editor.remove(DefaultLargeIconKey);
		}
		editor.commit();
	}
	
	
	/**
	 * Returns ID of the icon in resources.
	 * @param context The context to use.
	 * @param iconName Name of the icon in resources.
	 * @return ID of the icon in resources.
	 */
	private static int GetIconID(Context context, String iconName) {
		Resources r = context.getResources();
		// Lowercased to match Android resource naming.
		return r.getIdentifier(iconName.toLowerCase(), "drawable", context.getPackageName());
	}
	
	private static String GetDefaultSmallIconName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SharedPrefsKey, Context.MODE_PRIVATE);
		return settings.getString(DefaultSmallIconKey, "");		
	}
	
	private static String GetDefaultLargeIconName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SharedPrefsKey, Context.MODE_PRIVATE);
		return settings.getString(DefaultLargeIconKey, "");		
	}
	
	
}
