/*
 * Turns each incoming push message into a click record and a single notification. Tapping the
 * notification opens a screen chosen by the numeric "type" in the message's custom JSON. onMessage
 * parses the "body" extra into a UMessage, then sendNotification builds the target intent, wraps
 * it in a pending intent and posts it. Any exception along the way, including a missing body or
 * bad JSON, is logged and the message is dropped.
 */
package com.rensatro.xjd;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.ui.activity.Main2Activity;
import com.rensatro.xjd.ui.activity.MessageActivity;
import com.rensatro.xjd.ui.activity.OrderDetailActivity;
import com.rensatro.xjd.ui.activity.PayBackActivity;
import com.rensatro.xjd.ui.activity.webview.WebViewActivity;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送通知消息
 */
@SuppressLint("WrongConstant")
public class MyPushIntentService extends UmengMessageService {
    /**
     * TAG
     */
    private static final String TAG = MyPushIntentService.class.getName();

    @Override
    public void onMessage(Context context, Intent intent) {

        try {
            //取得消息体
            String message = intent.getStringExtra("body");
            // If the "body" extra is absent or is not JSON, this line throws, and the catch below
            // logs the error.
            UMessage msg = new UMessage(new JSONObject(message));
            UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);

            // msg.custom must itself be JSON text. Otherwise the JSONException thrown in
            // sendNotification ends here in the catch, and no notification is shown.
            sendNotification(context, msg.title, msg.custom, msg.text);
        } catch (Exception e) {
            Log.e( "pusherror" , e.toString());
        }
    }

    private void sendNotification(Context context, String title,String json,String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Intent intent = null;
        Bundle bundle = new Bundle();
        // optInt returns 0 when "type" is absent or not numeric; such messages and unknown types
        // open Main2Activity.
        int type = jsonObject.optInt("type");
        switch (type){
            case 0:
                intent = new Intent(context,Main2Activity.class);
                break;
            case 1:
                intent = new Intent(context,WebViewActivity.class);
                // optString gives "" when "url" or "title" is missing, so WebViewActivity may get
                // empty extras rather than null.
                bundle.putString("url",jsonObject.optString("url"));
                bundle.putString("title",jsonObject.optString("title"));
                intent.putExtras(bundle);
                break;
            case 2:
                //我的消息
                intent = new Intent(context,MessageActivity.class);
                break;
            case 3:
                //还款详情
                intent = new Intent(context,OrderDetailActivity.class);
                // The order id comes from the current User, not from the payload; types 3 and 4
                // both use it.
                String id = User.getInstance().getOrderId();
                bundle.putString("id",id);
                intent.putExtras(bundle);
                break;
            case 4:
                //还款
                intent = new Intent(context,PayBackActivity.class);
                bundle.putString("id",User.getInstance().getOrderId());
                intent.putExtras(bundle);
                break;
            default:
                intent = new Intent(context,Main2Activity.class);
                break;
        }

        // The activity is started from a service context that has no task of its own, so it needs
        // NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A random request code from 0 to 9999 makes it unlikely that this matches an earlier
        // PendingIntent and reuses its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)(Math.random() * 10000), intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // Sound, vibration and lights all follow the system defaults.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(pendingIntent);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout_big);
        builder.setCustomContentView(remoteViews);
        Notification notification = builder.build();
        // Every notification uses the fixed id 0x0101, so a new message replaces the one still on
        // screen instead of adding another.
        notificationManager.notify(0x0101, notification);
    }
}
