package com.zenmedex.wfexecutor.api;

import com.zenmedex.wfexecutor.ExecutionContent;

/**
 * Told when a run starts, and once when it ends.
 */
public interface WorkflowLifecycleNotificationListenable {

    void onStart(ExecutionContent executionContent);

    void onSuccess(ExecutionContent executionContent);

    void onFailure(ExecutionContent executionContent);
}
