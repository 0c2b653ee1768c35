/*
 * Thin static wrappers around platform calls added in API level 30, so callers must check the SDK
 * level first.
 */
package app.util;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;

import java.util.List;

public final class CompatApis {
    public static void setBuilderInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }
    
    public static List getHistoricalExitReasons(ActivityManager am) {
        // A null package, pid 0 and limit 0 ask for all exit records of this app.
        return am.getHistoricalProcessExitReasons((String) null, 0, 0);
    }
    
    public static void setSurroundingText(EditorInfo info, CharSequence text) {
        info.setInitialSurroundingSubText(text, 0);
    }

}
