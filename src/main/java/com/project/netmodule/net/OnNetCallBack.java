package com.project.netmodule.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers of NetService, on the main thread; flag is the path the request was sent to.
 */
public interface OnNetCallBack {
    void afterConnectSuccess(String flag, JSONObject request) throws JSONException;

    /** result is null (and cache too) when the request itself failed. */
    void afterConnectFail(String flag, JSONObject result, String cache) throws JSONException;
}
