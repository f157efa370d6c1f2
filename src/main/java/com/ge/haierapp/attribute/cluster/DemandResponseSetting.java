/*
 * Wraps an integer demand-response code and turns it into a localized label. The constructor reads
 * three label strings from the application context, and getLabel picks one of them by the stored
 * value.
 */
package com.ge.haierapp.attribute.cluster;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.IntValue;

public class DemandResponseSetting extends IntValue {
  public String noDemandResponse = "";
  public String temporaryLoadReduction = "";
  public String demandResponse = "";

  public DemandResponseSetting(int value) {
    super(value);

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    noDemandResponse = context.getString(R.string.wac_no_demand_response);
    temporaryLoadReduction = context.getString(R.string.wac_temporary_load_reduction);
    demandResponse = context.getString(R.string.wac_demand_response);
  }

  public String getLabel() {
    String demandResponseSetting = "";

    // Code 0 means no demand response, 1 demand response and 2 temporary load reduction; any other
    // value, including -1, falls through and returns the empty string.
    switch (value) {
      case 0:
        demandResponseSetting = noDemandResponse;
        break;
      case 1:
        demandResponseSetting = demandResponse;
        break;
      case 2:
        demandResponseSetting = temporaryLoadReduction;
        break;
    }
    return demandResponseSetting;
  }
}
