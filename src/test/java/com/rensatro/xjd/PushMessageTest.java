/*
 * Feeds push bodies to MyPushIntentService and reads back the notification it posts under id
 * 0x0101. A notification whose custom type is 3 must open OrderDetailActivity for order 1001, and
 * a body that is not JSON must post nothing. A last case checks that the message screen lists the
 * backend's messages.
 */
package com.rensatro.xjd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.rensatro.xjd.ui.activity.MessageActivity;
import com.rensatro.xjd.ui.activity.OrderDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.signIn();
    }

    private Notification push(String body) {
        // The service is created and given a single start command directly, with the push in the
        // intent's body extra.
        Robolectric.buildService(MyPushIntentService.class, new Intent().putExtra("body", body))
                .create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        // When nothing was posted under that id this gives null, which bodyNotJsonPostsNone
        // checks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0x0101);
    }

    @Test
    public void typeThreeOpensOrderDetailWithOrderId() {
        // custom is itself a JSON string inside body, so its quotes are escaped twice.
        Notification n = push("{\"msg_id\":\"m1\",\"display_type\":\"notification\",\"body\":"
                + "{\"title\":\"还款提醒\",\"text\":\"今日到期\",\"custom\":\"{\\\"type\\\":3}\"}}");
        assertEquals("还款提醒", shadowOf(n).getContentTitle());
        assertEquals("今日到期", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's tap intent must point at the order detail screen.
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));
    }

    @Test
    public void bodyNotJsonPostsNone() {
        assertNull(push("not json"));
    }

    @Test
    public void messageScreenListsMessages() {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.lv_msg);
        TestSupport.waitUntil(() -> lv.getAdapter().getCount() > 0);
        // Each item is the title and the text joined by a newline.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("还款提醒\n您的借款已逾期，请尽快还款", lv.getAdapter().getItem(0));
    }
}
