package com.music.sharrymannsongs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when it is absent. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is that of the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the theme applied over its own. */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** R.attr.colorPrimary of the context's theme, or -1. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * android:textColorSecondary of the context's theme; without it the primary colour at half
     * its alpha.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        if (color != -1) {
            return color;
        }
        // For example, primary 0xFF3F51B5 becomes 0x7F3F51B5, because 255 / 2 = 127.
        return Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor),
                Color.green(primaryColor), Color.blue(primaryColor));
    }

    /**
     * The colour the theme attribute gives, directly or through a colour or colour state list
     * resource (its default colour); -1 when it can't be resolved.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // Inline colour values such as #rgb or #aarrggbb arrive already resolved in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute names a colour or selector resource. getColorStateList reads
        // both, and the default colour is used.
        if (value.resourceId != 0) {
            try {
                return context.getColorStateList(value.resourceId).getDefaultColor();
            } catch (Resources.NotFoundException e) {
                return -1;
            }
        }
        // Attributes of other types, such as dimensions or strings, give -1.
        return -1;
    }
}
