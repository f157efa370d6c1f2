/*
 * Connects AirConditionerTimezoneFragment's picker field to a layout view and sends clicks on the
 * save button to onSaveClicked. The save button view is kept only so unbind can remove its
 * listener. unbind nulls the picker and may run only once per instance.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.view.View;
import android.widget.NumberPicker;

import butterknife.Unbinder;

import com.ge.haierapp.R;

public class AirConditionerTimezoneFragment_ViewBinding implements Unbinder {
  private AirConditionerTimezoneFragment target;

  private View saveButtonView;

  public AirConditionerTimezoneFragment_ViewBinding(final AirConditionerTimezoneFragment target,
      View source) {
    this.target = target;

    View view;
    target.timezonePicker = (NumberPicker)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pickerTimezone, "field 'timezonePicker'", NumberPicker.class);
    // No field holds button_save; the lookup exists only for the click method, and the quoted text
    // names that method in the error when the id is missing.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.button_save, "method 'onSaveClicked'");
    saveButtonView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AirConditionerTimezoneFragment target = this.target;
    // target is cleared on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timezonePicker = null;

    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
  }
}
