package com.zenmedex.tex.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenmedex.api.messages.WfExecRequestOuterClass.WfExecRequest;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass.WorkflowAction;
import com.zenmedex.api.messaging.MessageTypes;

import org.junit.jupiter.api.Test;

class TexMessageConsumerTest {

    private final TexMessageConsumer consumer = new TexMessageConsumer((type, message) -> { });

    @Test
    void polledRunEntryBecomesAnExecutionRequest() {
        String entry = "{\"taskExecutorId\":\"tex-1\",\"tenantRefId\":\"tenant-1\",\"workflowId\":\"wf-1\","
                + "\"workflowRunId\":\"run-1\",\"action\":\"WORKFLOWACTION_START\",\"envVariables\":{\"STAGE\":\"test\"},"
                + "\"workflowChainInputs\":{\"prev\":{\"inputs\":{\"a\":\"1\"},\"outputs\":{\"b\":\"2\"}}},"
                + "\"timestamp\":\"2026-12-16T10:00:00Z\"}";
        WfExecRequest request = (WfExecRequest) consumer.translateToMessage(MessageTypes.TEX_WF_RUN.getName(), entry);
        assertEquals("run-1", request.getWorkflowRunId());
        assertEquals("wf-1", request.getWorkflowId());
        assertEquals(WorkflowAction.WORKFLOWACTION_START, request.getAction());
        assertEquals("test", request.getEnvVariablesMap().get("STAGE"));
        assertEquals("2", request.getWorkflowChainInputsMap().get("prev").getOutputsMap().get("b"));
        assertEquals(1797415200L, request.getTimestamp().getSeconds());
    }

    @Test
    void unknownTypesAndBadJsonGiveNoMessage() {
        assertNull(consumer.translateToMessage("Unknown", "{}"));
        assertNull(consumer.translateToMessage(MessageTypes.TEX_WF_RUN.getName(), "{\"noSuchField\":1}"));
    }
}
