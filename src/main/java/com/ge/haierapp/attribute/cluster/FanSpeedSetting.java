/*
 * Maps an integer fan speed code to a localized label and back to a two-digit code. The four
 * speeds sit in an array ordered auto, high, medium, low, and parseByteValue, selectedIndex and
 * getSpeedCode all use positions in that array.
 */
package com.ge.haierapp.attribute.cluster;

import android.content.Context;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

import java.util.HashMap;

/** Attribute value representing a user's fan speed settings */
public class FanSpeedSetting extends IntValue {
  public String autoSpeed = "";
  public String lowSpeed = "";
  public String mediumSpeed = "";
  public String highSpeed = "";

  public String selectedSpeed = "";

  /**
   * Static and shared by every instance; each constructor writes its current labels in again,
   * mapping each label to its two-digit code.
   */
  private static final HashMap<String, String> speedCodes = new HashMap<>();

  private String[] speeds;

  public FanSpeedSetting(int value) {
    super(value);

    Context context = HaierAppApplication.getInstance().getApplicationContext();

    autoSpeed = context.getString(R.string.air_conditioner_fan_setting_auto);
    lowSpeed = context.getString(R.string.air_conditioner_fan_setting_low);
    mediumSpeed = context.getString(R.string.air_conditioner_fan_setting_medium);
    highSpeed = context.getString(R.string.air_conditioner_fan_setting_high);

    speeds = new String[] {autoSpeed, highSpeed, mediumSpeed, lowSpeed};

    // Codes 1, 3, 5 and 9 all mean auto; 8, 4 and 2 are high, medium and low, and any other value
    // shows a dash.
    switch (value) {
      case 9:
      case 5:
      case 3:
      case 1:
        selectedSpeed = autoSpeed;
        break;
      case 8:
        selectedSpeed = highSpeed;
        break;
      case 4:
        selectedSpeed = mediumSpeed;
        break;
      case 2:
        selectedSpeed = lowSpeed;
        break;
      default:
        selectedSpeed = AttributeValue.DASH;
    }

    speedCodes.put(autoSpeed, "01");
    speedCodes.put(highSpeed, "08");
    speedCodes.put(mediumSpeed, "04");
    speedCodes.put(lowSpeed, "02");
  }

  /**
   * Returns the label's position in speeds, e.g. medium gives 2; an unknown label returns 4, which
   * getSpeedCode cannot index.
   */
  public int parseByteValue(String speedSetting) {
    for (int ii = 0; ii < speeds.length; ii++) {
      String speedToFind = speeds[ii];
      if (speedToFind.equals(speedSetting)) {
        return ii;
      }
    }
    // Not found: index past the end of the list
    return speeds.length;
  }

  public String getSpeedCode(int index) {
    return speedCodes.get(speeds[index]);
  }

  public String[] getSpeeds() {
    return speeds;
  }

  public int selectedIndex() {
    for (int ii = 0; ii < speeds.length; ii++) {
      String speedToFind = speeds[ii];
      if (speedToFind.equals(selectedSpeed)) {
        return ii;
      }
    }
    return speeds.length;
  }
}
