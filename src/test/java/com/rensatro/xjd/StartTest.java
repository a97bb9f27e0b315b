package com.rensatro.xjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensatro.xjd.bean.LoanInoBean;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.ui.activity.Main2Activity;
import com.rensatro.xjd.ui.activity.OrderDetailActivity;
import com.rensatro.xjd.ui.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start job; it also prints what the home screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void savedUserIsRestoredAndLauncherReachesFilledHome() {
        String data = TestSupport.backend().signIn("13800138000");
        MyApplicaition app = (MyApplicaition) RuntimeEnvironment.getApplication();
        User.getInstance().clear(app);
        LoanInoBean.getInstance().clean();
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("userJson", data).commit();

        app.onCreate();
        assertEquals("13800138000", User.getInstance().getPhoneNo());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Main2Activity home = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
        RecyclerView orders = home.findViewById(R.id.id_recyclerview);
        TestSupport.waitUntil(() -> LoanInoBean.getInstance().getH5AppAllProtocol() != null
                && !LoanInoBean.getInstance().getH5AppAllProtocol().isEmpty()
                && orders.getAdapter().getItemCount() > 0);
        assertFalse(LoanInoBean.getInstance().getWechatAppkey().isEmpty());

        orders.measure(0, 0);
        orders.layout(0, 0, 1080, 1920);
        StringBuilder screen = new StringBuilder();
        texts(home.findViewById(R.id.root), screen);
        System.out.println("== home screen ==\n" + screen);
        assertTrue(screen.toString(), screen.toString().contains("申请金额"));

        orders.getChildAt(0).findViewById(R.id.ll_root).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("id"));
    }

    @Test
    public void leavingSplashEarlyOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
