/*
 * Passes the given string unchanged to the StringValue constructor.
 */
package com.ge.haierapp.attribute.text;

import com.ge.haierapp.attribute.StringValue;

/** Plain text attribute value */
public class StringSetting extends StringValue {
  public StringSetting(String value) {
    super(value);
  }
}
