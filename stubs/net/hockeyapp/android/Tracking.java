package net.hockeyapp.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HockeyApp usage tracking service, which no registry here serves.
 * It only records the activities whose usage was started and stopped.
 */
public class Tracking {
    public static final List<Activity> started = new ArrayList<Activity>();
    public static final List<Activity> stopped = new ArrayList<Activity>();

    public static void startUsage(Activity activity) {
        started.add(activity);
    }

    public static void stopUsage(Activity activity) {
        stopped.add(activity);
    }
}
