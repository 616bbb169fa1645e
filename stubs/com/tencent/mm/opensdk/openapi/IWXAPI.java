// Stand-in for the WeChat OpenSDK (a billing service, not rebuilt here): the API handle.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);
    boolean isWXAppInstalled();
    int getWXAppSupportAPI();
    /**
     * Takes only a PayReq, where the SDK's sendReq takes any BaseReq.
     */
    boolean sendReq(PayReq req);
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
