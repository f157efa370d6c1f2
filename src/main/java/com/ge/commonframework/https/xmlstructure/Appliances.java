package com.ge.commonframework.https.xmlstructure;

import org.simpleframework.xml.Root;

/**
 * An XML answer of the secure server that no screen of this app reads.
 */
@Root(strict = false)
public class Appliances {
}
