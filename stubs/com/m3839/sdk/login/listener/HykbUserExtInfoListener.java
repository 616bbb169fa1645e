// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here): the listener as HYKB uses it.
package com.m3839.sdk.login.listener;

import com.m3839.sdk.login.bean.HykbUserExtInfo;

public interface HykbUserExtInfoListener {
    void onSucceed(HykbUserExtInfo extInfo);
    void onFailed(int code, String message);
}
