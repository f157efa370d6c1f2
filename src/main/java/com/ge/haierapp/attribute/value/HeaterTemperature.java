/*
 * Heater level whose reads treat -1 and anything below 50 as 50, e.g. a stored 42 yields 50 both
 * raw and through convertToCelsius.
 */
package com.ge.haierapp.attribute.value;

import com.ge.commonframework.systemUtility.TemperatureUtils;

public class HeaterTemperature extends HeaterLevel {

  public HeaterTemperature(int value) {
    super(value);
  }

  public String parseByteValue(String displayUnitCode) {
    if (value == -1 || value < 50) {
      return String.valueOf(TemperatureUtils.convertToCelsius(displayUnitCode, 50));
    } else {
      return String.valueOf(TemperatureUtils.convertToCelsius(displayUnitCode, value));
    }
  }

  public int getTemperature() {
    if (value == -1 || value < 50) {
      return 50;
    }
    return value;
  }
}
