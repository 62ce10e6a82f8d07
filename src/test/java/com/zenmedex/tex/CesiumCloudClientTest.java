package com.zenmedex.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.messages.WfExecUpdatesOuterClass.WfExecUpdates;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.utils.TexUtils;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CesiumCloudClientTest {

    @TempDir
    Path texHome;

    @BeforeEach
    void setUp() {
        System.setProperty("Test", "true");
        System.setProperty("Test_TEX_HOME", texHome.toString());
    }

    @Test
    void artifactWithoutContentDispositionIsSavedUnderItsNameAndUnzipped() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("scripts/hello.sh"));
            out.write("echo hello\n".getBytes());
        }
        String workflow = "{\"workflowId\":\"wf-zip\",\"definition\":{\"tasks\":[]},"
                + "\"workflowCodeArtifact\":\"artifact-1\",\"codeArtifactFileName\":\"code.zip\"}";
        try (RecordingHttpServer cloud = new RecordingHttpServer()
                .reply("/workflow/wf-zip", 200, Map.of(), workflow.getBytes())
                .reply("/workflow/wf-zip/downloadCodeArtifact", 200, Map.of(), zip.toByteArray())) {
            new CesiumCloudClient(cloud.config()).fetchWorkflowById("wf-zip");
        }
        Path directory = texHome.resolve("workflows").resolve("wf-zip");
        assertTrue(Files.exists(directory.resolve("code.zip")));
        assertEquals("echo hello\n", Files.readString(directory.resolve("scripts/hello.sh")));
        assertTrue(Files.isExecutable(directory.resolve("scripts/hello.sh")));
    }

    @Test
    void statusUpdateKeepsNonAsciiText() throws Exception {
        String customer = "Zo\u00eb \u00c5ngstr\u00f6m \u2713";
        try (RecordingHttpServer cloud = new RecordingHttpServer().reply("/executor/update", 200, Map.of(), new byte[0])) {
            GlobalContext.globalContext().setTexId("tex-1");
            new CesiumCloudClient(cloud.config()).sendMessage(MessageTypes.TEX_WF_UPDATE,
                    WfExecUpdates.newBuilder().setWorkflowRunId("run-1").putInputs("customer", customer).build());

            TexMessage message = TexUtils.getObjectMapper().readValue(cloud.received.get(0), TexMessage.class);
            assertEquals(MessageTypes.TEX_WF_UPDATE.getName(), message.getMessageType());
            WfExecUpdates.Builder update = WfExecUpdates.newBuilder();
            JsonFormat.parser().merge(message.getData(), update);
            assertEquals(customer, update.getInputsMap().get("customer"));
        }
    }
}
