/*
 * Tests CesiumCloudClient against a RecordingHttpServer with scripted replies: fetching a workflow
 * and its code artifact into the TEX home, and sending messages, including a retry after a refused
 * token and non-ASCII data. Each test gets a fresh temporary TEX home, while the executor id lives
 * in the shared global context.
 */
package com.zenmedex.tex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.WfExecUpdatesOuterClass.WfExecUpdates;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.api.taskexecutor.TexLoginRequest;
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
        // These properties point the TEX home at the test's temporary folder; the assertions then
        // look for files under workflows/<id> in it.
        System.setProperty("Test", "true");
        System.setProperty("Test_TEX_HOME", texHome.toString());
    }

    /**
     * codeArtifactFileName is the name the first test expects the artifact to be saved under.
     */
    private static final String WORKFLOW = "{\"workflowId\":\"wf-zip\",\"definition\":{\"tasks\":[]},"
            + "\"workflowCodeArtifact\":\"artifact-1\",\"codeArtifactFileName\":\"code.zip\"}";

    /**
     * A zip with one entry inside a subdirectory, so unpacking must create the folder.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("scripts/hello.sh"));
            out.write("echo hello\n".getBytes());
        }
        return zip.toByteArray();
    }

    @Test
    void artifactWithoutContentDispositionIsSavedUnderItsNameAndUnzipped() throws Exception {
        // Map.of() sends no headers, so no Content-Disposition name is offered.
        try (RecordingHttpServer cloud = new RecordingHttpServer()
                .reply("/workflow/wf-zip", 200, Map.of(), WORKFLOW.getBytes())
                .reply("/workflow/wf-zip/downloadCodeArtifact", 200, Map.of(), zip())) {
            new CesiumCloudClient(cloud.config()).fetchWorkflowById("wf-zip");
        }
        Path directory = texHome.resolve("workflows").resolve("wf-zip");
        assertTrue(Files.exists(directory.resolve("code.zip")));
        assertEquals("echo hello\n", Files.readString(directory.resolve("scripts/hello.sh")));
        // The unpacked script must also be executable, as WorkflowExecutor runs scripts directly.
        assertTrue(Files.isExecutable(directory.resolve("scripts/hello.sh")));
    }

    @Test
    void refusedArtifactDownloadFailsTheFetchInsteadOfUnpackingAnEarlierOne() throws Exception {
        // A code.zip from an earlier fetch already sits in the directory; after the 404 its
        // scripts folder must still be absent, so the old archive was not unpacked.
        Path directory = Files.createDirectories(texHome.resolve("workflows").resolve("wf-zip"));
        Files.write(directory.resolve("code.zip"), zip());
        try (RecordingHttpServer cloud = new RecordingHttpServer()
                .reply("/workflow/wf-zip", 200, Map.of(), WORKFLOW.getBytes())
                .reply("/workflow/wf-zip/downloadCodeArtifact", 404, Map.of(), new byte[0])) {
            assertThrows(CesiumException.class, () -> new CesiumCloudClient(cloud.config()).fetchWorkflowById("wf-zip"));
        }
        assertTrue(Files.notExists(directory.resolve("scripts")));
    }

    @Test
    void refusedUpdateIsSentAgainAfterALogin() throws Exception {
        // Every update is refused with 403 and every login succeeds.
        try (RecordingHttpServer cloud = new RecordingHttpServer().acceptLogin().reply("/executor/update", 403, Map.of(), new byte[0])) {
            GlobalContext.globalContext().setTexId("tex-1");
            new CesiumCloudClient(cloud.config()).sendMessage(MessageTypes.TEX_WF_UPDATE,
                    WfExecUpdates.newBuilder().setWorkflowRunId("run-1").build());

            // Three bodies in order: the update, the login, the same update again; that is one
            // retry, and no exception escapes since the test would fail on it.
            assertEquals(3, cloud.received.size());
            assertEquals("tex-1", TexUtils.getObjectMapper().readValue(cloud.received.get(1), TexLoginRequest.class).getTexId());
            assertArrayEquals(cloud.received.get(0), cloud.received.get(2));
        }
    }

    @Test
    void statusUpdateKeepsNonAsciiText() throws Exception {
        // Mixes accented letters and a symbol outside Latin-1 to catch any non-UTF-8 encoding
        // step.
        String customer = "Zo\u00eb \u00c5ngstr\u00f6m \u2713";
        try (RecordingHttpServer cloud = new RecordingHttpServer().reply("/executor/update", 200, Map.of(), new byte[0])) {
            GlobalContext.globalContext().setTexId("tex-1");
            new CesiumCloudClient(cloud.config()).sendMessage(MessageTypes.TEX_WF_UPDATE,
                    WfExecUpdates.newBuilder().setWorkflowRunId("run-1").putInputs("customer", customer).build());

            TexMessage message = TexUtils.getObjectMapper().readValue(cloud.received.get(0), TexMessage.class);
            assertEquals(MessageTypes.TEX_WF_UPDATE.getName(), message.getMessageType());
            WfExecUpdates.Builder update = WfExecUpdates.newBuilder();
            // data holds the update as protobuf JSON, so it is parsed back with JsonFormat into a
            // builder.
            JsonFormat.parser().merge(message.getData(), update);
            assertEquals(customer, update.getInputsMap().get("customer"));
        }
    }
}
