/*
 * Launches AppActivity once and checks what start-up leaves behind: Utils is initialised and
 * reports the xiaomi channel, and the consent dialog is showing with its title, body and button
 * labels. The body must match in full, including the two bracketed link names that
 * PrivacyDialogTest finds by span.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.lannetor.bubblefish.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: what the README's start command runs. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchInitialisesTheGameAndShowsTheConsentDialog() {
        Robolectric.setupActivity(AppActivity.class);

        assertEquals("xiaomi", Utils.getChannelId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私政策", text(dialog, com.jalrorio.privacylib.R.id.tv_title));
        assertEquals("欢迎来到游戏！在开始游戏前，请仔细阅读《隐私政策》和《用户协议》。点击“同意”即表示您已阅读并同意以上内容。",
                text(dialog, com.jalrorio.privacylib.R.id.tv_content));
        assertEquals("同意", text(dialog, com.jalrorio.privacylib.R.id.tv_ok));
        assertEquals("不同意", text(dialog, com.jalrorio.privacylib.R.id.tv_cancel));
    }

    /**
     * Returns the view's text as a plain string, with spans dropped.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
