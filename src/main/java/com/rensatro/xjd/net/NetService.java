/*
 * Sends every backend request through the private post helper. Each public method names its form
 * fields in key, value order, and post adds the signed-in user's token, encodes the body and runs
 * the HTTP POST on a new thread. The reply is parsed as JSON and handed back through the
 * main-thread Handler to the OnNetCallBack given at construction, so callbacks may touch views.
 * The flag passed back is the path, so callers tell replies apart by comparing it with
 * NetConstance paths.
 */
package com.rensatro.xjd.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.project.netmodule.net.OnNetCallBack;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.constance.NetConstance;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backend calls. Each POSTs its form params (plus the user's token) to CurrentHost + path off the
 * main thread and answers on the main thread with flag == path: {"code":0,...} to
 * afterConnectSuccess, another code to afterConnectFail(flag, reply, text), a failed request to
 * afterConnectFail(flag, null, null).
 */
public class NetService {
    private final OnNetCallBack mCallBack;
    private final Activity mActivity;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever worker thread
     * finished the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public NetService(OnNetCallBack callBack, Activity activity) {
        mCallBack = callBack;
        mActivity = activity;
    }

    public void index(String path) { post(NetConstance.CurrentHost, path); }

    public void getOrderList(String path) { post(NetConstance.CurrentHost, path); }

    public void getMsgList(String path) { post(NetConstance.CurrentHost, path); }

    public void getBankList(String path) { post(NetConstance.CurrentHost, path); }

    public void changeMainBankCard(String path, String cardNo) {
        post(NetConstance.CurrentHost, path, "bankCardNo", cardNo);
    }

    public void getBankAuth(String path) { post(NetConstance.CurrentHost, path); }

    public void YiBaoBindCard(String path, String name, String phone, String idCard, String cardNo) {
        post(NetConstance.CurrentHost, path, "nameTrue", name, "phoneNo", phone, "idcardNo", idCard, "bankCardNo", cardNo);
    }

    public void YiBaoCardBindSmsSecond(String path, String requestno) {
        post(NetConstance.CurrentHost, path, "requestno", requestno);
    }

    public void YiBaoCardBindSms(String path, String requestno, String sms) {
        post(NetConstance.CurrentHost, path, "requestno", requestno, "smsCode", sms);
    }

    public void bindCard(String path, String cardNo, String phone, String name, String idCard) {
        post(NetConstance.CurrentHost, path, "bankCardNo", cardNo, "phoneNo", phone, "nameTrue", name, "idcardNo", idCard);
    }

    public void loginBySms(String path, String phone, String sms) {
        post(NetConstance.CurrentHost, path, "phoneNo", phone, "smsCode", sms);
    }

    /** Login by SMS code against the given host. */
    public void loginByMsm(String host, String phone, String sms) {
        // The flag passed back is NetConstance.LoginBySms, the same flag loginBySms gives when it
        // is called with that path.
        post(host, NetConstance.LoginBySms, "phoneNo", phone, "smsCode", sms);
    }

    public void sendSms(String path, String phone, String imgCode, String imgFlag) {
        post(NetConstance.CurrentHost, path, "phoneNo", phone, "imgCode", imgCode, "imgFlag", imgFlag);
    }

    public void getOrderDetail(String path) { post(NetConstance.CurrentHost, path); }

    public void getZFBInfo(String path, String type) { post(NetConstance.CurrentHost, path, "type", type); }

    public void startPayBank(String path, String cardNo, String orderId) {
        post(NetConstance.CurrentHost, path, "bankCardNo", cardNo, "orderId", orderId);
    }

    public void getPayInfo(String path, String orderId, String channel) {
        post(NetConstance.CurrentHost, path, "orderId", orderId, "channel", channel);
    }

    public void orderProgress(String path, String orderId) { post(NetConstance.CurrentHost, path, "orderId", orderId); }

    public void payWeChat(String path) { post(NetConstance.CurrentHost, path); }

    public void getPushImgToken(String path) { post(NetConstance.CurrentHost, path); }

    public void getFeedBackType(String path) { post(NetConstance.CurrentHost, path); }

    public void feedBack(String path, String content, String qq, String typeId, String imgUrl) {
        post(NetConstance.CurrentHost, path, "content", content, "qq", qq, "typeId", typeId, "imgUrl", imgUrl);
    }

    public void logout(String path) { post(NetConstance.CurrentHost, path); }

    /**
     * kv must alternate key, value. With an odd count the last key has no value, and the loop
     * below drops it.
     */
    private void post(String host, final String path, String... kv) {
        // Copied into a new list because Arrays.asList is fixed-size and the token pair is
        // appended to it.
        final List<String> p = new ArrayList<>(Arrays.asList(kv));
        String token = User.getInstance().getToken();
        // The token is read when the call is made. A null or empty token sends no token field, so
        // requests made before login go out without one.
        if (token != null && token.length() > 0) {
            p.add("token");
            p.add(token);
        }
        final String url = host + path;
        new Thread(() -> {
            JSONObject reply = null;
            String text = null;
            try {
                StringBuilder b = new StringBuilder();
                // i + 1 < size stops at the last full pair; for example, [a, 1, b, 2] builds
                // a=1&b=2.
                for (int i = 0; i + 1 < p.size(); i += 2) {
                    String v = p.get(i + 1);
                    // Only values are URL-encoded, not keys. A null value is sent as an empty
                    // string.
                    b.append(i == 0 ? "" : "&").append(p.get(i)).append('=').append(URLEncoder.encode(v == null ? "" : v, "UTF-8"));
                }
                // URI.toASCIIString percent-encodes non-ASCII characters in host plus path before
                // URL opens the connection.
                HttpURLConnection c = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(b.toString().getBytes("UTF-8"));
                out.close();
                // Codes of 400 and up are read from the error stream, so an error body that is a
                // JSON object still reaches the callback as a reply.
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
                in.close();
                text = bo.toString("UTF-8");
                reply = new JSONObject(text);
            } catch (Exception e) {
                reply = null;
                text = null;
            }
            final JSONObject r = reply;
            final String t = text;
            mHandler.post(() -> {
                try {
                    // A missing code counts as -1, so a reply without code goes to
                    // afterConnectFail with the reply and its raw text.
                    if (r == null) mCallBack.afterConnectFail(path, null, null);
                    else if (r.optInt("code", -1) == 0) mCallBack.afterConnectSuccess(path, r);
                    else mCallBack.afterConnectFail(path, r, t);
                } catch (JSONException e) {
                    // A JSONException thrown by a callback is only printed, so the rest of that
                    // handler's work is skipped.
                    e.printStackTrace();
                }
            });
        }).start();
    }
}
