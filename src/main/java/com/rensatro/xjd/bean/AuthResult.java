/*
 * Turns an Alipay auth answer map into its three top-level fields, then splits result on '&' into
 * key=value pairs to pick out result_code and auth_code. Other keys are ignored, and a missing key
 * leaves its field null.
 */
package com.rensatro.xjd.bean;

import java.util.Map;

/**
 * An Alipay auth answer: resultStatus, result, memo, and result_code/auth_code inside result
 * ("k=\"v\"&k2=\"v2\"").
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null)
            return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null)
            return;
        for (String pair : result.split("&")) {
            // Only the first '=' splits a pair, so a value may itself contain '='. Pairs with no
            // '=' are skipped.
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String value = pair.substring(eq + 1);
            // With removeBrackets, auth_code="A1" gives A1; without it, the quotes stay. The
            // length check keeps a lone quote as it is.
            if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            String key = pair.substring(0, eq);
            if (key.equals("result_code"))
                resultCode = value;
            else if (key.equals("auth_code"))
                authCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
