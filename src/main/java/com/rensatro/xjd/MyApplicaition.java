/*
 * Application entry that sets up process-wide state before any screen runs. It installs multidex,
 * points the network host at the home host, stores the app version and name in AppConfig, restores
 * a saved user from preferences, and starts the risk SDK, analytics, push and crash reporting.
 * Push setup reads the user's phone number, so it relies on the login restore coming earlier in
 * onCreate. The static instance set in onCreate backs getInstance and initMohe.
 */
package com.rensatro.xjd;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.fraudmetrix.octopus.aspirit.main.OctopusManager;

import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.constance.AppConfig;
import com.rensatro.xjd.constance.NetConstance;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.utils.module.SharePerferenceUtil;
import com.utils.module.StringUtils;
import com.utils.module.android.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplicaition extends MultiDexApplication {
    private static MyApplicaition mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load when
        // onCreate and the SDK setup use them.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance returns this object for the rest of startup; before
        // onCreate it returns null.
        mInstance = this;
        Context context = getApplicationContext();
        NetConstance.CurrentHost = NetConstance.HomeHost;

        // Concatenating with "" turns the numeric version code into a string, e.g. code 12 becomes
        // "12".
        AppConfig.APP_VERSION =  "" +PackageUtil.getVersionCode(context);
        AppConfig.APP_NAME = "\u54c6\u54c6\u6709\u7c73";

        //登录
        String userJson = SharePerferenceUtil.getVaule(context,"User","userJson");
        // A missing or empty saved value skips the restore. Malformed JSON only prints a stack
        // trace, which leaves the user logged out.
        if (!StringUtils.isEmpty(userJson)){
            try {
                JSONObject jsonObject = new JSONObject(userJson);
                User.getInstance().login(null,jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //魔盒初始化
        OctopusManager.getInstance().init(context, "YOUR_PARTNER_CODE", "YOUR_PARTNER_KEY");


        // These three run after the user restore, because initUmengPush needs the restored phone
        // number.
        initUmengBasePlugin();

        initUmengPush();

        initUmengAnay();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

    }

    public static MyApplicaition getInstance(){
        return mInstance;
    }

    public static void initMohe(String partnerCode,String partnerKey){
        // Relies on getInstance, so it works only after onCreate has set mInstance. It initialises
        // the same SDK again with the caller's code and key.
        OctopusManager.getInstance().init(getInstance().getApplicationContext(), partnerCode, partnerKey);
    }


    private void initUmengAnay(){
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    /**
     * 统计分析组件的*/
    private void initUmengBasePlugin(){
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE,
                "YOUR_UMENG_PUSH_SECRET");
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "XJD", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
        UMConfigure.setLogEnabled(true);
    }

    private void initUmengPush() {
        final PushAgent mPushAgent = PushAgent.getInstance(this);
        // The callbacks only log the device token or the error; startup does not wait for either
        // result.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Log.e("Umeng_Log","PushInit success " + deviceToken);
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
                Log.e("Umeng_Log","PushInit fail " + errorCode + "  " + errorDesc);
            }
        });

        // The alias and the message service class are registered only when a phone number was
        // restored. Without one, this code sends no messages to MyPushIntentService.
        if (!StringUtils.isEmpty(User.getInstance().getPhoneNo())){
            mPushAgent.addAlias(User.getInstance().getPhoneNo(), "Phone_Count", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    Log.e("Umeng_Log","onMessage " + isSuccess + "  " + message);
                }
            });

            mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
        }
    }
}
