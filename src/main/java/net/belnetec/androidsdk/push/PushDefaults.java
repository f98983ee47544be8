/*
 * Reads and writes push notification defaults (title, small and large icon, sound) as strings in
 * the app's shared preferences. Setters stage their changes in one lazily created editor, and only
 * commit() applies them.
 */
package net.belnetec.androidsdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import net.belnetec.androidsdk.common.ClientConfig;

/**
 * Push notification defaults kept in the shared preferences from ClientConfig. Each key is stored
 * with a prefix, e.g. "title" becomes "belnetec.net.push.title".
 */
public class PushDefaults {

	private static final String _prefix = "belnetec.net.push.";
	
	private static final String _titleKey = "title";
	private static final String _smallIconKey = "smallIcon";
	private static final String _largeIconKey = "largeIcon";
	private static final String _soundKey = "sound";
	
	private SharedPreferences _settings;
	/**
	 * Created on the first set and kept afterwards, so several setters batch into one apply. It
	 * stays null until then, which makes commit() do nothing.
	 */
	private SharedPreferences.Editor _editor;
	
	public PushDefaults(Context context) {
		_settings = ClientConfig.getSharedPrefs(context);
	}
	
	public String getTitle() { return get(_titleKey); }
	public String getSmallIcon() { return get(_smallIconKey); }
	public String getLargeIcon() { return get(_largeIconKey); }
	public String getSound() { return get(_soundKey); }
	
	public void setTitle(String value) { set(_titleKey, value); }
	public void setSmallIcon(String value) { set(_smallIconKey, value); }
	public void setLargeIcon(String value) { set(_largeIconKey, value); }
	public void setSound(String value) { set(_soundKey, value); }
	
	public void commit() {
		if (_editor != null)
			_editor.apply();
	}
	
	private String get(String key) {
		// Returns null when the key was never stored.
		return _settings.getString(_prefix + key, null);
	}
	
	private void set(String key, String value) {
		if (_editor == null)
			_editor = _settings.edit();
		_editor.putString(_prefix + key, value);
	}
}
