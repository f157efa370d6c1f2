/*
 * Polls a condition while advancing the Robolectric main looper clock by 100 ms and sleeping 50 ms
 * of real time per pass, returning true as soon as it holds and false once timeoutMs of wall time
 * have passed, so a 20000 ms timeout allows at most about 400 passes.
 */
package com.ge.haierapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run (100 ms of its clock per step) while the app's background work (HTTPS,
 * XMPP) answers, until the condition holds or timeoutMs of real time have passed.
 */
public final class MainLooper {

    private MainLooper() {
    }

    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
