package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout (setContentView()), the toolbar and Up navigation
 * when a parent screen is reachable. Subclasses answer the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether a screen has a parent screen to go Up to: one of the classes that
     * getParentClassNamesArray names, other than the screen itself, exists in the app. The answer
     * is worked out once and kept.
     */
    public static class ParentReachability {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                boolean found = false;
                String prefix = activity.getPackageName() + ".";
                for (String name : activity.getParentClassNamesArray()) {
                    String className = prefix + name;
                    if (className.equals(activity.getClass().getName()))
                        continue;
                    try {
                        Class.forName(className);
                        found = true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app.
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, which holds the toolbar R.id.toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once ads may load; subclasses load theirs.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's swatch colour and the body colour, -1 for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
