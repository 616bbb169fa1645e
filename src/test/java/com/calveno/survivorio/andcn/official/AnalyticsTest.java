/*
 * Robolectric tests of the analytics path. Agreeing to the terms sets up the SDKs, events logged
 * through GameActivity reach a local PostHog server, purchase, register and ad events are echoed
 * under the BDConvert log tag, and feature flags drive getConfigVersion. One PostHogServer serves
 * the whole class; each test starts with its event list empty, and GameTestBase shuts PostHog down
 * after each test.
 */
package com.calveno.survivorio.andcn.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.posthog.android.PostHog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.PostHogServer;

public class AnalyticsTest extends GameTestBase {
    private static PostHogServer server;

    @Before
    public void startPostHogServer() throws Exception {
        if (server == null) {
            // The server listens on the port from the app's POSTHOG_HOST meta-data, so the SDK's
            // requests reach it. It is started once and kept for later tests.
            int port = Uri.parse(GameUnityApp.getMetaData(app, "POSTHOG_HOST")).getPort();
            server = new PostHogServer(port, "example/flags.json");
        }
        // Events from earlier tests are dropped so find sees only this test's.
        server.getEvents().clear();
    }

    @AfterClass
    public static void stopPostHogServer() {
        server.stop();
        server = null;
    }

    private void agree() throws Exception {
        activity.onUserAgreed();
        // Events captured before the flags arrive are dropped, so wait for them.
        waitFor(() -> "v2".equals(activity.getConfigVersion("shop_config", "v1")));
    }

    private JSONObject serverEvent(String event) throws Exception {
        // Polls until the event has arrived, then looks it up again, since waitFor takes only a
        // boolean.
        waitFor(() -> find(event) != null);
        return find(event);
    }

    /**
     * Returns the first received event with that name, or null.
     */
    private JSONObject find(String event) {
        for (JSONObject received : server.getEvents()) {
            if (event.equals(received.optString("event"))) {
                return received;
            }
        }
        return null;
    }

    private List<String> bdConvertLog() {
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BDConvert")) {
            logged.add(item.msg);
        }
        return logged;
    }

    @Test
    public void theAppStartsTheActivityAndKeepsNewIntents() {
        assertSame(activity, GameActivity.getInstance());
        // Without the agreement stored, start-up leaves the SDKs unset.
        assertFalse(app.isSDKInited);
        Intent intent = new Intent("open").putExtra(GameActivity.EXTRA_MSG_ID, "7");
        activity.onNewIntent(intent);
        assertSame(intent, activity.getIntent());
    }

    @Test
    public void agreeingSetsTheSdksUpAndIsRemembered() throws Exception {
        agree();
        assertTrue(app.isSDKInited);
        // The first BDConvert line is the init line, so the indexes in
        // specialEventsReachTheirHandlers start at 1.
        assertEquals("init GameActivity", bdConvertLog().get(0));

        // The next start sets the SDKs up at once.
        shutdownPostHog();
        // Clearing the PostHog singleton and the flag acts as a new process. onCreate then finds
        // user_agreed stored and sets the SDKs up again.
        app.isSDKInited = false;
        app.onCreate();
        assertTrue(app.isSDKInited);
    }

    @Test
    public void configVersionComesFromTheFlagsOnceSetUp() throws Exception {
        assertEquals("v1", activity.getConfigVersion("shop_config", "v1"));
        agree();
        // After set-up the flags answer, yet ab_test still gives v1, and a flag not in the list
        // gives the caller's default.
        assertEquals("v1", activity.getConfigVersion("ab_test", "v1"));
        assertEquals("d", activity.getConfigVersion("unknown_flag", "d"));
    }

    @Test
    public void loggedEventsReachPostHogWhenLogoutFlushes() throws Exception {
        agree();
        activity.logEvent("level_up", "{\"level\":3}");
        activity.logEvent("app_open", null);
        // Events run in order, so this one's handler shows the two before it were captured.
        activity.logEvent("register", "{}");
        waitFor(() -> bdConvertLog().contains("register wechat true"));
        activity.doLogout();
        // The level property arrives as a number, so the JSON string given to logEvent was parsed
        // into properties.
        assertEquals(3, serverEvent("level_up").getJSONObject("properties").getInt("level"));
        serverEvent("app_open");
    }

    @Test
    public void specialEventsReachTheirHandlers() throws Exception {
        agree();
        // Malformed JSON for register adds no BDConvert line, and neither does start, so the six
        // calls give four lines after the init line.
        activity.logEvent("register", "{bad json");
        activity.logEvent("shop_buy_succeed", "{\"item\":\"gem_60\",\"id\":\"order-1\",\"paymentChannel\":\"ALIPAY\","
                + "\"isSandbox\":\"false\",\"amount\":\"600\"}");
        activity.logEvent("shop_buy_succeed", "{\"item\":\"gem_60\",\"id\":\"order-2\",\"amount\":\"600\"}");
        activity.logEvent("register", "{}");
        activity.logEvent("ad_show_end", "{\"ad\":\"reward\"}");
        activity.logEvent("start", "{}");
        waitFor(() -> bdConvertLog().size() == 5);
        assertEquals("purchase gift gem_60 order-1 1 ALIPAY ¥ true 600", bdConvertLog().get(1));
        // A purchase without paymentChannel is logged with unknown as its channel.
        assertEquals("purchase gift gem_60 order-2 1 unknown ¥ true 600", bdConvertLog().get(2));
        assertEquals("register wechat true", bdConvertLog().get(3));
        assertEquals("game_addiction {\"origin_event\":\"ad_show_end\"}", bdConvertLog().get(4));
    }

    @Test
    public void signInIdentifiesTheUserAtPostHog() throws Exception {
        agree();
        activity.onUserSignIn("10001", "player", 3, 1);
        // Flushed at once so the $identify event reaches the server without waiting for a batch.
        PostHog.with(activity).flush();
        JSONObject identify = serverEvent("$identify");
        assertEquals("10001", identify.getString("distinct_id"));
        // register_day and active_day carry the third and fourth arguments of onUserSignIn.
        JSONObject set = identify.getJSONObject("$set");
        assertEquals("player", set.getString("name"));
        assertEquals(3, set.getInt("register_day"));
        assertEquals(1, set.getInt("active_day"));
    }
}
