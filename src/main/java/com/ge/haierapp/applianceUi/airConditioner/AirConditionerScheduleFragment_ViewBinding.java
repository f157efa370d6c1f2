/*
 * Wires the schedule fragment's seven view fields and two click handlers from an inflated layout,
 * and undoes them in unbind. The add-schedule button and timezone indicator route clicks through
 * DebouncingOnClickListener to onAddScheduleButtonClicked and onTimeZoneItemClicked. The binder
 * keeps both views so unbind can detach their listeners, and unbind may run only once.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

public class AirConditionerScheduleFragment_ViewBinding implements Unbinder {
  private AirConditionerScheduleFragment target;

  /**
   * Kept only so unbind can remove the click listener from these views.
   */
  private View addScheduleView;
  private View timezoneView;

  public AirConditionerScheduleFragment_ViewBinding(final AirConditionerScheduleFragment target,
      View source) {
    this.target = target;

    target.listSchedule = Utils.findRequiredViewAsType(source, R.id.list_schedule, "field 'listSchedule'", RecyclerView.class);
    target.listViewProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'listViewProgress'", ProgressBar.class);
    target.timezoneProgress = Utils.findRequiredViewAsType(source, R.id.timezone_progress_bar, "field 'timezoneProgress'", ProgressBar.class);
    target.tutorialGuide = Utils.findRequiredViewAsType(source, R.id.tutorialGuideFooter, "field 'tutorialGuide'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler, and the description names both uses
    // if the view is missing.
    view = Utils.findRequiredView(source, R.id.addSchedule, "field 'addScheduleButton' and method 'onAddScheduleButtonClicked'");
    target.addScheduleButton = Utils.castView(view, R.id.addSchedule, "field 'addScheduleButton'", ImageButton.class);
    addScheduleView = view;
    // The debouncing listener drops a click that arrives before the previous one is handled, so a
    // double tap does not push two fragments.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddScheduleButtonClicked();
      }
    });
    target.currentTimeZone = Utils.findRequiredViewAsType(source, R.id.selectedTimeZone, "field 'currentTimeZone'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    // The timezone indicator has no field; its view is looked up only to attach the click handler.
    view = Utils.findRequiredView(source, R.id.timezoneIndicator, "method 'onTimeZoneItemClicked'");
    timezoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTimeZoneItemClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AirConditionerScheduleFragment target = this.target;
    // Clearing target first makes any second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listSchedule = null;
    target.listViewProgress = null;
    target.timezoneProgress = null;
    target.tutorialGuide = null;
    target.addScheduleButton = null;
    target.currentTimeZone = null;
    target.refreshLayout = null;

    // Removing the listeners keeps the views from holding the fragment after unbind.
    addScheduleView.setOnClickListener(null);
    addScheduleView = null;
    timezoneView.setOnClickListener(null);
    timezoneView = null;
  }
}
