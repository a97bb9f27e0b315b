/*
 * Drives the bank-card screens in Robolectric against the backend from TestSupport, after signing
 * in. It checks the card list, where two masked cards show and only the first is marked main.
 * Confirming the dialog on the second row makes that card first in both the list and the backend.
 * Binding a card, directly or with an SMS code, must finish the bind screen with result 3, and the
 * list, given that result, reloads with a third card. Other cases cover a short card number, the
 * notice dialog and a list reply without data.
 */
package com.rensatro.xjd;

import static com.rensatro.xjd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendStandIn;
import com.rensatro.xjd.bean.BankBean;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.ui.activity.BindBankCardActivity;
import com.rensatro.xjd.ui.activity.MyBankActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BankCardTest {
    /**
     * The digits the backend must store; the bind screen gets them typed with spaces, and the list
     * masks all but the last four, 5678.
     */
    private static final String CARD = "6222020012345678";
    private BackendStandIn backend;
    private Intent started;

    @Before
    public void setUp() {
        backend = backend();
        signIn();
    }

    @Test
    public void listsCardsAndSetsSecondMain() {
        MyBankActivity a = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recylerv);
        // The rows fill only after the list reply arrives, so both must be laid out before any of
        // them is read.
        waitUntil(() -> rv.getChildCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.ll_noinfo).getVisibility());
        assertEquals("仅支持本人名下储蓄卡，第一张为还款主卡", text(a.findViewById(R.id.root), R.id.tv_tip));
        View row0 = rv.getChildAt(0), row1 = rv.getChildAt(1);
        assertEquals("**** **** **** 3334", text(row0, R.id.tv_num));
        assertEquals("中国工商银行", text(row0, R.id.tv_bankname));
        assertEquals("储蓄卡", text(row0, R.id.tv_type));
        assertEquals(View.VISIBLE, row0.findViewById(R.id.tv_bankmain).getVisibility());
        assertEquals(View.GONE, row1.findViewById(R.id.tv_bankmain).getVisibility());

        // Tapping iv_bac on the non-main row opens the activity's confirm dialog, and tv_enter
        // confirms it.
        row1.findViewById(R.id.iv_bac).performClick();
        assertTrue(a.dialog.isShowing());
        a.dialog.findViewById(R.id.tv_enter).performClick();
        // Done once the dialog has closed and the first row ends in 0123, the card that was second
        // before.
        waitUntil(() -> !a.dialog.isShowing()
                && text(rv.getChildAt(0), R.id.tv_num).endsWith("0123"));
        assertEquals("中国建设银行", text(rv.getChildAt(0), R.id.tv_bankname));
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.tv_bankmain).getVisibility());
        // The backend's order must match the list: the new main card sits at index 0.
        assertEquals("6217001234567890123", backend.cardsOf(PHONE).get(0));
    }

    /** Opens the bind screen from the list's add button, as the user does. */
    private BindBankCardActivity openBind(MyBankActivity list) {
        // The add button starts the bind screen for result; its intent is kept in started so that
        // assertBound can send the result back under it.
        list.findViewById(R.id.add).performClick();
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        BindBankCardActivity b = Robolectric.buildActivity(BindBankCardActivity.class, started).setup().get();
        ((EditText) b.findViewById(R.id.et_bankcard)).setText("6222 0200 1234 5678");
        return b;
    }

    /** The bind screen ends with result 3 and the list, told so, reloads with the new card. */
    private void assertBound(MyBankActivity list, BindBankCardActivity b) {
        // The bind screen ends itself on success, so its toast and result code are read only after
        // that.
        waitUntil(b::isFinishing);
        assertEquals("绑卡成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(b).getResultCode());
        // The result is handed to the list by hand, under the intent it started with, which drives
        // the list's reload.
        shadowOf(list).receiveResult(started, 3, shadowOf(b).getResultIntent());
        RecyclerView rv = list.findViewById(R.id.recylerv);
        // The new card is added last, so it is row 2 on screen and index 2 in the backend.
        waitUntil(() -> rv.getChildCount() == 3);
        assertEquals("**** **** **** 5678", text(rv.getChildAt(2), R.id.tv_num));
        assertEquals(CARD, backend.cardsOf(PHONE).get(2));
    }

    @Test
    public void bindsDirectly() {
        MyBankActivity list = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        BindBankCardActivity b = openBind(list);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // BankAuth answered: pay_yee 0
        // With no SMS row the bind needs no code, and tv_start binds at once.
        assertEquals(View.GONE, b.findViewById(R.id.rl_smsRl).getVisibility());
        b.findViewById(R.id.tv_start).performClick();
        assertBound(list, b);
    }

    @Test
    public void bindsBySms() {
        // pay_yee 1 makes the bind screen show the SMS row and ask for a code.
        backend.setPayYee(1);
        MyBankActivity list = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        BindBankCardActivity b = openBind(list);
        waitUntil(() -> b.findViewById(R.id.rl_smsRl).getVisibility() == View.VISIBLE);
        b.findViewById(R.id.tv_sms).performClick();
        waitUntil(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the send button turns into a countdown label.
        assertTrue(text(b.findViewById(R.id.root), R.id.tv_sms).endsWith("秒后可再发"));
        ((EditText) b.findViewById(R.id.et_sms)).setText(backend.lastSms(PHONE));
        // Binds with the code the backend last sent to this phone.
        b.findViewById(R.id.tv_start).performClick();
        assertBound(list, b);
    }

    @Test
    public void refusesShortCardAndShowsNotice() {
        // Built without the list's intent, because the card check refuses the number before any
        // request is made.
        Activity b = Robolectric.buildActivity(BindBankCardActivity.class).setup().get();
        ((EditText) b.findViewById(R.id.et_bankcard)).setText("62220200123");
        // An 11-digit number is refused: the screen stays open and the backend still holds only
        // the two cards it started with.
        b.findViewById(R.id.tv_start).performClick();
        assertEquals("请填写正确银行卡号", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        assertEquals(2, backend.cardsOf(PHONE).size());

        // img_notice opens a dialog; only the start of its text is checked.
        b.findViewById(R.id.img_notice).performClick();
        TextView tv = ShadowDialog.getLatestDialog().findViewById(R.id.tv);
        assertTrue(tv.getText().toString().startsWith("银行卡预留手机号"));
    }

    @Test
    public void listReplyWithoutDataShowsNoCards() throws Exception {
        MyBankActivity a = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        // A code-0 reply with no data must show the empty-list text rather than fail.
        a.afterConnectSuccess(NetConstance.GetBankList, new JSONObject("{\"code\":0}"));
        assertEquals("您暂未绑定银行卡哦～", text(a, R.id.tv_noinfo));
    }
}
