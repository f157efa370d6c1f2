/*
 * Int attribute with no behavior beyond what IntValue provides.
 */
package com.ge.haierapp.attribute.value;

import com.ge.haierapp.attribute.IntValue;

public class HeaterValue extends IntValue {

  public HeaterValue(int value) {
    super(value);
  }
}
