/*
 * Lets the user pick a time zone from ZoneManager's list and applies it through the hosting
 * activity. onCreateView fills the picker from ZoneManager's names, or registers timezoneListener
 * and asks ZoneManager to refresh when the list is empty. onAttach requires the activity to
 * implement ScheduleControlListener. Saving stores the picked index in ZoneManager, passes the
 * zone name to delegate.setAllTimezone, shows a toast and schedules a back-stack pop two seconds
 * later; dismissRunnable tracks that pending pop across onSaveInstanceState and onResume.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.base.TrackedFragment;

public class AirConditionerTimezoneFragment extends TrackedFragment {

    @BindView(R.id.pickerTimezone) NumberPicker timezonePicker;

    private Unbinder unbinder;
    /**
     * Set in onAttach and nulled in onDetach, so onSaveClicked needs the fragment attached.
     */
    private ScheduleControlListener delegate;
    private Runnable dismissRunnable;

    /**
     * Runs when ZoneManager finishes a refresh; onDestroyView removes it through clearCallback.
     */
    private ZoneManager.ZoneLoadListener timezoneListener = new ZoneManager.ZoneLoadListener() {
        @Override
        public void onLoaded() {
            String[] timezones = ZoneManager.getInstance().getZoneNames();
            populateTimezones(timezones);
        }
    };

    /**
     * Null or empty lists leave the picker unchanged. The picker starts on ZoneManager's selected
     * index and does not wrap, so scrolling stops at the first and last zone.
     */
    private void populateTimezones(String[] timezones) {
        if (timezones != null && timezones.length > 0) {
            timezonePicker.setMaxValue(timezones.length - 1);
            timezonePicker.setMinValue(0);
            timezonePicker.setValue(ZoneManager.getInstance().getSelectedIndex());
            timezonePicker.setDisplayedValues(timezones);
            timezonePicker.setWrapSelectorWheel(false);
            for (String zone : timezones) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fridge_hot_water_timezone, container, false);
        unbinder = ButterKnife.bind(this, view);
        final String[] timezones = ZoneManager.getInstance().getZoneNames();
        // length is read directly, so getZoneNames must not return null here.
        if (timezones.length > 0) {
            populateTimezones(timezones);
        } else {
            ZoneManager.getInstance().setCallback(timezoneListener);
            ZoneManager.getInstance().refresh();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement ScheduleControlListener makes the attach throw.
        if (context instanceof ScheduleControlListener) {
            delegate = (ScheduleControlListener) context;
        } else {
            throw new IllegalStateException("Activity must implement ScheduleDelegate !");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending dismissal is cancelled before state is saved. dismissRunnable stays set, so
        // onResume() dismisses on return instead.
        if (dismissRunnable != null) {
            MainThreadHelper.removeCallbacks(dismissRunnable);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // clearCallback stops a later refresh from filling a picker whose view is already unbound.
        ZoneManager.getInstance().clearCallback();
    }

    @OnClick(R.id.button_save)
    public void onSaveClicked() {
        // The index is stored first so getSelectedZone on the next line returns the zone just
        // picked.
        ZoneManager.getInstance().setSelectedIndex(timezonePicker.getValue());
        delegate.setAllTimezone(ZoneManager.getInstance().getSelectedZone().timezoneName);
        Toast.makeText(getContext(), getString(R.string.toast_update_timezone_message), Toast.LENGTH_SHORT).show();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissSavedDialog();
            }
        };
        // Pops the back stack after 2000 ms, leaving the screen open while the toast shows.
        MainThreadHelper.postDelayed(dismissRunnable, 2000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delayed dismissal may have been cancelled while the state was saved
        if (dismissRunnable != null) {
            dismissSavedDialog();
        }
    }

    /**
     * Pops only while a FragmentManager is available.
     */
    private void dismissSavedDialog() {
        // Any exception from getFragmentManager().popBackStack() is ignored. dismissRunnable is
        // cleared either way, so onResume() will not dismiss again.
        try {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        } catch (Exception ex) {
        }
        dismissRunnable = null;
    }

}
