/*
 * Tests the login flow as Unity sees it: init, login, switch, logout and token check. Each is
 * checked through the method names and fields of the messages Unity receives. giveAccount and the
 * hykb.initError property set what the HYKB login side reports, and initSdk idles the main looper
 * so the init answer is delivered before the assertions.
 */
package com.calveno.survivorio.andcn.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class LoginTest extends GameTestBase {

    private void giveAccount(String userId, int ageStage) {
        // Every field is derived from the id so the assertions can tell accounts apart, e.g. u8
        // gives nick-u8 and token-u8.
        System.setProperty("hykb.userId", userId);
        System.setProperty("hykb.nick", "nick-" + userId);
        System.setProperty("hykb.token", "token-" + userId);
        System.setProperty("hykb.ageStage", String.valueOf(ageStage));
    }

    private void initSdk() {
        activity.doInitSdk("http://unused");
        idle();
    }

    @Test
    public void initSucceedsAndARepeatCallAnswersAgain() {
        initSdk();
        initSdk();
        // A second init is answered again rather than ignored.
        assertEquals(Arrays.asList("OnInitSuccess", "OnInitSuccess"), methods());
    }

    @Test
    public void initFailureIsReportedAndCode2005FinishesTheActivity() throws Exception {
        System.setProperty("hykb.initError", "3001:game not found");
        initSdk();
        JSONObject failed = last("OnInitFailed");
        // The property value is split at its colon into errorCode and errorMsg.
        assertEquals("3001", failed.getString("errorCode"));
        assertEquals("game not found", failed.getString("errorMsg"));
        assertFalse(activity.isFinishing());

        System.setProperty("hykb.initError", "2005:closed");
        initSdk();
        // Code 2005 finishes the activity instead of sending OnInitFailed, so the count stays at
        // one.
        assertTrue(activity.isFinishing());
        assertEquals(1, Collections.frequency(methods(), "OnInitFailed"));
    }

    @Test
    public void loginSendsTheUserThenItsAgeStatus() throws Exception {
        initSdk();
        // Each pair is {ageStage, expected OnAgeStageChanged param}, e.g. stage 16 must give 3.
        int[][] stageToStatus = {{0, 1}, {8, 2}, {16, 3}, {18, 4}, {12, 0}};
        for (int[] pair : stageToStatus) {
            giveAccount("u" + pair[0], pair[0]);
            activity.doLogin("HYKB");
            idle();
            JSONObject success = last("OnLoginSuccess");
            JSONObject user = new JSONObject(success.getString("param"));
            assertEquals("u" + pair[0], user.getString("userId"));
            assertEquals("nick-u" + pair[0], user.getString("nickName"));
            assertEquals("token-u" + pair[0], user.getString("token"));
            assertEquals("HYKB", user.getString("loginType"));
            assertEquals("false", success.getString("isRunCloud"));
            // OnAgeStageChanged is the newest message, so it follows OnLoginSuccess.
            assertEquals("OnAgeStageChanged", methods().get(methods().size() - 1));
            assertEquals(String.valueOf(pair[1]), last("OnAgeStageChanged").getString("param"));
        }
    }

    @Test
    public void loginFailuresCarryTheirError() throws Exception {
        // Before init: init starts, and the login itself fails at once.
        activity.doLogin("HYKB");
        assertEquals("SDK not initialized", last("OnLoginFailed").getString("error"));
        idle();
        // The failed login still starts init, whose answer arrives only after idling.
        assertEquals(Arrays.asList("OnLoginFailed", "OnInitSuccess"), methods());

        // No account: the SDK's code and message reach Unity.
        activity.doLogin("HYKB");
        idle();
        String error = last("OnLoginFailed").getString("error");
        // With no hykb.userId set, the error text holds the SDK's code and message.
        assertTrue(error, error.contains("code:1001") && error.contains("no HYKB account given"));
    }

    @Test
    public void isLoginFollowsLoginAndLogout() {
        giveAccount("u1", 18);
        assertFalse(activity.isLogin());
        initSdk();
        activity.doLogin("HYKB");
        idle();
        assertTrue(activity.isLogin());
        activity.doLogout();
        assertFalse(activity.isLogin());
    }

    @Test
    public void switchLoginLogsOutFirstThenLogsIn() {
        giveAccount("u1", 18);
        initSdk();
        activity.doLogin("HYKB");
        idle();
        System.setProperty("hykb.userId", "u2");
        // Only the id changes, so the new OnLoginSuccess must carry u2, after an OnLogout.
        activity.switchLogin();
        idle();
        assertEquals(Arrays.asList("OnInitSuccess", "OnLoginSuccess", "OnAgeStageChanged",
                "OnLogout", "OnLoginSuccess", "OnAgeStageChanged"), methods());
        assertTrue(last("OnLoginSuccess").optString("param").contains("\"userId\":\"u2\""));
    }

    @Test
    public void logoutTellsUnityAndClearsStoredData() {
        app.setUserAgreed(true);
        activity.doLogout();
        assertEquals(Collections.singletonList("OnLogout"), methods());
        // doLogout clears game_prefs, so the stored agreement is gone too.
        assertFalse(SharedPreferencesUtils.getBoolean(app, "user_agreed", false));
    }

    @Test
    public void checkLoginTokenFailsEchoingTheType() throws Exception {
        activity.checkLoginToken("HYKB");
        JSONObject failed = last("OnCheckTokenFailed");
        // The token check answers Failed and echoes the login type it was given.
        assertEquals("Failed", failed.getString("param"));
        assertEquals("HYKB", failed.getString("loginType"));
    }
}
