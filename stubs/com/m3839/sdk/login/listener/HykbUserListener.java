// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here): the listener as HYKB uses it.
package com.m3839.sdk.login.listener;

import com.m3839.sdk.login.bean.HykbUser;

public interface HykbUserListener {
    void onLoginSucceed(HykbUser user);
    void onLoginFailed(int code, String message);
    void onSwitchUser(HykbUser user);
}
