package com.rensatro.xjd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendStandIn;
import com.rensatro.xjd.bean.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared test helpers: the backend stand-in, a signed-in seed user, waiting for replies. */
public class TestSupport {
    public static final String PHONE = "13800138000";

    public static BackendStandIn backend() {
        BackendStandIn b = BackendStandIn.start();
        b.reset();
        return b;
    }

    public static void signIn() {
        try {
            User.getInstance().login(RuntimeEnvironment.getApplication(), new JSONObject(BackendStandIn.start().signIn(PHONE)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; ; i++) { // 500 x 20 ms sleeps: about 10 s
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (i >= 500) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
