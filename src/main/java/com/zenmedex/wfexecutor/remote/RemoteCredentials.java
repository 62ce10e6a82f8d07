package com.zenmedex.wfexecutor.remote;

/**
 * Credentials a task uses to reach a remote system.
 */
public interface RemoteCredentials {
}
