/*
 * Copies resultStatus, result and memo out of the raw pay answer map. A null map leaves all three
 * null, and memo has no getter here.
 */
package com.rensatro.xjd.bean;

import java.util.Map;

/**
 * The map PayTask.payV2 returns.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null)
            return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
