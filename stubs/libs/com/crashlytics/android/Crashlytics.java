/*
 * Stand-in for the Crashlytics crash-report kit, which no registry serves. Written from its caller
 * (HaierAppApplication, in a flavour branch that never runs): a plain kit that records nothing and
 * sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        // records nothing
    }
}
