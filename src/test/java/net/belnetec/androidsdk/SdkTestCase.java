package net.belnetec.androidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import backend.Backend;

import com.peldara.hockeyappwrapper.HockeyAppWrapperActivity;

import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the SDK tests: starts the backend stand-in, launches the game's activity and starts the
 * SDK against the stand-in as the game does (onCreate, init). The SDK delivers results through
 * Handlers on the main looper, which {@link #await} runs until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final String API_KEY = "test-api-key";

    protected Backend backend;
    protected ActivityController<HockeyAppWrapperActivity> game;
    protected HockeyAppWrapperActivity activity;

    @Before
    public void startSdk() throws Exception {
        clearStatics();
        backend = Backend.start(new File("stubs/backend/seed.json"), new File("stubs/backend/files"));
        // A device has an ANDROID_ID; the SDK keys its stored credentials with it.
        game = Robolectric.buildActivity(HockeyAppWrapperActivity.class);
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        launch();
    }

    @After
    public void stopSdk() {
        SdkMain.onDestroy(activity);
        game.pause().stop().destroy();
        clearStatics();
        backend.stop();
    }

    /** Ends the SDK and starts it again in a new activity, as the next launch of the game does; what it stored stays. */
    protected void restart() {
        SdkMain.onDestroy(activity);
        game.pause().stop().destroy();
        clearStatics();
        game = Robolectric.buildActivity(HockeyAppWrapperActivity.class);
        launch();
    }

    /**
     * Android ends the game's process without onDestroy, as it may while the game is in the
     * background, and the next launch starts; what the SDK had written stays.
     */
    protected void kill() {
        SdkCore.instance().getEventTracker().dispose();
        clearStatics();
        game = Robolectric.buildActivity(HockeyAppWrapperActivity.class);
        launch();
    }

    private void launch() {
        activity = game.setup().get();
        SdkMain.onCreate(activity);
        SdkMain.init(API_KEY, backend.url());
    }

    /** Runs the main looper until the condition holds; fails after about 10 s. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: Robolectric's clock stands still while the main looper is paused.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Condition not met within 10 s");
    }

    /** Waits for the listener's answer and returns it; fails when the task failed. */
    protected <T> T await(Answer<T> answer) throws Exception {
        await(() -> answer.done);
        if (answer.error != null) {
            fail("Task failed: " + answer.error);
        }
        return answer.value;
    }

    /** Another device's player, signed in at the stand-in; its profile holds its authentication_token. */
    protected JSONObject newPlayer() throws Exception {
        JSONObject device = post("/profile/register", null, new JSONObject());
        return post("/profile", null, new JSONObject()
                .put("device_data", device.getString("uid")).put("device_token", device.getString("token")));
    }

    /** Posts the JSON to the stand-in as a client with that auth token (or none) and returns its answer. */
    protected JSONObject post(String path, String authToken, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + Backend.API + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (authToken != null) {
            c.setRequestProperty("X-AUTH-TOKEN", authToken);
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A listener that keeps the SDK's answer. */
    public static class Answer<T> implements AsyncTaskWithResultListener<T> {
        public volatile boolean done;
        public volatile T value;
        public volatile String error;

        @Override
        public void onTaskSucceeded(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onTaskFailed(String errorMessage) {
            error = String.valueOf(errorMessage);
            done = true;
        }
    }

    /** The SDK's process-wide singletons outlive a test in Robolectric's sandbox: a new launch starts without them. */
    private static void clearStatics() {
        setStatic(SdkCore.class, "_instance");
        setStatic(DeviceCredentials.class, "_instance");
        setStatic(ClientConfig.class, "mSharedPrefs");
        setStatic(LeaderboardScoreCache.class, "mInstance");
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
