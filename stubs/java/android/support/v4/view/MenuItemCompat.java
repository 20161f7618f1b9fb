// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v4.view;

import android.view.MenuItem;

/** Action view helpers that hand on to the MenuItem. */
public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
