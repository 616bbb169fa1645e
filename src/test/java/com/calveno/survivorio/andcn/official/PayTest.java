/*
 * Tests the payment flow from Unity's side. doBuyPrepare chooses a channel, doBuy starts Alipay or
 * WeChat, and results, retries and failures come back as Unity messages or dialogs. WeChat counts
 * as available only after installWeChat registers its package, so without it Alipay is the only
 * channel. Alipay outcomes are set with PayTask.setNextResultStatus, and WeChat outcomes are fed
 * back by building WXPayEntryActivity with the started intent.
 */
package com.calveno.survivorio.andcn.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.calveno.survivorio.andcn.official.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PayTest extends GameTestBase {
    /**
     * Holds every key WeiXin.doBuy reads, so the request is built and sent.
     */
    private static final String WECHAT_ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";

    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.setLongVersionCode(1);
        // A package named com.tencent.mm in the shadow package manager makes WeChat count as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    private void buy(String orderId, String channel, String sdkParam) {
        activity.doBuy("gem_60", 600, orderId, "60 gems", sdkParam, channel);
    }

    @Test
    public void prepareWithOneMethodSelectsAndSavesIt() throws Exception {
        // WECHAT is asked for but unavailable, so the only channel, Alipay, is chosen without a
        // dialog and stored as last_payment_method in payment_prefs.
        activity.doBuyPrepare("gem_60", "600", "order-1", "WECHAT");
        JSONObject prepared = last("OnPreparePay");
        assertEquals("Success", prepared.getString("param"));
        assertEquals(Alipay.PAYMENT_CHANNEL, prepared.getString("paymentChannel"));
        assertEquals(Alipay.PAYMENT_CHANNEL, new JSONObject(prepared.getString("riskControlInfo")).getString("paymentChannel"));
        assertEquals(Alipay.PAYMENT_CHANNEL,
                app.getSharedPreferences("payment_prefs", Context.MODE_PRIVATE).getString("last_payment_method", ""));
    }

    @Test
    public void prepareWithTwoMethodsAsksTheUser() throws Exception {
        installWeChat();
        activity.doBuyPrepare("gem_60", "600", "order-1", "WECHAT");
        AlertDialog dialog = latestDialog();
        // The requested WECHAT is checked, at index 1 after Alipay.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Success", last("OnPreparePay").getString("param"));
        assertEquals(Alipay.PAYMENT_CHANNEL, last("OnPreparePay").getString("paymentChannel"));

        // The saved choice is the next default; cancelling fails the prepare.
        activity.doBuyPrepare("gem_60", "600", "order-2", "WECHAT");
        // The stored ALIPAY choice is checked even though WECHAT was asked for.
        assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Failed", last("OnPreparePay").getString("param"));
        assertEquals("order-2", last("OnPreparePay").getString("gameOrderId"));
    }

    @Test
    public void buyWithoutAChosenChannelFails() throws Exception {
        buy("order-1", "SELECT", "order-info");
        buy("order-2", "", "order-info");
        assertEquals("order-2", last("OnPayFailed").getString("gameOrderId"));
        // SELECT and an empty channel give one message each, the newest an OnPayFailed for
        // order-2.
        assertEquals(2, methods().size());
    }

    @Test
    public void alipayPaidReportsSuccessAndClearsRetryInfo() throws Exception {
        // Sets the resultStatus that the next payV2 call returns.
        PayTask.setNextResultStatus("9000");
        buy("order-1", Alipay.PAYMENT_CHANNEL, "order-info");
        waitFor(() -> methods().contains("OnPaySuccess"));
        assertEquals("order-1", last("OnPaySuccess").getString("gameOrderId"));
        assertEquals(Alipay.PAYMENT_CHANNEL, last("OnPaySuccess").getString("paymentChannel"));

        // A failure reported after success finds no stored retry info for the order.
        activity.handlePaymentFailureWithRetry("order-1", "late failure", true, Alipay.PAYMENT_CHANNEL);
        assertTrue(last("OnPayFailed").getString("reason").startsWith("支付信息不完整"));
    }

    @Test
    public void alipayUnpaidOffersARetryOrEndsInFailure() throws Exception {
        // A failure offers a retry; the retry pays again, and the stand-in's cancel ends it.
        PayTask.setNextResultStatus("4000");
        buy("order-1", Alipay.PAYMENT_CHANNEL, "order-info");
        // Status 4000 is a failure other than cancel, so a retry dialog appears.
        waitFor(GameTestBase::dialogShowing);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("是否重试支付宝"));
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> methods().contains("OnPayFailed"));
        // The retried payment ends with the cancel reason, which goes straight to OnPayFailed.
        assertEquals("用户取消支付", last("OnPayFailed").getString("reason"));

        // Cancelling the retry dialog fails the payment.
        PayTask.setNextResultStatus("4000");
        buy("order-2", Alipay.PAYMENT_CHANNEL, "order-info");
        waitFor(GameTestBase::dialogShowing);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("order-2", last("OnPayFailed").getString("gameOrderId"));
        // This reason differs from the cancel reported from inside Alipay.
        assertEquals("用户取消重试支付", last("OnPayFailed").getString("reason"));
    }

    private void answerWeChat(int errCode) {
        // The WeChat request starts WXPayEntryActivity. Its intent arrives holding errcode -2,
        // which the test then overwrites with the wanted code.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(-2, answer.getIntExtra("_wxapi_baseresp_errcode", 0));
        answer.putExtra("_wxapi_baseresp_errcode", errCode);
        // Building the activity runs onCreate, which handles the intent, calls WeiXin.onPayResp
        // and finishes.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatResultsComeBackThroughTheEntryActivity() throws Exception {
        installWeChat();
        buy("order-1", WeiXin.PAYMENT_CHANNEL, WECHAT_ORDER);
        // -2 is the cancel code and ends in OnPayFailed for that order.
        answerWeChat(-2);
        assertEquals("用户取消支付", last("OnPayFailed").getString("reason"));
        assertEquals("order-1", last("OnPayFailed").getString("gameOrderId"));

        // A failure with both channels available goes back to Unity through OnPreparePay.
        buy("order-2", WeiXin.PAYMENT_CHANNEL, WECHAT_ORDER);
        answerWeChat(-1);
        // -1 is another failure, so a retry dialog shows. OK sends order-2 back to Unity as a new
        // OnPreparePay with retryAttempt 1.
        click(AlertDialog.BUTTON_POSITIVE);
        JSONObject again = last("OnPreparePay");
        assertEquals("order-2", again.getString("gameOrderId"));
        assertEquals("1", again.getString("retryAttempt"));

        buy("order-3", WeiXin.PAYMENT_CHANNEL, WECHAT_ORDER);
        // 0 is success and reports OnPaySuccess with the WECHAT channel.
        answerWeChat(0);
        assertEquals("order-3", last("OnPaySuccess").getString("gameOrderId"));
        assertEquals(WeiXin.PAYMENT_CHANNEL, last("OnPaySuccess").getString("paymentChannel"));
    }

    @Test
    public void aChannelNoLongerAvailableOffersTheOtherOne() throws Exception {
        buy("order-1", WeiXin.PAYMENT_CHANNEL, WECHAT_ORDER);
        // WeChat is not installed, so the chosen channel is unavailable and a dialog offers the
        // other one instead of failing.
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("选择的支付方式不可用"));
        assertFalse(methods().contains("OnPayFailed"));
    }
}
