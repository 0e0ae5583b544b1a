/*
 * Gives every screen one fixed order of setup and teardown. onCreate runs the subclass's
 * setContentView hook, then (when the toolbar is enabled) installs the toolbar and shows the Up
 * arrow, then schedules onDelayedAdLoad one second later on the activity's Handler. onPostCreate
 * reads the theme's colorPrimary and passes it to onToolbarSwatchReady. onDestroy cancels the
 * pending ad callback. Up selection asks NavigationHelper for the first parent class that loads,
 * starts it and finishes this screen.
 */
package com.lantavel.drake.bestsong;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it lets the screen set its content view, makes the layout's toolbar the
 * action bar, offers Up to the parent screen, and calls the screen's hooks once the toolbar's
 * colours are known and a moment after creation for ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * new Handler() binds to the looper of the thread that constructs the activity, so the delayed
     * callback runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so onDestroy can remove exactly the callback onCreate posted;
     * without that, onDelayedAdLoad could run after the screen is gone.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    /**
     * Gates both the toolbar setup in onCreate and the colour hook in onPostCreate.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Gates the Up arrow and the Up handling; it is asked separately from whether findParent finds
     * any class.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that Up may lead to, the first one that exists is taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById(R.id.toolbar) can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted on every creation, including each recreation, and removed again in onDestroy.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** The toolbar's colours are the theme's once the screen's own onCreate has run. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The attribute is resolved against the activity's theme; the TypedArray must be
            // recycled once the colour is read.
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            // getColor falls back to white when the theme gives no colorPrimary.
            int swatchColor = a.getColor(0, Color.WHITE);
            a.recycle();
            // White asks the screen for the toolbar theme's own title colour.
            onToolbarSwatchReady(swatchColor, Color.WHITE);
        }
    }

    /**
     * Empty by default; called only when the toolbar is enabled, after the subclass's onCreate has
     * finished.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Empty by default; runs one second after onCreate unless the screen was destroyed first.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the ad callback never fires on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens inflate their own menu first; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up on a screen that has a parent is handled here; every other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP, a parent already in the back stack is brought forward and the
                // screens above it are cleared, instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent class loads, so Up always leaves it;
            // returning true consumes the selection.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class NavigationHelper {
        /**
         * True only for an AndromoActivity whose parent list names a class that loads.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        /**
         * Names are tried in array order and the first that loads wins. For ["a.Missing",
         * "b.Home"], a.Missing throws ClassNotFoundException and b.Home is returned. An empty
         * array, or one where no name loads, gives null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next one
                }
            }
            return null;
        }
    }
}
