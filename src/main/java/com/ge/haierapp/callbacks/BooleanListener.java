/*
 * A one-method callback interface that carries a single boolean result.
 */
package com.ge.haierapp.callbacks;

/**
 * Told when a refresh has finished; the value says whether the app is initialized.
 */
public interface BooleanListener {

    void onRefreshChanged(boolean value);
}
