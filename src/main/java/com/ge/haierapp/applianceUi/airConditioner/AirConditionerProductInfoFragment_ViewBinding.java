/*
 * Binds the product-info fragment's model number area from an inflated view and releases it on
 * unbind.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ge.haierapp.R;

public class AirConditionerProductInfoFragment_ViewBinding implements Unbinder {
  private AirConditionerProductInfoFragment target;

  public AirConditionerProductInfoFragment_ViewBinding(AirConditionerProductInfoFragment target,
      View source) {
    this.target = target;

    target.modelNumberArea = Utils.findRequiredViewAsType(source, R.id.modelNumberArea, "field 'modelNumberArea'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AirConditionerProductInfoFragment target = this.target;
    // Clearing target before nulling the field makes a second unbind throw instead of silently
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.modelNumberArea = null;
  }
}
