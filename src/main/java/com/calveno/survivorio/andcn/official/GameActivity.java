/*
 * Bridges the Unity game to native Android services: login through HYKB, a two-stage payment flow
 * over Alipay and WeChat, analytics events, and runtime permission prompts. Unity calls the public
 * methods, and every result goes back through GameUtils.SendToUnityJsonMessage under callback
 * names such as OnPreparePay, OnPayFailed, OnPaySuccess and OnPermissionResult. Payment runs in
 * this order: doBuyPrepare picks a channel, Unity calls doBuy, executePay dispatches, and
 * onPaymentResult either reports success or enters handlePaymentFailureWithRetry. The pending
 * order fields and paymentAttempts are shared by all of these steps. Permission handling keeps
 * currentRequestingPermission between the request, the system result and onResume.
 */
package com.calveno.survivorio.andcn.official;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.posthog.android.PostHog;
import com.posthog.android.Properties;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity {
    /**
     * Assigned in onCreate, so getInstance returns null until the first activity has been created.
     */
    private static GameActivity instance;

    // Constants
    public static final String EXTRA_MSG_ID = "id";
    public static final String EXTRA_MSG_URI = "uri";
    public static final String PERMISSION_NAMES = "PermissionNames";

    public static final String TAG= "ZKIO";
    /**
     * Passed with every request made by requestPermissionDirect and checked in
     * onRequestPermissionsResult, so results from requests made with other codes are ignored by
     * this handler.
     */
    private static final int PERMISSION_REQUEST_CODE = 15888;
    private static final String firstRequestTAG = "firstRequested";


    // 权限描述映射
    private static final Map<String, String> PERMISSION_DESCRIPTIONS = new HashMap<String, String>() {{
        put(Manifest.permission.READ_EXTERNAL_STORAGE, "读取存储权限用于读取游戏资源和存档文件");
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "写入存储权限用于保存游戏进度和截图");
        put(Manifest.permission.CAMERA, "相机权限用于拍照分享和头像设置功能");
        put(Manifest.permission.RECORD_AUDIO, "麦克风权限用于语音聊天功能");
        put(Manifest.permission.ACCESS_FINE_LOCATION, "位置权限用于基于位置的游戏功能");
        put(Manifest.permission.ACCESS_COARSE_LOCATION, "位置权限用于基于位置的游戏功能");
        put(Manifest.permission.READ_PHONE_STATE, "设备信息权限用于游戏防作弊和账号安全");
    }};

    /**
     * Holds one flag per channel, filled by checkPaymentAvailabilitySync. The prepare and retry
     * paths branch on getAvailableCount, which can only be 0, 1 or 2.
     */
    public static class PaymentAvailability {
        public boolean alipayAvailable = false;
        public boolean wechatAvailable = false;

        public int getAvailableCount() {
            int count = 0;
            if (alipayAvailable) count++;
            if (wechatAvailable) count++;
            return count;
        }

        /**
         * Returns a channel only when exactly one flag is set. With only wechatAvailable true it
         * returns WeiXin.PAYMENT_CHANNEL; with both or neither set it returns null.
         */
        public String getSingleAvailableMethod() {
            if (alipayAvailable && !wechatAvailable) {
                return Alipay.PAYMENT_CHANNEL;
            } else if (wechatAvailable && !alipayAvailable) {
                return WeiXin.PAYMENT_CHANNEL;
            }
            return null;
        }

        /**
         * Calls equals on the constant, so a null or unknown method returns false instead of
         * throwing.
         */
        public boolean isMethodAvailable(String method) {
            if (Alipay.PAYMENT_CHANNEL.equals(method)) {
                return alipayAvailable;
            } else if (WeiXin.PAYMENT_CHANNEL.equals(method)) {
                return wechatAvailable;
            }
            return false;
        }
    }

    /**
     * Names the preferences file that keeps the last chosen channel across launches.
     * getLastPaymentMethod and saveLastPaymentMethod are the only readers and writers of
     * PREF_LAST_PAYMENT_METHOD.
     */
    private static final String PREF_PAYMENT = "payment_prefs";
    private static final String PREF_LAST_PAYMENT_METHOD = "last_payment_method";
    private static final String PREF_PAYMENT_ATTEMPTS = "payment_attempts";

    // 最大重试次数
    private static final int MAX_PAYMENT_ATTEMPTS = 3;

    // 当前支付重试信息
    private String pendingProductId;
    /**
     * The pending fields snapshot the order in progress. doBuyPrepare writes product, price and
     * order id; doBuy writes all five. The retry dialogs and handlePaymentSuccess read them, and
     * clearPaymentRetryInfo empties them.
     */
    private int pendingPrice;
    private String pendingGameOrderId;
    private String pendingProductName;
    private String pendingSdkParam;
    /**
     * Incremented once per executePay call and compared against MAX_PAYMENT_ATTEMPTS (3). After
     * the first or second attempt fails, 1 < 3 and 2 < 3 allow a retry; after the third, 3 < 3 is
     * false and the failure is final. It is reset by doBuyPrepare, by final failures, by retry
     * cancels and by clearPaymentRetryInfo, but not by doBuy, so counts carry over when a retry
     * goes back through Unity.
     */
    private int paymentAttempts = 0;


    // 权限状态管理
    private String currentRequestingPermission = "";
    /**
     * Blocks a second rationale dialog while one is open; each of its three buttons clears it.
     * currentRequestingPermission holds the permission whose result is still awaited, with ""
     * meaning none.
     */
    private boolean isShowingPermissionDialog = false;

    // 基础字段
    private String gameActivityName = "com.unity3d.player.UnityPlayerActivity"; 
    private boolean isWaitForSettings = false;
    private boolean isRetry = false;

    private int currentScore = 0;
    private String currentNickName= "";
    private int currentLevel = 0;
    private int scene_id = -1;
    private int scene_lev = -1;

    /**
     * Caches the application's SDK-ready flag once checkSDKInited has seen it true, so later
     * checks skip the cast.
     */
    private boolean isSDKInited = false;
    private boolean isGetPurchasesList = false;

    private boolean isUserLogined = false;
    /**
     * Set on sign-in and used as the userid value in the Umeng payment events and the "__login"
     * event; it stays "" until onUserSignIn succeeds.
     */
    private String cacheUserId = "";

    /**
     * A single worker thread, so logEvent calls are processed one at a time in the order they
     * arrive and never block the Unity thread. onDestroy shuts it down.
     */
    private ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

    public static GameActivity getInstance() {
        return instance;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        // instance is set before Alipay, WeiXin and HYKB receive the activity, so anything they do
        // through getInstance during their setup already sees this activity.
        super.onCreate(savedInstanceState); 

        instance = this;

        Alipay.onCreate(this);
        WeiXin.onCreate(this);
        HYKB.onCreate(this);
    } 

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls return the newest one rather than
        // the launch intent.
        this.setIntent(intent);
    }

    public void doInitSdk(String serverApiUrl) { 
        // Only HYKB is initialised here; serverApiUrl is not forwarded.
        HYKB.doInitSdk();
    }

    //登录
    public void doLogin(String loginType) { 
        // loginType is only logged; every login goes through HYKB.doLogin.
        Log.d(TAG, "Starting login with type: " + loginType);

        // 所有平台统一走HYKB登录SDK
        HYKB.doLogin();
    }
    //检查token
    public void checkLoginToken(String loginType){
        HYKB.checkLoginToken(loginType);
    }

    public boolean isLogin() {
        return HYKB.isLogin();
    }
    public void switchLogin() {
        HYKB.switchLogin();
    }
    //退出登录
    public void doLogout() {
        // HYKB is logged out first, then local state is cleared. The inner try means a PostHog
        // failure cannot skip SharedPreferencesUtils.clear, and the outer catch only logs a
        // storage error.
        HYKB.logout();

        try {
            isUserLogined = false;
            try {
                // reset drops the identity set by identify in onUserSignIn, and flush sends
                // whatever events are still queued.
                PostHog.with(this).reset();
                PostHog.with(this).flush();
            } catch (Throwable e) {
                // ignore method error
            }

            SharedPreferencesUtils.clear(this);
        } catch (Throwable e) {
            Log.e(TAG, "logout clear storage error", e);
        }
    }

    // 内购准备
    // productId        商品id
    // price            商品价格(分)
    // gameOrderId      游戏订单
    public void doBuyPrepare(String productId, String price, String gameOrderId, String paymentChannel) {
        // First payment stage. price is fen as a decimal string, such as "600"; Integer.parseInt
        // throws NumberFormatException on anything else, and this method does not catch it.
        Log.d(TAG, "=== 开始支付准备阶段 ===");
        Log.d(TAG, "Product ID: " + productId + ", Price: " + price + ", Order ID: " + gameOrderId);

        // 保存支付信息供后续执行使用
        pendingProductId = productId;
        pendingPrice = Integer.parseInt(price);
        pendingGameOrderId = gameOrderId;
        // A new order starts with a fresh attempt count, so retries from an earlier order cannot
        // use up this one's limit.
        paymentAttempts = 0;

        // 检查支付方式可用性
        PaymentAvailability availability = checkPaymentAvailabilitySync();

        Log.d(TAG, "支付方式检测结果:");
        Log.d(TAG, "- 支付宝可用: " + availability.alipayAvailable);
        Log.d(TAG, "- 微信可用: " + availability.wechatAvailable);
        Log.d(TAG, "- 可用支付方式总数: " + availability.getAvailableCount());

        // With no channel usable, Unity receives a failed OnPreparePay and doBuy is never expected
        // for this order.
        if (availability.getAvailableCount() == 0) {
            Log.e(TAG, "No payment methods available");
            GameUtils.SendToUnityJsonMessage("OnPreparePay", "Failed", 
                "productId", productId,
                "gameOrderId", gameOrderId,
                "paymentChannel", paymentChannel,
                "reason", "没有可用的支付方式，请安装微信或支付宝");
            return;
        }

        // 如果只有一个可用支付方式，直接通过prepare回调
        if (availability.getAvailableCount() == 1) {
            String availableMethod = availability.getSingleAvailableMethod();
            Log.d(TAG, "Only one payment method available, auto-selecting: " + availableMethod);

            // 保存用户偏好的支付方式
            saveLastPaymentMethod(availableMethod);

            GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success",
                    "productId", productId,
                    "price", price,
                    "gameOrderId", gameOrderId,
                    "riskControlInfo", getPaymentRiskControlInfo(availableMethod),
                    "paymentChannel", availableMethod); 
            return;
        }

        // 多个支付方式可用，获取用户偏好
        String defaultMethod = getLastPaymentMethod();
        // With both channels available, the dialog's default is the saved channel, or the caller's
        // paymentChannel when nothing has been saved yet (getLastPaymentMethod returns ""). For
        // example, with no saved value and "ALI" passed in, "ALI" is preselected.
        Log.d(TAG, "Multiple payment methods available, showing selector with default: " +
                (defaultMethod.isEmpty() ? "none" : defaultMethod));

        // 显示支付方式选择，允许用户主动选择并保存
        showPaymentMethodSelectorForPrepare(productId, price, gameOrderId, availability, defaultMethod.isEmpty() ? paymentChannel : defaultMethod);

        // Logged as soon as the dialog is shown; the OnPreparePay result is sent later from the
        // selector's listener.
        Log.d(TAG, "=== 支付准备阶段完成 ===");
    }

    // 执行支付（支持自动失败重试）
    public void doBuy(String productId, int price, String gameOrderId, String productName, String sdkParam, String paymentChannel) {
        // Second payment stage, called by Unity with the channel it received in OnPreparePay. It
        // stores all five order fields so any failure path can retry with them, and it logs the
        // Umeng submit-payment event before checking the channel.
        Log.d(TAG, "=== 开始支付执行阶段 ===");
        Log.d(TAG, "Product: " + productId + ", Price: " + price + ", Order: " + gameOrderId);
        Log.d(TAG, "Payment Channel: " + paymentChannel);

        // 保存支付信息
        pendingProductId = productId;
        pendingPrice = price;
        pendingGameOrderId = gameOrderId;
        pendingProductName = productName;
        pendingSdkParam = sdkParam;

        // 记录开始支付事件
        logUmengSubmitPaymentEvent(productId, price, gameOrderId, productName, paymentChannel);

        // 验证支付方式并执行支付
        if (!TextUtils.isEmpty(paymentChannel) && !paymentChannel.equals("SELECT")) {
            // 验证选择的支付方式是否仍然可用
            PaymentAvailability availability = checkPaymentAvailabilitySync();
            // Availability is checked again because the chosen app may have been removed between
            // the two stages; a missing channel becomes a retryable failure.
            if (!availability.isMethodAvailable(paymentChannel)) {
                Log.w(TAG, "Selected payment method is no longer available: " + paymentChannel);
                this.handlePaymentFailureWithRetry(gameOrderId, "选择的支付方式不可用", true, paymentChannel);
                return;
            }

            Log.d(TAG, "Executing payment with channel: " + paymentChannel);
            executePay(productId, price, gameOrderId, productName, sdkParam, paymentChannel);
        } else {
            // An empty channel or the "SELECT" placeholder fails at once without counting an
            // attempt and without the retry handler.
            Log.e(TAG, "Invalid payment channel, should be selected in prepare stage");
            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                "gameOrderId", gameOrderId,
                "paymentChannel", paymentChannel,
                "reason", "支付方式未选择，请重新发起支付"
            );
            return;
        }

        Log.d(TAG, "=== 支付执行阶段启动完成 ===");
    }

    public void doBuyFinished(String channelOrderId, String productId, String paymentChannel) {
        // Only logs; neither state nor Unity is updated here.
        Log.d(TAG, "doBuyFinished: " + channelOrderId + ", " + productId + ", " + paymentChannel);
    }

    // google play支付
    public void googleplayBuy(String id,String price,String gameOrderId) {
    }

    // 获取支付风控信息
    private String getPaymentRiskControlInfo(String paymentMethod) {
        // Calls equals on paymentMethod, so the argument must not be null; callers pass either a
        // selected channel or one of the channel constants. Any other channel gets "".
        if (paymentMethod.equals(Alipay.PAYMENT_CHANNEL)){
            return Alipay.getPaymentRiskControlInfo();
        } else if (paymentMethod.equals(WeiXin.PAYMENT_CHANNEL)){
            return WeiXin.getPaymentRiskControlInfo();
        }
        return "";
    }

    // 在doBuyPrepare阶段显示支付方式选择
    private void showPaymentMethodSelectorForPrepare(String productId, String price, String gameOrderId,
                                                    PaymentAvailability availability, String defaultPaymentChannel) {
        // 使用PaymentMethodSelector的静态方法
        PaymentMethodSelector.showSmartPaymentDialog(
                this,
                availability,
                defaultPaymentChannel,
                new PaymentMethodSelector.SmartPaymentListener() {
                    // A user choice is saved as the preference and returned to Unity together with
                    // that channel's risk-control info, using the price string exactly as it came
                    // in.
                    @Override
                    public void onPaymentMethodSelected(String selectedPaymentChannel) {
                        Log.d(TAG, "User selected payment method in prepare stage: " + selectedPaymentChannel);

                        // 保存用户选择的支付方式供后续使用
                        saveLastPaymentMethod(selectedPaymentChannel);

                        // 通知Unity支付方式已选择完成
                        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success", 
                                "productId", productId,
                                "price", price,
                                "gameOrderId", gameOrderId,
                                "riskControlInfo", getPaymentRiskControlInfo(selectedPaymentChannel),
                                "paymentChannel", selectedPaymentChannel
                        );
                    }

                    // Cancelling reports the preselected default as the channel, because the user
                    // made no choice.
                    @Override
                    public void onPaymentCancelled() {
                        Log.d(TAG, "Payment preparation cancelled by user");

                        // 通知Unity支付准备被取消
                        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Failed", 
                                "productId", productId,
                                "gameOrderId", gameOrderId,
                                "paymentChannel", defaultPaymentChannel,
                                "reason", "用户取消支付方式选择"
                        );
                    }
                }
        );
    }

    // 执行智能支付（支付宝优先，微信备选）- 此方法现在不再使用
    @Deprecated
    private void executeSmartPayment(String productId, int price, String gameOrderId,
                                     String productName, String sdkParam, String paymentMethod) {
        Log.w(TAG, "executeSmartPayment is deprecated, payment method should be selected in doBuyPrepare stage");

        PaymentAvailability availability = checkPaymentAvailabilitySync();

        // 如果没有选择支付方式，使用第一个可用的
        if (availability.getAvailableCount() > 0) {
            String fallbackMethod;
            if (availability.alipayAvailable) {
                fallbackMethod = Alipay.PAYMENT_CHANNEL;
            } else {
                fallbackMethod = WeiXin.PAYMENT_CHANNEL;
            }

            Log.w(TAG, "Using fallback payment method: " + fallbackMethod);
            executePay(productId, price, gameOrderId, productName, sdkParam, fallbackMethod);
        } else {
            // 没有可用支付方式
            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                    "gameOrderId", gameOrderId,
                    "paymentChannel", paymentMethod,
                    "reason", "没有可用的支付方式"
            );
        }
    }


    // 支付可用性检查
    private PaymentAvailability checkPaymentAvailabilitySync() {
        // Runs on the calling thread. Alipay counts as available when its SDK class loads. WeChat
        // counts only when it is both installed and supports the API.
        PaymentAvailability availability = new PaymentAvailability();
        
        try {
            // 检查支付宝可用性（使用轻量级检查）
            availability.alipayAvailable = isAlipayAvailable();
            
            // 检查微信可用性并记录详细信息
            Log.d(TAG, "=== 支付方式检测开始 ===");
            Log.d(TAG, "支付宝可用性: " + availability.alipayAvailable);
            
            Log.d(TAG, "开始检查微信支付可用性...");
            // If either WeiXin check throws, the catch below discards the Alipay result and forces
            // Alipay true and WeChat false. The count then becomes 1, so doBuyPrepare auto-selects
            // Alipay.
            boolean isWeChatInstalled = WeiXin.isWeChatInstalled();
            Log.d(TAG, "微信安装检测结果: " + isWeChatInstalled);
            
            boolean isWeChatAppSupportAPI = WeiXin.isWeChatAppSupportAPI();
            Log.d(TAG, "微信API支持检测结果: " + isWeChatAppSupportAPI);
            
            availability.wechatAvailable = isWeChatInstalled && isWeChatAppSupportAPI;
            Log.d(TAG, "微信支付最终可用性: " + availability.wechatAvailable);
            
            Log.d(TAG, "可用支付方式总数: " + availability.getAvailableCount());
            Log.d(TAG, "=== 支付方式检测结束 ===");
        } catch (Exception e) {
            Log.e(TAG, "Error checking payment availability", e);
            // 出错时默认支付宝可用
            availability.alipayAvailable = true;
            availability.wechatAvailable = false;
        }
        
        return availability;
    }

    // 检查支付宝SDK是否可用
    private boolean isAlipayAvailable() {
        // Checks only that the Alipay SDK class is on the classpath. Class.forName also runs its
        // static initialiser. A ClassNotFoundException means unavailable; any other exception is
        // treated as available so the payment call itself decides.
        try {
            // 检查支付宝SDK类是否存在
            Class.forName("com.alipay.sdk.app.PayTask");
            Log.d(TAG, "Alipay SDK is available");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Alipay SDK not found", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking Alipay availability", e);
            // 其他错误时默认可用，让运行时尝试
            return true;
        }
    }


    // 执行支付
    private void executePay(String productId, int price, String gameOrderId,
                            String productName, String sdkParam, String paymentMethod) {
        try {
            // The attempt is counted before dispatch, so the WeChat pre-checks and an unsupported
            // channel each use up an attempt as well.
            paymentAttempts++; // 记录支付尝试次数
            Log.d(TAG, "Executing payment attempt " + paymentAttempts + " with channel: " + paymentMethod);

            if (Alipay.PAYMENT_CHANNEL.equals(paymentMethod)) {
                Log.d(TAG, "Executing Alipay payment");
                Alipay.doBuy(productId, price, gameOrderId, productName, sdkParam);
            } else if (WeiXin.PAYMENT_CHANNEL.equals(paymentMethod)) {
                Log.d(TAG, "Executing WeChat payment");
                // 微信支付前再次检查可用性
                if (!WeiXin.isWeChatInstalled()) {
                    this.handlePaymentFailureWithRetry(gameOrderId, "未安装微信应用", true, paymentMethod);
                    return;
                }
                if (!WeiXin.isWeChatAppSupportAPI()) {
                    this.handlePaymentFailureWithRetry(gameOrderId, "微信版本过低，不支持支付功能", true, paymentMethod);
                    return;
                }
                WeiXin.doBuy(productId, price, gameOrderId, productName, sdkParam);
            } else {
                Log.e(TAG, "Unsupported payment channel: " + paymentMethod);
                // An unknown channel cannot succeed on retry, so canRetry is false and the failure
                // becomes final.
                this.handlePaymentFailureWithRetry(gameOrderId, "不支持的支付方式", false, paymentMethod);
            }

        } catch (Exception e) {
            // An exception thrown by a channel's doBuy becomes a retryable failure whose reason
            // carries the exception message.
            Log.e(TAG, "Error executing payment", e);
            this.handlePaymentFailureWithRetry(gameOrderId, "支付执行异常: " + e.getMessage(), true, paymentMethod);
        }
    }

    // 支付失败重试处理
    public void handlePaymentFailureWithRetry(String gameOrderId, String reason, boolean canRetry, String lastPaymentChannel) {
        // Shared failure path for doBuy, executePay and onPaymentResult. A retry needs three
        // things: canRetry, fewer than three attempts, and non-empty product id, order id, product
        // name and SDK param. The last two are set only by doBuy and are cleared after a success.
        String failureReason = reason;

        Log.d(TAG, "=== 支付失败重试处理开始 ===");
        Log.d(TAG, "失败原因: " + reason);
        Log.d(TAG, "重试次数: " + paymentAttempts + "/" + MAX_PAYMENT_ATTEMPTS);
        Log.d(TAG, "是否可重试: " + canRetry);

        // 检查必要的支付信息是否完整
        boolean hasCompletePaymentInfo = !TextUtils.isEmpty(pendingProductId) &&
                !TextUtils.isEmpty(pendingGameOrderId) &&
                !TextUtils.isEmpty(pendingProductName) &&
                !TextUtils.isEmpty(pendingSdkParam);

        Log.d(TAG, "支付信息完整性检查:");
        Log.d(TAG, "- pendingProductId: " + (TextUtils.isEmpty(pendingProductId) ? "空" : "有"));
        Log.d(TAG, "- pendingGameOrderId: " + (TextUtils.isEmpty(pendingGameOrderId) ? "空" : "有"));
        Log.d(TAG, "- pendingProductName: " + (TextUtils.isEmpty(pendingProductName) ? "空" : "有"));
        Log.d(TAG, "- pendingSdkParam: " + (TextUtils.isEmpty(pendingSdkParam) ? "空" : "有"));
        Log.d(TAG, "- 信息完整: " + hasCompletePaymentInfo);

        // For example, with sdkParam "" the order is incomplete, so even a first retryable failure
        // skips this branch and ends as a final failure.
        if (canRetry && paymentAttempts < MAX_PAYMENT_ATTEMPTS && hasCompletePaymentInfo) {
            Log.d(TAG, "条件满足，开始重试流程");

            // 重新检查可用的支付方式（可能用户在此期间安装了新的支付应用）
            PaymentAvailability availability = checkPaymentAvailabilitySync();
            Log.d(TAG, "重试时可用支付方式: " + availability.getAvailableCount());

            // Availability is checked again so the retry reflects apps installed or removed since
            // the attempt. Two channels get a chooser, one gets a yes/no dialog, and none ends the
            // order.
            if (availability.getAvailableCount() > 1) {
                // 多个支付方式可用，显示重试选择对话框
                Log.d(TAG, "显示多选重试对话框");
                showRetryPaymentDialog(reason, availability, lastPaymentChannel);
            } else if (availability.getAvailableCount() == 1) {
                // 只有一个支付方式可用，显示简单确认对话框
                Log.d(TAG, "显示单选重试对话框");
                showSingleMethodRetryDialog(reason, availability.getSingleAvailableMethod());
            } else {
                Log.w(TAG, "没有可用的支付方式，结束重试");
                // 没有可用支付方式
                paymentAttempts = 0;
                // This is a final failure, so the attempt count was reset first and Unity receives
                // OnPayFailed with the channel that failed.
                GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                        "gameOrderId", gameOrderId,
                        "paymentChannel", lastPaymentChannel,
                        "reason", "没有可用的支付方式"
                );
            }
        } else {
            // 不能重试或支付信息不完整，直接失败
            paymentAttempts = 0;

            // 如果支付信息不完整，标记为不可重试
            if (!hasCompletePaymentInfo) {
                // The original reason is kept after the prefix so Unity still sees why the attempt
                // failed.
                failureReason = "支付信息不完整，无法重试: " + reason;
                Log.w(TAG, "支付信息不完整，无法重试");
            } else {
                Log.w(TAG, "不允许重试");
            }

            GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                    "gameOrderId", gameOrderId,
                    "paymentChannel", lastPaymentChannel,
                    "reason", failureReason
            );
        }

        Log.d(TAG, "=== 支付失败重试处理结束 ===");
    }

    // 显示支付重试对话框（多个支付方式）
    private void showRetryPaymentDialog(String failureReason, PaymentAvailability availability, String paymentChannel) {
        // The chooser's default comes from the saved preference, not from the channel that just
        // failed; paymentChannel is used only for the cancel report.
        String lastUsedPayment = getLastPaymentMethod();

        PaymentMethodSelector.showRetryPaymentDialog(
                this,
                failureReason,
                availability,
                lastUsedPayment,
                new PaymentMethodSelector.SmartPaymentListener() {
                    @Override
                    public void onPaymentMethodSelected(String selectedPaymentChannel) {
                        Log.d(TAG, "Retry with selected method: " + selectedPaymentChannel);
                        // Choosing a channel does not pay directly. restartPaymentFlow sends a new
                        // OnPreparePay, so Unity calls doBuy again and the existing attempt count
                        // carries over.
                        saveLastPaymentMethod(selectedPaymentChannel);

                        // 重新开始支付流程
                        restartPaymentFlow(pendingProductId, pendingPrice, pendingGameOrderId,
                                pendingProductName, pendingSdkParam, selectedPaymentChannel);
                    }

                    @Override
                    public void onPaymentCancelled() {
                        Log.d(TAG, "Retry payment cancelled by user");
                        // Cancelling ends the order, so the count is reset and the pending order
                        // id is reported as failed.
                        paymentAttempts = 0; // 重置重试计数

                        // 用户取消重试，报告支付失败
                        GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                                "gameOrderId", pendingGameOrderId,
                                "paymentChannel", paymentChannel,
                                "reason", "用户取消重试支付"
                        );
                    }
                }
        );
    }

    // 显示单一支付方式重试对话框
    private void showSingleMethodRetryDialog(String failureReason, String paymentChannel) {
        // Any channel other than WeChat is labelled as Alipay in the message.
        String methodName = WeiXin.PAYMENT_CHANNEL.equals(paymentChannel) ? "微信支付" : "支付宝";

        // Non-cancelable, so the user must press one of the buttons and Unity always gets either a
        // new attempt or a failure.
        new AlertDialog.Builder(this)
                .setTitle("支付失败")
                .setMessage(failureReason + "\n\n是否重试" + methodName + "？")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Retry single method: " + paymentChannel);

                        // Unlike the multi-channel chooser, this retries at once through
                        // executePay with the stored order, without going back through Unity.
                        executePay(pendingProductId, pendingPrice, pendingGameOrderId,
                                pendingProductName, pendingSdkParam, paymentChannel);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user has given up on this order, so the count is reset before the
                        // failure is reported.
                        paymentAttempts = 0; // 重置重试计数

                        // 用户取消重试，报告支付失败
                        GameUtils.SendToUnityJsonMessage("OnPayFailed", "Failed",
                                "gameOrderId", pendingGameOrderId,
                                "paymentChannel", paymentChannel,
                                "reason", "用户取消重试支付"
                        );
                    }
                })
                .setCancelable(false)
                .show();
    }

    // 重新开始支付流程
    private void restartPaymentFlow(String productId, int price, String gameOrderId,
                                    String productName, String sdkParam, String paymentMethod) {
        // Sends a successful OnPreparePay carrying the price as a string, the current attempt
        // number (for example "1" after one failure) and a reason field, so Unity can start doBuy
        // again with the newly chosen channel.
        Log.d(TAG, "🔄 重新开始支付流程 - 从OnPreparePay开始");
        Log.d(TAG, "通知Unity重新准备支付: productId=" + pendingProductId + ", price=" + pendingPrice + ", gameOrderId=" + pendingGameOrderId);

        // 通知Unity重新开始支付流程
        GameUtils.SendToUnityJsonMessage("OnPreparePay", "Success", 
            "productId", productId,
            "price", String.valueOf(price),
            "gameOrderId", gameOrderId,
            "riskControlInfo", getPaymentRiskControlInfo(paymentMethod),
            "paymentChannel", paymentMethod,
            "retryAttempt", String.valueOf(paymentAttempts),
            "reason", "重新开始支付流程"
        );

        Log.d(TAG, "已通知Unity重新开始支付流程");
    }

    // 获取上次使用的支付方式
    private String getLastPaymentMethod() {
        // Returns "" when no channel has been saved yet; doBuyPrepare checks for this with
        // isEmpty.
        SharedPreferences prefs = getSharedPreferences(PREF_PAYMENT, Context.MODE_PRIVATE);
        return prefs.getString(PREF_LAST_PAYMENT_METHOD, "");
    }

    // 保存上次使用的支付方式
    private void saveLastPaymentMethod(String paymentMethod) {
        SharedPreferences prefs = getSharedPreferences(PREF_PAYMENT, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so a following getLastPaymentMethod already sees the new value.
        prefs.edit().putString(PREF_LAST_PAYMENT_METHOD, paymentMethod).apply();
        Log.d(TAG, "Saved last payment method: " + paymentMethod);
    }

    // 清理支付重试信息
    public void clearPaymentRetryInfo() {
        // After this call the pending strings are null, so any later failure for the same order
        // fails the completeness check and cannot retry.
        paymentAttempts = 0;
        pendingProductId = null;
        pendingPrice = 0;
        pendingGameOrderId = null;
        pendingProductName = null;
        pendingSdkParam = null;
    }

    // 支付渠道结果：成功则通知 Unity，否则进入失败重试处理
    public void onPaymentResult(String gameOrderId, String paymentChannel, boolean paid, boolean canRetry, String reason) {
        // On success, the finish event is logged and the order state cleared before Unity is told;
        // on failure, the retry handler decides between retrying and a final OnPayFailed.
        if (paid) {
            handlePaymentSuccess(gameOrderId, paymentChannel);
            GameUtils.SendToUnityJsonMessage("OnPaySuccess", "Success",
                    "gameOrderId", gameOrderId,
                    "paymentChannel", paymentChannel);
        } else {
            handlePaymentFailureWithRetry(gameOrderId, reason, canRetry, paymentChannel);
        }
    }

    // 支付成功回调处理
    public void handlePaymentSuccess(String gameOrderId, String paymentChannel) {
        Log.d(TAG, "处理支付成功: orderid=" + gameOrderId + ", channel=" + paymentChannel);
        
        // 记录支付完成事件
        logUmengFinishPaymentEvent(pendingProductId, pendingPrice, gameOrderId, pendingProductName, paymentChannel);
        
        // 清理支付重试信息
        clearPaymentRetryInfo();
    }

    public boolean isRewardedVideoLoading() {
        return !isRewardedVideoReady();
    }

    public boolean isRewardedVideoAvailable() {
        return isRewardedVideoReady();
    }

    public void loadRewardedVideo() {
    }

    public void showRewardedVideo() {
    }

    public boolean isRewardedVideoReady() {
        return true;
    }

    public void loadInterstitial() {
    }

    public void showInterstitial() {
    }

    public boolean isInterstitialReady() {
        return true;
    }

    /**
     * Reads isSDKInited from GameUnityApp until it turns true, then uses the cached value. A
     * failed cast is logged and the method returns false.
     */
    private boolean checkSDKInited() {
        if (!this.isSDKInited) {
            try {
                this.isSDKInited = ((GameUnityApp)this.getApplication()).isSDKInited;
            } catch (Exception e) {
                Log.e(TAG, "onUserAgreed error", e);
            }
        }
        return this.isSDKInited;
    }    

    /**
     * Runs in order: record consent, initialise the app's SDKs, initialise BDConvert, then notify
     * HYKB. An exception at any step skips the steps after it.
     */
    public void onUserAgreed() {
        Log.d(TAG, "onUserAgreed");
        try {
            GameUnityApp app = (GameUnityApp)this.getApplication();
            app.setUserAgreed(true);
            app.initSDK();

            BDConvert.INSTANCE.init(app, this);
            HYKB.onUserAgreed();
        } catch (Exception e) {
            Log.e(TAG, "onUserAgreed error", e);
        }
    }
    //登录回调
    public void onUserSignIn(String userId,String name,int registerDay,int activeDay) {
        // Registers the user with Umeng, sends a "__register" event on every sign-in, and
        // identifies the user in PostHog with the day counts as properties. isUserLogined becomes
        // true only if every earlier call succeeded; cacheUserId is kept even if a later step
        // throws.
        Log.d(TAG, "onUserSignIn: " + userId);
        try { 
            MobclickAgent.onProfileSignIn(userId);
            cacheUserId = userId;

            Map<String, String> param = new HashMap<String, String>();
            param.put("userid",userId);
            MobclickAgent.onEvent(this, "__register", param);

            Properties userProperty = new Properties();
            userProperty.put("name", name);
            userProperty.put("register_day", registerDay);
            userProperty.put("active_day", activeDay);

            PostHog.with(this).identify(cacheUserId,userProperty);
            this.isUserLogined = true;
            HYKB.onUserSignIn(userId, name);
        } catch (Exception e) {
            Log.e(TAG, "onUserSignIn error", e);
        }
    }

    public void getPurchasesList(boolean queryHistory) {
        // Only logs the request; no purchase list is sent back.
        Log.w(TAG, "isGetPurchasesList => " + isGetPurchasesList + " tos:" + queryHistory);
    }

    private void getPurchasesListInternal(boolean queryHistory) {
    } 

    public void setCustomHeader(int level, int scene_id, int scene_lev){
    }

    public boolean isRunCloudGame() {
        return false;
    }

    /**
     * Returns defaultValue while the SDKs are not ready. Otherwise it reads the PostHog feature
     * flag with defaultValue as its fallback.
     */
    public String getConfigVersion(String versionKey,String defaultValue){
        if (!checkSDKInited()) {
            Log.d(TAG, "SDK未初始化, 跳过配置获取");
            return defaultValue;
        }

        try {
            // The cast needs a String flag value; any other type throws ClassCastException, which
            // the catch turns into defaultValue.
            String flagValue = (String) PostHog.with(this).getFeatureFlag(versionKey,defaultValue);
            Log.i(TAG,"getConfigVersion:"+versionKey+"-"+defaultValue+"="+flagValue);

            // "control" 表示未命中实验分组，使用默认值
            if (!"control".equals(flagValue)) {
                return flagValue;
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }

        return defaultValue;
    }

    public void afEvent(String eventKey, String eventParams) {
    }

    // Unity 事件上报入口，在事件线程中执行
    public void logEvent(String eventKey, String eventArgs) {
        // Only queues the work, so slow analytics calls never run on the caller's thread.
        eventExecutor.execute(() -> logEventAsync(eventKey, eventArgs));
    }


    /**
     * eventArgs must be null or JSON object text. A parse error aborts the whole event, including
     * analytics and conversion reports, and is only logged by the outer catch.
     */
    private void logEventAsync(String eventKey, String eventArgs) {
        try {
            JSONObject json;
            if (eventArgs != null) {
                json = new JSONObject(eventArgs);
            }
            else {
                json = new JSONObject();
            }

            // Without arguments, the plain events are sent. With arguments, every key is copied
            // into both maps: Umeng gets value.toString() and PostHog gets the raw value, so
            // {"level":3} becomes "3" and 3.
            if (eventArgs == null) {
                // 记录事件
                MobclickAgent.onEvent(this, eventKey);
                PostHog.with(this).capture(eventKey);
            } else {
                // 记录传参事件
                HashMap<String, String> umMap = new HashMap<String, String>();
                Properties pthProps = new Properties();

                Iterator<String> jsonKeys = json.keys();
                // 使用迭代器遍历，以遍历 keys 的方式解析键值对
                while (jsonKeys.hasNext()) {
                        // 获取 key
                        String key = jsonKeys.next();
                        // 根据 key 获取 value
                        Object value = json.get(key);

                        // 遍历解析 key, value
                        umMap.put(key, value.toString());
                        pthProps.putValue(key,value);
                }

                MobclickAgent.onEvent(this, eventKey, umMap);
                PostHog.with(this).capture(eventKey,pthProps);
            }

            // Some event keys also trigger conversion reports. For null arguments json is an empty
            // object, so "shop_buy_succeed" still reports, using the "unknown" and 0 defaults.
            if (eventKey.equals("shop_buy_succeed")) {
                handleShopBuySucceedEventSafe(json);
            }  else if (eventKey.equals("register")) {
                ConvertReportHelper.onEventRegister("wechat", true);
            }else if (eventKey.equals("ad_show_end")) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("origin_event", eventKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ConvertReportHelper.onEventV3("game_addiction", jsonParams);
            } else if (eventKey.equals("start")) {
            //登录事件
            Map<String, String> userIdMap = new HashMap<String, String>();
            userIdMap.put("userid",cacheUserId);
            MobclickAgent.onEvent(this, "__login", userIdMap);
        }
        } catch (Exception e) {
            Log.e(TAG,"异步事件上报失败: " + eventKey, e);
        }
    }

    /**
     * 安全处理购买事件
     */
    private void handleShopBuySucceedEventSafe(JSONObject eventArgs) {
        // opt returns null for missing keys, and each field falls back to "unknown", false or 0.
        try {
            Object item = eventArgs.opt("item");
            Object id = eventArgs.opt("id");
            Object paymentChannel = eventArgs.opt("paymentChannel");
            Object isSandbox = eventArgs.opt("isSandbox");
            Object amount = eventArgs.opt("amount");
            
            // 安全的值提取
            String safeItem = item != null ? item.toString() : "unknown";
            String safeId = id != null ? id.toString() : "unknown";
            String safePaymentChannel = paymentChannel != null ? paymentChannel.toString() : "unknown";
            boolean safeIsSandbox = isSandbox != null && "true".equals(isSandbox.toString());
            int safeAmount = 0;
            if (amount != null) {
                try {
                    // amount must be an integer string: "600" gives 600, while "6.00" throws
                    // NumberFormatException and leaves 0.
                    safeAmount = Integer.parseInt(amount.toString());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "金额格式错误: " + amount);
                }
            }

            
            // 调用ConvertReportHelper
            ConvertReportHelper.onEventPurchase(
                "gift",
                safeItem,
                safeId,
                1,
                safePaymentChannel,
                "¥",
                true,
                safeAmount
            );
            
        } catch (Exception e) {
            Log.e(TAG, "购买事件处理失败", e);
        }
    }

    //请求IAP产品信息
    public void getProductsList(String[] pids) {
    }
    //请求GoogleSub-IAP产品信息
    public void getSubscribeList(String[] sids) {
    }
    // 获取IAP商品信息
    public void getIAPProducts(String[] pids, String[] sids) {
    }


    //权限管理

    /**
     * 检查权限是否已授予
     * 
     * @param permission 权限字符串
     * @return true=已授予, false=未授予
     */
    public boolean checkPermission(String permission) {
        // Below Android 6.0 permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // 低版本默认授予
        }
        return ContextCompat.checkSelfPermission(this, permission) 
               == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     * 
     * @param permission 权限字符串
     * @param reason 权限用途说明
     */
    public void requestPermission(String permission, String reason) {
        // The result always reaches Unity, either at once when the permission is already granted
        // or later through the dialogs and onRequestPermissionsResult.
        Log.d(TAG, "requestPermission: " + permission + " reason: " + reason);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", 
                                      "permission", permission);
            return;
        }

        if (checkPermission(permission)) {
            GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", 
                                      "permission", permission);
            return;
        }

        // 保存当前请求的权限
        currentRequestingPermission = permission;

        // 检查是否需要显示说明
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // When the system says a rationale should be shown, the app's own explanation dialog
            // appears before the system prompt.
            showPermissionRationaleDialog(permission, reason);
        } else {
            // 直接请求权限
            requestPermissionDirect(permission);
        }
    }

    /**
     * 显示权限说明对话框
     */
    private void showPermissionRationaleDialog(final String permission, final String description) {
        // Builds the message from the caller's reason, then the mapped or generic description,
        // then the options text. An empty reason leaves only the description.
        if (isShowingPermissionDialog) {
            return; // 防止重复显示
        }
        
        isShowingPermissionDialog = true;

        // 获取权限的默认描述
        String defaultDescription = PERMISSION_DESCRIPTIONS.get(permission);
        if (TextUtils.isEmpty(defaultDescription)) {
            defaultDescription = "应用需要使用此权限来提供相关功能";
        }

        String message = !TextUtils.isEmpty(description) ? 
            description + "\n\n" + defaultDescription : defaultDescription;

        message += "\n\n您可以选择：\n" +
                  "• 同意：正常使用相关功能\n" +
                  "• 拒绝：相关功能将无法使用，但不影响其他功能";

        new AlertDialog.Builder(this)
                .setTitle("权限申请说明")
                .setMessage(message)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowingPermissionDialog = false;
                        requestPermissionDirect(permission);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowingPermissionDialog = false;
                        GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", 
                                                  "permission", permission);
                    }
                })
                .setNeutralButton("了解更多", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The guard is cleared before the detail dialog opens, because that dialog
                        // does not use it.
                        isShowingPermissionDialog = false;
                        showPermissionDetailDialog(permission, description);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 显示权限详细说明
     */
    private void showPermissionDetailDialog(final String permission, final String description) {
        // Uses the mapped description or a generic line, followed by fixed privacy text; the
        // caller's description is not shown here.
        String detailMessage = "权限详细说明：\n\n" +
                (PERMISSION_DESCRIPTIONS.containsKey(permission) ? PERMISSION_DESCRIPTIONS.get(permission) : "应用需要使用此权限来提供相关功能") + "\n\n" +
                "隐私承诺：\n" +
                "• 我们严格遵守相关法律法规\n" +
                "• 仅在必要时使用权限\n" +
                "• 不会收集与功能无关的信息\n" +
                "• 您可以随时在设置中撤销权限";

        new AlertDialog.Builder(this)
                .setTitle("权限详细说明")
                .setMessage(detailMessage)
                .setPositiveButton("同意授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionDirect(permission);
                    }
                })
                .setNegativeButton("暂不授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", 
                                                  "permission", permission);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 直接请求权限
     */
    private void requestPermissionDirect(String permission) {
        // Requests one permission at a time, which is why the result handler reads only the first
        // entry.
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    /**
     * 打开应用设置页面
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's own details page in system settings.
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivity(intent);
            
            GameUtils.SendToUnityJsonMessage("OnPermissionAction", "SettingsOpened");
        } catch (Exception e) {
            Log.e(TAG, "openAppSettings error", e);
            // On failure only a toast is shown; Unity does not receive an OnPermissionAction
            // message.
            Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode + 
              ", permissions=" + Arrays.toString(permissions));

        // A denial with no rationale to show means the system will not prompt again, so the user
        // is sent toward settings instead of getting a plain Denied.
        if (requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0) {
            try {
                String permission = permissions[0];
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", 
                                              "permission", permission);
                } else {
                    // 检查是否永久拒绝
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        showPermissionPermanentlyDeniedDialog(permission);
                    } else {
                        GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Denied", 
                                                  "permission", permission);
                    }
                }

            } catch (Exception e) {
                // A missing grantResults entry or another failure is reported as "Error" with the
                // exception message.
                Log.e(TAG, "onRequestPermissionsResult error", e);
                GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Error", 
                                          "error", e.getMessage());
            }
            // Cleared after any handled result; "前往设置" sets it again so onResume reports a grant made there.
            currentRequestingPermission = "";
        }
    }

    /**
     * 显示权限被永久拒绝的对话框
     */
    private void showPermissionPermanentlyDeniedDialog(final String permission) {
        String permissionDesc = PERMISSION_DESCRIPTIONS.get(permission);
        if (permissionDesc == null) {
            permissionDesc = "此权限对于应用功能很重要";
        }

        String message = "检测到权限被永久拒绝。\n\n" + permissionDesc + 
                        "\n\n如需使用相关功能，请前往设置手动开启权限。";

        new AlertDialog.Builder(this)
                .setTitle("权限设置")
                .setMessage(message)
                .setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result handler has already cleared the pending permission, so it is
                        // set again here for onResume to check on return.
                        currentRequestingPermission = permission;
                        openAppSettings();
                    }
                })
                .setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reported as "PermanentlyDenied" rather than "Denied" so Unity can tell
                        // that further requests will not prompt.
                        GameUtils.SendToUnityJsonMessage("OnPermissionResult", "PermanentlyDenied", 
                                                  "permission", permission);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // 从设置页面返回时重新检查权限
        if (!TextUtils.isEmpty(currentRequestingPermission)) {
            // Only a grant is reported. A permission that is still denied stays pending and sends
            // nothing, so it is checked again on every resume.
            if (checkPermission(currentRequestingPermission)) {
                GameUtils.SendToUnityJsonMessage("OnPermissionResult", "Granted", 
                                          "permission", currentRequestingPermission);
                currentRequestingPermission = "";
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 关闭线程池
        if (eventExecutor != null && !eventExecutor.isShutdown()) {
            // shutdown lets queued events finish but accepts no new ones.
            eventExecutor.shutdown();
            Log.d(TAG, "事件上报线程池已关闭");
        }
    }

    /**
     * 获取权限描述
     */
    public void getPermissionDescription(String permission) {
        // The answer is sent to Unity rather than returned, with the description as the message's
        // second argument.
        String description = PERMISSION_DESCRIPTIONS.get(permission);
        if (description == null) {
            description = "此权限用于提供相关功能";
        }
        GameUtils.SendToUnityJsonMessage("OnPermissionDescription", description, 
                                  "permission", permission);
    }



    // 友盟支付事件记录方法
    /**
     * 记录友盟开始付费事件
     * @param productId 商品ID
     * @param price 支付金额（分）
     * @param gameOrderId 订单ID
     * @param productName 商品名称
     * @param paymentChannel 支付渠道
     */
    public void logUmengSubmitPaymentEvent(String productId, int price, String gameOrderId, String productName, String paymentChannel) {
        // amount is whole yuan by integer division of fen, so 600 gives "6" and 199 gives "1".
        // productId and paymentChannel are not included, and userid is "" before sign-in.
        try {
            
            Map<String, String> paymentData = new HashMap<>();
            paymentData.put("userid", cacheUserId);
            paymentData.put("orderid", gameOrderId);
            paymentData.put("item", productName);
            paymentData.put("amount", String.valueOf(price/100));
            
            MobclickAgent.onEvent(this, "__submit_payment", paymentData);
            
            Log.d(TAG, "友盟开始付费事件已记录: userid=" + paymentData.get("userid") + ", orderid=" + gameOrderId + ", item=" + productName + ", amount=" + paymentData.get("amount"));
        } catch (Exception e) {
            Log.e(TAG, "记录友盟开始付费事件失败", e);
        }
    }

    /**
     * 记录友盟付费成功事件
     * @param productId 商品ID
     * @param price 支付金额（分）
     * @param gameOrderId 订单ID
     * @param productName 商品名称
     * @param paymentChannel 支付渠道
     */
    public void logUmengFinishPaymentEvent(String productId, int price, String gameOrderId, String productName, String paymentChannel) {
        // Called from handlePaymentSuccess with the pending product name and price; it uses the
        // same fen-to-yuan truncation and field set as the submit event.
        try {
            Map<String, String> paymentData = new HashMap<>();
            paymentData.put("userid", cacheUserId);
            paymentData.put("orderid", gameOrderId);
            paymentData.put("item", productName);
            paymentData.put("amount", String.valueOf(price/100));
            
            MobclickAgent.onEvent(this, "__finish_payment", paymentData);
            
            Log.d(TAG, "友盟付费成功事件已记录: userid=" + paymentData.get("userid") + ", orderid=" + gameOrderId + ", item=" + productName + ", amount=" + paymentData.get("amount"));
        } catch (Exception e) {
            Log.e(TAG, "记录友盟付费成功事件失败", e);
        }
    }
}
