/*
 * Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk), the store's sign-in and
 * billing service, which is not served and not rebuilt here.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private final String uid;
    private final String sessionId;

    public MiAccountInfo(String uid, String sessionId) {
        this.uid = uid;
        this.sessionId = sessionId;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }
}
