// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here). The runner gives the
// account as system properties: hykb.userId, hykb.nick, hykb.token and hykb.ageStage; with no
// hykb.userId, login fails with code 1001, and with no hykb.ageStage the age stage fails to load
// with code 1002. hykb.initError=CODE:MESSAGE makes init fail. Answers come on the main thread.
package com.m3839.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.m3839.sdk.login.bean.HykbUser;
import com.m3839.sdk.login.bean.HykbUserExtInfo;
import com.m3839.sdk.login.listener.HykbAntiListener;
import com.m3839.sdk.login.listener.HykbUserExtInfoListener;
import com.m3839.sdk.login.listener.HykbUserListener;
import com.m3839.sdk.login.listener.HykbV2InitListener;

public class HykbLogin {
    private static HykbUserListener userListener;
    private static HykbAntiListener antiListener;
    private static HykbUser user;

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void init(Activity activity, String gameId, int orientation, HykbV2InitListener listener) {
        String error = System.getProperty("hykb.initError");
        post(() -> {
            if (error == null) {
                listener.onSucceed();
            } else {
                String[] parts = error.split(":", 2);
                listener.onFailed(Integer.parseInt(parts[0].trim()), parts.length > 1 ? parts[1] : "");
            }
        });
    }

    public static void setUserListener(HykbUserListener listener) {
        userListener = listener;
    }

    public static void setAntiListener(HykbAntiListener listener) {
        antiListener = listener;
    }

    public static void login(Activity activity) {
        String userId = System.getProperty("hykb.userId");
        post(() -> {
            if (userId == null) {
                userListener.onLoginFailed(1001, "no HYKB account given");
                return;
            }
            user = new HykbUser(userId, System.getProperty("hykb.nick", userId),
                    System.getProperty("hykb.token", ""), 1);
            userListener.onLoginSucceed(user);
        });
    }

    public static void loadUserExtInfo(HykbUserExtInfoListener listener) {
        String ageStage = System.getProperty("hykb.ageStage");
        post(() -> {
            if (user == null || ageStage == null) {
                listener.onFailed(1002, "age stage not available");
            } else {
                listener.onSucceed(new HykbUserExtInfo(Integer.parseInt(ageStage)));
            }
        });
    }

    public static HykbUser getUser() {
        return user;
    }

    public static void logout(Activity activity) {
        user = null;
    }
}
