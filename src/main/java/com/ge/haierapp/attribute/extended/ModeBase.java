/*
 * Int-valued base class that ModeFlag extends, adding no behavior of its own.
 */
package com.ge.haierapp.attribute.extended;

import com.ge.haierapp.attribute.IntValue;

public class ModeBase extends IntValue {

  public ModeBase(int value) {
    super(value);
  }
}
