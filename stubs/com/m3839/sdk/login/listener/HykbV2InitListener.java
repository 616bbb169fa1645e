// Stand-in for the HYKB sign-in SDK (a sign-in service, not rebuilt here): the listener as HYKB uses it.
package com.m3839.sdk.login.listener;

public interface HykbV2InitListener {
    void onSucceed();
    void onFailed(int code, String message);
}
