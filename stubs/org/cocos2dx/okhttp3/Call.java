/*
 * The engine's own copy of OkHttp 3 (org.cocos2dx.okhttp3): this hand-on passes each call to
 * the real OkHttp 3 (okhttp3).
 */
package org.cocos2dx.okhttp3;

import java.io.IOException;

/**
 * A class here, where OkHttp 3's Call is an interface, and it offers only enqueue, without execute
 * or cancel.
 */
public class Call {
    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.onResponse(Call.this, new Response(response));
            }
        });
    }
}
