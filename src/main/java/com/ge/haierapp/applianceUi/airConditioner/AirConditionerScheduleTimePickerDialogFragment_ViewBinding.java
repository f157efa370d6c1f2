/*
 * Connects the four view fields of AirConditionerScheduleTimePickerDialogFragment to views in a
 * layout and clears them again. The constructor looks up each id in source and casts it to the
 * field's type. unbind nulls the fields and can run only once per instance.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import butterknife.Unbinder;

import com.ge.haierapp.R;

public class AirConditionerScheduleTimePickerDialogFragment_ViewBinding implements Unbinder {
  private AirConditionerScheduleTimePickerDialogFragment target;

  public AirConditionerScheduleTimePickerDialogFragment_ViewBinding(AirConditionerScheduleTimePickerDialogFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.onTimePicker = (TimePicker)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.onTimePicker, "field 'onTimePicker'", TimePicker.class);
    target.offTimePicker = (TimePicker)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.offTimePicker, "field 'offTimePicker'", TimePicker.class);
    target.onCheckBox = (CheckBox)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.turnOnCheckbox, "field 'onCheckBox'", CheckBox.class);
    target.offCheckBox = (CheckBox)butterknife.internal.Utils.findRequiredViewAsType(source, R.id.turnOffCheckbox, "field 'offCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    AirConditionerScheduleTimePickerDialogFragment target = this.target;
    // target is cleared on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onTimePicker = null;
    target.offTimePicker = null;
    target.onCheckBox = null;
    target.offCheckBox = null;
  }
}
