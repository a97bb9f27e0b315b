// Stand-in for Umeng push (not usable here): keeps alias and intent service locally, answers callbacks at once, no network.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    public String alias, aliasType;
    public Class<?> pushIntentServiceClass;
    public boolean enabled = true;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        // Succeeds at once with a fixed token and registers nothing, whereas the real SDK answers
        // later, after contacting Umeng's servers.
        callback.onSuccess("local-device-token");
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        this.alias = alias;
        aliasType = type;
        callback.onMessage(true, "");
    }

    public void setPushIntentServiceClass(Class<?> cls) {
        pushIntentServiceClass = cls;
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        callback.onSuccess();
    }
}
