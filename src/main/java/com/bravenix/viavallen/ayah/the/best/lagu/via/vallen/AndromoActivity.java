/*
 * Base of the app's screens, with hooks called in a fixed order. onCreate colours the status bar
 * from the theme unless the screen colours its own window, then calls setContentView() before it
 * touches the action bar, and onPostCreate reports the toolbar colours. Up navigation is spread
 * over ParentHelper, onCreate and onOptionsItemSelected. ParentHelper and onOptionsItemSelected
 * find the parent through findParent, which keeps only names the package manager resolves as
 * activities of this app. Subclasses supply the content, the toolbar switch, the parent names and
 * the detail flag.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * What every screen stands on: its content from the setContentView() hook, the action bar with
 * its title, Up to the parent screen, and the toolbar colours handed to the screen once it is made.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can go Up to its parent. */
    public static class ParentHelper {
        /**
         * In the "material" navigation style a screen goes Up to the first parent it names that
         * is an activity of this app.
         */
        boolean isReachable(Context context, String style) {
            return "material".equals(style) && context instanceof AndromoActivity
                    && findParent((AndromoActivity) context) != null;
        }
    }

    /**
     * Tries the names in array order and returns the first one that resolves; getActivityInfo
     * throws for a name this app does not declare, so such names are skipped. Returns null when
     * none resolve or the array is empty.
     */
    static ComponentName findParent(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours its window itself rather than from the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colour and the colour of text on it, once the screen's onCreate has run. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeAttributes.getColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() can return null, for example under a theme without an action bar,
        // so both the Up setting and hide() depend on this check.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable() is true; the same method
                // decides whether onOptionsItemSelected handles the home click.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Builds a Context themed with the style that the toolbar_theme attribute names, so the
        // text colour is read from the toolbar's theme rather than the screen's.
        Context toolbar = ThemeAttributes.getThemeStyle(this, ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), ThemeAttributes.getThemeColor(toolbar));
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's own onCreateOptionsMenu(Menu), which has filled the menu already (the screens
     * pass false for the flag, which nothing else reads).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returns the framework default for the menu that is already filled, so the result is
        // whatever AppCompatActivity gives for it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only when a parent is reachable; otherwise it falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // For a screen that is not a detail screen, the parent is started with CLEAR_TOP
                // and SINGLE_TOP, so an instance already in the task comes forward instead of a
                // new one being stacked.
                Intent up = new Intent().setComponent(findParent(this));
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Both branches finish this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
