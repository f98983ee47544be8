/*
 * Turns an incoming push message into a status-bar notification. onMessage reads the text, title,
 * icons and sound from the message extras, falls back to the defaults PushAgentImpl.init stored in
 * PushDefaults, and then to the app icon. It builds a launch intent that carries the whole payload
 * as JSON and posts the notification. The registration and error callbacks only log. Every
 * notification is posted under one fixed id, so a new message replaces the one already shown.
 */
package net.belnetec.androidsdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends GcmBaseIntentService {
	/**
	 * Fixed id for notify, so at most one notification from this service is visible at a time.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	private static final String SMALL_ICON_NAME = "small_icon";
	private static final String LARGE_ICON_NAME = "large_icon";
	
	private static final String ALERT_KEY   = "alert";
	private static final String BODY_KEY   = "body";
	private static final String MESSAGE_KEY = "message";
	private static final String TITLE_KEY   = "title";
	private static final String SOUND_KEY   = "sound";
	private static final String ICON_KEY    = "icon";
	
	@Override
	protected void onMessage(Context context, Intent intent) {		
		Bundle extras = intent.getExtras();

		// Text comes from message, then alert, then body. A key that is present but holds null
		// still leaves msg null, so the next key is tried; with none of the three, the
		// notification has no text.
		String msg = null;
		if(extras.containsKey(MESSAGE_KEY))
			msg = extras.getString(MESSAGE_KEY);

        if(msg == null)
        {
            if(extras.containsKey(ALERT_KEY))
                msg = extras.getString(ALERT_KEY);

        }

        if(msg == null)
        {
            if(extras.containsKey(BODY_KEY))
                msg = extras.getString(BODY_KEY);

        }

		PushDefaults pushDefaults = new PushDefaults(context);
		
		// A key that is present wins even when its value is null, and the default is then not
		// used.
		String title = extras.containsKey(TITLE_KEY) ? extras.getString(TITLE_KEY) : pushDefaults.getTitle();
		String large_icon = extras.containsKey(LARGE_ICON_NAME) ? extras.getString(LARGE_ICON_NAME) : pushDefaults.getLargeIcon();
		String sound = extras.containsKey(SOUND_KEY) ? extras.getString(SOUND_KEY) : pushDefaults.getSound();
		
		int icon_id;
		String icon_name = null;
		// Icon priority is a small_icon drawable name, then an icon value that may be a numeric
		// id, then the init default, then the app icon.
		if(extras.containsKey(SMALL_ICON_NAME))
		{ // small_icon param present (as String resource name)
			icon_name = extras.getString(SMALL_ICON_NAME);
			icon_id = GetIconID(context, icon_name);
		}
        else if(extras.containsKey(ICON_KEY))
        {
            icon_id = parseIconId(extras, context);
        }
		else
		{ // Small icon not specified
			if(pushDefaults.getSmallIcon() != null)
			{ // Small icon name found at push init step
				icon_name = pushDefaults.getSmallIcon();
				icon_id = GetIconID(context, icon_name);
			}
			else
			{ // Use app icon
				icon_id = context.getApplicationInfo().icon;
			}
		}
		// GetIconID returns 0 for an unknown name, so any name that resolves to nothing ends up as
		// the app icon.
		if(icon_id == 0)
		{ // Named icon not found
			icon_id = context.getApplicationInfo().icon;
		}
		
		if(sound != null)
		{ // Sound name, remove extension
			// Resource lookups use names without a file extension, so the extension is stripped
			// before sendNotification looks the sound up as a raw resource.
			sound = SdkUtils.removeExt(sound);
		}
		
		Log.fv("Push message received.\n message:%s\n title:%s\n small_icon:%s(%d)\n large_icon:%s\n sound: %s",
				msg,
				title,
				icon_name,
				icon_id,
				large_icon,
				sound);

		// The content intent is built from the raw extras, not from the resolved values above.
		PendingIntent contentIntent = createContentIntent(extras, context);
		sendNotification(title, msg, icon_id, large_icon, sound, contentIntent, context);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("Error: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("OnRegistered: " + registrationId);		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("OnUnregistered: " + registrationId);
	}

    /**
     * Accepts a hex id with a 0x prefix, a decimal id, or a drawable name. For example "0x1A"
     * gives 26 and "42" gives 42. "ic_push" fails to parse, logs a warning, and is then looked up
     * as a drawable in the app package. Anything not found gives the app icon.
     */
    private int parseIconId(Bundle extras, Context context)
    {
        if(extras.containsKey(ICON_KEY))
        {
            String iconStr = extras.getString(ICON_KEY);

            try
            {
                iconStr = iconStr.toLowerCase();
                if(iconStr.startsWith("0x"))
                {
                    iconStr = iconStr.substring(2);
                    return Integer.parseInt(iconStr, 16);
                }
                else
                {
                    return Integer.parseInt(iconStr);
                }
            }
            catch(NumberFormatException ex)
            {
                Log.w("Can't parse icon id from \"" + iconStr + "\"");
            }

            int resId = context.getResources().getIdentifier(iconStr, "drawable", context.getApplicationInfo().packageName);
            if(resId != 0)
                return resId;

            Log.e("Icon " + iconStr + " not found!");
        }

        return context.getApplicationInfo().icon;
    }

    /**
     * Copies every extra into a JSON object and puts it on the app's launch intent under
     * PUSH_NOTIFICATION_KEY, where PushAgentImpl.init reads it back as the push message. The JSON
     * hash is the request code. With flags 0, a PendingIntent with the same request code and an
     * equal intent would be reused along with its old extras, so each distinct payload gets its
     * own PendingIntent unless two hashes collide.
     */
    private PendingIntent createContentIntent(Bundle extras, Context context)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        JSONObject json = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                json.put(key, extras.get(key));
            }
        } catch (JSONException ex) {
            Log.e("Can't build json from bundle", ex);
        }

        String jsonStr = json.toString();
        launchIntent.putExtra(PushAgentImpl.PUSH_NOTIFICATION_KEY, json.toString());
        return PendingIntent.getActivity(context, jsonStr.hashCode(), launchIntent, 0);
    }
	
	private void sendNotification(String title, String msg, int smallIcon, String largeIconStr,
			String soundStr, PendingIntent contentIntent, Context context){

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Negative ids are skipped. onMessage falls back to the app icon, so a resolved id
		// normally reaches this call.
		if(smallIcon > -1)
		{
			builder.setSmallIcon(smallIcon);
		}

		// A null bitmap from GetLargeIcon leaves the notification without a large icon.
		builder.setLargeIcon(GetLargeIcon(context, largeIconStr));
		
		if(title != null)
			builder.setContentTitle(title);
		
		// Big text style lets a long message expand beyond the single-line content text.
		if(msg != null)
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

		builder.setContentIntent(contentIntent);
		// Auto-cancel removes the notification once the user taps it.
		builder.setAutoCancel(true);

		Uri soundUri;
		if(soundStr != null)
		{
			// The sound name is looked up as a raw resource in the app package and addressed by
			// its numeric id in an android.resource URI.
			int sound_id = context.getResources().getIdentifier(soundStr, "raw", context.getApplicationInfo().packageName);
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound_id);
		}
		else
		{
			// Without a sound name, the system's default notification sound is used.
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

        Log.d("Alarm sound URI:" + soundUri);

		builder.setSound(soundUri);
		
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notificaiton = builder.build();
		
		mNotificationManager.notify(NOTIFICATION_ID, notificaiton);
	}	
	
	/**
	 * A null name falls back to a drawable called app_icon. Only an id above 0 is decoded, so an
	 * unknown name returns null.
	 */
	public Bitmap GetLargeIcon(Context context, String iconStr)
	{
		int resourceId = GetIconID(context, iconStr == null ? "app_icon" : iconStr);

		Bitmap curImage = null;
		if(resourceId > 0)
			curImage = BitmapFactory.decodeResource(context.getResources(), resourceId);
		
		return curImage;
	}
	
	/**
	 * Lowercases the name and looks for a drawable first under the context package name, then
	 * under the application package name. Returns 0 and logs a warning when neither has it.
	 */
	private int GetIconID(Context context, String _iconStr) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(_iconStr.toLowerCase(), "drawable", context.getPackageName());
		if(resourceId == 0)
		{// second try to get icon otherwise				
			resourceId = resources.getIdentifier(_iconStr.toLowerCase(), "drawable", context.getApplicationInfo().packageName);
		}
		
		if(resourceId == 0)
		{ // Resource still not found
			Log.fw("Small icon for remote push notifications '%s' not found.", _iconStr);
		}
		
		return resourceId;
	}
}
