package net.hockeyapp.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HockeyApp update service, which no registry here serves.
 * It only records the app ids it was asked to check for updates.
 */
public class UpdateManager {
    public static final List<String> registered = new ArrayList<String>();

    public static void register(Activity activity, String appIdentifier) {
        registered.add(appIdentifier);
    }
}
