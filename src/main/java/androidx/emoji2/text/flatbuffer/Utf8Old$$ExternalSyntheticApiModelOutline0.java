/*
 * Static helpers that each wrap one Android framework call: three build media-session or
 * accessibility objects from their arguments, and one sets which content MIME types an editor
 * accepts.
 */
package androidx.emoji2.text.flatbuffer;

import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo.Builder m() {
        return new AccessibilityNodeInfo.CollectionItemInfo.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The field gets the array reference itself, so later changes to strArr show through
     * editorInfo.contentMimeTypes.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }
}
