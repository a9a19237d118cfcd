/*
 * Reads two layout values from resources, so their per-configuration variants apply.
 */
package com.elralia.com;

import android.content.Context;

/**
 * Display values that the column layout reads from resources.
 */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    static boolean hasFlexibleColumns(Context context) {
        return context.getResources().getBoolean(R.bool.flexible_columns);
    }

    /**
     * The width in pixels that the starting column count is made for.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the device's density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
