package com.ge.commonframework.https.jsonstructure.drs;

/**
 * A body of the cloud API that no screen of this app reads or fills.
 */
public class DRSInformation {
}
