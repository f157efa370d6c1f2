/*
 * Stand-in for a kit of the Fabric SDK, which no registry serves. Written from its caller
 * (HaierAppApplication, which hands a Crashlytics kit to Fabric.with): a kit is something Fabric
 * starts with the application's context.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A Fabric SDK kit also declares getIdentifier and getVersion.
 */
public abstract class Kit {

    /** Called once, by Fabric.with, with the application's context. */
    protected abstract void onStart(Context context);
}
