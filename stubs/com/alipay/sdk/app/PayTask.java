/*
 * Stand-in for Alipay's SDK (a billing service): no Alipay app or server is here, so every payment
 * answers unpaid, with a failure status. Only the members that MainActivity calls.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {}

    public String getVersion() {
        return "stand-in";
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "4000");
        answer.put("result", "");
        answer.put("memo", "no Alipay app here: not paid");
        return answer;
    }
}
