/*
 * One shared instance per class loader holds credentials in a ConcurrentHashMap, so threads may
 * put and get concurrently; a put replaces any earlier entry for the id, get returns null for an
 * unknown id, and null ids or values are rejected with NullPointerException.
 */
package com.zenmedex.wfexecutor.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide credentials of remote systems, by remote system id.
 */
public class RemoteCredentialsStore {

    private static final RemoteCredentialsStore INSTANCE = new RemoteCredentialsStore();

    private final Map<String, RemoteCredentials> credentials = new ConcurrentHashMap<>();

    private RemoteCredentialsStore() {
    }

    public static RemoteCredentialsStore getInstance() {
        return INSTANCE;
    }

    public void put(String remoteSystemId, RemoteCredentials remoteCredentials) {
        credentials.put(remoteSystemId, remoteCredentials);
    }

    public RemoteCredentials get(String remoteSystemId) {
        return credentials.get(remoteSystemId);
    }
}
