/*
 * Tests PrivacyDialog as AppActivity shows it at launch, taking that dialog from ShadowDialog
 * after setupActivity has run onCreate. They check the window and box sizing, the colours of the
 * buttons and links, and what each button does: dismiss and record consent with the SDK, or
 * dismiss and finish the activity. They also cover the listener precondition, the rule that show
 * replaces an open dialog, and that both links and the Utils entry points start WebViewActivity
 * with title and url extras. The helpers return clickable spans in text order and consume the
 * activity's next started intent.
 */
package com.jalrorio.privacylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannetor.bubblefish.Utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The consent dialog as AppActivity shows it at start. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {
    /**
     * Opaque ARGB values, so they compare directly with getCurrentTextColor and
     * getForegroundColor.
     */
    private static final int RED = 0xFFE53935;
    private static final int GREY = 0xFF888888;

    private AppActivity activity;
    private Dialog dialog;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // The latest dialog is the one AppActivity.onCreate showed, because setupActivity has
        // already run through onCreate.
        dialog = ShadowDialog.getLatestDialog();
    }

    /**
     * The hdpi qualifier fixes density at 1.5, which makes the dp-to-px sizes below exact.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void dialogFillsTheScreenWithASizedBoxStyledButtonsAndTappableLinks() {
        WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
        assertEquals(Gravity.CENTER, window.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.height);
        // 300 dp and 265 dp at density 1.5: 450 px and 397.5 px rounded to 398.
        assertEquals(450, dialog.findViewById(R.id.layout_bg).getLayoutParams().width);
        assertEquals(398, dialog.findViewById(R.id.layout_bg).getLayoutParams().height);

        TextView ok = dialog.findViewById(R.id.tv_ok);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        assertEquals(0xFFFFFFFF, ok.getCurrentTextColor());
        assertNotNull(ok.getBackground());
        assertEquals(GREY, cancel.getCurrentTextColor());
        assertNull(cancel.getBackground());

        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned body = (Spanned) content.getText();
        // Only the span at the first character is checked, as proof that the body carries the grey
        // colour.
        assertEquals(GREY, body.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        ClickableSpan[] links = links(content);
        assertEquals(2, links.length);
        assertEquals("《隐私政策》", linkText(body, links[0]));
        assertEquals("《用户协议》", linkText(body, links[1]));
        for (ClickableSpan link : links) {
            // A link range can hold the grey body span and the red link span together. The test
            // expects red to be the last span getSpans returns, so the link colour must be added
            // after the body colour.
            ForegroundColorSpan[] colours = body.getSpans(body.getSpanStart(link), body.getSpanEnd(link),
                    ForegroundColorSpan.class);
            assertEquals(RED, colours[colours.length - 1].getForegroundColor());
        }
        // Without LinkMovementMethod the spans would still draw, but taps would never reach
        // ClickableSpan.onClick.
        assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void agreeDismissesTheDialogAndTellsTheStoreSdk() {
        // performClick runs the real listener that AppActivity passed to show.
        dialog.findViewById(R.id.tv_ok).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(MiCommplatform.getInstance().isUserAgreed(activity));
        // Agreeing must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disagreeDismissesTheDialogAndClosesTheGame() {
        dialog.findViewById(R.id.tv_cancel).performClick();

        assertFalse(dialog.isShowing());
        // Consent stays unrecorded when the user disagrees.
        assertFalse(MiCommplatform.getInstance().isUserAgreed(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showNeedsAListenerReplacesAnOpenDialogAndDismissTwiceDoesNothing() {
        PrivacyDialog privacyDialog = new PrivacyDialog.Builder(activity).build();
        // A null listener fails before anything is shown, so the latest dialog is still the one
        // from launch.
        RuntimeException e = assertThrows(RuntimeException.class, () -> privacyDialog.show(activity, null));
        assertEquals("DialogListener不能为空", e.getMessage());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        privacyDialog.show(activity, new NoListener());
        Dialog first = ShadowDialog.getLatestDialog();
        // A second show while the first dialog is open dismisses it and shows a new Dialog
        // instance.
        privacyDialog.show(activity, new NoListener());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(shown.isShowing());
        privacyDialog.dismiss();
        // Calling dismiss on an already closed dialog does nothing and must not throw.
        privacyDialog.dismiss();
        assertFalse(shown.isShowing());
    }

    @Test
    public void linksOpenThePolicyPages() {
        ClickableSpan[] links = links(dialog.findViewById(R.id.tv_content));

        // Because links sorts spans by position, index 0 is the privacy link and index 1 the
        // licence link, matching the text order checked above.
        links[0].onClick(dialog.findViewById(R.id.tv_content));
        assertOpens(activity, "隐私政策", Utils.URL_PRIVACY);
        links[1].onClick(dialog.findViewById(R.id.tv_content));
        assertOpens(activity, "用户协议", Utils.URL_GAME_LISENCE);
    }

    @Test
    public void linksWithoutAUrlOpenNothing() {
        // An empty URL and a null URL both count as having no URL.
        new PrivacyDialog.Builder(activity).setPrivacyUrl("").setLicenseUrl(null).build()
                .show(activity, new NoListener());
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);

        for (ClickableSpan link : links(content)) {
            link.onClick(content);
        }
        // No recorded intent means neither link started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void jsOpensThePolicyPages() {
        // The JS entry points must start the same WebViewActivity intents that the dialog links
        // start.
        Utils.showWebPrivacy();
        assertOpens(activity, "隐私政策", Utils.URL_PRIVACY);
        Utils.showWebGameLisence();
        assertOpens(activity, "用户协议", Utils.URL_GAME_LISENCE);
    }

    /**
     * Takes the next intent from the shadow's queue, so calls have to follow the order in which
     * pages were opened.
     */
    private static void assertOpens(AppActivity activity, String title, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }

    private static ClickableSpan[] links(TextView content) {
        Spanned body = (Spanned) content.getText();
        // getSpans does not promise any position order, so the spans are sorted by start offset.
        // The offsets are never negative, which makes subtraction a valid comparison.
        ClickableSpan[] links = body.getSpans(0, body.length(), ClickableSpan.class);
        java.util.Arrays.sort(links, (a, b) -> body.getSpanStart(a) - body.getSpanStart(b));
        return links;
    }

    private static String linkText(Spanned body, ClickableSpan link) {
        // Returns the text a span covers, from its start offset to its end offset.
        return body.subSequence(body.getSpanStart(link), body.getSpanEnd(link)).toString();
    }

    /**
     * A listener that does nothing, for dialogs whose buttons the test never presses.
     */
    private static class NoListener implements PrivacyDialog.DialogListener {
        @Override
        public void onAgreeClick() {
        }

        @Override
        public void onDisagreeClick() {
        }
    }
}
