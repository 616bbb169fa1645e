// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here). It never takes
// money: payV2 answers "6001" (cancelled), unless a test's own call to setNextResultStatus gives
// the answer for the next payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status that the next payV2 answers, once. */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = nextResultStatus != null ? nextResultStatus : "6001";
        nextResultStatus = null;
        return status;
    }

    /**
     * Returns at once and ignores orderInfo, unlike the SDK, which opens Alipay and waits for the
     * user.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        String status = takeResultStatus();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "payment not made (stand-in, status " + status + ")");
        result.put("result", "");
        return result;
    }

    public String getVersion() {
        return "stand-in";
    }
}
