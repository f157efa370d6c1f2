/*
 * Maps a name and a value to <preference><name>…</name><value>…</value></preference>; @Element
 * makes each a required element by default, so both must be set when it is written.
 */
package com.ge.commonframework.https.xmlstructure;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XML body of a preference change on the secure server.
 */
@Root(name = "preference")
public class Preference {

    @Element(name = "name")
    public String name;

    @Element(name = "value")
    public String value;

    public Preference(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
