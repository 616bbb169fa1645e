// Stand-in for the WeChat OpenSDK (a billing service, not rebuilt here): a response from WeChat.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
}
