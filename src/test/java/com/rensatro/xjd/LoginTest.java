/*
 * Tests the login screen. A valid phone opens a captcha dialog, and the right captcha sends an SMS
 * code and turns verify_text into a countdown that takes no taps. That code then logs in: the
 * screen finishes with result 2, and the user is saved in the User preferences. A refused phone
 * gets a toast and no dialog, while a too-short captcha keeps the dialog open and the button
 * clickable.
 */
package com.rensatro.xjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendStandIn;
import com.rensatro.xjd.bean.User;
import com.rensatro.xjd.ui.activity.LoginActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "13800138000";
    private BackendStandIn backend;
    private LoginActivity a;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private AlertDialog askCaptcha(String phone) {
        ((EditText) a.findViewById(R.id.et_phone)).setText(phone);
        a.findViewById(R.id.verify_text).performClick();
        // Null when no dialog was made, as for a refused phone.
        return a.dialog;
    }

    private void enterCaptcha(AlertDialog d, String code) {
        ((EditText) d.findViewById(R.id.et_img_code)).setText(code);
        d.findViewById(R.id.tv_enter).performClick();
    }

    @Test
    public void logsInWithCaptchaAndSmsCode() throws Exception {
        AlertDialog d = askCaptcha(PHONE);
        assertTrue(d.isShowing());
        // imgFlag is private, so it is read by reflection; the backend looks up the captcha's code
        // by it.
        Field f = LoginActivity.class.getDeclaredField("imgFlag");
        f.setAccessible(true);
        String flag = (String) f.get(a);
        TestSupport.waitUntil(() -> backend.captchaCode(flag) != null); // Glide fetched the image
        enterCaptcha(d, backend.captchaCode(flag));
        assertFalse(d.isShowing());
        // The reply's toast, not the backend's record: the login reply must come after it.
        TestSupport.waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        TextView verify = a.findViewById(R.id.verify_text);
        assertTrue(verify.getText().toString().endsWith("秒后可再发"));
        // The countdown label must not take taps while it runs.
        assertFalse(verify.isClickable());

        ((EditText) a.findViewById(R.id.et_sms)).setText(backend.lastSms(PHONE));
        a.findViewById(R.id.tv_start).performClick();
        TestSupport.waitUntil(a::isFinishing);
        // Result 2 is what the login screen returns on success.
        assertEquals(2, shadowOf(a).getResultCode());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, User.getInstance().getPhoneNo());
        // The login is also kept as JSON under userJson in the User preferences.
        String saved = a.getSharedPreferences("User", Context.MODE_PRIVATE).getString("userJson", "");
        assertTrue(saved, saved.contains(PHONE));
    }

    @Test
    public void wrongPhoneNumberToasts() {
        // An 11-digit number beginning 12 is refused before any dialog is made.
        assertNull(askCaptcha("12800138000"));
        assertEquals("请输入正确的手机号码哟~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortCaptchaToastsAndKeepsDialog() {
        AlertDialog d = askCaptcha(PHONE);
        // A two-digit code is too short to be sent.
        enterCaptcha(d, "12");
        assertEquals("请输入有效的验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertTrue(a.findViewById(R.id.verify_text).isClickable());
        d.cancel(); // back: a later tap asks for the captcha again
        assertTrue(askCaptcha(PHONE).isShowing());
    }
}
