/*
 * Turns an integer filter code into a localized status string stored in the inherited value field.
 */
package com.ge.haierapp.attribute.cluster;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.StringValue;

/** Attribute value representing the current state of a room AC's filter */
public class FilterStatusSetting extends StringValue {

  public FilterStatusSetting(int value) {
    Context context = HaierAppApplication.getInstance().getApplicationContext();

    String filterStatus = "";
    // 0 means the filter is fine and 1 asks for cleaning; any other code leaves the value as an
    // empty string.
    if (value == 0) {
      filterStatus = context.getString(R.string.air_conditioner_filter_notification_status_ok);
    } else if (value == 1) {
      filterStatus =
          context.getString(R.string.air_conditioner_filter_notification_status_clean_filter);
    }

    this.value = filterStatus;
  }
}
