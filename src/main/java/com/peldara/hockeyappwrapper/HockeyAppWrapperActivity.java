package com.peldara.hockeyappwrapper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * HockeyAppWrapperActivity retrieves the HockeyApp ID from manifest and uses the value to initialize the HockeyApp session.
 * You can create subclass from this activity.
 * 
 */
public class HockeyAppWrapperActivity extends UnityPlayerNativeActivity {
	
	/** Tag for the Log message. */
	private final String TAG = "HockeyAppWrapper";
	
	/** HockeyApp ID. */
	private String mHockeyAppId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init. If the meta-data or the key is missing, the ID stays null and the
		// wrapper calls below only log warnings.
		LoadHockeyAppId();
		HockeyAppWrapper.init(mHockeyAppId);
		HockeyAppWrapper.checkForUpdates(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		HockeyAppWrapper.checkForCrashes(this);
		HockeyAppWrapper.startUsage(this);
	}
	
	@Override
	protected void onPause() {
		// Stops tracking before super.onPause, mirroring onResume, where tracking starts after
		// super.onResume.
		HockeyAppWrapper.stopUsage(this);
		super.onPause();
	}

	/**
	 * Load the HockeyApp ID from manifest XML.
	 */
	private void LoadHockeyAppId() {
		Log.d(TAG, "Getting HockeyApp ID...");
		try {
			ApplicationInfo appInf = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data. The NullPointerException
			// caught below then leaves the ID unset.
			mHockeyAppId = appInf.metaData.getString("hockeyapp_id");
			Log.d(TAG, "HockeyApp ID: " + mHockeyAppId);			
		} catch (PackageManager.NameNotFoundException nmex) {
			Log.e(TAG, "Failed to load meta-data", nmex);
		} catch (NullPointerException exception) {
			Log.e(TAG, "Failed to load meta-data", exception);
		}
	}
}
