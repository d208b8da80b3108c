/*
 * Connects the game to the Xiaomi game center SDK for user consent, login, payment, order-status
 * queries, exit and app-store navigation. Results arrive through SDK listener callbacks and are
 * sent back to the script object named Xiaomi through Utils.evalStringInJSWithClass. init must set
 * the host activity before any other call, because the SDK calls and the preference helpers use
 * it. login saves the uid in the private "data" preferences, and a later successful pay reads it
 * back to send with the order id; with no prior login the uid sent is "".
 */
package com.lannetor.bubblefish;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Xiaomi {
    public static final String APP_ID = "YOUR_MI_APP_ID";
    public static final String APP_KEY = "YOUR_MI_APP_KEY";

    private static final int PERMISSION_READ_PHONE_CODE = 2;

    private static AppActivity mActivity;

    public static void init(AppActivity activity) {
        mActivity = activity;
    }

    public static void agreeSensitiveProtocol() {
        showLog("agreeSensitiveProtocol");
        MiCommplatform.getInstance().onUserAgreed(mActivity);
    }

    public static void login() {
        showLog("login");
        MiCommplatform.getInstance().miLogin(mActivity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                String tips;
                // -18006 and -12 only reach the shared showTips after the switch. -102 and any
                // unlisted code also report setLoginFailed and return. Code 0 reports the login
                // data without a tip.
                switch (code) {
                    case -18006: // 正在登录
                        tips = "正在登录";
                        break;
                    case -102: // 登录失败
                        tips = "登录失败";
                        Utils.showTips(tips);
                        Utils.evalStringInJSWithClass("Xiaomi", "setLoginFailed", tips);
                        return;
                    case -12: // 用户取消登录
                        tips = "取消登录";
                        break;
                    case 0: // 登录成功
                        String uid = miAccountInfo.getUid();
                        // The uid is saved before the script is notified, so getUId can return it
                        // during later payments, even after a restart.
                        setUId(uid);
                        String sessionId = miAccountInfo.getSessionId();
                        // Sends uid and session id joined by "#"; e.g. uid "123" and session "abc"
                        // become "123#abc", which the script side must split on that character.
                        Utils.evalStringInJSWithClass("Xiaomi", "setLoginData", uid + "#" + sessionId);
                        return;
                    default: // 登录异常
                        tips = "登录异常";
                        Utils.showTips(tips);
                        Utils.evalStringInJSWithClass("Xiaomi", "setLoginFailed", tips);
                        return;
                }
                Utils.showTips(tips);
            }
        });
    }

    public static void pay(String data) {
        showLog("pay:" + data);
        JSONObject params = null;
        try {
            params = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String iapId = null;
        String orderInfoId = null;
        // Expected JSON fields are iapId, orderInfoId and an integer price. The game's order id
        // becomes the SDK's CP order id, and the product id goes in the CP user-info field.
        int price = 0;
        try {
            iapId = params.getString("iapId");
            orderInfoId = params.getString("orderInfoId");
            price = params.getInt("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderInfoId);
        miBuyInfo.setCpUserInfo(iapId);
        miBuyInfo.setAmount(price);
        // Copied into a final local so the anonymous listener can capture it.
        final String payOrderId = orderInfoId;
        MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                String tips;
                // The three failure codes each send payFailed with a tip. Code 0 records the order
                // and then signals success. Any other code returns with no tip and no script call.
                switch (code) {
                    case -18006: // 正在支付
                        tips = "正在支付";
                        Utils.evalStringInJSWithClass("Xiaomi", "payFailed", tips);
                        break;
                    case -18004: // 取消支付
                        tips = "取消支付";
                        Utils.evalStringInJSWithClass("Xiaomi", "payFailed", tips);
                        break;
                    case -18003: // 支付失败
                        tips = "支付失败";
                        Utils.evalStringInJSWithClass("Xiaomi", "payFailed", tips);
                        break;
                    case 0: // 支付成功
                        tips = "支付成功";
                        // addPayedOrder is queued before paySuccess on the GL thread, pairing the
                        // order id with the uid that login stored.
                        Utils.evalStringInJSWithClass("Xiaomi", "addPayedOrder", payOrderId, getUId());
                        Utils.evalStringInJSWithClass("Xiaomi", "paySuccess");
                        break;
                    default:
                        return;
                }
                Utils.showTips(tips);
            }
        });
    }

    public static void checkUnCompletedPay(String data) {
        showLog("checkUnCompletedPay");
        String cpOrderId = data;
        MiCommplatform.getInstance().queryOrderStatus(cpOrderId, new QueryOrderCallback() {
            @Override
            public void queryResult(String status) {
                // Every listed status just breaks, so the only effect is the log line below; the
                // status is not sent to the script layer.
                switch (status) {
                    case "TRADE_SUCCESS": // 交易成功
                        break;
                    case "TRADE_FAIL": // 交易失败
                        break;
                    case "TRADE_TIMEOUT": // 交易超时
                        break;
                    case "TRADE_CLOSED": // 交易关闭
                        break;
                    case "WAIT_BUYER_PAY": // 等待买家付款
                        break;
                    case "REPEAT_PURCHASE": // 重复购买
                        break;
                }
                showLog("订单状态 " + status);
            }

            @Override
            public void onError(int code) {
                // The error code is not included in the log.
                showLog("查询订单状态失败");
            }
        });
    }

    public static void exitGame() {
        showLog("exitGame");
        MiCommplatform.getInstance().miAppExit(mActivity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only code 10001 ends the process; any other code returns to the game with no
                // action.
                if (10001 == code) {
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }

    public static void gotoAppStore() {
        showLog("gotoAppStore");
        String packageName = mActivity.getPackageName();
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // Restricts the intent to the store app's package. If that app is absent,
            // ActivityNotFoundException opens the publisher's site in the browser instead. Other
            // exceptions are only logged.
            it.setPackage("com.xiaomi.market");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(it);
        }catch (ActivityNotFoundException ex){
            showLog("要跳转的应用市场不存在!");
            Utils.gotoBrowser("https://game.publisher.example/");
        }catch (Exception e){
            showLog("跳转应用市场异常："+e.getMessage());
        }

    }

    private static void showLog(String msg) {
        Utils.logInfo("[xiaomi]：" + msg);
    }

    private static void setUId(String uid) {
        // The private "data" preferences file holds the uid under the key "uid".
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("uid", uid);
        // commit writes synchronously, so the uid is on disk before the login result is sent to
        // the script; its boolean result is ignored.
        editor.commit();
    }

    private static String getUId() {
        SharedPreferences pref = mActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns "" when no successful login has stored a uid.
        return pref.getString("uid", "");
    }
}
