/*
 * Tests Xiaomi's store jobs against the MiCommplatform singleton. The test programs it with canned
 * login, pay, order-status and exit answers, and reads back the last MiBuyInfo it received. Each
 * job is checked through the scripts sent to JS, the uid saved in the data preferences, the
 * started intents and whether the process was killed. Login saves the uid that pay later attaches
 * to a paid order, so launch clears those preferences to keep the tests independent.
 */
package com.lannetor.bubblefish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Collections;

/** The store jobs, called as JS calls them once the game has started. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiTest {
    /**
     * The order JSON as JS sends it; iapId, orderInfoId and price map onto the MiBuyInfo fields
     * checked in the pay test.
     */
    private static final String ORDER = "{\"iapId\":\"gem1\",\"orderInfoId\":\"o42\",\"price\":6}";

    /**
     * Each test sets the answer immediately before the call it applies to.
     */
    private final MiCommplatform sdk = MiCommplatform.getInstance();
    private AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // commit writes synchronously, so no uid from an earlier test is left when the test body
        // runs.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void loginSavesTheUidAndSendsTheLoginData() {
        sdk.setLoginAnswer(0, new MiAccountInfo("u7", "s9"));
        // Code 0 with an account saves the uid and sends the uid and the account's second value
        // joined by # as one parameter.
        Xiaomi.login();

        assertEquals("u7", activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("uid", null));
        assertEquals(Collections.singletonList("Xiaomi.getInstance().setLoginData(\"u7#s9\");"), Js.scripts());
    }

    @Test
    public void loginFailuresShowTheirTipAndOnlyRealFailuresTellJs() {
        // Traced through: -102 and -5 each show a tip and also send setLoginFailed, while -18006
        // and -12 only show a tip. Every code has its own tip text.
        sdk.setLoginAnswer(-102, null);
        Xiaomi.login();
        sdk.setLoginAnswer(-5, null);
        Xiaomi.login();
        sdk.setLoginAnswer(-18006, null);
        Xiaomi.login();
        sdk.setLoginAnswer(-12, null);
        Xiaomi.login();

        assertEquals(Arrays.asList(
                "Platform.getInstance().showTips(\"登录失败\");",
                "Xiaomi.getInstance().setLoginFailed(\"登录失败\");",
                "Platform.getInstance().showTips(\"登录异常\");",
                "Xiaomi.getInstance().setLoginFailed(\"登录异常\");",
                "Platform.getInstance().showTips(\"正在登录\");",
                "Platform.getInstance().showTips(\"取消登录\");"), Js.scripts());
    }

    @Test
    public void paySendsTheOrderAndAPaidOrderReachesJsWithTheUid() {
        sdk.setLoginAnswer(0, new MiAccountInfo("u7", "s9"));
        // Logging in first saves u7, which pay then sends with the paid order.
        Xiaomi.login();
        sdk.setPayAnswer(0);
        Xiaomi.pay(ORDER);

        MiBuyInfo order = sdk.getLastBuyInfo();
        // orderInfoId becomes the CP order id, iapId the CP user info, and price the amount.
        assertEquals("o42", order.getCpOrderId());
        assertEquals("gem1", order.getCpUserInfo());
        assertEquals(6, order.getAmount());
        // The paid order is reported first, then paySuccess, then the tip.
        assertEquals(Arrays.asList(
                "Xiaomi.getInstance().setLoginData(\"u7#s9\");",
                "Xiaomi.getInstance().addPayedOrder(\"o42\",\"u7\");",
                "Xiaomi.getInstance().paySuccess();",
                "Platform.getInstance().showTips(\"支付成功\");"), Js.scripts());
    }

    @Test
    public void unpaidAnswersFailThePaymentAndUnknownOnesAreIgnored() {
        // -18004, -18006 and -18003 each send payFailed followed by a tip. -7 sends nothing. The
        // final 0 succeeds with an empty uid, because this test never logged in.
        sdk.setPayAnswer(-18004);
        Xiaomi.pay(ORDER);
        sdk.setPayAnswer(-18006);
        Xiaomi.pay(ORDER);
        sdk.setPayAnswer(-18003);
        Xiaomi.pay(ORDER);
        sdk.setPayAnswer(-7);
        Xiaomi.pay(ORDER);
        sdk.setPayAnswer(0);
        Xiaomi.pay(ORDER);

        assertEquals(Arrays.asList(
                "Xiaomi.getInstance().payFailed(\"取消支付\");",
                "Platform.getInstance().showTips(\"取消支付\");",
                "Xiaomi.getInstance().payFailed(\"正在支付\");",
                "Platform.getInstance().showTips(\"正在支付\");",
                "Xiaomi.getInstance().payFailed(\"支付失败\");",
                "Platform.getInstance().showTips(\"支付失败\");",
                "Xiaomi.getInstance().addPayedOrder(\"o42\",\"\");",
                "Xiaomi.getInstance().paySuccess();",
                "Platform.getInstance().showTips(\"支付成功\");"), Js.scripts());
    }

    @Test
    public void unfinishedOrderStatusAndErrorsAreOnlyLogged() {
        // Only o42 is programmed; o43 reports WAIT_BUYER_PAY and the empty id logs the query
        // failure.
        sdk.setOrderStatus("o42", "TRADE_SUCCESS");
        Xiaomi.checkUnCompletedPay("o42");
        Xiaomi.checkUnCompletedPay("o43");
        Xiaomi.checkUnCompletedPay("");

        assertTrue(Js.logs().containsAll(Arrays.asList(
                "[xiaomi]：订单状态 TRADE_SUCCESS",
                "[xiaomi]：订单状态 WAIT_BUYER_PAY",
                "[xiaomi]：查询订单状态失败")));
        // Order checks reach the log only, never JS.
        assertTrue(Js.scripts().isEmpty());
    }

    @Test
    public void exitEndsTheProcessOnlyWhenConfirmed() {
        // 10002 leaves the process running, while 10001 kills it.
        sdk.setExitAnswer(10002);
        Xiaomi.exitGame();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        sdk.setExitAnswer(10001);
        Xiaomi.exitGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appStoreOpensTheMarketPageOrElseTheWebSite() {
        // The market intent names the store package and adds FLAG_ACTIVITY_NEW_TASK; with no
        // resolution checking it is simply recorded.
        Xiaomi.gotoAppStore();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.lannetor.bubblefish.mi"), market.getData());
        assertEquals("com.xiaomi.market", market.getPackage());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent browser = new Intent("android.intent.action.VIEW", Uri.parse("https://game.publisher.example/"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "browser";
        handler.activityInfo.name = "Browser";
        // Only the web intent is resolvable. With checkActivities on, the market intent fails, so
        // gotoAppStore falls back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, handler);
        shadowOf(activity.getApplication()).checkActivities(true);
        Xiaomi.gotoAppStore();
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
