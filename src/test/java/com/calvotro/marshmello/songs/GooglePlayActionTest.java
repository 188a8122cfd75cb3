package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayActionTest {

    private static final String MARKET = "market://details?id=com.calvotro.marshmello.songs";

    @Test
    public void opensTheStoreAppWhenOneTakesTheLinkElseTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.calvotro.marshmello.songs"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("browser"));

        new GooglePlayAction().runIntent(app);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), resolveInfo("store"));
        new GooglePlayAction().runIntent(app);
        assertEquals(MARKET, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
