/*
 * Holds a raw int, replaced at construction when outside the range TemperatureUtils reports, and
 * formats it through that utility for a display unit code.
 */
package com.ge.haierapp.attribute.cluster;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

/** Humidity setting that is represented as an int */
public class HumiditySetting extends IntValue {

  public HumiditySetting(int value) {
    super(value);
    // Any value outside the utility's raw range becomes 86, so the -1 check below only shows a
    // dash if -1 passes this range test.
    if (this.value > TemperatureUtils.getMaxRawValue()
        || this.value < TemperatureUtils.getMinRawValue()) {
      this.value = 86;
    }
  }

  public String parseByteValue(String displayUnitCode) {
    String result;

    if (value == -1) {
      return AttributeValue.DASH;
    } else {
      try {
        result = String.valueOf(TemperatureUtils.formatTemperature(displayUnitCode, value));
      } catch (NumberFormatException nfe) {
        result = String.valueOf(TemperatureUtils.formatTemperature(displayUnitCode, 86));
      }
      return result;
    }
  }
}
