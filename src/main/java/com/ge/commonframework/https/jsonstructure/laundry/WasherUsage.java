package com.ge.commonframework.https.jsonstructure.laundry;

/**
 * A body of the cloud API that no screen of this app reads or fills.
 */
public class WasherUsage {
}
