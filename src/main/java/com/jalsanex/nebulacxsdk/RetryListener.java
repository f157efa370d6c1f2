/*
 * Callbacks RetryModule reports to: before each attempt, on the first success, and on final
 * failure.
 */
package com.jalsanex.nebulacxsdk;

interface RetryListener {
    void onRetriesResultFail();

    void onRetryAttempt(int attemptNum, int totalRetries);

    void onRetriesResultSuccess(int attempt);
}
