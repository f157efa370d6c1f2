/*
 * Stand-in for the Fabric SDK's entry point, which no registry serves. Written from its caller
 * (HaierAppApplication): with() starts the given kits once per process, with the application's
 * context; later calls return the same Fabric and start nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context application = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            singleton = new Fabric(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(kits))));
            for (Kit kit : singleton.kits) {
                // Kits start here on the calling thread; the Fabric SDK starts them on a
                // background executor.
                kit.onStart(application);
            }
        }
        return singleton;
    }
}
