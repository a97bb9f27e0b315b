package com.rensatro.xjd;

import android.content.Context;

import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.ui.activity.AppversionActivity;
import com.rensatro.xjd.ui.activity.Main2Activity;
import com.rensatro.xjd.ui.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void logoutClearsUserAndOpensHome() {
        TestSupport.backend();
        TestSupport.signIn();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout).performClick();
        TestSupport.waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.getSharedPreferences("User", Context.MODE_PRIVATE).getString("userJson", null));
        assertTrue(User.getInstance().getToken() == null || User.getInstance().getToken().isEmpty());
        assertEquals(Main2Activity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionScreenShowsVersionName() {
        AppversionActivity a = Robolectric.buildActivity(AppversionActivity.class).setup().get();
        assertEquals("版本号1.0.0", TestSupport.text(a, R.id.version));
    }
}
