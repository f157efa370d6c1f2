/*
 * Int mode value whose isOn is true only when the value is exactly 1.
 */
package com.ge.haierapp.attribute.extended;

public class ModeFlag extends ModeBase {

  public ModeFlag(int value) {
    super(value);
  }

  public boolean isOn() {
    return this.value == 1;
  }
}
