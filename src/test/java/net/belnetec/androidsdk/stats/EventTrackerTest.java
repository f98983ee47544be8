/*
 * Checks that tracked events reach the backend's /statistics with their fields, and how they fare
 * across restart and kill. events() scans every POST to /statistics received so far and picks
 * events by name, so a test waits until the expected count has appeared across all batches. Tests
 * drive the tracker with sessionStart, events and flush, and use restart and kill to check what is
 * kept from one process lifetime to the next.
 */
package net.belnetec.androidsdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;

public class EventTrackerTest extends SdkTestCase {

    /** The events named so that reached the stand-in's /statistics. */
    private List<JSONObject> events(String name) throws Exception {
        // Events are gathered in order of arrival, so get(4) is the fifth event of that name.
        List<JSONObject> found = new ArrayList<>();
        for (Backend.Call c : backend.received("POST", "/statistics")) {
            // "data" holds the batch as a JSON array in string form, so it is parsed a second
            // time.
            JSONArray events = new JSONArray(c.json().getString("data"));
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("event").equals(name)) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    @Test
    public void customEventsReachTheBackendWithTheirFieldsCompressedWhenLarge() throws Exception {
        EventTracker tracker = SdkMain.getEventTracker();
        tracker.sessionStart();
        for (int i = 0; i < 5; i++) {
            tracker.customEvent("level_done", new JSONObject().put("level", i));
        }
        tracker.itemPurchased("sword", "t-1", 1.99f, "USD");
        tracker.flush();
        await(() -> events("level_done").size() == 5 && events("item_purchased").size() == 1);

        JSONObject e = events("level_done").get(4);
        // The fifth event is the one sent with level 4, and it carries the device model and a
        // non-empty session id.
        assertEquals(4, e.getJSONObject("data").getInt("level"));
        assertEquals(SdkMain.getDeviceInfo().getModel(), e.getString("mdl"));
        assertFalse(e.getString("sid").isEmpty());
        assertEquals("sword", events("item_purchased").get(0).getJSONObject("data").getString("item"));
        boolean gzipped = false;
        for (Backend.Call c : backend.received("POST", "/statistics")) {
            // At least one batch sent gzip-encoded satisfies the check.
            gzipped |= "gzip".equals(c.header("Content-Encoding"));
        }
        assertTrue(gzipped);
    }

    @Test
    public void installIsSentOnceWithItsProps() throws Exception {
        // The install event is sent on the first start with no call from the test.
        await(() -> events("install").size() == 1);
        assertEquals("Android", events("install").get(0).getJSONObject("data").getString("platform"));

        restart();
        // A later event is awaited so that a repeated install would have had time to arrive; the
        // count must still be one.
        SdkMain.getEventTracker().customEvent("second_launch");
        SdkMain.getEventTracker().flush();
        await(() -> events("second_launch").size() == 1);
        assertEquals(1, events("install").size());
    }

    @Test
    public void timedEventGetsItsDuration() throws Exception {
        EventTracker tracker = SdkMain.getEventTracker();
        tracker.sessionStart();
        tracker.timedEventStart("boss_fight", new JSONObject().put("boss", "dragon"));
        // Slightly more than one second, so a duration counted in whole seconds reaches at least
        // 1.
        Thread.sleep(1100);
        tracker.timedEventEnd("boss_fight");
        tracker.flush();
        await(() -> events("boss_fight").size() == 1);
        assertTrue(events("boss_fight").get(0).getInt("duration") >= 1);
    }

    @Test
    public void timedEventWithoutPropsLeftInTheJournalIsSentAfterRestart() throws Exception {
        // Started but never ended before the restart; the restarted tracker still sends it.
        SdkMain.getEventTracker().timedEventStart("quest");
        restart();
        await(() -> events("quest").size() == 1);
    }

    @Test
    public void timedEventLeftOpenWhenTheProcessIsKilledKeepsItsPropsAndDuration() throws Exception {
        EventTracker tracker = SdkMain.getEventTracker();
        tracker.sessionStart();
        tracker.timedEventStart("dungeon_run", new JSONObject().put("gold", 2.5).put("loot", new JSONArray().put(0.75)));
        Thread.sleep(1100);
        SdkMain.onPause(activity);
        SdkMain.onResume(activity);
        Thread.sleep(1100);
        tracker.customEvent("boss_seen");
        // Killed with the timed event still open; it must still arrive with its decimal props
        // intact.
        kill();
        await(() -> events("dungeon_run").size() == 1);
        JSONObject run = events("dungeon_run").get(0);
        assertEquals(2.5, run.getJSONObject("data").getDouble("gold"), 0);
        assertEquals(0.75, run.getJSONObject("data").getJSONArray("loot").getDouble(0), 0);
        // A second before the pause, and one after the resume.
        assertTrue(run.toString(), run.getInt("duration") >= 2);
    }
}
