/*
 * Runs one process-wide countdown in static fields. startCountdown creates and starts a timer only
 * when none exists. Each tick updates remainingMillis, and on finish it becomes 0 and the timer
 * reference is cleared. isRunning reports true from start until finish.
 */
package com.ge.haierapp.utils;

import android.os.CountDownTimer;

public class SessionCountdown {

    private final static String logTag = SessionCountdown.class.getSimpleName();

    private static CountDownTimer countDownTimer;
    public static long remainingMillis;

    public static void startCountdown(long millisInFuture, long countDownInterval) {
        // A call while a countdown is running is ignored: it does not restart the timer or change
        // its duration.
        if(countDownTimer == null){
            remainingMillis = millisInFuture;
            countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMillis = millisUntilFinished;
                 }

                @Override
                public void onFinish() {
                    remainingMillis = 0;
                       // Nulling the timer lets isRunning report false and allows the next
                       // startCountdown to create a new timer.
                       countDownTimer = null;
                }
            };

            countDownTimer.start();
        }
    }

    public static boolean isRunning() {
        return countDownTimer != null;
    }

    public static long getRemainingMillis() { return remainingMillis;  }
}
