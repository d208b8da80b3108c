/*
 * The engine's own copy of OkHttp 3 (org.cocos2dx.okhttp3): this hand-on passes each call to
 * the real OkHttp 3 (okhttp3).
 */
package org.cocos2dx.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
