/*
 * Tests TexMessageConsumer on its own: translateToMessage turns a JSON entry into the protobuf
 * message named by its type, giving null for an unknown type or JSON it cannot parse, and onEvent
 * takes a Pusher event whose data is an EntityChangeEvent. The consumer gets a sender that drops
 * everything, since only return values and files are checked.
 */
package com.zenmedex.tex.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.messages.EntityChangeEventOuterClass.EntityChangeEvent;
import com.zenmedex.api.messages.EntityChangeEventOuterClass.EntityType;
import com.zenmedex.api.messages.EntityChangeEventOuterClass.EventType;
import com.zenmedex.api.messages.WfExecRequestOuterClass.WfExecRequest;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass.WorkflowAction;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.tex.utils.CommonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;
import com.pusher.client.channel.PusherEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexMessageConsumerTest {

    private final TexMessageConsumer consumer = new TexMessageConsumer((type, message) -> { });

    @Test
    void polledRunEntryBecomesAnExecutionRequest() {
        String entry = "{\"taskExecutorId\":\"tex-1\",\"tenantRefId\":\"tenant-1\",\"workflowId\":\"wf-1\","
                + "\"workflowRunId\":\"run-1\",\"action\":\"WORKFLOWACTION_START\",\"envVariables\":{\"STAGE\":\"test\"},"
                + "\"workflowChainInputs\":{\"prev\":{\"inputs\":{\"a\":\"1\"},\"outputs\":{\"b\":\"2\"}}},"
                + "\"timestamp\":\"2026-12-16T10:00:00Z\"}";
        // The result is typed generally, so it is cast; a TEX_WF_RUN entry gives a WfExecRequest
        // whose env variables and chain inputs become maps.
        WfExecRequest request = (WfExecRequest) consumer.translateToMessage(MessageTypes.TEX_WF_RUN.getName(), entry);
        assertEquals("run-1", request.getWorkflowRunId());
        assertEquals("wf-1", request.getWorkflowId());
        assertEquals(WorkflowAction.WORKFLOWACTION_START, request.getAction());
        assertEquals("test", request.getEnvVariablesMap().get("STAGE"));
        assertEquals("2", request.getWorkflowChainInputsMap().get("prev").getOutputsMap().get("b"));
        // The RFC 3339 timestamp ends up as seconds since the epoch in the protobuf Timestamp.
        assertEquals(1797415200L, request.getTimestamp().getSeconds());
    }

    @Test
    void unknownTypesAndBadJsonGiveNoMessage() {
        assertNull(consumer.translateToMessage("Unknown", "{}"));
        // A field WfExecRequest does not define makes the parse fail, and that too yields null
        // rather than an exception.
        assertNull(consumer.translateToMessage(MessageTypes.TEX_WF_RUN.getName(), "{\"noSuchField\":1}"));
    }

    @Test
    void pusherEntityDeletedEventRemovesTheWorkflowDirectory(@TempDir Path texHome) throws Exception {
        // These properties stay set for the rest of the JVM; workflow directories are expected to
        // be made under Test_TEX_HOME.
        System.setProperty("Test", "true");
        System.setProperty("Test_TEX_HOME", texHome.toString());
        // The directory is created first, so its removal is what the test observes.
        Path workflowDirectory = Paths.get(CommonUtils.getOrCreateWorkflowDirectory("wf-pushed"));
        String message = JsonFormat.printer().print(EntityChangeEvent.newBuilder().setEntityType(EntityType.CSM_WORKFLOW)
                .setEventType(EventType.ENTITY_DELETED).setRawEntity("{\"workflowId\":\"wf-pushed\"}").build());
        // Pusher hands the message JSON on as one JSON string
        consumer.onEvent(new PusherEvent(MessageTypes.ENTITY_CHANGE.getName(), "tex-1", null,
                new ObjectMapper().writeValueAsString(message)));
        // The removal may finish after onEvent returns, so the test waits up to 10 s, checking
        // every 100 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (Files.exists(workflowDirectory)) {
            assertTrue(System.currentTimeMillis() < deadline, "the workflow directory is still there");
            Thread.sleep(100);
        }
    }
}
