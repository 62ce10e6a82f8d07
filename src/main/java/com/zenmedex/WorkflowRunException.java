/*
 * Carries, besides the message and optional cause, a WFRunExceptionType saying why a run stopped:
 * a remote system of an unsupported kind or missing credentials, fixed at construction.
 */
package com.zenmedex;

/**
 * A workflow run cannot go on; the type tells why.
 */
public class WorkflowRunException extends CesiumException {

    public enum WFRunExceptionType {
        REMOTE_SYSTEM_NOT_SUPPORTED,
        CREDENTIALS_NOT_FOUND
    }

    private final WFRunExceptionType type;

    public WorkflowRunException(WFRunExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public WorkflowRunException(WFRunExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public WFRunExceptionType getType() {
        return type;
    }
}
