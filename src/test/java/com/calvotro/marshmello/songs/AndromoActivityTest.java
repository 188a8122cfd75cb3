/*
 * Robolectric tests for AndromoActivity, run through Screen, a small subclass that inflates the
 * music controls and records what the toolbar swatch callback sees. Each test builds a fresh
 * Screen with setup(), taking it through creation to resume. The tests then check three things:
 * the order of the swatch callback and its colour, the menu's store item falling back from the
 * market link to the web page, and ParentChecker's answer for several parent lists held in
 * Screen's static field.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Sets itself up as both screens do. */
    public static class Screen extends AndromoActivity {
        /**
         * Static so a test can change what getParentClassNamesArray returns on a live screen;
         * since every Screen shares it, the test that changes it sets it back to empty at its end.
         */
        static String[] parents = new String[0];
        boolean controlsWereInflated;
        int swatchColor;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it, and it takes the
            // stub's place in the tree.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            // True only if the stub was already replaced when the swatch arrived, which is how the
            // first test proves this callback runs after the inflation in onCreate.
            controlsWereInflated = findViewById(R.id.music_controls) instanceof LinearLayout;
            swatchColor = color;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void toolbarColoursReachTheScreenAfterItsControlsAreUp() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.controlsWereInflated);
        assertEquals(0xFF3F51B5, screen.swatchColor);
    }

    @Test
    public void storeItemOfTheMenuOpensTheStorePageOrItsWebPage() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Runs pending main-thread work, so the toolbar menu is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();

        // Robolectric does not check activities at this point, so starting the market link raises
        // no error and no fallback happens.
        assertTrue(menu.performIdentifierAction(R.id.store, 0));
        assertEquals("market://details?id=com.calvotro.marshmello.songs",
                shadowOf(screen).getNextStartedActivity().getDataString());

        String webPage = "http://play.google.com/store/apps/details?id=com.calvotro.marshmello.songs";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        // From here a start that no activity matches throws ActivityNotFoundException; only the
        // browser takes the web page, so the store item falls back to it.
        shadowOf(screen.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.store, 0);
        assertEquals(webPage, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void parentIsReachableOnlyWhenItIsAnActivityOfTheApp() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();

        // An empty list gives false, an unknown class name gives false, and a class of the app
        // gives true.
        assertFalse(checker.isParentReachable(screen, "material"));
        Screen.parents = new String[]{"com.calvotro.marshmello.songs.NoSuchScreen"};
        assertFalse(checker.isParentReachable(screen, "material"));
        Screen.parents = new String[]{"com.calvotro.marshmello.songs.Audioplayer_1588146145_2f63f6a25f"};
        assertTrue(checker.isParentReachable(screen, "material"));
        Screen.parents = new String[0];
    }
}
