/*
 * Builds the type list in code and saves the choice through DataManager under the enum constant's
 * name, so later screens can read it back. The enum ties each type to its display text and its
 * flow activity. Both this screen and ReInstallConnectPlus save the type before starting a flow,
 * since the flow's screens read it back instead of taking it from the intent.
 */
package com.ge.haierapp.commissioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.commissioning.adapter.SelectApplianceAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * First screen of adding an appliance, opened by the dashboard's "+": lists the appliance types.
 * A tap saves the type, which every commissioning screen reads back through
 * loadSelectedAppliance, and starts the flow of that type. This screen stays below the flow, so
 * going back from the flow's first step returns to the list.
 */
public class CommissioningSelectApplianceActivity extends AppCompatActivity {

    /**
     * Key under which the chosen type is saved with DataManager.
     */
    private static final String SELECTED_APPLIANCE_KEY = "selectedAppliance";

    /**
     * The appliance types that can be added. toString gives the type as the cloud names it, which
     * is also the row text of the list.
     */
    public enum ApplianceType {
        ComfortWAC("Air Conditioner"),
        ComfortSplitAC("Split Air Conditioner"),
        GeoSpring("Water Heater");

        private final String typeName;

        ApplianceType(String typeName) {
            this.typeName = typeName;
        }

        @Override
        public String toString() {
            return typeName;
        }

        /**
         * The flow activity of this type: both air conditioners go through the split flow, whose
         * screens tell them apart; the water heater has its own.
         */
        public Class<?> flowActivity() {
            // ComfortWAC and ComfortSplitAC both give CommissioningComfortSplitMainActivity; only
            // GeoSpring gives CommissioningGeoSpringMainActivity.
            return this == GeoSpring ? CommissioningGeoSpringMainActivity.class
                    : CommissioningComfortSplitMainActivity.class;
        }
    }

    /**
     * The type saved by the last choice; ComfortWAC when none was saved or the saved value cannot
     * be read, so that callers can switch on the result.
     */
    public static ApplianceType loadSelectedAppliance(Context context) {
        // The value is matched against name(), not toString. A missing value, or one saved under a
        // constant that was later renamed, matches nothing and falls back to ComfortWAC.
        String saved = DataManager.LoadDataFromLocal(context, SELECTED_APPLIANCE_KEY);
        for (ApplianceType type : ApplianceType.values()) {
            if (type.name().equals(saved)) {
                return type;
            }
        }
        return ApplianceType.ComfortWAC;
    }

    public static void saveSelectedAppliance(Context context, ApplianceType type) {
        // name() is stored because toString is overridden with display text, so "ComfortSplitAC"
        // is saved rather than "Split Air Conditioner".
        DataManager.StoreDataToLocal(context, SELECTED_APPLIANCE_KEY, type.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.commissioning_comfort_setup_appliance_title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // The enum's order becomes the row order, and the same list backs both the adapter and the
        // click lookup, so each position maps to the type shown in that row.
        final ArrayList<ApplianceType> types = new ArrayList<>(Arrays.asList(ApplianceType.values()));
        ListView list = new ListView(this);
        list.setAdapter(new SelectApplianceAdapter(this, types));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startFlow(types.get(position));
            }
        });
        // A height of 0 with weight 1 makes the list fill the space left in the column.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    private void startFlow(ApplianceType type) {
        saveSelectedAppliance(this, type);
        // This screen is not finished, so going back from the flow's first step returns here.
        startActivity(new Intent(this, type.flowActivity()));
    }
}
