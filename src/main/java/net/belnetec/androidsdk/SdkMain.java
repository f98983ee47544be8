/*
 * Exposes the SDK to the host app as static methods that forward to the SdkCore singleton or to
 * ClientConfig. The lifecycle methods mirror Activity callbacks: onCreate, an init overload, then
 * onResume, onPause and onDestroy keep CurrentContextStorage's activity and the tracker's session
 * state in step. Manager getters return interface types over the lazily created implementations.
 * The resume, pause and destroy methods catch and log exceptions, so a call made before init
 * succeeds or after dispose does not propagate an error.
 */
package net.belnetec.androidsdk;

import android.app.Activity;

import java.util.UUID;

import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.achievements.AchievementManager;
import net.belnetec.androidsdk.chats.ChatsManager;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.Profiler;
import net.belnetec.androidsdk.competitions.CompetitionManager;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.gifts.GiftManager;
import net.belnetec.androidsdk.inapp.InAppManager;
import net.belnetec.androidsdk.leaderboards.LeaderboardManager;
import net.belnetec.androidsdk.push.PushAgent;
import net.belnetec.androidsdk.rcontent.ContentManager;
import net.belnetec.androidsdk.reachability.ReachabilityManager;
import net.belnetec.androidsdk.stats.EventTracker;
import net.belnetec.androidsdk.storage.CloudSaveManager;
import net.belnetec.androidsdk.users.UsersManager;
import net.belnetec.androidsdk.version.VersionInfo;

public class SdkMain {
    public static boolean inited() {
        return SdkCore.instance().inited();
    }

    /**
     * Stores the activity in CurrentContextStorage, which SdkCore.init and the account manager
     * read their context from.
     */
    public static void onCreate(Activity activity) {
        CurrentContextStorage.setActivity(activity);
    }

    /**
     * Passes null as mainUrl; how null is treated is left to ClientConfig.setMainUrl.
     */
    public static void init(String apiKey) {
        init(apiKey, null);
    }

    public static void init(String apiKey, String mainUrl) {
        SdkCore.instance().init(apiKey, mainUrl);
    }

    /**
     * The profiler is set whether init succeeds, fails or returns early because the SDK is already
     * initialized, so a repeat call still replaces the profiler.
     */
    public static void init(String apiKey, String mainUrl, Profiler profiler) {
        SdkCore.instance().init(apiKey, mainUrl);
        SdkCore.instance().setProfiler(profiler);
    }

    public static void setConnectionTimeout(int timeout) {
        ClientConfig.setConnectionTimeout(timeout);
    }

    public static int getConnectionTimeout() {
        return ClientConfig.getConnectionTimeout();
    }

    public static void setSocketTimeout(int timeout) {
        ClientConfig.setSocketTimeout(timeout);
    }

    public static int getSocketTimeout() {
        return ClientConfig.getSocketTimeout();
    }

    public static UUID getDeviceId() {
        return SdkCore.instance().getDeviceId();
    }

    /**
     * True when DeviceCredentials currently holds a uid; each call fetches it anew.
     */
    public static boolean hasDeviceId() {
        return SdkCore.instance().getDeviceId() != null;
    }

    public static String getApiToken() {
        return ClientConfig.getApiKey();
    }

    /**
     * The activity is stored before the tracker resumes its session. If init has not succeeded the
     * tracker is null, and the resulting exception is logged here rather than thrown.
     */
    public static void onResume(Activity activity) {
        try {
            CurrentContextStorage.setActivity(activity);

            SdkCore.instance().getEventTracker().sessionResume();
        }
        catch (Exception ex) {
            Log.e("Exception: " + ex.toString());
        }
    }

    /**
     * The tracker pauses and syncs while the activity is still stored, and only then is the
     * activity cleared; an exception skips the clearing.
     */
    public static void onPause(Activity activity) {
        try {
            SdkCore.instance().getEventTracker().sessionPause();
            SdkCore.instance().getEventTracker().sync();

            CurrentContextStorage.setActivity(null);
        }
        catch (Exception ex) {
            Log.e("Exception: " + ex.toString());
        }
    }

    /**
     * The activity is stored again so dispose runs with a current context, then cleared
     * afterwards. SdkCore keeps its initialized flag, so a later init call only logs a warning.
     */
    public static void onDestroy(Activity activity) {
        try {
            CurrentContextStorage.setActivity(activity);

            SdkCore.instance().dispose();

            CurrentContextStorage.setActivity(null);
        }
        catch (Exception ex) {
            Log.e("Exception on destroy: ", ex);
        }
    }

    public static Activity getActivity() {
        return CurrentContextStorage.getActivity();
    }

    /**
     * Returns null before a successful init or after onDestroy.
     */
    public static EventTracker getEventTracker() {
        return SdkCore.instance().getEventTracker();
    }

    public static ContentManager getContentManager() {
        return SdkCore.instance().getContentManager();
    }

    public static PushAgent getPushAgent() {
        return SdkCore.instance().getPushAgent();
    }

    public static InAppManager getInAppManager() {
        return SdkCore.instance().getInAppManager();
    }

    public static AccountManager getAccountManager() {
        return SdkCore.instance().getAccountManager();
    }

    public static UsersManager getUsersManager() {
        return SdkCore.instance().getUsersManager();
    }

    public static GiftManager getGiftManager() {
        return SdkCore.instance().getGiftManager();
    }

    public static CloudSaveManager getStorageManager() {
        return SdkCore.instance().getStorageManager();
    }

    public static AchievementManager getAchievementManager() {
        return SdkCore.instance().getAchievementManager();
    }

    public static LeaderboardManager getLeaderboardManager() {
        return SdkCore.instance().getLeaderboardManager();
    }

    public static CompetitionManager getCompetitionManager() {
        return SdkCore.instance().getCompetitionManager();
    }

    public static ReachabilityManager getReachabilityManager() {
        return SdkCore.instance().getReachabilityManager();
    }

    public static ChatsManager getChatsManager() {
        return SdkCore.instance().getChatsManager();
    }

    public static DeviceInfo getDeviceInfo() {
        return ClientConfig.getDeviceInfo();
    }

    public static VersionInfo getVersionInfo() {
        return ClientConfig.getSdkVersion();
    }

    /**
     * Both profiler calls are no-ops when no profiler was passed to init; begin and end are
     * forwarded unchanged, so pairing them is up to the caller.
     */
    public static void profilerBeginSample(String tag) {
        Profiler p = SdkCore.instance().getProfiler();
        if (p != null)
            p.beginSample(tag);
    }

    public static void profilerEndSample() {
        Profiler p = SdkCore.instance().getProfiler();
        if (p != null)
            p.endSample();
    }
}
