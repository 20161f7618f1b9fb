// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v4.app;

import android.app.Activity;

/** Runtime permission helpers that hand on to the Activity. */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Needs API 23, unlike the library.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
