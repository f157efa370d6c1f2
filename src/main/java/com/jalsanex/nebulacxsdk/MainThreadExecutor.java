/*
 * UiExecutor that runs each callback on the Android main thread by posting it to a Handler on the
 * main looper. post returns at once, and callbacks run later in the order they were posted.
 */
package com.jalsanex.nebulacxsdk;

import android.os.Handler;
import android.os.Looper;

class MainThreadExecutor implements UiExecutor {
    private Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {
    }

    @Override
    public void post(final UiCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }
}
