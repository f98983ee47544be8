/*
 * Holds one process-wide SdkCore that owns every SDK manager instance. init configures
 * ClientConfig from the stored application context and starts the event tracker, and marks the
 * core initialized only if all of that succeeds. The other managers are built on first request by
 * their getters, several of them sharing one UsersCache and some taking other managers as
 * constructor arguments. dispose ends and flushes the tracking session, disposes each existing
 * manager and clears the references, so later getter calls build fresh instances.
 */
package net.belnetec.androidsdk;

import android.content.Context;

import java.text.MessageFormat;
import java.util.UUID;

import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.achievements.AchievementManagerImpl;
import net.belnetec.androidsdk.chats.ChatsManagerImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.ExceptionHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.Profiler;
import net.belnetec.androidsdk.competitions.CompetitionManagerImpl;
import net.belnetec.androidsdk.device.DeviceInfoImpl;
import net.belnetec.androidsdk.gifts.GiftManager;
import net.belnetec.androidsdk.gifts.GiftManagerImpl;
import net.belnetec.androidsdk.inapp.InAppManagerImpl;
import net.belnetec.androidsdk.leaderboards.LeaderboardManagerImpl;
import net.belnetec.androidsdk.push.PushAgentImpl;
import net.belnetec.androidsdk.rcontent.ContentManagerImpl;
import net.belnetec.androidsdk.reachability.ReachabilityManagerImpl;
import net.belnetec.androidsdk.stats.EventTrackerImpl;
import net.belnetec.androidsdk.storage.CloudSaveManagerImpl;
import net.belnetec.androidsdk.users.UsersCache;
import net.belnetec.androidsdk.users.UsersManagerImpl;

public class SdkCore {
    /**
     * Guards creation of _instance so that concurrent first calls to instance() create a single
     * SdkCore.
     */
    private static Object _instanceLock = new Object();
    private static SdkCore _instance;
    /**
     * Set only at the end of a successful init; it stays false if any step throws, so init may be
     * called again.
     */
    private boolean mInited;
    private EventTrackerImpl mEventTracker;
    private ContentManagerImpl mContentManager;
    private PushAgentImpl mPushAgent;
    private InAppManagerImpl mInAppManager;
    private AccountManagerImpl mAccountManager;
    private UsersManagerImpl mUsersManager;
    private GiftManagerImpl mGiftManager;
    private CloudSaveManagerImpl mStorageManager;
    private AchievementManagerImpl mAchievementManager;
    private LeaderboardManagerImpl mLeaderboardManager;
    private CompetitionManagerImpl mCompetitionManager;
    private ReachabilityManagerImpl mReachabilityManager;
    private ChatsManagerImpl mChatsManager;
    /**
     * Supplied from outside through setProfiler; nothing here creates one, so it may be null.
     */
    private Profiler mProfiler;
    /**
     * Shared by the account, users, gift and leaderboard managers so they work from the same
     * cached user data; dispose does not reset it.
     */
    private UsersCache mUsersCache;

    public static SdkCore instance() {
        synchronized (_instanceLock) {
            if (_instance == null)
                _instance = new SdkCore();
        }
        return _instance;
    }

    public boolean inited() {
        return mInited;
    }

    /**
     * A repeat call after success only logs a warning. The config steps run in order: a new
     * session id, then the URL, API key, device info and app version, all using the current
     * application context. The log line then reads back the SDK version and the stored API key.
     * Any exception is logged with its stack trace and leaves mInited false.
     */
    public void init(String apiKey, String mainUrl) {
        if (mInited) {
            Log.w("Android SDK already initialized!");
            return;
        }
        try {

            Context context = CurrentContextStorage.getAppContext();

            ClientConfig.generateSessionId();
            ClientConfig.setMainUrl(mainUrl, context);
            ClientConfig.setApiKey(apiKey, context);
            ClientConfig.setDeviceInfo(new DeviceInfoImpl(context));
            ClientConfig.setAppVersion(context);

            Log.i(MessageFormat.format("Android SDK initialized.\n" +
                    "    Version: {0}\n" +
                    "    API Token: {1}\n" +
                    "    URL: {2}",
                    ClientConfig.getSdkVersion().toString(),
                    ClientConfig.getApiKey(),
                    mainUrl));

            // The tracker is the only manager created eagerly; the object run() returns is what
            // getEventTracker later hands out.
            mEventTracker = new EventTrackerImpl().run();

            mInited = true;
        }
        catch (Exception ex) {
            Log.e("Android SDK init failed: \n" + ExceptionHelper.GetStackTrace(ex));
        }
    }

    public void setProfiler(Profiler profiler)
    {
        mProfiler = profiler;
    }

    /**
     * Delegates to the DeviceCredentials singleton; the result may be null, which
     * SdkMain.hasDeviceId checks for.
     */
    public UUID getDeviceId()
    {
        return DeviceCredentials.instance().getUid();
    }

    /**
     * The tracker's session is ended and flushed before the tracker is disposed. Each other
     * manager is disposed only if its getter created it. mInited, mUsersCache and mProfiler are
     * left as they are, so later getter calls rebuild managers around the same cache without a new
     * init.
     */
    public void dispose() {
        if (mEventTracker != null) {
            mEventTracker.sessionEnd();
            mEventTracker.flush();
            mEventTracker.dispose();
        }

        if (mContentManager != null)
            mContentManager.dispose();

        if (mInAppManager != null)
            mInAppManager.dispose();

        if (mPushAgent != null)
            mPushAgent.dispose();

        if (mAccountManager != null)
            mAccountManager.dispose();

        if (mGiftManager != null)
            mGiftManager.dispose();

        if (mStorageManager != null)
            mStorageManager.dispose();

        if (mAchievementManager != null)
            mAchievementManager.dispose();

        if (mLeaderboardManager != null)
            mLeaderboardManager.dispose();

        if (mCompetitionManager != null)
            mCompetitionManager.dispose();

        if (mUsersManager != null)
            mUsersManager.dispose();

        if (mChatsManager != null)
            mChatsManager.dispose();

        mEventTracker = null;
        mContentManager = null;
        mPushAgent = null;
        mInAppManager = null;
        mAccountManager = null;
        mGiftManager = null;
        mStorageManager = null;
        mAchievementManager = null;
        mLeaderboardManager = null;
        mCompetitionManager = null;
        mReachabilityManager = null;
        mUsersManager = null;
        mChatsManager = null;
    }

    /**
     * Returns null until init succeeds and again after dispose; unlike the other getters it never
     * creates the tracker.
     */
    public EventTrackerImpl getEventTracker() {
        return mEventTracker;
    }

    public ContentManagerImpl getContentManager() {
        if (mContentManager == null) {
            mContentManager = new ContentManagerImpl();
        }
        return mContentManager;
    }

    public PushAgentImpl getPushAgent() {
        if (mPushAgent == null) {
            mPushAgent = new PushAgentImpl();
        }
        return mPushAgent;
    }

    public InAppManagerImpl getInAppManager() {
        if (mInAppManager == null)
            mInAppManager = new InAppManagerImpl();
        return mInAppManager;
    }

    /**
     * Built from the stored application context, the DeviceCredentials singleton and the shared
     * users cache; the context is read at this first call, so it must already be stored.
     */
    public AccountManagerImpl getAccountManager() {
        if (mAccountManager == null)
            mAccountManager = new AccountManagerImpl(
                    CurrentContextStorage.getAppContext(),
                    DeviceCredentials.instance(), getUsersCache());
        return mAccountManager;
    }

    public UsersManagerImpl getUsersManager() {
        if (mUsersManager == null)
            mUsersManager = new UsersManagerImpl(getUsersCache());
        return mUsersManager;
    }

    /**
     * Stored as GiftManagerImpl but exposed only through the GiftManager interface.
     */
    public GiftManager getGiftManager() {
        if (mGiftManager == null)
            mGiftManager = new GiftManagerImpl(getUsersCache());
        return mGiftManager;
    }

    public CloudSaveManagerImpl getStorageManager() {
        if (mStorageManager == null)
            mStorageManager = new CloudSaveManagerImpl();
        return mStorageManager;
    }

    public AchievementManagerImpl getAchievementManager() {
        if (mAchievementManager == null)
            mAchievementManager = new AchievementManagerImpl();
        return mAchievementManager;
    }

    /**
     * Creating the leaderboard manager also creates the account manager and users cache if needed,
     * so it shares both with the rest of the SDK.
     */
    public LeaderboardManagerImpl getLeaderboardManager() {
        if (mLeaderboardManager == null)
            mLeaderboardManager = new LeaderboardManagerImpl(getAccountManager(), getUsersCache());
        return mLeaderboardManager;
    }

    public CompetitionManagerImpl getCompetitionManager() {
        if (mCompetitionManager == null)
            mCompetitionManager = new CompetitionManagerImpl();
        return mCompetitionManager;
    }

    public ReachabilityManagerImpl getReachabilityManager() {
        if (mReachabilityManager == null)
            mReachabilityManager = new ReachabilityManagerImpl();
        return mReachabilityManager;
    }

    /**
     * Wraps the shared users manager, creating it and the users cache first if they do not exist
     * yet.
     */
    public ChatsManagerImpl getChatsManager() {
        if (mChatsManager == null) {
            mChatsManager = new ChatsManagerImpl(getUsersManager());
        }
        return mChatsManager;
    }

    public UsersCache getUsersCache() {
        if (mUsersCache == null) {
            mUsersCache = new UsersCache();
        }
        return mUsersCache;
    }

    public Profiler getProfiler() {
        return mProfiler;
    }
}
