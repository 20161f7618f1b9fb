package com.music.sharrymannsongs;

import android.content.Context;
import android.content.res.Resources;

/** Titles of the screens listed in R.array.activity_000_classes. */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The string resource "<class name>_activity_title" of the screen at that index; "" when the
     * index is out of range or the string is missing.
     */
    public static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        // The index is a position in this array, so the array's order fixes which screen each
        // index means.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // getIdentifier gives 0 when no string of that name exists; a class name "Foo" looks for
        // "Foo_activity_title".
        int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return (id != 0) ? resources.getString(id) : "";
    }
}
