/*
 * Single-method callback that a UiExecutor runs later; FormShowManager uses it to deliver errors
 * to a FormListener.
 */
package com.jalsanex.nebulacxsdk;

interface UiCallback {
    void onComplete();
}
