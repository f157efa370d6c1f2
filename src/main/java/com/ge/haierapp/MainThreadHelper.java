/*
 * Static helpers that post, cancel or clear delayed tasks on the main looper, all through one
 * handler created when the class loads.
 */
package com.ge.haierapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay, through one shared handler, so that every pending
 * task can also be dropped at once.
 */
public class MainThreadHelper {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void removeAllCallbacks() {
        // A null token makes removeCallbacksAndMessages drop every callback and message still
        // pending on this handler, whichever caller posted it.
        handler.removeCallbacksAndMessages(null);
    }
}
