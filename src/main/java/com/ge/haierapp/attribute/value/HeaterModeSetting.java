/*
 * Converts between a water heater mode code 0 to 4 and its localized label, and maps a mode label
 * to display resources. The constructor resolves the five labels; getMode goes from code to label,
 * parseByteValue from label back to code, and parsePairValue and parseHexWordValue pick an
 * efficiency indicator drawable and content string ids for a label.
 */
package com.ge.haierapp.attribute.value;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

/** Attribute that represents a user choice setting for a heater mode */
public class HeaterModeSetting extends IntValue {
  public String hybridLabel = "";
  public String electricLabel = "";
  public String heatPumpLabel = "";
  public String highDemandLabel = "";
  public String vacationLabel = "";

  public HeaterModeSetting(int value) {
    super(value);

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    hybridLabel = context.getString(R.string.water_heater_mode_hybrid);
    electricLabel = context.getString(R.string.water_heater_mode_electric);
    heatPumpLabel = context.getString(R.string.water_heater_mode_heat_pump);
    highDemandLabel = context.getString(R.string.water_heater_mode_high_demand);
    vacationLabel = context.getString(R.string.water_heater_mode_vacation);
  }

  /**
   * Codes 0 to 4 map to hybrid, electric, heat pump, high demand and vacation; anything else,
   * including -1, returns a dash.
   */
  public String getMode() {
    String waterHeaterMode = AttributeValue.DASH;

    switch (value) {
      case 0:
        waterHeaterMode = hybridLabel;
        break;
      case 1:
        waterHeaterMode = electricLabel;
        break;
      case 2:
        waterHeaterMode = heatPumpLabel;
        break;
      case 3:
        waterHeaterMode = highDemandLabel;
        break;
      case 4:
        waterHeaterMode = vacationLabel;
        break;
    }
    return waterHeaterMode;
  }

  /**
   * Comparison ignores case; a label matching none of the five gives -1.
   */
  public int parseByteValue(String mode) {
    if (mode.equalsIgnoreCase(hybridLabel)) {
      return 0;
    } else if (mode.equalsIgnoreCase(electricLabel)) {
      return 1;
    } else if (mode.equalsIgnoreCase(heatPumpLabel)) {
      return 2;
    } else if (mode.equalsIgnoreCase(highDemandLabel)) {
      return 3;
    } else if (mode.equalsIgnoreCase(vacationLabel)) {
      return 4;
    }
    return -1;
  }

  public boolean isVacation() {
    return value == 4;
  }

  /**
   * Electric, vacation and any unknown label keep the grey drawable, while high demand, hybrid and
   * heat pump select the one-green, two-green and full-green drawables.
   */
  public int parsePairValue(String modeLabel) {
    int resourceId = R.drawable.img_energy_efficiency_indicator_full_grey;

    // Electric mode keeps the grey indicator
    if (!modeLabel.equalsIgnoreCase(electricLabel)) {
      if (modeLabel.equalsIgnoreCase(highDemandLabel))
        resourceId = R.drawable.img_energy_efficiency_indicator_one_green;
      else if (modeLabel.equalsIgnoreCase(hybridLabel))
        resourceId = R.drawable.img_energy_efficiency_indicator_two_green;
      else if (modeLabel.equalsIgnoreCase(heatPumpLabel))
        resourceId = R.drawable.img_energy_efficiency_indicator_full_green;
    }

    return resourceId;
  }

  public boolean isElectric() {
    return value == 1;
  }

  /**
   * Returns a primary and a secondary string resource id; electric reuses high demand's secondary
   * text, vacation pairs a dash with its own secondary text, and unknown labels get dashes for
   * both.
   */
  public int[] parseHexWordValue(String modeLabel) {
    int[] ids = new int[2];
    if (modeLabel.equalsIgnoreCase(electricLabel)) {
      ids[0] = R.string.wh_electric_primary_contents;
      ids[1] = R.string.wh_high_demand_secondary_contents;

    } else if (modeLabel.equalsIgnoreCase(highDemandLabel)) {
      ids[0] = R.string.wh_high_demand_primary_contents;
      ids[1] = R.string.wh_high_demand_secondary_contents;

    } else if (modeLabel.equalsIgnoreCase(hybridLabel)) {
      ids[0] = R.string.wh_hybrid_primary_contents;
      ids[1] = R.string.wh_hybrid_secondary_contents;

    } else if (modeLabel.equalsIgnoreCase(heatPumpLabel)) {
      ids[0] = R.string.wh_heat_pump_primary_contents;
      ids[1] = R.string.wh_heat_pump_secondary_contents;

    } else if (modeLabel.equalsIgnoreCase(vacationLabel)) {
      ids[0] = R.string.dash;
      ids[1] = R.string.wh_vacation_secondary_contents;

    } else {
      ids[0] = R.string.dash;
      ids[1] = R.string.dash;
    }
    return ids;
  }
}
