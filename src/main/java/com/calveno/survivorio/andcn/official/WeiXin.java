/*
 * Sends WeChat Pay requests built from a server order JSON and turns WeChat's response into a
 * GameActivity.onPaymentResult call. onCreate must run before any method other than createApi,
 * since the others use the static api it sets. The request carries the game order id in extData,
 * and WXPayEntryActivity later passes the response to onPayResp, which reads the id back.
 */
package com.calveno.survivorio.andcn.official;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付：sdkParam 为服务端下发的支付订单 JSON，支付结果由 wxapi.WXPayEntryActivity 回传。
 */
public class WeiXin {
    public static final String PAYMENT_CHANNEL = "WECHAT";
    private static final String TAG = GameUtils.TAG;

    // errCode 0 支付成功，-2 用户取消
    private static final int ERR_OK = 0;
    private static final int ERR_USER_CANCEL = -2;

    private static IWXAPI api;

    public static void onCreate(Activity activity) {
        api = createApi(activity);
        api.registerApp(GameUnityApp.getMetaData(activity, "WX_APP_ID"));
    }

    public static IWXAPI createApi(Activity activity) {
        return WXAPIFactory.createWXAPI(activity, GameUnityApp.getMetaData(activity, "WX_APP_ID"));
    }

    public static boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    public static boolean isWeChatAppSupportAPI() {
        // True when the installed WeChat reports an API level at least as high as the SDK's pay
        // threshold.
        return api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public static String getPaymentRiskControlInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("paymentChannel", PAYMENT_CHANNEL);
            info.put("supportApi", api.getWXAppSupportAPI());
        } catch (JSONException e) {
            Log.e(TAG, "WeChat risk control info error", e);
        }
        return info.toString();
    }

    public static void doBuy(String productId, int price, String gameOrderId, String productName, String sdkParam) {
        PayReq req = new PayReq();
        try {
            // Every key read by getString must be present, or a JSONException ends the purchase
            // below. All values are copied as strings, the timestamp included.
            JSONObject order = new JSONObject(sdkParam);
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
            req.extData = gameOrderId;
        } catch (JSONException e) {
            Log.e(TAG, "WeChat pay order error", e);
            // Bad order JSON fails with the fourth argument false, unlike a failed launch below,
            // which passes true.
            GameActivity.getInstance().onPaymentResult(gameOrderId, PAYMENT_CHANNEL, false, false, "微信支付参数错误");
            return;
        }
        // A false from sendReq is reported at once with the fourth argument true. On true, the
        // result arrives later through onPayResp.
        if (!api.sendReq(req)) {
            GameActivity.getInstance().onPaymentResult(gameOrderId, PAYMENT_CHANNEL, false, true, "微信支付调起失败");
        }
    }

    /**
     * 由 WXPayEntryActivity 回调；extData 带回游戏订单号
     */
    public static void onPayResp(BaseResp resp) {
        // A response that is not a PayResp gives a null order id.
        String gameOrderId = resp instanceof PayResp ? ((PayResp) resp).extData : null;
        Log.d(TAG, "WeChat pay result: " + resp.errCode + ", " + resp.errStr);
        // errCode 0 is success. -2 is failure with the fourth argument false and the cancel
        // message. Any other code, e.g. -1, is failure with errStr in the message.
        GameActivity.getInstance().onPaymentResult(gameOrderId, PAYMENT_CHANNEL,
                resp.errCode == ERR_OK, resp.errCode != ERR_USER_CANCEL,
                resp.errCode == ERR_USER_CANCEL ? "用户取消支付" : "微信支付失败: " + resp.errStr);
    }
}
