/*
 * WeChat opens this activity with a pay response. Each incoming intent is handed to a fresh
 * IWXAPI, which calls onResp; onResp forwards to WeiXin.onPayResp and finishes.
 */
package com.calveno.survivorio.andcn.official.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calveno.survivorio.andcn.official.WeiXin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat delivers pay results to this activity; it hands them to WeiXin and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeiXin.createApi(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest response intent when the activity is
        // reused.
        setIntent(intent);
        WeiXin.createApi(this).handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        WeiXin.onPayResp(resp);
        finish();
    }
}
