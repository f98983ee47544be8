package net.hockeyapp.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HockeyApp crash reporting service, which no registry here serves.
 * It only records the app ids it was asked to register.
 */
public class CrashManager {
    public static final List<String> registered = new ArrayList<String>();

    public static void register(Activity activity, String appIdentifier) {
        registered.add(appIdentifier);
    }
}
