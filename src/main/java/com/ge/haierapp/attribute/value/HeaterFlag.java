/*
 * Attribute value holding a single boolean in the public enabled field.
 */
package com.ge.haierapp.attribute.value;

import com.ge.haierapp.attribute.AttributeValue;

public class HeaterFlag extends AttributeValue {

  public boolean enabled;

  public HeaterFlag(boolean value) {
    this.enabled = value;
  }
}
