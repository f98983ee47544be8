/*
 * Checks the SDK state that SdkTestCase's launch leaves behind, the session events that the
 * lifecycle calls send to /statistics, and that profiler calls reach the profiler passed to init.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import net.belnetec.androidsdk.common.Profiler;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SdkMainTest extends SdkTestCase {
    @Test
    public void startAndLifecycleReportTheSession() throws Exception {
        assertTrue(SdkMain.inited());
        assertEquals(API_KEY, SdkMain.getApiToken());
        assertFalse(SdkMain.getDeviceInfo().getDeviceString().isEmpty());
        assertFalse(SdkMain.getVersionInfo().getVersion().isEmpty());

        SdkMain.getEventTracker().sessionStart();
        SdkMain.onPause(activity);
        SdkMain.onResume(activity);
        SdkMain.onDestroy(activity);
        // onDestroy drops the event tracker, so getEventTracker answers null afterwards.
        assertNull(SdkMain.getEventTracker());

        List<String> sent = new ArrayList<>();
        for (Backend.Call c : backend.received("POST", "/statistics")) {
            assertEquals(API_KEY, c.header("X-APP-TOKEN"));
            // The data field holds the events as JSON text and is parsed a second time. Events may
            // arrive over several posts, so all posts are gathered and only inclusion is checked,
            // not order or count.
            JSONArray events = new JSONArray(c.json().getString("data"));
            for (int i = 0; i < events.length(); i++) {
                sent.add(events.getJSONObject(i).getString("event"));
            }
        }
        assertTrue(sent.toString(), sent.containsAll(List.of("session_start", "session_pause", "session_resume", "session_end")));
    }

    @Test
    public void profilerGetsTheSamples() {
        List<String> samples = new ArrayList<>();
        // Calling init again here replaces the profiler; begin and end must reach it in call
        // order.
        SdkMain.init(API_KEY, backend.url(), new Profiler() {
            public void beginSample(String tag) { samples.add(tag); }
            public void endSample() { samples.add("end"); }
        });
        SdkMain.profilerBeginSample("load");
        SdkMain.profilerEndSample();
        assertEquals(List.of("load", "end"), samples);
    }
}
