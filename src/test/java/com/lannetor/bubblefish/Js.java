/*
 * Reads what Java sent towards JS from Robolectric's captured log: scripts come from the bridge's
 * tag, and plain messages from the game's own tag.
 */
package com.lannetor.bubblefish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What JS has received: the scripts that reached the engine's bridge, once the GL thread ran. */
final class Js {
    static List<String> scripts() {
        // Idling the main looper first runs the queued script jobs. Before that the bridge tag has
        // no entries, which UtilsTest depends on.
        shadowOf(Looper.getMainLooper()).idle();
        return messages(Cocos2dxJavascriptJavaBridge.TAG);
    }

    static List<String> logs() {
        return messages("bubblefish");
    }

    /**
     * Collects only the message text, in logging order, for the whole test so far.
     */
    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
