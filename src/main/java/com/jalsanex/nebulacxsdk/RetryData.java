/*
 * Per-attempt delay schedule for RetryModule: the first attempt waits 0 ms and each later one
 * waits retryTimeout. The one-argument constructor passes 0 as the timeout, so all its delays are
 * 0.
 */
package com.jalsanex.nebulacxsdk;

class RetryData {

    private long[] delays;

    RetryData(int retryCount) {
        this(retryCount, 0);
    }

    RetryData(int retryCount, long retryTimeout) {
        delays = createDelays(retryCount, retryTimeout);
    }

    private long[] createDelays(int retryCount, long retryTimeout) {
        long[] delays = new long[retryCount];

        for (int i = 0; i < retryCount; i++) {
            if (i == 0) {
                delays[i] = 0;
            } else {
                delays[i] = retryTimeout;
            }
        }

        return delays;
    }

    int getRetryCount() {
        return delays.length;
    }

    /**
     * Steps past the end return 0 instead of throwing; for example, with 3 delays, step 5 gives 0.
     */
    long getDelay(int step) {
        return step <= delays.length - 1 ? delays[step] : 0;
    }

    @Override
    public String toString() {
        // For example, a count of 3 with a timeout of 500 gives "Retries(in milliseconds): 0, 500,
        // 500".
        String result = "Retries(in milliseconds): ";

        for (int i = 0; i < delays.length; i++){
            result += delays[i];
            result += i != delays.length - 1 ? ", " : "";
        }

        return result;
    }
}
