package com.zenmedex.wfexecutor.api;

import com.zenmedex.api.messages.WorkflowEnumsOuterClass;

import java.nio.file.Path;

/**
 * Told of each task's start and end, and handed the task's log once it ends.
 */
public interface TaskLifecycleNotificationListenable {

    void onStart(String taskId, String taskName);

    void onSuccess(String taskId, String taskName);

    void onFailure(String taskId, String taskName, Throwable error);

    void logFileUpload(String taskId, String taskName, Path logFile, WorkflowEnumsOuterClass.WFExecStatus status);
}
