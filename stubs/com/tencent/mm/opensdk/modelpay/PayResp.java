// Stand-in for the WeChat OpenSDK (a billing service, not rebuilt here): a pay response.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
    public String extData;
}
