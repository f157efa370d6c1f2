/*
 * Runs a RetryTask up to RetryData's count times on the calling thread, sleeping the scheduled
 * delay before each attempt. It stops at the first execute that returns true and reports that
 * attempt through onRetriesResultSuccess; if every attempt fails, it calls onRetriesResultFail.
 * cancel only sets a flag that doTask checks around each sleep and execute, so a cancelled run
 * ends with no result callback.
 */
package com.jalsanex.nebulacxsdk;

class RetryModule {
    private RetryData retryData;
    private RetryListener listener;
    private RetryTask task;
    /**
     * This is set by cancel and never reset, so a cancelled module cannot run again.
     */
    private boolean cancelled;

    RetryModule(RetryTask task, RetryData retryData, RetryListener listener) {
        this.retryData = retryData;
        this.listener = listener;
        this.task = task;
        cancelled = false;
    }

    private void log(String text) {
        Logger.log(text, Severity.DEBUG);
    }

    void cancel() {
        log("RetryModule | cancel | Do cancel");
        cancelled = true;
    }

    void doTask() {
        // Check incoming data:
        if (task == null || retryData == null) {
            // A missing task or schedule makes doTask return with no callback at all.
            log("RetryModule | doTask | Wrong input data. RetryTask on RetryData is NULL");
            return;
        }

        if (listener == null) {
            // A null listener is swapped for emptyListener so the loop needs no null checks.
            listener = emptyListener;
        }

        int retryCount = retryData.getRetryCount();

        // Attempts are numbered from 1, so the delay index is i - 1. For example, with 3 retries
        // and a timeout of 500, attempt 1 sleeps 0 ms and attempts 2 and 3 sleep 500 ms each.
        for (int i = 1; i <= retryCount; i++) {
            // Check if cancel is call.
            if (cancelled) {
                log("RetryModule | doTask | Cancel - 1");
                return;
            }

            // Get delay in milliseconds from RetryData.
            try {
                Thread.sleep(retryData.getDelay(i - 1));
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the attempt still runs.
                log("RetryModule | doTask | Error on set delay. Message: " + e);
            }

            // Check if cancel is call.
            if (cancelled) {
                log("RetryModule | doTask | Cancel - 2");
                return;
            }

            // Report to listener.
            listener.onRetryAttempt(i, retryCount);

            // Execute retry logic.
            if (task.execute()) {

                // Check if cancel is call.
                if (cancelled) {
                    // A cancel that arrives while execute is running hides even a successful
                    // result.
                    log("RetryModule | doTask | Cancel - 3");
                    return;
                }

                // Report to listener.
                log("RetryModule | doTask | Task execute successfully on " + i + " retry");
                // This is reached only when the task succeeded and no cancel came during it;
                // returning here skips the remaining attempts.
                listener.onRetriesResultSuccess(i);
                return;
            }

            // Check if cancel is call.
            if (cancelled) {
                log("RetryModule | doTask | Cancel - 4");
                return;
            }
        }

        // Report to listener.
        listener.onRetriesResultFail();
    }

    /**
     * Field initializers run before the constructor body, so this is ready whenever doTask needs
     * it.
     */
    private RetryListener emptyListener = new RetryListener() {
        @Override
        public void onRetriesResultFail() { }

        @Override
        public void onRetryAttempt(int attemptNum, int totalRetries) { }

        @Override
        public void onRetriesResultSuccess(int attempt) { }
    };
}
