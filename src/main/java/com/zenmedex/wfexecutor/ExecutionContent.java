package com.zenmedex.wfexecutor;

import java.util.Map;

/**
 * What the workflow listeners are told of a run.
 */
public interface ExecutionContent {

    Map<String, String> getInputs();

    String getWorkflowRunId();

    String getWorkflowId();
}
