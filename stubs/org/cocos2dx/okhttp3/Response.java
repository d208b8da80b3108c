/*
 * The engine's own copy of OkHttp 3 (org.cocos2dx.okhttp3): this hand-on passes each call to
 * the real OkHttp 3 (okhttp3).
 */
package org.cocos2dx.okhttp3;

import okhttp3.ResponseBody;

public class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    /**
     * Gives OkHttp 3's own body type, not one from org.cocos2dx.okhttp3 as the engine's copy does.
     */
    public ResponseBody body() {
        return response.body();
    }
}
