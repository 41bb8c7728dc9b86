package com.a9.flow.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.a9.flow.R;
import com.a9.flow.util.MenuUtil;

/**
 * Template activity that provides menu and settings for other activities
 */
public abstract class FlowBaseActivity extends ActionBarActivity {

    private ActionBarDrawerToggle m_drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set up the drawer container.
        super.setContentView(R.layout.drawer_container);
        final DrawerLayout drawer = MenuUtil.initDrawer(this);

        final String appTitle = getResources().getString(R.string.app_name);
        m_drawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.icn_drawer, R.string.open_drawer, R.string.close_drawer) {

            @Override
            public void onDrawerClosed(View view) {
                // On close the title reverts to the activity title. On open it shows the app name.
                FlowBaseActivity.this.getSupportActionBar().setTitle(FlowBaseActivity.this.getTitle());
                drawer.closeDrawer(Gravity.LEFT);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                FlowBaseActivity.this.getSupportActionBar().setTitle(appTitle);
            }
        };

        // Set the drawer toggle as the DrawerListener
        m_drawerToggle.setDrawerIndicatorEnabled(MenuUtil.isMenuItem(getClass()));
        drawer.setDrawerListener(m_drawerToggle);

        //Custom home button icon for action bar: the drawer image on the menu's screens, back on
        // the others (the v4 toggle draws its indicator only on the framework's action bar)
        getSupportActionBar().setHomeAsUpIndicator(m_drawerToggle.isDrawerIndicatorEnabled() ? R.drawable.icn_drawer : R.drawable.btn_action_back);
        enableHomeButton();
    }

    private void enableHomeButton(){
        // Show home icon button in action bar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after onPostCreate so the indicator matches the drawer's restored open or closed
        // state.
        m_drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for home-as-back and for items the toggle handles. Otherwise the parent
        // decides.
        boolean isProcessed = true;

        // Press home icon button in action bar to go back if indicator is disabled
        if (item.getItemId() == android.R.id.home &&
                !m_drawerToggle.isDrawerIndicatorEnabled()) {
            onBackPressed();
        } else if (!m_drawerToggle.onOptionsItemSelected(item)) {
            isProcessed = super.onOptionsItemSelected(item);
        }

        return isProcessed;
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens NewSearchActivity unless already inside it. Returning true in both
        // cases means the system search UI is never started.
        if (!(this instanceof NewSearchActivity)) {
            final Intent search = new Intent(this, NewSearchActivity.class);
            startActivity(search);
        }
        return true;
    }

    /**
     * Sets the contents for the container
     *
     * @param a_resId layout resource inflated into the content frame
     */
    @Override
    public void setContentView(int a_resId) {
        // Inflates into content_frame and attaches there. Nothing is removed, so a second call
        // adds another layout beside the first.
        final ViewGroup layout = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(a_resId, layout);
    }
}
