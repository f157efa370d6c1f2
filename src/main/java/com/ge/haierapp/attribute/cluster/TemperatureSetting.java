/*
 * Wraps a raw int temperature and renders it through TemperatureUtils.convertToCelsius for the
 * given display unit code, showing a dash when the value is -1.
 */
package com.ge.haierapp.attribute.cluster;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

/** Temperature setting that is represented as an int */
public class TemperatureSetting extends IntValue {

  public TemperatureSetting(int value) {
    super(value);
  }

  public String parseByteValue(String displayUnitCode) {
    if (value == -1) {
      return AttributeValue.DASH;
    } else {
      return String.valueOf(TemperatureUtils.convertToCelsius(displayUnitCode, value));
    }
  }
}
