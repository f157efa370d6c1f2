/*
 * Sums how long the app has been in the foreground. The total is kept in static fields, updated
 * through the ForegroundListener callbacks and read by the static getTimeInForeground.
 */
package com.jalsanex.nebulacxsdk;

class ForegroundTimeTracker implements AppLifecycleObserver.ForegroundListener {

    private static long foregroundStartTime;
    private static long accumulatedForegroundTime;
    private static boolean isForeground = true;

    static long getTimeInForeground() {
        Logger.log("ForegroundTimeTracker | getTimeInForeground", Severity.DEBUG);
        long totalTime = accumulatedForegroundTime;
        // Example: 5000 ms accumulated plus a foreground stretch that began 2000 ms ago gives
        // 7000. Before the first onBecameForeground the start time is 0, so only the accumulated
        // value is returned.
        if (foregroundStartTime > 0) {
            totalTime += getCurrentSessionTime();
        }
        Logger.log("ForegroundTimeTracker | getTimeInForeground | Time: " + totalTime, Severity.DEBUG);
        return totalTime;
    }

    private static long getCurrentSessionTime() {
        return isForeground ? System.currentTimeMillis() - foregroundStartTime : 0;
    }

    @Override
    public void onBecameForeground() {
        foregroundStartTime = System.currentTimeMillis();
        isForeground = true;
    }

    @Override
    public void onBecameBackground() {
        // Checking isForeground keeps a repeated background report from adding the same stretch
        // twice.
        if (isForeground && foregroundStartTime > 0) {
            accumulatedForegroundTime += System.currentTimeMillis() - foregroundStartTime;
        }
        isForeground = false;
    }
}
