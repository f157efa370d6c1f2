/*
 * Int attribute that adds nothing to IntValue beyond its own type.
 */
package com.ge.haierapp.attribute.value;

import com.ge.haierapp.attribute.IntValue;

public class HeaterSetting extends IntValue {

  public HeaterSetting(int value) {
    super(value);
  }
}
