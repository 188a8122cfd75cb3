package com.calvotro.marshmello.songs;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /** Large and extra-large screens, as the configuration's size class gives them. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
