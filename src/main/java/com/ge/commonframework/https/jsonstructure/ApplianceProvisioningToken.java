/*
 * Holder of a single field; apt stays null until the answer fills it.
 */
package com.ge.commonframework.https.jsonstructure;

/**
 * Answer of POST /v1/provision: the token a new appliance's Wi-Fi module is given.
 */
public class ApplianceProvisioningToken {

    public String apt;
}
