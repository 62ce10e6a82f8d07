/*
 * Turns the current Instant into a protobuf Timestamp, copying epoch seconds and the nanosecond
 * part separately.
 */
package com.zenmedex.api.util;

import com.google.protobuf.Timestamp;

import java.time.Instant;

public class TimestampUtil {

    public static Timestamp getCurrentTimeTimestamp() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }
}
