/*
 * Starts an Alipay payment for an order string built by the server and reports the outcome to
 * GameActivity.onPaymentResult on the UI thread. It also builds the channel's risk-control JSON.
 * onCreate must run first, because getPaymentRiskControlInfo and doBuy both build a PayTask from
 * the stored activity.
 */
package com.calveno.survivorio.andcn.official;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付：PayTask 在后台线程调起，结果回到 UI 线程交给 GameActivity 处理。
 */
public class Alipay {
    public static final String PAYMENT_CHANNEL = "ALIPAY";
    private static final String TAG = GameUtils.TAG;

    // resultStatus 9000 支付成功，6001 用户取消
    private static final String RESULT_SUCCESS = "9000";
    private static final String RESULT_CANCEL = "6001";

    private static Activity parentActivity;

    public static void onCreate(Activity activity) {
        parentActivity = activity;
    }

    public static String getPaymentRiskControlInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("paymentChannel", PAYMENT_CHANNEL);
            info.put("sdkVersion", new PayTask(parentActivity).getVersion());
        } catch (JSONException e) {
            Log.e(TAG, "Alipay risk control info error", e);
        }
        return info.toString();
    }

    public static void doBuy(String productId, int price, String gameOrderId, String productName, String sdkParam) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and the result is
        // posted back with runOnUiThread.
        new Thread(() -> {
            Map<String, String> result = new PayTask(parentActivity).payV2(sdkParam, true);
            Log.d(TAG, "Alipay result: " + result);
            parentActivity.runOnUiThread(() -> {
                String status = result.get("resultStatus");
                // Status 9000 gives success. 6001 gives failure with the fourth argument false and
                // the cancel message. Any other status, e.g. 4000, gives failure with the fourth
                // argument true and the memo appended to the message.
                GameActivity.getInstance().onPaymentResult(gameOrderId, PAYMENT_CHANNEL,
                        RESULT_SUCCESS.equals(status), !RESULT_CANCEL.equals(status),
                        RESULT_CANCEL.equals(status) ? "用户取消支付" : "支付宝支付失败: " + result.get("memo"));
            });
        }).start();
    }
}
