/*
 * Starts the Cocos2d-x activity, registers it with Utils and Xiaomi, and then shows the consent
 * dialog built from the two policy URLs in Utils. Permission answers from Android are passed on to
 * Utils.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.jalrorio.privacylib.PrivacyDialog;
import com.lannetor.bubblefish.Utils;
import com.lannetor.bubblefish.Xiaomi;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity Android launches. It hands itself to Utils and Xiaomi, then asks for consent:
 * agreeing goes on to the SDK, disagreeing closes the game.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Kept in a field so that both listener callbacks dismiss the same dialog that show opened.
     */
    private PrivacyDialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both init calls run before the dialog is shown, so pressing agree can reach Xiaomi
        // straight away.
        Utils.init(this);
        Xiaomi.init(this);
        privacyDialog = new PrivacyDialog.Builder(this)
                .setPrivacyUrl(Utils.URL_PRIVACY)
                .setLicenseUrl(Utils.URL_GAME_LISENCE)
                .build();
        privacyDialog.show(this, new PrivacyDialog.DialogListener() {
            @Override
            public void onAgreeClick() {
                privacyDialog.dismiss();
                // Only agreeing tells the store SDK; the disagree path never calls it.
                Xiaomi.agreeSensitiveProtocol();
            }

            @Override
            public void onDisagreeClick() {
                privacyDialog.dismiss();
                // Refusing consent finishes the activity, which closes the game.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and results are passed on. Utils ignores a code it did not request
        // and treats empty results as a denial.
        Utils.onRequestPermissionsResult(requestCode, grantResults);
    }
}
