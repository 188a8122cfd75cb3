package com.calvotro.marshmello.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which store this build is for and how its links open. This build is for Google Play only.
 */
final class StoreLinks {

    private StoreLinks() {
    }

    static boolean isAmazon() {
        return false;
    }

    /** The Amazon id of the app a store sublink names; "" when there is none. */
    static String getAmazonId(String sublink) {
        return "";
    }

    static boolean isAlternativeStore() {
        return false;
    }

    /** The other store's link for a sublink; null when there is none. */
    static String getAlternativeStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the app link, or the web link when nothing on the device opens the app link. */
    static void openLink(Context context, String appUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
