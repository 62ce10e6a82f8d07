package com.zenmedex.api.messaging;

/**
 * The message types exchanged with the cloud, by the name they travel under.
 */
public enum MessageTypes {
    TEX_WF_RUN("WFRun"),
    ENTITY_CHANGE("EntityChange"),
    TEX_HEARTBEAT("TexHeartbeat"),
    TEX_WF_LIFECYCLE("TexWFLifecycle"),
    TEX_WF_TASK_EXECUTION("TexWFTaskExecution"),
    TEX_WF_UPDATE("TexWFUpdate");

    private final String name;

    MessageTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
