/*
 * Shows a single-choice dialog of the payment channels that a PaymentAvailability marks as
 * available and reports the pick through SmartPaymentListener. The two public entry points differ
 * only in title, and the retry title embeds the failure reason. Each dialog ends in exactly one
 * listener call: onPaymentMethodSelected with a channel code, or onPaymentCancelled.
 */
package com.calveno.survivorio.andcn.official;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式选择对话框：列出可用的支付方式，默认选中给定的一项。
 */
public class PaymentMethodSelector {

    public interface SmartPaymentListener {
        void onPaymentMethodSelected(String paymentChannel);
        void onPaymentCancelled();
    }

    public static void showSmartPaymentDialog(Activity activity, GameActivity.PaymentAvailability availability,
                                              String defaultPaymentChannel, SmartPaymentListener listener) {
        showDialog(activity, "选择支付方式", availability, defaultPaymentChannel, listener);
    }

    public static void showRetryPaymentDialog(Activity activity, String failureReason,
                                              GameActivity.PaymentAvailability availability,
                                              String lastUsedPaymentChannel, SmartPaymentListener listener) {
        showDialog(activity, "支付失败：" + failureReason + "，请选择支付方式重试",
                availability, lastUsedPaymentChannel, listener);
    }

    private static void showDialog(Activity activity, String title, GameActivity.PaymentAvailability availability,
                                   String defaultPaymentChannel, SmartPaymentListener listener) {
        // channels and names are filled in step, so row i of the shown list maps to
        // channels.get(i). Alipay always comes before WeChat.
        List<String> channels = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (availability.alipayAvailable) {
            channels.add(Alipay.PAYMENT_CHANNEL);
            names.add("支付宝");
        }
        if (availability.wechatAvailable) {
            channels.add(WeiXin.PAYMENT_CHANNEL);
            names.add("微信支付");
        }
        // 默认方式不可用时选中第一项
        int[] selected = {Math.max(0, channels.indexOf(defaultPaymentChannel))};

        // selected is a one-element array so the item lambda can change it. With both channels and
        // default WECHAT it starts at 1, and tapping Alipay sets it to 0 before OK reads it. The
        // dialog is not cancelable, so back or an outside tap cannot close it without a listener
        // call.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(names.toArray(new String[0]), selected[0], (dialog, which) -> selected[0] = which)
                .setPositiveButton("确定", (dialog, which) -> listener.onPaymentMethodSelected(channels.get(selected[0])))
                .setNegativeButton("取消", (dialog, which) -> listener.onPaymentCancelled())
                .setCancelable(false)
                .show();
    }
}
