/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), a host that is not rebuilt
 * here. It keeps the running activity for getContext() and runs GL-thread work on the main
 * looper, after the caller returns.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x queues this work on its GL render thread, but here it runs on the UI thread.
        glHandler.post(runnable);
    }
}
