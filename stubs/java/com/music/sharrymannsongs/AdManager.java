// An ad service is not rebuilt here: this is a plain stand-in that shows no ads.
package com.music.sharrymannsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Keeps the ad slot empty and hidden. */
public final class AdManager {

    private AdManager() {
    }

    /** Leaves the ad layout empty and GONE. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }
}
