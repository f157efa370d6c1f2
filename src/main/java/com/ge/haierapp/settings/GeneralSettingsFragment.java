/*
 * Builds the General settings page. It sets the shared title bar text, shows the up arrow, and has
 * the host show or hide the field-trial indicator. Five rows each open a fixed web page through an
 * ACTION_VIEW intent, which goes to whatever app handles that link. The open-source row instead
 * replaces the activity's content frame with OpenSourceFragment and adds it to the back stack, so
 * back or up returns here. Like the About page, it hides the host menu's close item.
 */
package com.ge.haierapp.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;

public class GeneralSettingsFragment extends TrackedFragment {

    /**
     * Each link is parsed only when its row is tapped; none is opened on load.
     */
    private final String privacyPolicyUrl = "http://www.vendor.example/privacy/privacy_policy.htm";
    private final String connectedPrivacyPolicyUrl = "http://www.vendor.example/privacy/privacy_policy_connected.htm";
    private final String eulaUrl = "http://www.vendor.example/home-energy-manager/end-user-license-agreement.htm";
    private final String geAppliancesUrl = "http://m.vendor.example";
    private final String productSecurityUrl = "http://products.vendor.example/appliance/support-search-content?contentId=36288";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleView = (TextView) getActivity().findViewById(R.id.setting_title_bar);
        titleView.setText(R.string.settings_title_general);
        // Needed so onCreateOptionsMenu below runs and can hide the close item.
        setHasOptionsMenu(true);
        ((SettingsMainActivity) getActivity()).isAutoConnect();
        View v = inflater.inflate(R.layout.fragment_settings_general, container, false);
        v.findViewById(R.id.setting_general_ge_appliance_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(privacyPolicyUrl);
                // A new ACTION_VIEW intent is built on each tap; the link opens outside this app.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.setting_general_connected_data_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(connectedPrivacyPolicyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.setting_general_end_user_license_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(eulaUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.setting_general_geappliances_com).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(geAppliancesUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.setting_general_open_source_attributions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same content_frame the activity fills. addToBackStack(null) puts an
                // entry on the stack that SettingsMainActivity's back handling pops.
                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                        new OpenSourceFragment()).addToBackStack(null).commit();
            }
        });
        v.findViewById(R.id.setting_general_product_security).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(productSecurityUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides close on this page; the help page shows it instead.
        MenuItem closeButton = menu.findItem(R.id.close);
        closeButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
