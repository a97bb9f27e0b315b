package com.rensatro.xjd.bean;

import android.content.Context;

import com.utils.module.SharePerferenceUtil;

import org.json.JSONObject;

/**
 * The signed-in user, from the login reply's data; saved as JSON in file "User", key "userJson".
 */
public class User {
    private static final User INSTANCE = new User();
    private String phoneNo, token, nameTrue, idcardNo, orderId;

    public static User getInstance() {
        return INSTANCE;
    }

    /** A null context only sets the fields (restoring the saved user). */
    public void login(Context context, JSONObject data) {
        phoneNo = data.optString("phoneNo");
        token = data.optString("token");
        nameTrue = data.optString("nameTrue");
        idcardNo = data.optString("idcardNo");
        orderId = data.optString("orderId");
        if (context != null) {
            SharePerferenceUtil.setVaule(context, "User", "userJson", data.toString());
        }
    }

    public void clear(Context context) {
        phoneNo = token = nameTrue = idcardNo = orderId = null;
        if (context != null) {
            SharePerferenceUtil.remove(context, "User", "userJson");
        }
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getToken() {
        return token;
    }

    public String getNameTrue() {
        return nameTrue;
    }

    public String getIdcardNo() {
        return idcardNo;
    }

    public String getOrderId() {
        return orderId;
    }
}
