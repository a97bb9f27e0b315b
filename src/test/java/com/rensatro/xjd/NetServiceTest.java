/*
 * Checks how NetService hands replies to its OnNetCallBack. The callback records each call as an
 * array in answers, and await waits for the nth one. A successful request reaches
 * afterConnectSuccess with its flag, even a flag carrying a query string. A request the backend
 * refuses reaches afterConnectFail with the parsed reply and its raw text, and an unreachable host
 * reaches afterConnectFail with both of them null.
 */
package com.rensatro.xjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.project.netmodule.net.OnNetCallBack;
import com.rensatro.xjd.constance.NetConstance;
import com.rensatro.xjd.net.NetService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {
    /** Each answer as {"ok"|"fail", flag, reply, raw text}. */
    private final List<Object[]> answers = new ArrayList<>();
    private final NetService service = new NetService(new OnNetCallBack() {
        @Override
        public void afterConnectSuccess(String flag, JSONObject request) {
            answers.add(new Object[]{"ok", flag, request, null});
        }

        @Override
        public void afterConnectFail(String flag, JSONObject result, String cache) {
            answers.add(new Object[]{"fail", flag, result, cache});
        }
    }, null);

    /**
     * Returns the nth answer, counting from 1, once that many have arrived.
     */
    private Object[] await(int n) {
        TestSupport.waitUntil(() -> answers.size() >= n);
        return answers.get(n - 1);
    }

    @Test
    public void successReachesAfterConnectSuccessWithItsFlag() {
        TestSupport.backend();
        TestSupport.signIn();
        service.orderProgress(NetConstance.OrderProgress, "1001");
        Object[] a = await(1);
        assertEquals("ok", a[0]);
        assertEquals(NetConstance.OrderProgress, a[1]);
        assertEquals(9, ((JSONObject) a[2]).optJSONObject("data").optInt("status"));
        // The flag comes back unchanged, query string included, so callers can tell requests apart
        // by it.
        String withQuery = NetConstance.GetPushImgToken + "?appName=demo";
        service.getPushImgToken(withQuery);
        a = await(2);
        assertEquals(withQuery, a[1]);
        assertEquals("qiniu", ((JSONObject) a[2]).optJSONObject("data").optString("ossType"));
    }

    @Test
    public void failureMessageReachesAfterConnectFail() {
        TestSupport.backend();
        // The backend refuses this captcha code, so the SMS request fails.
        service.sendSms(NetConstance.SendSms, "13800138000", "0000", "4321");
        Object[] a = await(1);
        assertEquals("fail", a[0]);
        assertEquals(NetConstance.SendSms, a[1]);
        assertEquals("图形验证码错误", ((JSONObject) a[2]).optJSONObject("data").optString("msg"));
        // The raw text equals the parsed reply once its spaces are removed.
        assertEquals(a[2].toString(), a[3].toString().replace(" ", ""));
    }

    @Test
    public void unreachableHostGivesNullReply() {
        String host = NetConstance.CurrentHost;
        // A closed local port makes the request fail; the finally puts the host back for other
        // tests.
        NetConstance.CurrentHost = "http://127.0.0.1:1";
        try {
            service.getBankList(NetConstance.GetBankList);
            Object[] a = await(1);
            assertEquals("fail", a[0]);
            assertEquals(NetConstance.GetBankList, a[1]);
            assertNull(a[2]);
            assertNull(a[3]);
        } finally {
            NetConstance.CurrentHost = host;
        }
    }
}
