/*
 * Shows the help and feedback page. ButterKnife binds descriptionView and the leave-feedback
 * click. The help text is then built from the country saved in local storage. The fragment sets
 * the shared title, shows close, and has the host update the field-trial indicator. A tap on the
 * feedback button opens a form through the Nebula SDK. Bindings made in onCreateView are released
 * in onDestroyView.
 */
package com.ge.haierapp.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.jalsanex.nebulacxsdk.ErrorDetail;
import com.jalsanex.nebulacxsdk.FormListener;
import com.jalsanex.nebulacxsdk.Nebula;

public class SettingsHelpFeedBackFragment extends Fragment {


    /**
     * Belongs to the activity's toolbar, not this fragment's layout, so it is looked up by hand
     * instead of bound.
     */
    TextView titleView;

    @BindView(R.id.fragment_setting_help_contents)
    TextView descriptionView;


    /**
     * Stays null until onCreateView binds, which is why onDestroyView checks it.
     */
    Unbinder unbinder = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_help_feedback, container, false);
        // Binding must happen before descriptionView is used below. The unbinder is released in
        // onDestroyView().
        unbinder = ButterKnife.bind(this, v);

        titleView = (TextView) getActivity().findViewById(R.id.setting_title_bar);
        SettingsMainActivity activity = (SettingsMainActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Changes the indicator on the host's action bar, which every settings page shares.
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_chevron_left);

        String country = DataManager.LoadDataFromLocal(getContext(), "user_country_information");
        StringBuilder stringBuilder = new StringBuilder(getString(R.string.settings_help_prefix));
        // "US", an empty value and the text "null" all get the North American block. "CA" gets the
        // same block. Any other code, such as "DE", gets only the EU phone line and weekday hours,
        // with no weekend hours or email.
        if (!country.equalsIgnoreCase("US") &&
                !country.equalsIgnoreCase("") &&
                !country.equalsIgnoreCase("null")) {
            if (country.equalsIgnoreCase("CA")) {
                stringBuilder.append(getString(R.string.phone_number) + "\n");
                stringBuilder.append(getString(R.string.operation_hour_weekday) + "\n");
                stringBuilder.append(getString(R.string.operation_hour_weekend) + "\n");
                stringBuilder.append(getString(R.string.email_label) + " " + getString(R.string.customer_service_email) + "\n\n");
                stringBuilder.append(getString(R.string.blank));
            } else {
                stringBuilder.append(getString(R.string.phone_number_eu) + "\n");
                stringBuilder.append(getString(R.string.operation_hour_weekday_eu) + "\n\n");
                stringBuilder.append(getString(R.string.blank));
            }
        } else {
            stringBuilder.append(getString(R.string.phone_number) + "\n");
            stringBuilder.append(getString(R.string.operation_hour_weekday) + "\n");
            stringBuilder.append(getString(R.string.operation_hour_weekend) + "\n");
            stringBuilder.append(getString(R.string.email_label) + " " + getString(R.string.customer_service_email) + "\n\n");
            stringBuilder.append(getString(R.string.blank));
        }

        descriptionView.setText(stringBuilder.toString());
        titleView.setText(R.string.fragment_settings_main_help_and_feedback);
        // Lets onCreateOptionsMenu run so the close item can be shown.
        setHasOptionsMenu(true);
        ((SettingsMainActivity) getActivity()).isAutoConnect();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem closeButton = menu.findItem(R.id.close);
        // Unlike the About and General pages, this one shows close, which finishes the settings
        // activity.
        closeButton.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void sendFeedback() {
        // The form opens over the host activity; 12216 is passed through to the SDK as given.
        Nebula.showForm(getActivity(), 12216, new FormListener() {
            @Override
            public void onSubmitted(int i) {

            }

            @Override
            public void onError(int i, ErrorDetail detail) {

            }

            @Override
            public void onError(int i) {

            }
        });
    }

    /**
     * The generated binding class wires this through a debouncing click listener.
     */
    @OnClick(R.id.fragment_setting_feedback_leave_feedback_button)
    public void feedbackButtonClicked() {
        sendFeedback();
    }

    @Override
    public void onDestroyView() {
        // unbind clears descriptionView and the button's listener so nothing keeps the old views;
        // the next onCreateView binds again.
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
