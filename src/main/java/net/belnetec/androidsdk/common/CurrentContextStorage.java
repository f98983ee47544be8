/*
 * Keeps the current activity and application context in static fields. setActivity also overwrites
 * the app context with that activity's application context, while setContext replaces it directly.
 */
package net.belnetec.androidsdk.common;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

public class CurrentContextStorage {
    private static Activity mActivity;
    private static Context mAppContext;

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setActivity(@Nullable Activity activity) {
        mActivity = activity;
        // A null activity clears only the activity; the previous app context is kept.
        if (mActivity != null) {
            mAppContext = mActivity.getApplicationContext();
        }
    }

    public static void setContext(@Nullable Context appContext) {
        mAppContext = appContext;
    }
}
