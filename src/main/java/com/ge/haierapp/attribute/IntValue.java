/*
 * Attribute value holding a single mutable int.
 */
package com.ge.haierapp.attribute;

public class IntValue extends AttributeValue {

    public int value;

    public IntValue(int value) {
        this.value = value;
    }

}
