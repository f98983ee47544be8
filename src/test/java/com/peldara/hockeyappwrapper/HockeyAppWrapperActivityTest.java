/*
 * Checks, under Robolectric, that launching the wrapper activity hands one id to crash and update
 * registration and starts usage tracking, that pausing it stops tracking, and that each wrapper
 * call made while no id is set only logs a warning. The recorded lists on CrashManager,
 * UpdateManager and Tracking are static, so they are emptied before each test.
 */
package com.peldara.hockeyappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppWrapperActivityTest {
    /**
     * The id every registration is expected to carry; the first test fails if the activity's
     * launch registers any other value.
     */
    private static final String MANIFEST_ID = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";

    @Before
    public void clearStandIn() {
        // Static lists keep their entries from one test to the next, so without clearing them the
        // emptiness checks in the second test could see the first test's registrations.
        CrashManager.registered.clear();
        UpdateManager.registered.clear();
        Tracking.started.clear();
        Tracking.stopped.clear();
    }

    @Test
    public void launchReadsIdFromManifestAndRunsChecksAndTracking() {
        ActivityController<HockeyAppWrapperActivity> controller =
                Robolectric.buildActivity(HockeyAppWrapperActivity.class).setup();
        Activity activity = controller.get();
        assertEquals(Arrays.asList(MANIFEST_ID), UpdateManager.registered);
        assertEquals(Arrays.asList(MANIFEST_ID), CrashManager.registered);
        assertEquals(Arrays.asList(activity), Tracking.started);

        controller.pause();
        assertEquals(Arrays.asList(activity), Tracking.stopped);
    }

    @Test
    public void everyCallOnlyWarnsWhileNoIdIsSet() {
        // A plain Activity is used so that no launch of the wrapper activity registers anything
        // before the calls below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HockeyAppWrapper.init(null);
        // Logs written during init are dropped so the count below covers only the four calls: one
        // warning each gives exactly 4.
        ShadowLog.clear();
        HockeyAppWrapper.checkForCrashes(activity);
        HockeyAppWrapper.checkForUpdates(activity);
        HockeyAppWrapper.startUsage(activity);
        HockeyAppWrapper.stopUsage(activity);

        assertTrue(CrashManager.registered.isEmpty());
        assertTrue(UpdateManager.registered.isEmpty());
        assertTrue(Tracking.started.isEmpty() && Tracking.stopped.isEmpty());
        long warnings = ShadowLog.getLogsForTag("HockeyAppWrapper").stream()
                .filter(l -> l.type == Log.WARN && l.msg.equals("HockeyAppID not set!")).count();
        assertEquals(4, warnings);
    }
}
