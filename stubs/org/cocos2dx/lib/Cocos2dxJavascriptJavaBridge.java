/*
 * Stand-in for the Cocos2d-x JS bridge (org.cocos2dx.lib). No JS engine is here, so a script
 * goes to the Android log, where a run reads what JS would have received.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    /**
     * Cocos2d-x runs this script natively on its GL thread, but here it is only logged.
     */
    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
