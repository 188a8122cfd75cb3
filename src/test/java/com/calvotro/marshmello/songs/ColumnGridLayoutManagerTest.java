/*
 * Robolectric tests of the span count ColumnGridLayoutManager settles on for an xlarge and a small
 * screen, using a list twice the screen width that is attached, detached and attached again.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A list twice as wide as the screen, attached after layout, then detached and attached again. */
    private static int spanCountOfWideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        RecyclerView list = new RecyclerView(activity);
        // The list is measured and laid out at twice the screen width before the manager is set,
        // so its width is known when it attaches.
        list.measure(View.MeasureSpec.makeMeasureSpec(2 * screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2 * screenWidth, 100);
        // 2 is the count the small screen keeps; the xlarge screen is expected to reach 4.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        root.addView(list, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        // Detaching and attaching again checks that the count holds after a second attach.
        root.removeView(list);
        root.addView(list);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aLargeScreenFitsColumnsToTheIdealWidth() {
        assertEquals(4, spanCountOfWideList());
    }

    @Test
    @Config(qualifiers = "small")
    public void aSmallScreenKeepsTheDefault() {
        assertEquals(2, spanCountOfWideList());
    }
}
