package com.zenmedex.wfexecutor;

import java.util.Map;

/**
 * The inputs and outputs of a workflow that a run is chained to.
 */
public class WorkflowVariables {

    private final Map<String, String> inputs;
    private final Map<String, String> outputs;

    public WorkflowVariables(Map<String, String> inputs, Map<String, String> outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public Map<String, String> getInputs() {
        return inputs;
    }

    public Map<String, String> getOutputs() {
        return outputs;
    }
}
