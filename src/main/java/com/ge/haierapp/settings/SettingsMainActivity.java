/*
 * Hosts the settings pages in content_frame. On create it clears any back stack restored from a
 * saved state, sets up the toolbar, and commits SettingsMainFragment as the first back-stack
 * entry. Back pops entries while more than one remains and otherwise finishes. A back-stack
 * listener restores the Settings title whenever only that first entry is left. Fragments call
 * isAutoConnect from their onCreateView to show or hide the field-trial indicator. The close menu
 * item finishes the activity, and the up arrow pops one entry.
 */
package com.ge.haierapp.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ApplianceActivity;

public class SettingsMainActivity extends ApplianceActivity {

    /**
     * Shows the indicator only when EndpointConfig is not production. The view is looked up in
     * this activity's layout, so it must run after setContentView.
     */
    public void isAutoConnect() {
        TextView textView = (TextView) this.findViewById(R.id.field_trial_indicator);
        if (EndpointConfig.isProduction()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // The root SettingsMainFragment is itself an entry. Example: with 2 entries (main and
        // About), back pops to main; with 1 entry, back finishes instead of leaving the frame
        // empty.
        if (manager.getBackStackEntryCount() > 1) {

            manager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);

        if (savedInstanceState != null) {
            // 弹出恢复时残留的返回栈
            FragmentManager manager = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count stays fixed during the loop: with 3
            // restored entries, 3 pops are queued before the fresh main fragment is committed
            // below.
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                manager.popBackStack();
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_settings);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TextView textView = (TextView) findViewById(R.id.setting_title_bar);
            // New params replace those from XML, so any rules set there are dropped. The 100 top
            // margin is in raw pixels, not dp.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(0, 100, 0, 0);
            textView.setLayoutParams(params);

            TextView text_field_indicator = (TextView) findViewById(R.id.field_trial_indicator);
            RelativeLayout.LayoutParams params_field_indicator = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params_field_indicator.setMargins(0, 100, 0, 0);
            text_field_indicator.setLayoutParams(params_field_indicator);

        }


        // Added to the back stack so the root counts as entry 1, the floor that back handling and
        // the listener below rely on.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsMainFragment()).addToBackStack(null).commit();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                // Child pages set their own title; once only the root is left, the settings title
                // is put back.
                if (manager.getBackStackEntryCount() == 1) {
                    TextView title = (TextView) findViewById(R.id.setting_title_bar);
                    title.setText(R.string.settings_title_settings);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Close finishes the whole activity at any depth; home pops a single entry.
        if (id == R.id.close) {
            finish();
        } else if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
        }


        // The superclass is called for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
}
