// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Context helpers that hand on to the platform. */
public final class ContextCompat {

    private ContextCompat() {
    }

    /** The platform's answer for this process holding the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the library.
        return context.checkSelfPermission(permission);
    }

    /** startForegroundService from API 26 on, startService before. */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
