/*
 * Exponential back-off for retries: callers report link state through resetConnectionStatus and
 * call waitForRetry before each attempt, which sleeps for a growing interval only while
 * disconnected.
 */
package com.zenmedex.tex.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryController {
    static Logger logger = LoggerFactory.getLogger(RetryController.class);
    private long initialInterval = 100L;
    private volatile long interval = 100L;
    private volatile long maxInterval = 30000L;
    private volatile double multiplier = 2.0;
    /**
     * Starts true, so waitForRetry returns 0 until a failure is reported.
     */
    private volatile boolean connectionStatus = true;

    public RetryController(long initialInterval, long maxInterval, double multiplier) {
        this.initialInterval = initialInterval;
        this.interval = initialInterval;
        this.maxInterval = maxInterval;
        this.multiplier = multiplier;
    }

    public void resetConnectionStatus(boolean status) {
        logger.info("resetConnectionStatus status={}", status);
        // The interval resets only on a false-to-true change, so each new outage restarts at
        // initialInterval.
        if(!connectionStatus && status) {
            this.interval = this.initialInterval;
        }
        this.connectionStatus = status;
    }

    /**
     * Returns 0 without sleeping while connected. If interrupted, it keeps the thread's interrupt
     * flag and returns initialInterval instead of the time slept.
     */
    public long waitForRetry() {
        if(!connectionStatus) {
            try {
                long sleepTime = getSleepAndIncrement();
                logger.info("waitForRetry status={} sleepTime={}", "start", sleepTime);
                Thread.sleep(sleepTime);
                logger.info("waitForRetry status={} sleepTime={}", "end", sleepTime);
                return sleepTime;
            } catch (InterruptedException e) {
                logger.error("Error while waiting for Retry {}", e.getMessage());
                Thread.currentThread().interrupt();
            }
            return this.initialInterval;
        }
        return 0;
    }

    /**
     * With initial 100, multiplier 2 and max 30000, successive calls return 100, 200, up to 25600,
     * which leaves interval at 51200. Every later call returns 30000 and no longer grows the
     * interval. Synchronized so concurrent callers each take a distinct step.
     */
    public synchronized long getSleepAndIncrement() {
        long sleep = this.interval;
        if (sleep > this.maxInterval) {
            sleep = this.maxInterval;
        }
        else {
            this.interval = getNextInterval();
        }
        return sleep;
    }

    protected long getNextInterval() {
        // The product is truncated to a long; a multiplier below 1 makes intervals shrink.
        return (long) (this.interval * this.multiplier);
    }
}
