package com.calvotro.marshmello.songs;

import android.content.Context;

/**
 * Settings of the app as a whole.
 */
final class AppSettings {

    private AppSettings() {
    }

    /** The branding the app runs under; this build has one, 0. */
    static int getBrandingId(Context context) {
        return 0;
    }

    /** The app's name under a branding. */
    static String getAppName(Context context, int brandingId) {
        return context.getString(R.string.app_name);
    }
}
