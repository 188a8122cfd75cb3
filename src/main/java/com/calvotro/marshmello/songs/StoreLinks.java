package com.calvotro.marshmello.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the app's store page: which store the device uses, and opening a link in the
 * store's app with the web page as fallback.
 */
public class StoreLinks {

    private static final String DETAILS_PREFIX = "details?id=";

    /** Amazon's devices run its store. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon app id for a store sublink of the form details?id=package, else "". */
    public static String getAmazonId(String sublink) {
        if (sublink.startsWith(DETAILS_PREFIX)) {
            return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /** This build is published on no store other than Amazon's and Google Play. */
    public static boolean isAlternativeStore() {
        return false;
    }

    public static String getAlternativeStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the app link, or the web link when no app takes the app link. */
    public static void openLink(Context context, String appUri, String webUri) {
        try {
            context.startActivity(viewIntent(appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webUri));
        }
    }

    private static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
