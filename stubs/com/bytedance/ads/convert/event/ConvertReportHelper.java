// Stand-in for the ByteDance conversion SDK (an ad service, not rebuilt here): logs each event it
// is given under the tag "BDConvert".
package com.bytedance.ads.convert.event;

import android.util.Log;

import org.json.JSONObject;

public class ConvertReportHelper {
    private static final String TAG = "BDConvert";

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(TAG, "register " + method + " " + isSuccess);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, event + " " + params);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        Log.i(TAG, "purchase " + type + " " + name + " " + id + " " + num + " " + channel + " "
                + currency + " " + isSuccess + " " + amount);
    }
}
