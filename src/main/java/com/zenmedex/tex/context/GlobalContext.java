/*
 * Holds process-wide executor state in one lazily created shared instance: configuration, executor
 * id, auth token, tenant reference, cloud client, Pusher connection and task expiry window.
 * Setters store the values and the message handlers read them back through globalContext(), so a
 * field read before its setter runs returns null, or zero for the expiry.
 */
package com.zenmedex.tex.context;

import com.zenmedex.tex.CesiumCloudClient;
import com.zenmedex.tex.CesiumConfig;
import com.pusher.client.Pusher;

/**
 * Context object capturing TEX global state
 */
public class GlobalContext {
    private CesiumConfig cesiumConfig;

    private String texId;

    private String authToken;

    private String tenantRefId;

    private CesiumCloudClient client;

    private Pusher pusher;

    /**
     * Seconds after a run request's timestamp during which the run may still start; with the
     * default of zero, any request stamped before now counts as expired.
     */
    private int taskExpiryTimeInSeconds;

    private static GlobalContext globalContext;

    private GlobalContext() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; the check and
     * the assignment run without any locking.
     */
    public static GlobalContext globalContext() {
        if (globalContext == null) {
            globalContext = new GlobalContext();
        }
        return globalContext;
    }

    public CesiumConfig getCesiumConfig() {
        return cesiumConfig;
    }

    public void setCesiumConfig(CesiumConfig cesiumConfig) {
        this.cesiumConfig = cesiumConfig;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getTenantRefId() {
        return tenantRefId;
    }

    public void setTenantRefId(String tenantRefId) {
        this.tenantRefId = tenantRefId;
    }

    public String getTexId() {
        return texId;
    }

    public void setTexId(String texId) {
        this.texId = texId;
    }

    public int getTaskExpiryTimeInSeconds() {
        return taskExpiryTimeInSeconds;
    }

    public void setTaskExpiryTimeInSeconds(int taskExpiryTimeInSeconds) {
        this.taskExpiryTimeInSeconds = taskExpiryTimeInSeconds;
    }

    public void setCesiumCloudClient(CesiumCloudClient client) {
        this.client = client;
    }

    public CesiumCloudClient getCesiumCloudClient() {
        return client;
    }

    public Pusher getPusher() {
        return pusher;
    }

    public void setPusher(Pusher pusher) {
        this.pusher = pusher;
    }
}
