/*
 * Tests the order detail and repayment screens for order 1001, with a signed-in user. Order detail
 * must show an overdue counter that advances with the main looper's clock, three progress steps,
 * and a repay button that opens PayBackActivity. The repay screen lists six methods, with two
 * cards under the bank-card method. Its tests cover a chosen card surviving a rebind, bank-list
 * edge replies, a card repayment finishing with result 1, and the pay page opened for request 101
 * and what happens on return. They also cover an unpaid Alipay result and a tap on start before
 * any method has loaded. The h2000dp qualifier gives a tall screen so every row can lay out.
 */
package com.rensatro.xjd;

import static com.rensatro.xjd.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStandIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensatro.xjd.adapter.PayAdapter;
import com.rensatro.xjd.bean.BankBean;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.ui.activity.*;
import com.rensatro.xjd.ui.activity.webview.WebViewPayActivity;
import com.rensatro.xjd.wxapi.WXPayEntryActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RepaymentTest {
    private BackendStandIn backend;

    @Before
    public void setUp() {
        backend = backend();
        signIn();
    }

    /**
     * Every screen here opens order 1001 through the id extra.
     */
    private static Intent order(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("id", "1001");
    }

    /**
     * getChildAt sees only rows that are laid out, which is why the screen is made tall.
     */
    private static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recylerv)).getChildAt(i);
    }

    /** The card rows under the bank-card method (row 2). */
    private static ViewGroup cards(Activity a) {
        return row(a, 2).findViewById(R.id.linear);
    }

    /** The repay screen with its six methods and, under the card method, the two cards. */
    private PayBackActivity payBack() {
        PayBackActivity a = Robolectric.buildActivity(PayBackActivity.class, order(PayBackActivity.class)).setup().get();
        // The methods and the bank list each arrive by reply, so the screen is ready only when
        // both counts match.
        waitUntil(() -> ((ViewGroup) a.findViewById(R.id.recylerv)).getChildCount() == 6
                && cards(a).getChildCount() == 2);
        return a;
    }

    @Test
    public void overdueOrderShowsCounterAndRepay() {
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, order(OrderDetailActivity.class)).setup().get();
        TextView notice = a.findViewById(R.id.tv_notice);
        RecyclerView steps = a.findViewById(R.id.id_recyclerview);
        waitUntil(() -> notice.getVisibility() == View.VISIBLE && steps.getChildCount() == 3);
        assertEquals("放款成功", text(steps.getChildAt(0), R.id.tv_title));
        assertEquals("借款金额 : 1000.00元", text(a, R.id.tv_loanmoney));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_start).getVisibility());
        String before = notice.getText().toString();
        // Only the seconds may differ between runs, and the pattern allows a single digit.
        assertTrue(before, before.matches("已逾期 : 3天0时0分\\d秒"));
        // Advancing the main looper by 2 s runs the counter's ticks, so the seconds must grow by
        // exactly 2: 4 becomes 6, and 8 becomes 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The digit just before the final character is the seconds value.
        int s = before.charAt(before.length() - 2) - '0';
        assertEquals("已逾期 : 3天0时0分" + (s + 2) + "秒", notice.getText().toString());

        a.findViewById(R.id.tv_start).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PayBackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("id"));
    }

    /** Progress data without steps or amount shows none and 0.00. */
    @Test
    public void progressWithoutStepsShowsNone() throws Exception {
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, order(OrderDetailActivity.class)).setup().get();
        a.afterConnectSuccess(NetConstance.OrderProgress, new JSONObject("{\"data\":{\"status\":10}}"));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.id_recyclerview)).getAdapter().getItemCount());
        assertEquals("借款金额 : 0.00元", text(a, R.id.tv_loanmoney));
    }

    /** A chosen second card stays chosen when the rows rebind. */
    @Test
    public void chosenCardSurvivesRebind() {
        PayBackActivity a = payBack();
        View old = cards(a).getChildAt(1);
        // img_pay_ali serves as the card row's select mark.
        old.findViewById(R.id.img_pay_ali).performClick();
        ((RecyclerView) a.findViewById(R.id.recylerv)).getAdapter().notifyDataSetChanged();
        // The rebind inflates new card rows, so the choice must come from adapter state, not from
        // the old views.
        waitUntil(() -> cards(a).getChildAt(1) != old);
        assertTrue(cards(a).getChildAt(1).findViewById(R.id.img_pay_ali).isSelected());
        assertFalse(cards(a).getChildAt(0).findViewById(R.id.img_pay_ali).isSelected());
    }

    /** A bank list without data leaves no cards; the same list set twice keeps its cards. */
    @Test
    public void bankListEdges() throws Exception {
        PayBackActivity a = payBack();
        // A code-0 bank-list reply without data must clear the cards rather than fail.
        a.afterConnectSuccess(NetConstance.GetBankList, new JSONObject("{\"code\":0}"));
        waitUntil(() -> cards(a).getChildCount() == 0);

        PayAdapter adapter = (PayAdapter) ((RecyclerView) a.findViewById(R.id.recylerv)).getAdapter();
        ArrayList<BankBean> cards = new Gson().fromJson("[{\"bankCardNo\":\"6222021001112223334\"}]",
                new TypeToken<ArrayList<BankBean>>() { }.getType());
        // Setting the same list twice must not double it: one card gives one row.
        adapter.setBankList(cards);
        adapter.setBankList(cards);
        adapter.notifyDataSetChanged();
        waitUntil(() -> cards(a).getChildCount() == 1);
    }

    @Test
    public void bankCardRepayFinishesWithOne() {
        PayBackActivity a = payBack();
        assertEquals("750.00", text(a, R.id.tv_money));
        assertEquals("1000.00元", text(a, R.id.tv_loanmoney));
        assertEquals("50.00元", text(a, R.id.tv_overmoney));
        View mainCard = cards(a).getChildAt(0);
        // The main card is chosen at start and is labelled by its last four digits.
        assertEquals("尾号 3334 (主卡)", text(mainCard, R.id.tv_name));
        assertTrue(mainCard.findViewById(R.id.img_pay_ali).isSelected());

        a.findViewById(R.id.tv_start).performClick();
        waitUntil(a::isFinishing);
        // Result 1 marks a finished repayment, and the backend's order status moves from 9 to 10.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(10, backend.orderStatus("1001"));
    }

    /** JuHe pay opens the pay page for 101; coming back asks the order's progress. */
    @Test
    public void backFromPayPage() {
        PayBackActivity a = payBack();
        // Choosing row 3 makes tv_start open a pay web page.
        row(a, 3).findViewById(R.id.rl_item).performClick();
        a.findViewById(R.id.tv_start).performClick();
        // The page starts only after a reply, so the test peeks without taking the intent until it
        // exists.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, page.requestCode);
        assertEquals(WebViewPayActivity.class.getName(), page.intent.getComponent().getClassName());
        // The url must end with the order id and channel 1.
        assertTrue(page.intent.getStringExtra("url").endsWith("orderId=1001&channel=1"));

        // Coming back while the order is unpaid keeps the screen open with a refresh toast.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> "还款失败,刷新重试!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        backend.markOrderPaid("1001");
        // The same cancel result after the backend marks the order paid must finish the screen and
        // open SuccessActivity.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        waitUntil(a::isFinishing);
        Intent success = shadowOf(a).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());

        SuccessActivity s = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        // tv_jindu opens this order's progress, and tv_backhome opens Main2Activity.
        s.findViewById(R.id.tv_jindu).performClick();
        Intent progress = shadowOf(s).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals("1001", progress.getStringExtra("id"));
        s.findViewById(R.id.tv_backhome).performClick();
        assertEquals(Main2Activity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alipayUnpaidOpensFailureScreen() {
        PayBackActivity a = payBack();
        row(a, 0).findViewById(R.id.rl_item).performClick();
        // Tapping row 0 selects it, shown by its img_pay_ali.
        assertTrue(row(a, 0).findViewById(R.id.img_pay_ali).isSelected());
        a.findViewById(R.id.tv_start).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(a).getNextStartedActivity();
        // A default of true makes a missing extra fail this check.
        assertFalse(result.getBooleanExtra("isSuccess", true));
        WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
        assertEquals("支付失败", text(w, R.id.tv_result));
        // Unpaid, the order keeps status 9.
        assertEquals(9, backend.orderStatus("1001"));
    }

    /** Before the methods load nothing is chosen, and tv_start is refused. */
    @Test
    public void startWithNoMethodIsRefused() {
        // Only create runs, so no reply has loaded the methods yet and none is chosen.
        PayBackActivity a = Robolectric.buildActivity(PayBackActivity.class, order(PayBackActivity.class)).create().get();
        a.findViewById(R.id.tv_start).performClick();
        assertEquals("请选择还款方式哦!", ShadowToast.getTextOfLatestToast());
        // A refused start must open no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
