package com.zenmedex;

/**
 * Checked failure of a call to the Cesium cloud or of the work it asked for.
 */
public class CesiumException extends Exception {

    public CesiumException(String message) {
        super(message);
    }

    public CesiumException(String message, Throwable cause) {
        super(message, cause);
    }
}
