package com.peldara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import backend.Backend;

import com.peldara.hockeyappwrapper.HockeyAppWrapperActivity;
import com.peldara.localnotifications.LocalNotificationsController;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.inapp.InAppFlowScheme;
import net.belnetec.androidsdk.inapp.PlayStore;
import net.belnetec.androidsdk.inapp.Product;
import net.belnetec.androidsdk.push.GcmHost;
import net.belnetec.androidsdk.rcontent.Content;
import net.belnetec.androidsdk.rcontent.ContentManager;
import net.belnetec.androidsdk.storage.CloudSave;
import net.belnetec.androidsdk.achievements.AchievementManager;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.leaderboards.Leaderboard;
import net.belnetec.androidsdk.leaderboards.LeaderboardManager;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The README's start: plays the Unity game's part under Robolectric (the Android host here).
 * It launches the game's activity and calls the plug-ins as the game's scripts do, printing what
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<HockeyAppWrapperActivity> game = Robolectric.buildActivity(HockeyAppWrapperActivity.class).setup();
        HockeyAppWrapperActivity activity = game.get();
        System.out.println("HockeyApp update check for " + UpdateManager.registered + ", crash check for " + CrashManager.registered);

        LocalNotificationsController.SetNotification(activity, "Dungeon Crusher", "Your heroes are rested",
                null, null, null, "welcome", "now", "now");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification shown: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        LocalNotificationsController.SetScheduledNotification(activity, "Daily boss", "The daily boss is back",
                null, null, null, 30, "boss", "in 30 minutes", "later");
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        System.out.println("Notification scheduled in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0 + " minutes");

        // The SDK against the backend stand-in (the device's ANDROID_ID keys the SDK's stored credentials).
        Backend backend = Backend.start(new File("stubs/backend/seed.json"), new File("stubs/backend/files"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        SdkMain.onCreate(activity);
        SdkMain.init("example-api-key", backend.url());
        System.out.println("SDK inited: " + SdkMain.inited() + ", version " + SdkMain.getVersionInfo().getVersion());
        SdkMain.onResume(activity);
        SdkMain.getEventTracker().sessionStart();
        SdkMain.getEventTracker().customEvent("dungeon_cleared");
        // In-app purchases: Google Play's billing stand-in, bound as Android would; the game's Play key isn't here, so no purchase would verify.
        PlayStore.install(activity.getApplication());
        SdkMain.getInAppManager().init("GAME_PLAY_PUBLIC_KEY", InAppFlowScheme.LocalConsumption, null, null);
        await(SdkMain.getInAppManager()::isInited);
        for (Product p : SdkMain.getInAppManager().getProducts()) {
            System.out.println("In-app product: " + p.getProductId() + " (" + p.getTitle() + ") " + p.getLocalPrice());
        }
        // Push: GcmHost puts the GCM stand-in on the device and runs the services started, as Android would.
        GcmHost.install(RuntimeEnvironment.getApplication());
        SdkMain.getPushAgent().init("424242");
        for (int i = 0; i < 500 && backend.received("POST", "/channels/subscribe").isEmpty(); i++, Thread.sleep(10)) {
            GcmHost.runStartedServices(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Push token: " + SdkMain.getPushAgent().getPushToken() + ", sent to the backend: "
                + backend.received("POST", "/channels/subscribe").get(0).json().getString("token"));
        ContentManager content = SdkMain.getContentManager();
        content.refreshContentList(null);
        await(() -> content.getContentList().length > 0);
        Content resource = content.getContentList()[0];
        resource.download(null);
        await(resource::latestInCache);
        System.out.println("Remote resources: " + content.getContentList().length + "; " + resource.getTitle() + " ("
                + resource.getType() + ", " + resource.getSize() + " bytes) cached at " + resource.getCachedFilePath());
        File progress = new File(activity.getCacheDir(), "progress");
        Files.write(progress.toPath(), "level=3;gold=250".getBytes(StandardCharsets.UTF_8));
        CloudSave save = SdkMain.getStorageManager().put(progress, "slot_1", null);
        SdkMain.getStorageManager().flush();
        System.out.println("Cloud save " + save.getIdentifier() + " uploaded: " + save.uploadedToServer() + ", md5 " + save.getRemoteHash());
        // A leaderboard report and an achievement unlock, once the game's definitions are in.
        LeaderboardManager leaderboards = SdkMain.getLeaderboardManager();
        AchievementManager achievements = SdkMain.getAchievementManager();
        leaderboards.queryLeaderboards(null, null);
        achievements.queryAchievements(null, null);
        await(() -> leaderboards.getLeaderboards().length > 0 && achievements.getAchievementById("first_blood") != null);
        Leaderboard deepest = leaderboards.getLeaderboardByIdentifier("deepest_floor");
        leaderboards.reportScoreToLeaderboards(37, new Leaderboard[] {deepest}, null, new AsyncTaskListener() {
            public void onTaskSucceeded() { deepest.queryPlayerRank(-1, null, null); }
            public void onTaskFailed(String error) { System.out.println("Score report failed: " + error); }
        });
        achievements.getAchievementById("first_blood").unlock();
        await(() -> deepest.getPlayerRank() != null && achievements.getAchievementById("first_blood").isUnlocked());
        System.out.println(deepest.getTitle() + ": rank " + deepest.getPlayerRank().getRank() + " with " + deepest.getPlayerRank().getValue());
        System.out.println("Achievement unlocked: " + achievements.getAchievementById("first_blood").getLocalisedTitle());
        SdkMain.onPause(activity);
        SdkMain.onDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (Backend.Call c : backend.received("POST", "/statistics")) {
            JSONArray events = new JSONArray(c.json().getString("data"));
            for (int i = 0; i < events.length(); i++) {
                System.out.println("Backend received event: " + events.getJSONObject(i).getString("event"));
            }
        }
        backend.stop();

        game.pause().stop().destroy();
    }

    /** Runs the main looper, where the SDK delivers its results, until the condition holds (10 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
