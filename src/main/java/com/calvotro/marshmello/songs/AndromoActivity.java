package com.calvotro.marshmello.songs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's layout through the setContentView() hook and
 * makes its Toolbar (R.id.toolbar) the action bar; the options menu ends with the common items
 * (the app's store page); once the screen's own onCreate has run, it hands the screen the
 * toolbar's colours and then the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: the first of its parent class names is an
     * activity of this app.
     */
    public static class ParentChecker {

        /**
         * @param style the look the screen was made in; every style reaches its parent the same
         *              way, so it does not enter the answer
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's colorPrimary; -1 leaves the text colour to the screen.
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the common items after the screen's own. With showAsAction they may sit on the
     * toolbar; otherwise they stay in the overflow menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        inflater.inflate(R.menu.common_options_menu, menu);
        if (showAsAction) {
            menu.findItem(R.id.store).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.store:
                new GooglePlayAction().runIntent(this);
                return true;
            case android.R.id.home:
                if (isParentReachable()) {
                    startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is up; screens load their content ads here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar's background and text colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screen's parents, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
