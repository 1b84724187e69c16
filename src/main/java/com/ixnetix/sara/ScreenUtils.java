/*
 * Reads screen facts from the context's resources: whether the smallest width is at least 600 dp,
 * and the display width in pixels.
 */
package com.ixnetix.sara;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // In pixels
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
