/*
 * Attribute value holding one mutable String, which the no-argument constructor leaves null.
 */
package com.ge.haierapp.attribute;

public class StringValue extends AttributeValue {

    public String value;

    public StringValue() {
        // Default constructor
    }

    public StringValue(String value) {
        this.value = value;
    }

}
