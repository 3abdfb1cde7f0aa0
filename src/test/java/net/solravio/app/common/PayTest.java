/*
 * Tests for the pay handler, which picks the provider by the keys in its JSON: orderInfo for
 * Alipay, tn for UnionPay, and wxAppId with partnerId, prepayId and sign for WeChat. Each provider
 * here gives a fixed or hand-fed result, and the tests check the resultCode and resultMessage the
 * bridge maps it to.
 */
package net.solravio.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.uppay.PayActivity;

import net.solravio.app.common.wxapi.WXPayEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** pay through Alipay, UnionPay and WeChat. */
public class PayTest extends BridgeTestBase {

    @Before
    public void setUp() {
        start();
    }

    private void assertResult(int code, String message, JSONObject answer) {
        assertEquals(code, answer.getIntValue("resultCode"));
        assertEquals(message, answer.getString("resultMessage"));
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        call("pay", "{\"orderInfo\":\"o\"}");
        // PayTask here gives resultStatus 6001, which must become 5000 and 未支付 (unpaid); the
        // answer is awaited because it may come after call returns.
        assertResult(5000, "未支付", awaitAnswer());
    }

    @Test
    public void unionPayAnswersThePayScreensResult() {
        call("pay", "{\"tn\":\"t\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building PayActivity runs its onCreate, which records a cancel result; that result is
        // then handed back.
        Activity screen = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertResult(5000, "用户取消", answer());
        // OK results with success and then fail are fed in turn, and each must map to its own
        // code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertResult(0, "支付成功", answer());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        assertResult(9999, "支付失败", answer());
    }

    @Test
    public void weChatPayAnswersWeChatsResponse() {
        call("pay", "{\"wxAppId\":\"wx1\",\"partnerId\":\"p\",\"prepayId\":\"pp\",\"sign\":\"s\"}");
        // The toast is expected to read 正常调起支付 (payment launched normally).
        assertEquals("正常调起支付", ShadowToast.getTextOfLatestToast());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // -2 is WeChat's user-cancel code, which must map to 5000 and 用户取消 (user cancelled).
        resp.errCode = -2;
        entry.onResp(resp);
        assertResult(5000, "用户取消", answer());
        // The entry activity must close itself after passing the response on.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void payWithoutKnownKeysStartsNothing() {
        // JSON with none of the provider keys must start no screen and answer nothing.
        call("pay", "{\"amount\":1}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(lastMessage());
    }
}
