package com.rensatro.xjd.bean;

import org.json.JSONObject;

/**
 * App-wide info from the Index reply's data: the agreement page and the WeChat app key.
 */
public class LoanInoBean {
    private static final LoanInoBean INSTANCE = new LoanInoBean();
    private String h5AppAllProtocol, wechatAppkey;

    public static LoanInoBean getInstance() {
        return INSTANCE;
    }

    public void setData(JSONObject data) {
        h5AppAllProtocol = data.optString("h5AppAllProtocol");
        wechatAppkey = data.optString("wechatAppkey");
    }

    public void clean() {
        h5AppAllProtocol = wechatAppkey = null;
    }

    public String getH5AppAllProtocol() {
        return h5AppAllProtocol;
    }

    public String getWechatAppkey() {
        return wechatAppkey;
    }
}
