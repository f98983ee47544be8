package com.peldara.hockeyappwrapper;

import android.app.Activity;
import android.util.Log;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

/**
 * HockeyAppWrapper provides methods to manage HockeyApp session.
 * 
 */
public class HockeyAppWrapper {

	/** Tag for the Log message. */
	private static final String TAG = "HockeyAppWrapper";
	
	/** HockeyApp ID. */
	private static String mHockeyAppId;
	
	/**
	 * Initialized the wrapper with specified HockeyApp ID. 
	 * @param hockeyAppId HockeyApp ID.
	 */
	public static void init(String hockeyAppId) {		
		// Stored statically and shared by every method below. Until a non-null ID is set here,
		// each of them only logs a warning.
		mHockeyAppId = hockeyAppId;
	}
	
	/**
	 * Check for crashes from previous session.
	 * @param context The context to use.
	 */
	public static void checkForCrashes(Activity context) {
    	if (mHockeyAppId == null) {
    		Log.w(TAG, "HockeyAppID not set!");
    	} else {
    		Log.d(TAG, "Checking for crashes...");
    		CrashManager.register(context, mHockeyAppId);
    	}
    }
	
	/**
	 * Check the website for updates.
	 * @param context The context to use.
	 */
	public static void checkForUpdates(Activity context) {
		if (mHockeyAppId == null) {
    		Log.w(TAG, "HockeyAppID not set!");
    	} else {
			Log.d(TAG, "Checking for updates...");
			UpdateManager.register(context, mHockeyAppId);
    	}
    }

	/**
	 * start usage tracking for the current activity
	 * @param context Context to use.
	 */
	public static void startUsage(Activity context) {
		// Tracking calls take no ID argument, yet they still run only after init has set one.
		if (mHockeyAppId == null) {
    		Log.w(TAG, "HockeyAppID not set!");
    	} else {
    		Tracking.startUsage(context);
    	}
	}

	/**
	 * stop usage tracking for the current activity
	 * @param context Context to use.
	 */
	public static void stopUsage(Activity context) {
		if (mHockeyAppId == null) {
    		Log.w(TAG, "HockeyAppID not set!");
    	} else {
    		Tracking.stopUsage(context);		
    	}
	}
}
