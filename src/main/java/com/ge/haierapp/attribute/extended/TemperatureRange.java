/*
 * String-typed attribute carrying integer minimum and maximum temperatures, defaulting to 60 and
 * 86 when built without arguments.
 */
package com.ge.haierapp.attribute.extended;

import com.ge.haierapp.attribute.StringValue;

public class TemperatureRange extends StringValue {
  public int minTemperature;
  public int maxTemperature;

  public TemperatureRange() {
    minTemperature = 60;
    maxTemperature = 86;
  }

  public TemperatureRange(int min, int max) {
    minTemperature = min;
    maxTemperature = max;
  }
}
