/*
 * Stores low and high heater limits divided by ten, keeping -1 as is, and reports each for a
 * display unit, falling back to 100 and 140 when a limit is -1.
 */
package com.ge.haierapp.attribute.value;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.attribute.AttributeValue;

public class HeaterLimits extends AttributeValue {

  private int lowLimit;
  private int highLimit;

  public HeaterLimits(int minLim, int maxLim) {
    if (minLim == -1) {
      this.lowLimit = minLim;
    } else {
      this.lowLimit = minLim / 10;
    }

    if (maxLim == -1) {
      this.highLimit = maxLim;
    } else {
      this.highLimit = maxLim / 10;
    }
  }

  public int parseByteValue(String displayUnitCode) {
    int low = lowLimit;
    if (lowLimit == -1) {
      low = 100;
    }
    // Code "01" converts from Fahrenheit to Celsius; any other code returns the raw value.
    return "01".equals(displayUnitCode) ? TemperatureUtils.fahrenheitToCelsius(low) : low;
  }

  public int parsePairValue(String displayUnitCode) {
    int high = highLimit;
    if (highLimit == -1) {
      high = 140;
    }
    return "01".equals(displayUnitCode) ? TemperatureUtils.fahrenheitToCelsius(high) : high;
  }
}
