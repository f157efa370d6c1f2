/*
 * Decodes a two-character code into an on/off state: "00" sets state 1, "01" sets 0 and anything
 * else -1, and isOn is true only for state 0.
 */
package com.ge.haierapp.attribute.cluster;

import com.ge.haierapp.attribute.AttributeValue;

/** State value that represents an on/off state */
public class OnOffState extends AttributeValue {
  public int state;

  public OnOffState(String valueCode) {
    switch (valueCode) {
      case "00":
        state = 1;
        break;
      case "01":
        state = 0;
        break;
      default:
        state = -1;
    }
  }

  public boolean isOn() {
    return state == 0;
  }
}
