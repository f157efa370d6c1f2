/*
 * Fills the About page inside the settings activity. It sets the shared title, shows the up arrow,
 * and asks the host to show or hide the field-trial indicator, so it must be hosted by
 * SettingsMainActivity. It then shows the app's version name, the device's Wi-Fi IPv4 address and
 * a fixed build date. It also hides the host menu's close item.
 */
package com.ge.haierapp.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutFragment extends TrackedFragment {
    private TextView titleView = null;

    @SuppressLint("DefaultLocale")
    private String getIpAddressString() {
        FragmentActivity activity = getActivity();
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The int holds the address with its first octet in the lowest byte. Example: 0x0101A8C0
        // prints as 192.168.1.1. Masking with 0xff after each shift drops sign extension, so an
        // octet of 128 or more still prints correctly.
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress != 0) {

            // Format address from Java int as a.b.c.d
            return String.format(
                    "%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
        } else {
            // An address of 0 means none was assigned, for example when Wi-Fi is not connected.
            return "0.0.0.0";
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getBuildDate() {
        String result = "";
        try {
            // A fixed epoch-millisecond constant, so the shown date never changes at runtime. It
            // is formatted in the device's default locale and time zone, so the month name and day
            // can differ between devices.
            long unixTime = 1531271877477L;
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy");
            result = sdf.format(new Date(unixTime));
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View v = inflater.inflate(R.layout.fragment_settings_about, container, false);

        TextView titleView = (TextView) getActivity().findViewById(R.id.setting_title_bar);
        titleView.setText(R.string.settings_title_about);
        setHasOptionsMenu(true);
        ((SettingsMainActivity) getActivity()).isAutoConnect();
        String versionName = "";
        // All three fields are set inside this try, so if the package lookup throws, the IP
        // address and build date also keep their layout defaults.
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            TextView textVersionName = (TextView) v.findViewById(R.id.app_version_value);
            textVersionName.setText(versionName);

            String ipAddressString = getIpAddressString();
            TextView textIpAddress = (TextView) v.findViewById(R.id.ip_address_value);
            textIpAddress.setText(ipAddressString);

            String buildDateString = getBuildDate();
            TextView textBuildDate = (TextView) v.findViewById(R.id.build_date_value);
            textBuildDate.setText(buildDateString);
        } catch (PackageManager.NameNotFoundException e) {

        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Depends on the host's menu already holding the close item; setHasOptionsMenu above makes
        // this callback run.
        MenuItem closeButton = menu.findItem(R.id.close);
        closeButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
