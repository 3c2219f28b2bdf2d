package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities: sets the content view through the setContentView() hook, sets up
 * the toolbar and its up button, and hands the toolbar theme's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Milliseconds after onCreate before the content ad is loaded again
    private static final long AD_LOAD_DELAY = 2000L;

    static class ParentHelper {

        /**
         * A parent is reachable in the material navigation style when one of the activity's
         * parent class names names a class of the app.
         */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a parent that can be reached
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    // Sets the activity's content view
    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int toolbarSwatchBackgroundColor, int toolbarSwatchTitleColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        getWindow().getDecorView().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }

        }, AD_LOAD_DELAY);
    }

    /**
     * Once the subclass has built its views, hands them the toolbar theme's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && (toolbarTheme != 0)) {
            TypedArray style = ThemeUtils.loadStyle(this, toolbarTheme);
            int backgroundColor = ThemeUtils.getBackgroundColor(style);
            if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                getWindow().setStatusBarColor(backgroundColor);
            }
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTitleColor(style));
        }
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Completes the options menu after the activity has added its own items.
     * @param homeAsAction whether the home item is shown as an action
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean homeAsAction) {
        if (homeAsAction && (getSupportActionBar() != null)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes back to the parent
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
