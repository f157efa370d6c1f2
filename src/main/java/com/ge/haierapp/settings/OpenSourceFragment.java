/*
 * Builds the open-source attribution screen inside the settings activity, where each license row
 * opens its license address in whatever app handles an ACTION_VIEW intent. When the view is
 * created, the fragment turns on the action bar's up arrow and writes its heading into the title
 * bar, which belongs to the activity. Each row reads its address from a string resource. The
 * fragment also takes part in the options menu, but only to hide the close item that the menu
 * already holds.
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

/**
 * Casts getActivity() to both AppCompatActivity and SettingsMainActivity, so it must be hosted by
 * a SettingsMainActivity or onCreateView throws ClassCastException.
 */
public class OpenSourceFragment extends TrackedFragment {

    /**
     * Inflates the layout without attaching it to the container, since the fragment manager
     * attaches the returned view. It then sets up the activity's chrome and registers one click
     * listener per license row before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View rootView = inflater.inflate(R.layout.fragment_settings_open_source, container, false);

        // The title bar lives in the activity layout, not in rootView, so it is found through the
        // activity and must already be inflated when this fragment's view is created.
        TextView title = (TextView) getActivity().findViewById(R.id.setting_title_bar);
        title.setText(R.string.settings_title_open_source_attribution);

        // Without this call the framework never invokes onCreateOptionsMenu for this fragment, and
        // the close item would stay visible.
        setHasOptionsMenu(true);

        ((SettingsMainActivity) getActivity()).isAutoConnect();

        // All the listeners below follow one pattern: read the resource string, parse it with
        // Uri.parse (which does no validation), and start a view intent. startActivity throws
        // ActivityNotFoundException if no installed app can handle the URI.
        rootView.findViewById(R.id.setting_open_source_license_asmack_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.asmack_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_floating_action_button_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.floating_action_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_material_dialog_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.material_dialog_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_rxandroid_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.rxandroid_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_okhttp_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.okhttp_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_rxjava_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.rxjava_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_butterknife_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.butterknife_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_mockito_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.mockito_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_retrofit_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.retrofit_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.setting_open_source_license_powermock_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.powermock_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Last of the rows. Any new license row needs a matching view id in the layout and a
        // string resource holding its address.
        rootView.findViewById(R.id.setting_open_source_license_camview_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.camview_license_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * The close item is expected to be inflated already by the host activity. findItem returns
     * null when it is missing, and the next line would then throw NullPointerException.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hide close button
        MenuItem closeButton = menu.findItem(R.id.close);
        closeButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
