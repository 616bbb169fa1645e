// Stand-in for the WeChat OpenSDK (a billing service, not rebuilt here): the lowest support API
// level that can pay.
package com.tencent.mm.opensdk.constants;

public final class Build {
    /**
     * Fixed at 1, unlike the SDK's own value, so any installed WeChat with version code 1 or more
     * passes a pay check against it.
     */
    public static final int PAY_SUPPORTED_SDK_INT = 1;
}
