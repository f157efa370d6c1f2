/*
 * Takes a UiCallback to run later; MainThreadExecutor runs it on the Android main thread.
 */
package com.jalsanex.nebulacxsdk;

interface UiExecutor {
    void post(UiCallback runnable);
}
