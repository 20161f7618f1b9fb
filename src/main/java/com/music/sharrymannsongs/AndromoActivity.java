package com.music.sharrymannsongs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and
 * makes R.id.toolbar the action bar when isToolbarEnabled(). Once creation is complete the
 * toolbar's colours go to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first; before it, findViewById finds no toolbar and the screen
        // runs without an action bar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the field null, and setToolbarTitle and
            // onPostCreate then skip the toolbar.
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
    }

    /**
     * Reports the toolbar's colours after the subclass's onCreate has finished building its
     * views, so the hook can reach them. Both are -1 without a toolbar or when not resolvable.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int accentColor = -1;
        if (toolbar != null) {
            toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            accentColor = ThemeUtils.resolveColor(this, android.R.attr.colorAccent);
        }
        onToolbarSwatchReady(toolbarColor, accentColor);
    }

    /** Sets the layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Sets the screen's title and the toolbar's. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Called once the toolbar's colours are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Called when a delayed ad load is due; no ads here. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names (without package) of the screens that may be this one's parent. */
    public String[] getParentClassNamesArray() {
        // An empty array means no screen is named as a parent.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Finishes a subclass's menu; there are no default items to add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether another screen of the app exists to go up to. */
    public static class ParentHelper {

        public ParentHelper() {
        }

        /**
         * True when a class named in R.array.activity_000_classes, other than the context's own,
         * can be loaded. The style name is not used.
         */
        public boolean isReachable(Context context, String style) {
            String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
            String own = context.getClass().getName();
            // The array holds names without package, so each is prefixed before being compared
            // with the context's full class name.
            String prefix = context.getPackageName() + ".";
            for (String name : names) {
                String className = prefix + name;
                if (className.equals(own)) {
                    continue;
                }
                try {
                    // With initialize false this only checks that the class exists and runs none
                    // of its static code.
                    Class.forName(className, false, context.getClassLoader());
                    // The first loadable name settles the answer; an array holding only the own
                    // class gives false.
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app
                }
            }
            return false;
        }
    }
}
