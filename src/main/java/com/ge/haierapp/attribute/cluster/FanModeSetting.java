/*
 * Turns an integer fan-mode code into a localized label and offers three selectable modes (cool,
 * fan only, energy saver) with code and index lookups. The constructor resolves six labels, picks
 * selectedLabel from the code, then fills three static maps, each only while it is still empty, so
 * they keep the labels of the instance that filled them first. getModes, getCode and selectedIndex
 * all work over the same three-entry modeLabels array.
 */
package com.ge.haierapp.attribute.cluster;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

import java.util.HashMap;

/** Attribute value representing the fan mode setting */
public class FanModeSetting extends IntValue {
  public String coolLabel = "";
  public String fanOnlyLabel = "";
  public String energySaverLabel = "";
  public String heatLabel = "";
  public String dryLabel = "";
  public String autoLabel = "";

  public String selectedLabel = "";

  /**
   * Holds only the first three modes; heat, dry and auto can become selectedLabel but have no
   * position here.
   */
  private String[] modeLabels;

  /**
   * Keyed by mode label: cool and energy saver pair with the auto fan setting label, fan only with
   * the low one.
   */
  private static final HashMap<String, String> settingLabels = new HashMap<>();
  public static final HashMap<String, String> fanModeCodes = new HashMap<>();

  private static HashMap<Integer, String> indexLabels = new HashMap<>();

  public FanModeSetting(int value) {
    super(value);

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    coolLabel = context.getString(R.string.air_conditioner_fan_mode_cool);
    fanOnlyLabel = context.getString(R.string.air_conditioner_fan_mode_fan_only);
    energySaverLabel = context.getString(R.string.air_conditioner_fan_mode_energy_saver);

    heatLabel = context.getString(R.string.air_conditioner_fan_mode_heat);
    dryLabel = context.getString(R.string.air_conditioner_fan_mode_dry);
    autoLabel = context.getString(R.string.air_conditioner_fan_mode_auto);

    modeLabels = new String[] {coolLabel, fanOnlyLabel, energySaverLabel};

    // Example: value 4 selects the dry label; any code outside 0 to 5, such as -1, shows a dash.
    switch (value) {
      case 0:
        selectedLabel = coolLabel;
        break;
      case 1:
        selectedLabel = fanOnlyLabel;
        break;
      case 2:
        selectedLabel = energySaverLabel;
        break;

      case 3:
        selectedLabel = heatLabel;
        break;
      case 4:
        selectedLabel = dryLabel;
        break;
      case 5:
        selectedLabel = autoLabel;
        break;

      default:
        selectedLabel = AttributeValue.DASH;
    }

    registerSettingLabels(context);

    registerCodes();

    registerIndexLabels();
  }

  private void registerSettingLabels(Context context) {
    if (settingLabels.isEmpty()) {
      settingLabels.put(coolLabel, context.getString(R.string.air_conditioner_fan_setting_auto));
      settingLabels.put(fanOnlyLabel, context.getString(R.string.air_conditioner_fan_setting_low));
      settingLabels.put(
          energySaverLabel, context.getString(R.string.air_conditioner_fan_setting_auto));
    }
  }

  public static HashMap<Integer, String> getIndexLabels() {
    return indexLabels;
  }

  private void registerCodes() {
    if (fanModeCodes.isEmpty()) {
      fanModeCodes.put(coolLabel, "00");
      fanModeCodes.put(fanOnlyLabel, "01");
      fanModeCodes.put(energySaverLabel, "02");
    }
  }

  private void registerIndexLabels() {
    if (indexLabels.size() <= 0) {
      indexLabels.put(0, coolLabel);
      indexLabels.put(1, fanOnlyLabel);
      indexLabels.put(2, energySaverLabel);

      indexLabels.put(3, heatLabel);
      indexLabels.put(4, dryLabel);
      indexLabels.put(5, autoLabel);
    }
  }

  /**
   * index must be 0 to 2 or the array access throws; index 1 gives fan only's code "01".
   */
  public String getCode(int index) {
    return fanModeCodes.get(modeLabels[index]);
  }

  /**
   * Takes a mode label and returns its paired fan setting label, or null for a label not among the
   * three registered.
   */
  public String parseByteValue(String modeCode) {
    return settingLabels.get(modeCode);
  }

  public String[] getModes() {
    return modeLabels;
  }

  /**
   * Returns 3 when the selection is heat, dry, auto or a dash, since none of those is in
   * modeLabels.
   */
  public int selectedIndex() {
    for (int ii = 0; ii < modeLabels.length; ii++) {
      String labelToFind = modeLabels[ii];
      if (labelToFind.equals(selectedLabel)) {
        return ii;
      }
    }
    // Not found: index past the end of the list
    return modeLabels.length;
  }
}
