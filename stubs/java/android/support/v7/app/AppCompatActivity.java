// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v7.app;

import android.app.Activity;

/** The base activity; it keeps only the custom non-configuration instance hook. */
public class AppCompatActivity extends Activity {

    /**
     * Hands the retain request on to onRetainCustomNonConfigurationInstance, as the library does.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
