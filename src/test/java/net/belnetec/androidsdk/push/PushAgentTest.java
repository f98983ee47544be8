/*
 * Tests the push agent under Robolectric: init with a sender id, channel subscribe and
 * unsubscribe, registration errors and refreshed ids, and incoming pushes shown as notifications.
 * Most tests install GcmHost on the application first, so init has something to register with.
 * They then wait on an Outcome listener through awaitRunning, which lets GcmHost run the services
 * started so far before each check. Requests reaching the backend are read back through lastSent.
 * Incoming pushes enter through GcmService.deliver or sendAsGcm and are read from the shadow
 * NotificationManager under GcmIntentService.NOTIFICATION_ID.
 */
package net.belnetec.androidsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.peldara.dungeoncrusher.R;
import com.peldara.hockeyappwrapper.HockeyAppWrapperActivity;

import gcm.GcmService;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;
import net.belnetec.androidsdk.common.AsyncTaskListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class PushAgentTest extends SdkTestCase {
    /**
     * Sender id passed to every init call in these tests.
     */
    private static final String SENDER = "424242";

    private Application app;
    private NotificationManager notifications;

    /** Records what a listener was told: "ok" or the error. */
    static class Outcome implements AsyncTaskListener, SubscribeUnsubscribeListener {
        /**
         * Volatile because the test thread polls this field while the callback that sets it may
         * run on another thread.
         */
        volatile String told;

        /**
         * Both listener interfaces write the same two forms, so a test compares against "ok" or
         * "failed: " plus the message, whatever the operation was.
         */
        public void onTaskSucceeded() { told = "ok"; }
        public void onTaskFailed(String errorMessage) { told = "failed: " + errorMessage; }
        public void onOperationSucceeded(String[] channels) { told = "ok"; }
        public void onOperationFailed(String[] channels, String errorMessage) { told = "failed: " + errorMessage; }
    }

    @Before
    public void setUp() {
        // Fetched fresh before each test, so every test reads the notifications of its own
        // application instance.
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** await, with Android's part of running the services that were started. */
    private void awaitRunning(Callable<Boolean> condition) throws Exception {
        // Each check of the condition first runs the services started since the last check.
        // Registration and the intent service only make progress this way, so a condition that
        // depends on them can become true between checks.
        await(() -> {
            GcmHost.runStartedServices(app);
            return condition.call();
        });
    }

    /**
     * Waits until the listener has been told anything, success or failure, and returns what it was
     * told.
     */
    private String told(Outcome outcome) throws Exception {
        awaitRunning(() -> outcome.told != null);
        return outcome.told;
    }

    /**
     * GcmHost must be installed before init, or init fails with "Device does not support GCM" as
     * in registrationFailuresReachTheInitListener. Returns the token the agent holds after a
     * successful init.
     */
    private String initPush() throws Exception {
        GcmHost.install(app);
        Outcome init = new Outcome();
        SdkMain.getPushAgent().init(SENDER, init);
        assertEquals("ok", told(init));
        return SdkMain.getPushAgent().getPushToken();
    }

    /**
     * backend.received lists the matching calls in order of arrival, so the last one is the newest
     * body for that path. If none was sent, get(-1) throws and fails the test.
     */
    private JSONObject lastSent(String path) throws Exception {
        List<backend.Backend.Call> calls = backend.received("POST", path);
        return calls.get(calls.size() - 1).json();
    }

    /**
     * Channel lists are compared through toString, so the order of the values matters.
     */
    private static JSONArray array(String... values) {
        return new JSONArray(Arrays.asList(values));
    }

    private void sendAsGcm(Intent intent) {
        // An ordered broadcast limited to this package and carrying the package name as category,
        // so receivers filtering on the app's package pick it up.
        app.sendOrderedBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()), null);
    }

    private Notification posted() throws Exception {
        // Waits until a notification exists under the fixed id, then returns it.
        awaitRunning(() -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        return shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void initRegistersWithGcmTellsTheListenerAndSendsTheToken() throws Exception {
        String token = initPush();

        Intent registration = null;
        // Takes the last registration broadcast, so registration_id is the id the registrar sent
        // most recently.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (GcmRegistrar.ACTION_REGISTRATION.equals(i.getAction()))
                registration = i;
        }
        assertEquals(registration.getStringExtra("registration_id"), token);
        // Init alone already posts the token to /channels/subscribe.
        JSONObject sent = lastSent("/channels/subscribe");
        assertEquals(token, sent.getString("token"));
        assertEquals("android", sent.getString("platform"));
    }

    @Test
    public void subscribeAndUnsubscribeReachTheBackendAndChannelsFollow() throws Exception {
        String token = initPush();
        PushAgent agent = SdkMain.getPushAgent();

        Outcome subscribed = new Outcome();
        agent.subscribe(new String[] {"news", "sale"}, subscribed);
        assertEquals("ok", told(subscribed));
        // The request keeps the order given; getChannels is compared as a set below, so its order
        // is not checked.
        assertEquals(array("news", "sale").toString(), lastSent("/channels/subscribe").getJSONArray("channels").toString());
        assertEquals(new HashSet<>(Arrays.asList("news", "sale")), new HashSet<>(Arrays.asList(agent.getChannels())));

        Outcome unsubscribed = new Outcome();
        agent.unsubscribe(new String[] {"news"}, unsubscribed);
        assertEquals("ok", told(unsubscribed));
        JSONObject sent = lastSent("/channels/unsubscribe");
        assertEquals(token, sent.getString("token"));
        assertEquals(array("news").toString(), sent.getJSONArray("channels").toString());
        // Unsubscribing "news" leaves only "sale" of the two.
        assertEquals(Arrays.asList("sale"), Arrays.asList(agent.getChannels()));
    }

    @Test
    public void subscribeFailsBeforeInitForAnEmptyNameAndWhenTheBackendFails() throws Exception {
        Outcome early = new Outcome();
        SdkMain.getPushAgent().subscribe(new String[] {"news"}, early);
        // Read without waiting: before init the failure is reported before subscribe returns.
        assertEquals("failed: Push notifications not initialized", early.told);

        initPush();
        // Request count before the call, so the next assert shows that the rejected call sent
        // nothing.
        int sent = backend.received("POST", "/channels/.*").size();
        Outcome empty = new Outcome();
        // One empty name among valid ones rejects the whole call.
        SdkMain.getPushAgent().subscribe(new String[] {"news", ""}, empty);
        assertEquals("failed: Empty channel name", empty.told);
        assertEquals(sent, backend.received("POST", "/channels/.*").size());

        // With the backend stopped the request fails, and the channel list stays empty, so
        // channels are only recorded after the backend accepts them.
        backend.stop();
        Outcome unreachable = new Outcome();
        SdkMain.getPushAgent().subscribe(new String[] {"news"}, unreachable);
        assertTrue(told(unreachable).startsWith("failed"));
        assertEquals(0, SdkMain.getPushAgent().getChannels().length);
    }

    @Test
    public void registrationFailuresReachTheInitListener() throws Exception {
        Outcome noGcm = new Outcome();
        SdkMain.getPushAgent().init(SENDER, noGcm);
        // Without GcmHost installed, init fails at once and starts no service.
        assertTrue(noGcm.told.startsWith("failed: Device does not support GCM"));
        assertNull(shadowOf(app).peekNextStartedService());

        GcmHost.install(app);
        Outcome refused = new Outcome();
        SdkMain.getPushAgent().init(SENDER, refused);
        // With GcmHost installed, init's first visible step is starting the register service.
        assertEquals(GcmRegistrar.ACTION_REGISTER, shadowOf(app).getNextStartedService().getAction());
        // Replies with an error instead of a registration_id; the token then stays the empty
        // string.
        sendAsGcm(new Intent(GcmRegistrar.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("failed: SERVICE_NOT_AVAILABLE", told(refused));
        assertEquals("", SdkMain.getPushAgent().getPushToken());
    }

    @Test
    public void aNewIdFromGcmMovesTheChannelsAndIsReusedAfterARestart() throws Exception {
        String token = initPush();
        Outcome subscribed = new Outcome();
        SdkMain.getPushAgent().subscribe(new String[] {"news"}, subscribed);
        told(subscribed);

        sendAsGcm(new Intent(GcmRegistrar.ACTION_REGISTRATION).putExtra("registration_id", "refreshed-id"));
        // A new id from GcmHost makes the agent unsubscribe its channels under the old token and
        // subscribe them again under the new one; this waits until that subscribe has arrived.
        awaitRunning(() -> "refreshed-id".equals(lastSent("/channels/subscribe").getString("token")));
        assertEquals("refreshed-id", SdkMain.getPushAgent().getPushToken());
        JSONObject dropped = lastSent("/channels/unsubscribe");
        assertEquals(token, dropped.getString("token"));
        assertEquals(array("news").toString(), dropped.getJSONArray("channels").toString());
        assertEquals(array("news").toString(), lastSent("/channels/subscribe").getJSONArray("channels").toString());

        int sent = backend.received("POST", "/channels/subscribe").size();
        // After restart, init finds the stored id: it starts no register service, keeps
        // "refreshed-id" and posts the channels again under that id.
        restart();
        Outcome again = new Outcome();
        SdkMain.getPushAgent().init(SENDER, again);
        assertEquals("ok", told(again));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("refreshed-id", SdkMain.getPushAgent().getPushToken());
        assertTrue(backend.received("POST", "/channels/subscribe").size() > sent);
        assertEquals("refreshed-id", lastSent("/channels/subscribe").getString("token"));
        assertEquals(array("news").toString(), lastSent("/channels/subscribe").getJSONArray("channels").toString());
    }

    @Test
    public void aPushIsShownWithWhatItNamesAndOpensTheGameWithIt() throws Exception {
        GcmHost.install(app);
        Bundle push = new Bundle();
        push.putString("title", "Boss");
        push.putString("message", "The daily boss is back");
        // The icon is given as a resource id in string form.
        push.putString("icon", String.valueOf(android.R.drawable.star_on));
        GcmService.deliver(app, app.getPackageName(), push);
        // Runs what the delivery posted to the main looper, so the receiver has started the
        // service and taken the wake lock before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = GcmBaseIntentService.sWakeLock;
        assertTrue(wakeLock.isHeld());

        Notification n = posted();
        assertEquals("Boss", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The daily boss is back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
        // The wake lock is held while the push is handled and released after the notification is
        // posted.
        await(() -> !wakeLock.isHeld());

        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent carries the whole push as a JSON string under PUSH_NOTIFICATION_KEY.
        String carried = launch.getStringExtra(PushAgentImpl.PUSH_NOTIFICATION_KEY);
        assertEquals("Boss", new JSONObject(carried).getString("title"));
        // Opening the game with that intent and then calling init makes the agent report that it
        // was started by push, with the same JSON string.
        HockeyAppWrapperActivity opened = Robolectric.buildActivity(HockeyAppWrapperActivity.class, launch).setup().get();
        SdkMain.onCreate(opened);
        SdkMain.getPushAgent().init(SENDER);
        assertTrue(SdkMain.getPushAgent().wasStartedByPush());
        assertEquals(carried, SdkMain.getPushAgent().getPushNotificationMessage());
    }

    @Test
    public void aPushNamingNoTitleOrIconGetsTheDefaults() throws Exception {
        GcmHost.install(app);
        ((PushAgentImpl) SdkMain.getPushAgent()).init(SENDER, null, null, "Dungeon Crusher", null, null);
        assertFalse(SdkMain.getPushAgent().wasStartedByPush());

        Bundle push = new Bundle();
        // With no "message", the text is taken from "alert".
        push.putString("alert", "A raid starts");
        GcmService.deliver(app, app.getPackageName(), push);
        Notification n = posted();
        assertEquals("Dungeon Crusher", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A raid starts", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
    }

    @Test
    public void aPushNamingAMissingIconGetsTheAppIcon() throws Exception {
        GcmHost.install(app);
        Bundle push = new Bundle();
        push.putString("message", "A raid starts");
        // A small_icon naming no drawable falls back to R.drawable.app_icon, as does a push naming
        // no icon.
        push.putString("small_icon", "no_such_icon");
        GcmService.deliver(app, app.getPackageName(), push);
        assertEquals(R.drawable.app_icon, posted().getSmallIcon().getResId());
    }
}
