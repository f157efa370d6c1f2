/*
 * Base activity for the appliance screens. onCreate applies the theme extra, inflates the shared
 * layout, and attaches or reuses the drawer fragment before wiring it to the toolbar. Subclasses
 * register an IntCallback to receive drawer picks through selectMenuOption, and call the redraw
 * and reset methods when presence or names change. It also implements the UserInterfaceDelegate
 * callbacks for the toolbar indicator, the toolbar colour and the alert or confirm dialogs. The
 * protected fields are state kept for the subclasses; this class reads none of them itself.
 */
package com.ge.haierapp.applianceUi;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.UserInterfaceDelegate;
import com.ge.haierapp.applianceUi.navigation.NavigationDrawerFragment;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;

import java.util.ArrayList;

import rx.subscriptions.CompositeSubscription;

/**
 * Host of an appliance's screens: the toolbar, the navigation drawer (NavigationDrawerFragment)
 * and R.id.content_frame, into which the subclass puts the page picked in the drawer. It applies
 * the "SelectedTheme" extra, and holds the state and dialogs its subclasses share.
 */
public class BaseApplianceActivity extends ApplianceActivity implements UserInterfaceDelegate {

    /**
     * Receives the id of the option picked in the drawer (see the subclasses' menu option lists).
     */
    public interface IntCallback {
        /**
         * id is delivered only after the drawer has closed.
         */
        void onSelected(int id);
    }

    /**
     * Public; refreshUserInterface and setActionBarColor change its navigation icon and
     * background.
     */
    public Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * At most one callback is held: a later setIntCallback replaces the earlier one, and with none
     * set, drawer picks are dropped.
     */
    private IntCallback intCallback;
    /**
     * Kept so that showNoCacheDialog never shows two no-cache dialogs at once.
     */
    private MessageDialog noCacheDialog;

    /**
     * Cleared in onPause by the subclasses; holds their pending requests.
     */
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    // State of the room air conditioner screens
    protected String applianceJid = "";
    protected String presence = "";
    protected boolean reconnectPending = false;
    protected int currentPage = 0;
    protected boolean connectionLost = false;
    protected ContextBoundDialog reconnectingDialog;
    protected MessageDialog connectivityDialog;
    protected MessageDialog messageDialog;
    protected ArrayList<ApplianceData> appliances;
    protected ArrayList<ApplianceData> cachedAppliances;
    protected BroadcastReceiver notificationReceiver;

    // State of the split air conditioner and water heater screens
    protected String jid = "";
    protected String applianceType = "";
    protected int index = 0;
    protected boolean initialized = false;
    protected ContextBoundDialog progressDialog;
    protected MessageDialog infoDialog;
    protected MessageDialog sharedDialog;
    protected ArrayList<ApplianceData> applianceList;
    protected ArrayList<String> names;
    protected BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the views are created. 0 (no theme for the type) keeps the
        // manifest's theme.
        int theme = getIntent().getIntExtra("SelectedTheme", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Makes the toolbar the support action bar, so getSupportActionBar in refreshUserInterface
        // returns it.
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A recreated activity gets its drawer fragment back from the fragment manager. It must be
        // attached before setupDrawer, which builds the toggle from its activity.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawer == null) {
            navigationDrawer = new NavigationDrawerFragment();
            // commitNow rather than commit, because a queued commit would not yet have attached
            // the fragment when the next line runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, navigationDrawer).commitNow();
        }
        navigationDrawer.setupDrawer(R.id.navigation_drawer, drawerLayout, toolbar);
    }

    public void setIntCallback(IntCallback callback) {
        // Passing null turns drawer picks off.
        intCallback = callback;
    }

    /**
     * Called by the drawer when it has closed after an option was tapped.
     */
    public void selectMenuOption(int id) {
        if (intCallback != null) {
            intCallback.onSelected(id);
        }
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        // Needs onCreate to have run, since navigationDrawer is null before it.
        return navigationDrawer.getDrawerToggle();
    }

    /**
     * Rebuilds the drawer's rows, whose options depend on the appliance's presence.
     */
    public void redrawNavigation() {
        // getView is null before the fragment's view exists and after it is destroyed; the update
        // is then skipped, not queued.
        if (navigationDrawer.getView() != null) {
            navigationDrawer.updateItems();
        }
    }

    /**
     * Redraws the drawer's header, e.g. after the appliance was renamed in NavigationMenu.
     */
    public void resetNavigation() {
        // Skipped in the same way while the drawer fragment has no view.
        if (navigationDrawer.getView() != null) {
            navigationDrawer.refreshFirstItem();
        }
    }

    /**
     * Called when the reconnecting dialog has closed: rebuilds the appliance's options in the
     * drawer, unless the drawer is open.
     */
    public void maybeShowSubmenu() {
        // While the drawer is open the rows are left as they are, and this method does not rebuild
        // them later.
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            redrawNavigation();
        }
    }

    /**
     * The appliance gave no cache. The message names the support line of the user's region (US
     * and CA, or a missing country, against the others).
     */
    public void showNoCacheDialog() {
        // A repeat call while the dialog is up is ignored; a dialog that has closed is replaced by
        // a new one.
        if (noCacheDialog != null && noCacheDialog.isShowing()) {
            return;
        }
        String country = DataManager.LoadDataFromLocal(this, "user_country_information");
        int message = R.string.popup_error_no_cache_EU;
        // Example: "ca" or "" gives the US/CA message, while "DE" gives the EU one; the literal
        // text "null" also counts as a missing country.
        if (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("CA")
                || country.equalsIgnoreCase("") || country.equalsIgnoreCase("null")) {
            message = R.string.popup_error_no_cache;
        }
        noCacheDialog = new MessageDialog(this, getString(R.string.popup_oops), getString(message),
                getString(R.string.popup_button_OK), null);
        noCacheDialog.show();
    }

    @Override
    public void refreshUserInterface() {
        ActionBarDrawerToggle drawerToggle = getDrawerToggle();
        // With an empty back stack the root page shows the hamburger icon; any pushed fragment
        // switches the toolbar to a back chevron.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_hamburger_logo);
        } else {
            // The drawer's toolbar navigation listener pops the back stack.
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The chevron is set on the toggle, which shows it while its drawer indicator is off.
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_chevron_left);
        }
    }

    /**
     * id is a colour resource.
     */
    @Override
    public void setActionBarColor(int id) {
        // ContextCompat.getColor resolves the colour for the current theme on both old and new
        // platform versions.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, id));
    }

    /**
     * An empty or null title shows the message alone.
     */
    @Override
    public void showAlertDialog(String message, String title, MaterialDialog.ButtonCallback positiveCallback) {
        // Each call builds a new dialog, so two quick calls show two dialogs, unlike
        // showNoCacheDialog.
        new MessageDialog(this, title, message, getString(R.string.popup_button_OK), positiveCallback).show();
    }

    /**
     * Only the OK button calls positiveCallback; Cancel just closes the dialog.
     */
    @Override
    public void showConfirmDialog(String message, String title, MaterialDialog.ButtonCallback positiveCallback) {
        // A new dialog on every call as well, with OK and Cancel labels from resources.
        new MultiButtonDialog(this, title, message, getString(R.string.popup_button_OK),
                getString(R.string.Cancel), positiveCallback).show();
    }
}
