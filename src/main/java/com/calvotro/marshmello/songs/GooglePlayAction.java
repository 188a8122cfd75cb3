/*
 * Opens this app's store page, built from the google_play_sublink string resource. It uses the
 * Amazon store when running on Amazon, an alternative store when one applies, and Google Play
 * otherwise. Each branch passes StoreLinks.openLink a store URI and a web URL.
 */
package com.calvotro.marshmello.songs;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayAction {
    public void runIntent(Context context) {
        String siteLinkUri;
        Context applicationContext = context.getApplicationContext();

        String sublink = applicationContext.getResources().getString(R.string.google_play_sublink);

        // Are we running on amazon?
        if (StoreLinks.isAmazon()) {
            String id = StoreLinks.getAmazonId(sublink);
            // An empty Amazon id means no link can be built, so the user sees a toast instead.
            boolean hasId = (id.length() > 0);
            if (hasId) {
                // Open the Amazon store link
                siteLinkUri = "amzn://apps/" + id;
                String webLinkUri = "http://www.amazon.com/gp/mas/dl/" + id;
                StoreLinks.openLink(context, siteLinkUri, webLinkUri);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }

        else if (StoreLinks.isAlternativeStore()) {
            String platformLink = StoreLinks.getAlternativeStoreLink(context, sublink);
            // A null or empty link leaves the method without opening anything and without a toast.
            if (platformLink != null && !platformLink.equals("")) {
                StoreLinks.openLink(context, platformLink, platformLink);
            }
        }

        else {
            // Run market intent
            siteLinkUri = "market://" + sublink;

            String webLinkUri;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webLinkUri = "http://play.google.com/store/apps/" + sublink;
            }
            else if (sublink.startsWith("dev?")) {
                webLinkUri = "https://play.google.com/store/apps/" + sublink;
            }
            else {
                webLinkUri = "http://play.google.com/store/" + sublink;
            }

            StoreLinks.openLink(context, siteLinkUri, webLinkUri);
        }
    }
}
