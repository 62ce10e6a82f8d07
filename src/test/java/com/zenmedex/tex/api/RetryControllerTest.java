/*
 * Checks a RetryController with start 100, cap 30000 and factor 2.0: each getSleepAndIncrement
 * returns the current wait and then doubles it up to the cap, and resetConnectionStatus(false)
 * followed by (true) starts the sequence over.
 */
package com.zenmedex.tex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RetryControllerTest {

    @Test
    void waitsDoubleUpToTheCapAndStartAgainOnceReconnected() {
        RetryController retry = new RetryController(100, 30000, 2.0);
        for (long wait = 100; wait <= 25600; wait *= 2) {
            assertEquals(wait, retry.getSleepAndIncrement());
        }
        // After 25600 the next doubling, 51200, is over the cap, so 30000 is returned and stays.
        assertEquals(30000, retry.getSleepAndIncrement());
        assertEquals(30000, retry.getSleepAndIncrement());

        retry.resetConnectionStatus(false);
        retry.resetConnectionStatus(true);
        assertEquals(100, retry.getSleepAndIncrement());
        assertEquals(200, retry.getSleepAndIncrement());
    }
}
