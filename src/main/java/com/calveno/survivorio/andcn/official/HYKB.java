/*
 * Wraps the HykbLogin SDK for a Unity game and reports results to Unity as JSON through
 * SendToUnityJsonMessage. Static fields hold the host activity, whether the SDK is initialized,
 * whether a user is logged in, and the last known age stage. onCreate must run first to store the
 * activity, which init, login and logout all use. Once init succeeds, doInitSdk registers the user
 * and anti listeners, so SDK login events reach OnLoginSuccess and OnLoginFailed. After each
 * successful login the user's age stage is loaded and sent as a status code.
 */
package com.calveno.survivorio.andcn.official;

import static com.calveno.survivorio.andcn.official.GameUtils.SendToUnityJsonMessage;
import static com.calveno.survivorio.andcn.official.GameUtils.TAG;

import android.app.Activity;
import android.util.Log;

import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.bean.HykbUserExtInfo;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserExtInfoListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HYKB 登录 SDK 封装，负责初始化、登录、注销，并把结果转发给 Unity。
 */
public class HYKB {
    // SDK 登录标志位
    private static final int SDK_LOGIN_FLAG = 100;
    
    // 登录返回码
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_FAILED = 2;
    public static final int LOGIN_CANCEL = 3;
    /**
     * Written as "loginType" into the user info JSON that Unity receives on login success.
     */
    public static final String LOGIN_CHANNEL = "HYKB";

    // SDK 初始化状态
    private static boolean isInitialized = false;
    /**
     * Set true on each login success or account switch, and cleared only by logout. A failed login
     * leaves it as it was.
     */
    private static boolean isUserLogined = false;
    /**
     * -1 means the stage has not been loaded. OnLoginSuccess resets it to -1 before asking the SDK
     * for extended info.
     */
    private static int currentAge = -1; // 当前年龄段

    // 活动引用
    private static Activity parentActivity;

    /**
     * 在 Activity 的 onCreate 方法中调用
     */
    public static void onCreate(Activity activity) {
       // Stored statically for doInitSdk, login, logout and the activity-closing branches. Calling
       // those before onCreate passes a null activity.
       parentActivity = activity;
        Log.d(TAG, "HYKB module initialized");
    }


    /**
     * Once a previous init has succeeded, this only repeats OnInitSuccess. While an init is still
     * pending the flag is false, so a second call starts HykbLogin.init again.
     */
    public static void doInitSdk() {
        

        if (isInitialized) {
            Log.d(TAG, "HYKB SDK already initialized");
            SendToUnityJsonMessage("OnInitSuccess", "Success");
            return;
        }

        try {
            // 初始化 SDK
            HykbLogin.init(parentActivity, GAME_ID, 1, new HykbV2InitListener() {
                @Override
                public void onSucceed() {
                    // Set before notifying Unity, so later doInitSdk calls return early and
                    // startHYKBLogin is allowed to proceed.
                    isInitialized = true;
                    Log.d(TAG, "HYKB SDK initialized successfully");
                    SendToUnityJsonMessage("OnInitSuccess", "Success");

                    // 注册登录状态监听
                    HykbLogin.setUserListener(new HykbUserListener() {
                        // 登录成功后的回调
                        @Override
                        public void onLoginSucceed(HykbUser hykbUser) {
                            // Login events are only handled once init has succeeded, because this
                            // listener is registered inside the init success callback.
                            OnLoginSuccess(hykbUser);
                        }

                        // 登录失败时回调
                        @Override
                        public void onLoginFailed(int code, String msg) {
                            // code:错误码，message:错误信息
                            Log.i(TAG, "onLoginClick onLoginFailed ," + "code:" + code + "，message:" + msg);
                            // Error code 2005 closes the host activity, and Unity gets no login
                            // failure message. Other codes are reported through OnLoginFailed.
                            if (code == 2005) {
                                parentActivity.finish();
                            } else {
                                OnLoginFailed("登录失败原因：" + "code:" + code + "，message:" + msg);
                            }
                        }

                        // 切换账号后回调
                        @Override
                        public void onSwitchUser(HykbUser hykbUser) {
                            // An account switch is handled like a fresh login: it resends
                            // OnLoginSuccess and reloads the age stage for the new user.
                            OnLoginSuccess(hykbUser);
                        }
                    });

                    // 注册 anti 监听，仅记录日志
                    HykbLogin.setAntiListener(new HykbAntiListener() {
                        @Override
                        public void onAnti(int code, String message) {
                            // Anti events are only logged and are never forwarded to Unity.
                            Log.i(TAG, "onAnti code: " + code + ", message: " + message);
                        }
                    });
                }

                @Override
                public void onFailed(int code, String msg) {
                    // code:错误码，message:错误信息
                    Log.e(TAG, "HYKB SDK initialization failed: " + code + ", " + msg);
                    // Same 2005 rule as in the login listener: the activity is finished and no
                    // OnInitFailed message is sent.
                    if (code == 2005) {

                        parentActivity.finish();
                    } else {
                        SendToUnityJsonMessage("OnInitFailed", "Failed",
                                "errorCode", String.valueOf(code),
                                "errorMsg", msg);
                    }
                }
            });

        } catch (Exception e) {
            // An exception thrown during the init call, rather than a failure reported through the
            // callback, is sent to Unity with the fixed errorCode "1001" and the exception
            // message.
            Log.e(TAG, "HYKB SDK initialization failed", e);
            SendToUnityJsonMessage("OnInitFailed", "Failed",
                    "errorCode", "1001",
                    "errorMsg", e.getMessage());
        }
    }
    /**
     * 判断 SDK 是否初始化
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * 登录令牌检查：始终向 Unity 报告检查失败
     */
    public static void checkLoginToken(String loginType) {
        // No token is checked here. Unity always receives OnCheckTokenFailed, with the given
        // loginType echoed back.
        SendToUnityJsonMessage("OnCheckTokenFailed", "Failed", "loginType", loginType);
    }

    /**
     * 执行登录
     */
    public static void doLogin() {
        // Without a stored activity, the login fails at once and the SDK is never touched.
        if (parentActivity == null) {
            Log.e(TAG, "Parent activity not available");
            SendToUnityJsonMessage("OnLoginFailed", "Failed",
                    "error", "Activity not available");
            return;
        }

        // Starts init if the flag is false. startHYKBLogin then checks the flag again and reports
        // a failed login if it is still false at that moment.
        if (!isInitialized) {
            Log.d(TAG, "Initializing HYKB SDK...");
            doInitSdk();
        }

        Log.d(TAG, "Starting HYKB login...");

        // 启动 HYKB 登录
        startHYKBLogin(parentActivity);

    }

    /**
     * 登录成功回调
     */
    private static void OnLoginSuccess(HykbUser hykbUser) {
        Log.d(TAG, "HYKB login success: " + hykbUser.toString());

        // 构建用户信息 JSON 字符串
        String userInfo = getUserInfoJson(hykbUser);
        Log.d(TAG, "HYKB login success: " + userInfo);
        // The flag is set and the age is reset before the async age lookup, so a stage from an
        // earlier account is not carried over.
        isUserLogined = true;

        currentAge = -1;
        // 发送登录成功消息给 Unity
        SendToUnityJsonMessage("OnLoginSuccess", userInfo,
                "isRunCloud", isRunCloudGame() ? "true" : "false");
                //加载用户年龄信息
        HykbLogin.loadUserExtInfo(new HykbUserExtInfoListener() {

            @Override
            public void onSucceed(HykbUserExtInfo hykbUserExtInfo) {
                Log.d(TAG, "HYKB user ext info loaded: " + hykbUserExtInfo.toString());
                // The stage is kept in currentAge and also translated into a status string for
                // Unity.
                currentAge = hykbUserExtInfo.getAgeStage();
                    Log.d(TAG, "Current age stage: " + currentAge);
                    // 年龄段转换为状态码
                    int ageStatus = 0;
                    // Maps the stage to a status: 0 gives 1, 8 gives 2, 16 gives 3 and 18 gives 4.
                    // -1 and any unlisted stage give 0. For example, a stage of 16 sends
                    // "OnAgeStageChanged" with param "3".
                    switch (currentAge) {
                        case -1:
                            ageStatus = 0;
                            break;
                        case 8:
                            ageStatus = 2;
                            break;
                        case 16:
                            ageStatus = 3;
                            break;
                        case 18:
                            ageStatus = 4;
                            break;
                        case 0:
                            ageStatus = 1;
                            break;
                        default:
                            ageStatus = 0;
                            break;
                    }
                    SendToUnityJsonMessage("OnAgeStageChanged", String.valueOf(ageStatus));
            }

            @Override
            public void onFailed(int code, String msg) {
                // On failure Unity gets no age message, and currentAge stays at the -1 set during
                // login success.
                Log.e(TAG, "HYKB user ext info load failed: " + code + ", " + msg);
            }

        });

    }

    /**
     * 登录失败回调
     */
    private static void OnLoginFailed(String error) {
        Log.d(TAG, "HYKB login failed: " + error);
        // The error text travels under the "error" key, with param fixed to "Failed".
        SendToUnityJsonMessage("OnLoginFailed", "Failed", "error", error);
    }

    /**
     * 启动 HYKB 登录
     */
    private static void startHYKBLogin(Activity activity) {
        // Checked again here because doLogin calls this even when its own init attempt has not yet
        // set the flag.
        if (!isInitialized) {
            Log.e(TAG, "HYKB SDK not initialized");
            OnLoginFailed("SDK not initialized");
            return;
        }

        // Exceptions from the SDK login call become an OnLoginFailed message carrying the
        // exception text.
        try {
            // 调用登录接口
            HykbLogin.login(activity);
        } catch (Exception e) {
            Log.e(TAG, "HYKB login failed", e);
            OnLoginFailed(e.getMessage());
        }
    }

    /**
     * 将 HykbUser 转换为 JSON 字符串
     */
    public static String getUserInfoJson(HykbUser hykbUser) {
        // code 0 and message "success" are always added. If a put throws, the JSON built so far is
        // still returned, without the later fields.
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", hykbUser.getAccessToken());
            json.put("nickName", hykbUser.getNick());
            json.put("loginType", LOGIN_CHANNEL);

            json.put("userId", hykbUser.getUserId());
            json.put("token", hykbUser.getToken());
            json.put("type", hykbUser.getType());

            json.put("code", 0);
            json.put("message", "success");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create user info JSON", e);
        }

        return json.toString();
    }


    /**
     * 判断是否已登录
     */
    public static boolean isLogin() {
        return isUserLogined;
    }


    /**
     * 切换账号
     */
    public static void switchLogin() {
        // 先注销后重新登录
        logout();
        // Unity receives OnLogout first, then the outcome of the new login. If the SDK has not
        // been initialized, doLogin starts init again.
        doLogin();
    }

    /**
     * 退出登录
     */
    public static void logout() {
        try {
            // The SDK logout runs only when it reports a current user. The flag reset and the
            // OnLogout message happen either way, unless an exception is thrown first.
            if (HykbLogin.getUser() != null) {
                HykbLogin.logout(parentActivity);
            }

            isUserLogined = false;
            Log.d(TAG, "HYKB logged out");

            SendToUnityJsonMessage("OnLogout", "Success");

        } catch (Exception e) {
            // After an exception the login flag is left as it was and Unity receives no message.
            Log.e(TAG, "HYKB logout failed", e);
        }
    }

    /**
     * 用户协议同意回调，仅记录日志
     */
    public static void onUserAgreed() {
        try {
            Log.d(TAG, "onUserAgreed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to call HYKB onUserAgreed", e);
        }
    }

    /**
     * 用户登录回调，仅记录日志
     */
    public static void onUserSignIn(String userId, String name) {
        try {
            // Only the userId is written to the log.
            Log.d(TAG, "onUserSignIn: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call HYKB onUserSignIn", e);
        }
    }


    /**
     * 判断是否为云游戏，当前始终为 false
     */
    public static boolean isRunCloudGame() {
        // Returning false makes OnLoginSuccess always send "isRunCloud" as "false".
        return false;
    }

        /**
         * Declares success, failure and cancel callbacks. The success callback receives user info
         * as a JSON string.
         */
        public interface HYKBLoginCallback {
        void onLoginSuccess(String userInfoJson);
        void onLoginFailed(String error);
        void onLoginCancel();
    }




    /**
     * Helper class for age-related information from HYKB
     */
    public static class AntiAddictionInfo {
        /**
         * The fields are final and set only in the constructor, so an instance cannot change after
         * it is built.
         */
        public final int age;
        public final String ageType;
        public final String antiAddictionTips;
        public final boolean isVerified;
        public final String userType;

        public AntiAddictionInfo(int age, String ageType, String antiAddictionTips,
                               boolean isVerified, String userType) {
            this.age = age;
            this.ageType = ageType;
            this.antiAddictionTips = antiAddictionTips;
            this.isVerified = isVerified;
            this.userType = userType;
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes, and a null value prints as 'null'.
            return "AntiAddictionInfo{" +
                    "age=" + age +
                    ", ageType='" + ageType + '\'' +
                    ", antiAddictionTips='" + antiAddictionTips + '\'' +
                    ", isVerified=" + isVerified +
                    ", userType='" + userType + '\'' +
                    '}';
        }
    }

    /**
     * Passed as the game identifier to HykbLogin.init in doInitSdk.
     */
    public static final String GAME_ID = "40845";
}
