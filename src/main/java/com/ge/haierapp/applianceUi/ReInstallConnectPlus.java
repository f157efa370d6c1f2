/*
 * Sends the reinstall request straight into the commissioning flow. It maps the chosen appliance's
 * type code to an ApplianceType, saves that type the way the type list would, and starts the
 * matching flow activity; when no code matches, it starts the type list instead.
 */
package com.ge.haierapp.applianceUi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity.ApplianceType;

/**
 * "Reinstall the Wi-Fi module" of the troubleshooting screens: runs the Wi-Fi setup again for the
 * appliance named by the "SelectedJid" extra. The appliance's type code picks the setup flow, as
 * the type chosen from the dashboard's "+" does ("0a" room AC, "0e" split AC, "00" water heater);
 * for an unknown type the setup starts at the choice of the type. The module then registers the
 * appliance again under the same MAC id. This screen shows nothing of its own.
 */
public class ReInstallConnectPlus extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra("SelectedJid");
        // A missing jid becomes "", which matches no code, so the type stays null and the type
        // list opens.
        String typeCode = jid == null ? "" : ApplianceManager.getInstance().getTypeCode(jid);
        ApplianceType type = null;
        if (typeCode.equalsIgnoreCase("0a")) {
            type = ApplianceType.ComfortWAC;
        } else if (typeCode.equalsIgnoreCase("0e")) {
            type = ApplianceType.ComfortSplitAC;
        } else if (typeCode.equals("00")) {
            type = ApplianceType.GeoSpring;
        }

        Intent setup;
        if (type != null) {
            // Saved before the flow starts, because the flow's screens read the type back through
            // loadSelectedAppliance rather than from the intent.
            CommissioningSelectApplianceActivity.saveSelectedAppliance(this, type);
            setup = new Intent(this, type.flowActivity());
        } else {
            setup = new Intent(this, CommissioningSelectApplianceActivity.class);
        }
        startActivity(setup);
        // Finished at once so that going back from the flow skips this empty screen.
        finish();
    }
}
