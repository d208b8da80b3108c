/*
 * The engine's own copy of OkHttp 3 (org.cocos2dx.okhttp3): this hand-on passes each call to
 * the real OkHttp 3 (okhttp3).
 */
package org.cocos2dx.okhttp3;

public class Request {
    final okhttp3.Request request;

    Request(okhttp3.Request request) {
        this.request = request;
    }

    public static class Builder {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
