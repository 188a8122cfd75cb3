package com.calvotro.marshmello.songs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build has not: the screens' content-ad calls land here
 * and load nothing, so the ad container stays empty and the screen works without it.
 */
final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container (which may be null). */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads shown. */
    static void refresh() {
    }
}
