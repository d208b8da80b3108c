/*
 * Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk), the store's sign-in and
 * billing service, which is not served and not rebuilt here.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers each call through its listener. Billing answers unpaid and login a failure unless a
 * test's own call set another answer; exit answers 10001 (confirmed) unless a test set a code.
 */
public class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private Activity agreedActivity;
    private int loginCode = -102;
    private MiAccountInfo loginAccount;
    private int payCode = -18003;
    private MiBuyInfo lastBuyInfo;
    private final Map<String, String> orderStatus = new HashMap<>();
    private int exitCode = 10001;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
        agreedActivity = activity;
    }

    public boolean isUserAgreed(Activity activity) {
        return agreedActivity == activity;
    }

    /**
     * Calls the listener at once, on the caller's thread and before miLogin returns, with the
     * answer a test set; the Xiaomi SDK first signs the player in through its own screens.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(loginCode, loginAccount);
    }

    /**
     * Only records the order and answers through the listener at once; the Xiaomi SDK first takes
     * the player through its own payment screens.
     */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        listener.finishPayProcess(payCode);
    }

    /** An order that no test has given a status is still waiting for payment. */
    public void queryOrderStatus(String cpOrderId, QueryOrderCallback callback) {
        if (TextUtils.isEmpty(cpOrderId)) {
            callback.onError(-1);
            return;
        }
        String status = orderStatus.get(cpOrderId);
        callback.queryResult(status == null ? "WAIT_BUYER_PAY" : status);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }

    /** For tests only: what the next login answers. */
    public void setLoginAnswer(int code, MiAccountInfo account) {
        loginCode = code;
        loginAccount = account;
    }

    /** For tests only: what the next payment answers. */
    public void setPayAnswer(int code) {
        payCode = code;
    }

    /** For tests only: the status that queryOrderStatus answers for one order. */
    public void setOrderStatus(String cpOrderId, String status) {
        orderStatus.put(cpOrderId, status);
    }

    /** For tests only: what the next exit answers. */
    public void setExitAnswer(int code) {
        exitCode = code;
    }

    public MiBuyInfo getLastBuyInfo() {
        return lastBuyInfo;
    }
}
