/*
 * Runs the navigation drawer: it builds rows from ApplianceManager and the NavigationMenu
 * singleton, shows them through NavigationDrawerAdapter and reacts to taps in onItemClick. The
 * list has two states tracked by submenuShown: collapsed, with the selected appliance on row 0 and
 * its options below, and expanded, with one row per appliance. Tapping an option stores its id in
 * pendingAction and closes the drawer, and the toggle's onDrawerClosed then hands that id to
 * BaseApplianceActivity.selectMenuOption. Picking a different appliance while expanded posts
 * launchRunnable to open that appliance's activity after menuDelay milliseconds. setupDrawer must
 * run before any option tap, since that branch closes the drawer through the layout it stores.
 */
package com.ge.haierapp.applianceUi.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.ThemeResolver;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu.MenuGroup;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu.MenuOption;
import com.ge.haierapp.base.TrackedFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends TrackedFragment implements NavigationDrawerAdapter.OnItemClickListener {

    /**
     * Delay in milliseconds between collapsing the list on an appliance pick and starting that
     * appliance's activity.
     */
    private static int menuDelay = 700;
    private RecyclerView submenuRecycler;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationDrawerAdapter adapter;
    /**
     * Set in onItemClick just before launchRunnable is posted; launchRunnable reads it when it
     * runs.
     */
    private MenuGroup selectedGroup;
    private XmppListener xmppListener = new XmppListener() {
        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> rosterResponses) {
        }

        @Override
        public void onReceivedData(XmppDataResponse dataResponse) {
        }
    };
    /**
     * True while the list shows every appliance group; it decides which branch of onItemClick
     * handles a tap.
     */
    private boolean submenuShown = false;
    /**
     * Index of the chosen group in NavigationMenu; buildMenuItems sets it from the activity's
     * SelectedJid extra, and the expanded branch of onItemClick from the tapped row.
     */
    private int selectedPosition = 0;
    private Handler handler = new Handler();
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            ApplianceManager applianceManager = ApplianceManager.getInstance();
            // The extras carry the jid, the value ApplianceManager.getModel returns for it, and
            // the theme and color resources ThemeResolver gives for its type code.
            Intent intent = new Intent(getActivity(), selectedGroup.getActivityClass());
            String jid = selectedGroup.getJid();
            String typeCode = applianceManager.getTypeCode(jid);
            intent.putExtra("SelectedJid", jid);
            intent.putExtra("SelectedPresence", applianceManager.getModel(jid));
            intent.putExtra("SelectedTheme", ThemeResolver.getThemeResId(getActivity(), typeCode));
            intent.putExtra("SelectedColor", ThemeResolver.getPrimaryColorRes(typeCode));
            // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target activity already in the task
            // is brought forward and the activities above it are finished, instead of a new copy
            // being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };
    /**
     * Row index of the highlighted option; 1 is the first option row under the group row at 0.
     */
    private int lastSelectedPosition = 1;
    /**
     * -1 means no option is waiting. An option tap sets it, onDrawerClosed hands it to the
     * activity, and onDrawerOpened resets it.
     */
    private int pendingAction = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        submenuRecycler = (RecyclerView) root.findViewById(R.id.drawerListSubmenu);
        // buildMenuItems also sets selectedPosition from the activity's SelectedJid extra, so the
        // first rows show that appliance's options.
        adapter = new NavigationDrawerAdapter(getActivity(), buildMenuItems());
        adapter.setOnItemClickListener(this);
        adapter.expanded = false;
        submenuRecycler.setAdapter(adapter);
        submenuRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        return root;
    }

    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        this.drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Clears any option left from an earlier tap, so closing the drawer without a new
                // option tap selects nothing.
                pendingAction = -1;
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar with the slide: offset 0.3 gives alpha 0.7. Past 0.6 the alpha
                // stays at the last value set, which is above 0.4.
                if (slideOffset < 0.6) {
                    toolbar.setAlpha(1 - slideOffset);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The activity switches to the option only once the drawer has fully closed.
                if (pendingAction != -1) {
                    ((BaseApplianceActivity) getActivity()).selectMenuOption(pendingAction);
                    getActivity().invalidateOptionsMenu();
                }
            }
        };
        // The toggle receives the drawer's open, slide and close events, which drive the overrides
        // above.
        this.drawerLayout.setDrawerListener(drawerToggle);
        // Posted to the layout's message queue, so it runs after setupDrawer has returned.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
                // Set after drawerToggle.syncState(), so the hamburger icon is the one left on the
                // toolbar.
                toolbar.setNavigationIcon(R.drawable.ic_hamburger_logo);
            }
        });

        // The toggle forwards toolbar navigation taps here only while its drawer indicator is
        // disabled; a tap then pops the fragment back stack.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_navigation_drawer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(View view, int position) {
        // NO_POSITION arrives when a tapped row's position is pending an update; such taps are
        // ignored.
        if (position != RecyclerView.NO_POSITION) {
            NavigationItem item = adapter.getItem(position);
            NavigationMenu menu = NavigationMenu.getInstance();
            // In the expanded state each row is a group row and row index equals group index in
            // NavigationMenu, so position also picks the group.
            if (submenuShown) {
                selectedPosition = position;
                int count = adapter.getItemCount();
                boolean alreadySelected = adapter.getItem(position).selected;
                boolean updated = false;

                // Removes every row but the tapped one: before reaching position it removes row 0,
                // after it row 1. Example with 3 rows and a tap on 1: i=0 removes row 0 (tapped
                // row now at 0), i=1 sets updated, i=2 removes row 1, leaving the tapped row
                // alone.
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        updated = true;
                    } else {
                        adapter.removeItem(updated ? 1 : 0);
                    }
                }

                // The surviving row becomes the selected group header at row 0 of the collapsed
                // layout.
                adapter.getItem(0).selected = true;
                adapter.notifyItemChanged(0);
                MenuGroup group = menu.getGroup(selectedPosition);
                if (group != null) {
                    ApplianceManager applianceManager = ApplianceManager.getInstance();
                    // Only options whose available flag matches the appliance's state are listed,
                    // the same filter NavigationMenu.getMenuItems uses.
                    boolean isAvailable = applianceManager.getModel(group.getJid()).equals("available");

                    for (int index = 0; index < group.getOptionCount(); index ++) {
                        MenuOption option = group.getOption(index);
                        if (option.available == isAvailable) {
                            NavigationItem newItem = new NavigationItem(null, option, false, false, option.getId());
                            adapter.addItem(newItem);
                        }
                    }
                    adapter.expanded = false;
                    submenuShown = false;

                    // Tapping the group already shown only collapses the list; a different group
                    // resets the highlight to the first option row and launches its activity after
                    // menuDelay.
                    if (!alreadySelected) {
                        lastSelectedPosition = 1;
                        selectedGroup = group;
                        handler.postDelayed(launchRunnable, menuDelay);
                    }

                    // getItem returns null when lastSelectedPosition is past the new option rows,
                    // and then no option is highlighted.
                    if (adapter.getItem(lastSelectedPosition) != null) {
                        adapter.getItem(lastSelectedPosition).selected = true;
                        adapter.notifyItemChanged(lastSelectedPosition);
                    }
                }
            } else if (item.expandable) {
                int count = adapter.getItemCount();
                for (int i = 0; i < count - 1; i++) {
                    adapter.removeItem(1);
                }
                MenuGroup selectedMenuGroup = adapter.getItem(0).group;
                for (int i = 0, j = 0; i < menu.getGroupCount(); i++, j++) {
                    MenuGroup group = NavigationMenu.getInstance().getGroup(i);
                    if (selectedMenuGroup == group) {
                        adapter.getItem(j).selected = true;
                        adapter.notifyItemChanged(j);
                    } else {
                        NavigationItem newItem = new NavigationItem(group, null, false, true, -1);
                        adapter.insertItem(j, newItem);
                    }
                }
                adapter.expanded = true;
                submenuShown = true;

            } else {
                // Option row tap: store the option id for onDrawerClosed, move the highlight to
                // this row and close the drawer.
                pendingAction = adapter.getItem(position).id;
                int count = adapter.getItemCount();
                // Starts at 1 so the selected flag of the group header on row 0 stays set.
                for (int i = 1; i < count; i++) {
                    adapter.getItem(i).selected = false;
                    adapter.notifyItemChanged(i);
                }
                adapter.getItem(position).selected = true;
                adapter.notifyItemChanged(position);
                lastSelectedPosition = position;
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Rebinds only row 0, so a changed group name or arrow state shows without rebuilding the
     * list.
     */
    public void refreshFirstItem() {
        adapter.notifyItemChanged(0);
    }

    /**
     * Rebuilds the rows from the current appliances and moves the option highlight to
     * lastSelectedPosition when that is past row 1 and the row still exists; getMenuItems selects
     * row 1 by default.
     */
    public void updateItems() {
        List<NavigationItem> newItems = buildMenuItems();
        if (lastSelectedPosition > 1 && (newItems != null & newItems.size() > lastSelectedPosition)) {
            newItems.get(1).selected = false;
            newItems.get(lastSelectedPosition).selected = true;
        }
        adapter.setItems(newItems);
    }

    /**
     * Clears and refills the NavigationMenu singleton from ApplianceManager, finds the group whose
     * jid matches the SelectedJid extra (index 0 when none matches) and returns the collapsed rows
     * for it. Appliances whose type code addGroup does not handle get no group, so group indices
     * can differ from ApplianceManager indices.
     */
    public List<NavigationItem> buildMenuItems() {
        NavigationMenu menu = NavigationMenu.getInstance();
        ApplianceManager applianceManager = ApplianceManager.getInstance();
        String selectedJid = getActivity().getIntent().getStringExtra("SelectedJid");
        int applianceCount = applianceManager.getApplianceCount();
        selectedPosition = 0;
        menu.clear();

        for (int i = 0; i < applianceCount; i++) {
            String jid = applianceManager.getJidAt(i);
            String displayName = applianceManager.getDisplayNameAt(i);
            menu.addGroup(applianceManager.getTypeCodeAt(i), jid, displayName);
        }
        for (int i = 0; i < menu.getGroupCount(); i++) {
            // equals is called on the group's jid, so a missing SelectedJid extra (null) matches
            // no group.
            if (menu.getGroup(i).getJid().equals(selectedJid)) {
                selectedPosition = i;
                break;
            }
        }

        return menu.getMenuItems(selectedPosition);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(), so the listener is attached only between the
        // two calls.
        XmppManager.getInstance().addListener(xmppListener);
    }

    @Override
    public void onPause() {
        XmppManager.getInstance().removeListener(xmppListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops a pending launch so startActivity does not run after the fragment is destroyed.
        handler.removeCallbacks(launchRunnable);
        super.onDestroy();
    }
}
