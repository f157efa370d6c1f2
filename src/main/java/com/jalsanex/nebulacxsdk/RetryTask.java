/*
 * One retry attempt: returning true ends the retries as a success, and false moves on to the next
 * attempt.
 */
package com.jalsanex.nebulacxsdk;

interface RetryTask {
    boolean execute();
}
