/*
 * The engine's own copy of OkHttp 3 (org.cocos2dx.okhttp3): this hand-on passes each call to
 * the real OkHttp 3 (okhttp3).
 */
package org.cocos2dx.okhttp3;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }
}
