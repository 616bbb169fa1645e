/*
 * Base for the Robolectric tests. Before each test it resets the login SDK's static fields, grants
 * INTERNET and brings GameActivity up to the resumed state. After each test it shuts PostHog down
 * and clears the hykb system properties, so no account or init error leaks into the next test.
 * Unity messages are read back from ShadowLog under UnityPlayer.TAG, one JSON object per log line,
 * and the helpers run the main looper so posted work finishes before assertions.
 */
package com.calveno.survivorio.andcn.official;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.m3839.sdk.login.HykbLogin;
import com.posthog.android.PostHog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts GameActivity inside GameUnityApp as Unity does, and reads what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected GameUnityApp app;
    protected GameActivity activity;

    @Before
    public void startGame() throws Exception {
        // Static state of the SDK classes outlives one test in a shared sandbox.
        setStatic(HYKB.class, "isInitialized", false);
        setStatic(HYKB.class, "isUserLogined", false);
        setStatic(HykbLogin.class, "user", null);
        app = (GameUnityApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // setup() runs create, start and resume, so the activity is live when a test begins.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void stopSdks() throws Exception {
        shutdownPostHog();
        // These are the keys LoginTest sets to give an account or an init failure.
        for (String key : new String[]{"hykb.initError", "hykb.userId", "hykb.nick", "hykb.token", "hykb.ageStage"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Reads and clears PostHog's private static singleton by reflection, then shuts the old
     * instance down so a later initSDK can install a fresh one. Does nothing if none is set.
     */
    protected static void shutdownPostHog() throws Exception {
        Field singleton = PostHog.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        PostHog postHog = (PostHog) singleton.get(null);
        if (postHog != null) {
            singleton.set(null, null);
            postHog.shutdown();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Every message Unity has received, oldest first. */
    protected static List<JSONObject> messages() {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            try {
                messages.add(new JSONObject(item.msg));
            } catch (JSONException e) {
                // A log line that is not JSON fails the test, with its text in the message.
                throw new AssertionError(item.msg, e);
            }
        }
        return messages;
    }

    protected static List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (JSONObject message : messages()) {
            // A message without a method field shows as an empty string.
            methods.add(message.optString("method"));
        }
        return methods;
    }

    /** The newest message for method; fails when there is none. */
    protected static JSONObject last(String method) {
        List<JSONObject> messages = messages();
        // Scans backwards so the newest match wins.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (method.equals(messages.get(i).optString("method"))) {
                return messages.get(i);
            }
        }
        throw new AssertionError("no " + method + " in " + messages);
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, such as work posted by runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the ten seconds. Idling each round lets posts from
        // background threads to the main thread run.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time; Unity got " + messages());
    }

    protected static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    protected static void click(int button) {
        // Idles after the click so any work the button's listener posts is done before the caller
        // asserts.
        latestDialog().getButton(button).performClick();
        idle();
    }

    protected static AlertDialog latestDialog() {
        assertTrue("no dialog showing", dialogShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
