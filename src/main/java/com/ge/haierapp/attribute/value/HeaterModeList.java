/*
 * Lists the water heater modes a unit supports by starting from all five localized labels and
 * removing those whose bit in the value is clear. The list is built once in the constructor and
 * handed out by getModes.
 */
package com.ge.haierapp.attribute.value;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.IntValue;

import java.util.ArrayList;

public class HeaterModeList extends IntValue {
  private ArrayList<String> modes = new ArrayList<>();
  private String hybridMode = "";
  private String electricMode = "";
  private String heatPumpMode = "";
  private String highDemandMode = "";
  private String vacationMode = "";

  public HeaterModeList(int value) {
    super(value);

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    loadModes(context);

    // -1 keeps all five modes; otherwise bits 0 to 4 stand for hybrid, electric, heat pump, high
    // demand and vacation, so value 6 (binary 00110) keeps electric and heat pump only.
    if (value != -1) {
      // Each bit of the value tells whether the matching mode is supported
      for (int i = 0; i < 5; i++) {
        if ((value >> i & 1) == 0) {
          switch (i) {
            case 0:
              modes.remove(hybridMode);
              break;
            case 1:
              modes.remove(electricMode);
              break;
            case 2:
              modes.remove(heatPumpMode);
              break;
            case 3:
              modes.remove(highDemandMode);
              break;
            case 4:
              modes.remove(vacationMode);
              break;
          }
        }
      }
    }
  }

  /**
   * Must run before the mask loop, since removal finds each mode by its label string.
   */
  private void loadModes(Context context) {
    hybridMode = context.getString(R.string.water_heater_mode_hybrid);
    electricMode = context.getString(R.string.water_heater_mode_electric);
    heatPumpMode = context.getString(R.string.water_heater_mode_heat_pump);
    highDemandMode = context.getString(R.string.water_heater_mode_high_demand);
    vacationMode = context.getString(R.string.water_heater_mode_vacation);

    modes.add(hybridMode);
    modes.add(electricMode);
    modes.add(heatPumpMode);
    modes.add(highDemandMode);
    modes.add(vacationMode);
  }

  public ArrayList<String> getModes() {
    return modes;
  }
}
