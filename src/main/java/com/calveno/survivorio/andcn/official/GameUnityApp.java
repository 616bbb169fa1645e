/*
 * Sets up the application on start. GameUtils is set up on every start, while Umeng and PostHog
 * are set up by initSDK, which onCreate runs only when the stored user_agreed flag is true.
 * setUserAgreed only stores the flag, so a caller that wants the SDKs now must also call initSDK.
 */
package com.calveno.survivorio.andcn.official;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.posthog.android.PostHog;
import com.umeng.commonsdk.UMConfigure;

/**
 * The application. Analytics SDKs are set up only after the user has agreed to the privacy terms;
 * the agreement is remembered, so later starts set them up at once.
 */
public class GameUnityApp extends Application {
    private static final String TAG = GameUtils.TAG;
    private static final String PREF_USER_AGREED = "user_agreed";

    public boolean isSDKInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        GameUtils.init(this, HYKB.GAME_ID, getMetaData(this, "UMENG_CHANNEL"));

        if (SharedPreferencesUtils.getBoolean(this, PREF_USER_AGREED, false)) {
            initSDK();
        }
    }

    public void setUserAgreed(boolean agreed) {
        SharedPreferencesUtils.putBoolean(this, PREF_USER_AGREED, agreed);
    }

    public void initSDK() {
        // isSDKInited makes repeat calls do nothing. It lives only in this object, so a fresh
        // process starts at false and relies on the stored flag.
        if (isSDKInited) {
            return;
        }
        UMConfigure.init(this, getMetaData(this, "UMENG_APPKEY"), getMetaData(this, "UMENG_CHANNEL"),
                UMConfigure.DEVICE_TYPE_PHONE, "");

        PostHog postHog = new PostHog.Builder(this, getMetaData(this, "POSTHOG_API_KEY"),
                getMetaData(this, "POSTHOG_HOST")).build();
        PostHog.setSingletonInstance(postHog);

        isSDKInited = true;
        Log.d(TAG, "SDKs initialized");
    }

    static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data, a missing key or an unknown package all give an empty string, so
            // callers never get null from here.
            return metaData != null ? metaData.getString(key, "") : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "meta-data not found: " + key, e);
            return "";
        }
    }
}
