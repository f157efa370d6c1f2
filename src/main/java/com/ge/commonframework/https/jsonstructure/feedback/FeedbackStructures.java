package com.ge.commonframework.https.jsonstructure.feedback;

/**
 * A body of the cloud API that no screen of this app reads or fills.
 */
public class FeedbackStructures {
}
