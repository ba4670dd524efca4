/*
 * Shared setup for every screen. onCreate asks the subclass for its layout, installs the toolbar
 * when the subclass enables it, and turns on Up only when a parent activity can be resolved from
 * getParentClassNamesArray. onPostCreate reads the toolbar's background colour into
 * onToolbarSwatchReady and queues onDelayedAdLoad to run after the current layout pass. Pressing
 * Up resolves the same parent list again and relaunches that parent on top of the stack; with no
 * parent the screen finishes. Subclasses answer the abstract questions, and the hooks do nothing
 * by default.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, makes its toolbar the action bar, shows Up when a
 * parent screen can be reached, and tells the screen its toolbar colour once it is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the activity's theme belongs to a theme family, by the theme's name.
     */
    public static class ThemeChecker {
        /**
         * True when the name of the activity's theme contains family, ignoring case.
         */
        public boolean checkTheme(Context ctx, String family) {
            // getAppTheme returns 0 when neither the activity nor the application declares a
            // theme, and 0 is not a resource id, so that case answers false before any name
            // lookup.
            int theme = ThemeUtils.getAppTheme(ctx);
            if (theme == 0)
                return false;
            // Both sides are lowercased, so an entry name like Night_Blue matches the family
            // "BLUE" as well as "blue".
            return ctx.getResources().getResourceEntryName(theme).toLowerCase().contains(family.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the toolbar lookup, because findViewById only finds views in the layout
        // the subclass sets here.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar leaves whatever action bar the theme provides.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        // Checked after setSupportActionBar so it applies to the toolbar; Up appears only when
        // some named class loads and is an activity other than this one.
        if (actionBar != null && isParentReachable() && getParentClass() != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Tells the screen the toolbar's colour once the screen has set up its views, then lets it load
     * its ads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 is the "none" value for onToolbarSwatchReady; it stays when there is no toolbar or
        // its background is not a plain ColorDrawable, such as an image or gradient.
        int toolbarColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                toolbarColor = ((ColorDrawable) background).getColor();
        }
        // The text colour is always passed as -1 from here.
        onToolbarSwatchReady(toolbarColor, -1);

        // Posting to the decor view defers the ad load until the queued layout work is done; the
        // isFinishing check skips it if the screen was closed in between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /**
     * The first parent named by getParentClassNamesArray that is an activity other than this one,
     * or null.
     */
    private Class<?> getParentClass() {
        // Names are tried in array order and the first usable one wins; a name whose class cannot
        // be loaded is skipped.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Excluding getClass() keeps a screen that lists itself from relaunching itself on
                // Up.
                if (Activity.class.isAssignableFrom(parent) && parent != getClass())
                    return parent;
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Falls back to the activity title when no support action bar is installed.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Only the menu reaches the standard callback; the inflater and animate arguments are not used
     * here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean animate) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the parent screen, or closes this one when there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
                // lets that instance receive the intent instead of a new copy being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onPostCreate's posted step, and only while the screen is not finishing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and the text colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Fully qualified class names, read both when deciding to show Up in onCreate and when
     * handling Up in onOptionsItemSelected.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * onCreate requires this for the Up arrow, but onOptionsItemSelected does not check it.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
