// Stand-in for the WeChat OpenSDK (a billing service, not rebuilt here). WeChat counts as installed
// only when the device has the package com.tencent.mm; its version code is the support API level.
// It never takes money: a pay request is answered with a cancel (errCode -2), delivered to the
// app's wxapi.WXPayEntryActivity as WeChat delivers it. A test may start that activity itself with
// another answer.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final String EXTRA_EXT_DATA = "_wxapi_payresp_extdata";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            // Ignores both this id and createWXAPI's appId and only checks installation, where the
            // SDK registers the id with WeChat.
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                return getWXAppSupportAPI() >= 0;
            }

            @Override
            public int getWXAppSupportAPI() {
                try {
                    return (int) context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).getLongVersionCode();
                } catch (PackageManager.NameNotFoundException e) {
                    return -1;
                }
            }

            @Override
            public boolean sendReq(PayReq req) {
                // Unlike the SDK, which refuses a request whose checkArgs fails, no field of req
                // is checked here. Even an empty PayReq gets the cancel answer.
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent answer = new Intent()
                        .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_ERR_CODE, -2)
                        .putExtra(EXTRA_ERR_STR, "cancelled (stand-in)")
                        .putExtra(EXTRA_PREPAY_ID, req.prepayId)
                        .putExtra(EXTRA_EXT_DATA, req.extData);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
