/*
 * Int attribute that stores its input divided by ten and checks it against limits and display
 * ranges.
 */
package com.ge.haierapp.attribute.value;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

public class HeaterLevel extends IntValue {
  public HeaterLevel(int value) {
    // Integer division truncates: 1234 becomes 123 and -1 becomes 0, so the -1 checks below only
    // match inputs from -19 to -10.
    super(value / 10);
  }

  public int valueInRange(int lowLimit, int highLimit) {
    if (value < lowLimit || value > highLimit) {
      return -1;
    } else return value;
  }

  public String parseHexRange(String displayUnitCode, int minTemp, int maxTemp) {
    if (value == -1 || value < minTemp || value > maxTemp) {
      return AttributeValue.DASH;
    } else {
      return String.valueOf(TemperatureUtils.convertToCelsius(displayUnitCode, value));
    }
  }

  public boolean isAboveLimit() {
    return value >= 125;
  }

  public boolean meetsThreshold(int threshold, String displayUnitCode) {
    int comparisonTemp;
    // Display code "01" sets the threshold to 52 and any other code to 125; the stored value is
    // not used here.
    if ("01".equalsIgnoreCase(displayUnitCode)) {
      comparisonTemp = 52;
    } else {
      comparisonTemp = 125;
    }
    return threshold >= comparisonTemp;
  }
}
