package com.ge.haierapp.attribute.cluster;

import java.text.DecimalFormat;

import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.IntValue;

/**
 * Some attributes have values that are decimals stored as ints in thousandths.
 * Those values are formatted to look like decimals after converting from int to double.
 */
public class DecimalSetting extends IntValue {

  public DecimalSetting(int value) {
    super(value);
  }

  public String formatValue() {
    if (value == -1) {
      return AttributeValue.DASH;
    } else {
      // Up to three decimals, trailing zeros dropped: 72500 formats as "72.5" and 1000 as "1".
      DecimalFormat df = new DecimalFormat("0.###");

      return df.format(value / 1000.0);
    }
  }
}
