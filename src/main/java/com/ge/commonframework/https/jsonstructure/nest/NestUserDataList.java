package com.ge.commonframework.https.jsonstructure.nest;

/**
 * A body of the cloud API that no screen of this app reads or fills.
 */
public class NestUserDataList {
}
