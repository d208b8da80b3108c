/*
 * Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk), the store's sign-in and
 * billing service, which is not served and not rebuilt here.
 */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo miAccountInfo);
}
