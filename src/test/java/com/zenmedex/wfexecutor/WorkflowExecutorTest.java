/*
 * Tests WorkflowExecutor and WFRunMessageHandler against a RecordingHttpServer that accepts login
 * and answers log uploads. Each test gets a fresh temp home and server, which setUp puts into the
 * process-wide system properties and GlobalContext; run() executes a definition built from task
 * JSON and collects every lifecycle message in sent. statuses() turns those messages into short
 * strings and uploaded() joins all bodies the server received, so log contents and file names can
 * be checked. The LDAP tests start an in-memory UnboundID directory and put credentials into the
 * shared RemoteCredentialsStore singleton.
 */
package com.zenmedex.wfexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.WorkflowRunException;
import com.zenmedex.api.messages.WfExecRequestOuterClass.WfExecRequest;
import com.zenmedex.api.messages.WfExecUpdatesOuterClass.WfExecUpdates;
import com.zenmedex.api.messages.WfTaskExecUpdateOuterClass.WfTaskExecUpdate;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass.WorkflowAction;
import com.zenmedex.api.remote.RemoteSystem;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.tex.CesiumCloudClient;
import com.zenmedex.tex.RecordingHttpServer;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.messagehandler.TaskLifecycleHandler;
import com.zenmedex.tex.messagehandler.WFLifecycleHandler;
import com.zenmedex.tex.messagehandler.WFRunMessageHandler;
import com.zenmedex.tex.remote.RemoteCredentialsProvider;
import com.zenmedex.tex.utils.CommonUtils;
import com.zenmedex.tex.utils.TexUtils;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;
import com.google.protobuf.Message;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowExecutorTest {

    /**
     * A new folder for each test; setUp points Test_TEX_HOME at it, so no workflow directory
     * carries over between tests.
     */
    @TempDir
    Path texHome;

    private RecordingHttpServer cloud;
    /**
     * A thread-safe list both lifecycle handlers append to; its order is the order the tests
     * assert.
     */
    private final List<Message> sent = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("Test", "true");
        System.setProperty("Test_TEX_HOME", texHome.toString());
        // Every /uploadLogFile call is answered 200, so each task's log upload succeeds.
        cloud = new RecordingHttpServer().acceptLogin()
                .reply("/uploadLogFile", 200, Map.of(), "uploaded:/logs/task.log".getBytes());
        // GlobalContext is process-wide, so each test points it at its own server and identity
        // again.
        GlobalContext.globalContext().setCesiumConfig(cloud.config());
        GlobalContext.globalContext().setTexId("tex-1");
        GlobalContext.globalContext().setTenantRefId("tenant-1");
    }

    @AfterEach
    void tearDown() {
        cloud.close();
    }

    /**
     * run:1 is the run id; its colon shows up as an underscore in uploaded log names such as
     * run_1_first.log. Every run gets the env variable STAGE=test.
     */
    private void run(String workflowId, String tasksJson, Map<String, String> inputs,
                     Map<String, WorkflowVariables> chain) throws Exception {
        WorkflowDefinition definition = TexUtils.getObjectMapper()
                .readValue("{\"tasks\":" + tasksJson + "}", WorkflowDefinition.class);
        new WorkflowExecutor(Map.of("STAGE", "test"), inputs,
                new TaskLifecycleHandler((type, message) -> sent.add(message), workflowId, "run:1"),
                new WFLifecycleHandler((type, message) -> sent.add(message)), chain, RemoteCredentialsStore.getInstance())
                .executeWorkflow(definition, "run:1", workflowId);
    }

    /**
     * The script gets a /bin/sh shebang and mode rwxr-x--- so the owner can execute it; setting
     * POSIX modes needs a file system that supports them.
     */
    private void script(String workflowId, String name, String body) throws Exception {
        Path file = Paths.get(CommonUtils.getOrCreateWorkflowDirectory(workflowId), name);
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-x---"));
    }

    private List<String> statuses() {
        return sent.stream().map(message -> {
            if (message instanceof WfExecUpdates) {
                // substring(13) drops the 13-character prefix, so WFEXECSTATUS_STARTED reads as
                // STARTED.
                return "run " + ((WfExecUpdates) message).getStatus().name().substring(13);
            }
            // Any other message is taken to be a task update; one with a logPath gets a trailing
            // log, as in first SUCCESS log.
            WfTaskExecUpdate update = (WfTaskExecUpdate) message;
            return update.getTaskName() + " " + update.getStatus().name().substring(13)
                    + (update.getLogPath().isEmpty() ? "" : " log");
        }).collect(Collectors.toList());
    }

    private String uploaded() {
        // Joins every request body the server kept, decoded as UTF-8, so both the log text and the
        // multipart filename header can be searched.
        return cloud.received.stream().map(body -> new String(body, StandardCharsets.UTF_8)).collect(Collectors.joining());
    }

    /**
     * The task's name equals its id, and both values go into the JSON as they are, so they must
     * not contain quotes or backslashes.
     */
    private static String scriptTask(String id, String script) {
        return "{\"taskId\":\"" + id + "\",\"name\":\"" + id + "\",\"type\":\"ScriptTask\",\"script\":\"" + script + "\"}";
    }

    private static String ldapTask(String remoteSystemId) {
        return "{\"taskId\":\"read\",\"name\":\"read\",\"type\":\"LDAPTask\",\"ldapRemoteSystemId\":\"" + remoteSystemId + "\"}";
    }

    @Test
    void scriptsRunInOrderWithTheRunsVariables() throws Exception {
        // The script echoes one value from each source: STAGE from the env map, customer from the
        // inputs, and prev_result from chain prev's output result.
        script("wf-ok", "show.sh", "echo \"env=$STAGE input=$customer chained=$prev_result\"");
        script("wf-ok", "done.sh", "echo finished >&2");
        run("wf-ok", "[" + scriptTask("first", "show.sh") + "," + scriptTask("second", "done.sh") + "]",
                Map.of("customer", "acme"), Map.of("prev", new WorkflowVariables(Map.of(), Map.of("result", "42"))));

        // Each task reports STARTED, SUCCESS, then SUCCESS again with the log path once its log is
        // uploaded; the run's STARTED comes first and its SUCCESS last.
        assertEquals(List.of("run STARTED", "first STARTED", "first SUCCESS", "first SUCCESS log",
                "second STARTED", "second SUCCESS", "second SUCCESS log", "run SUCCESS"), statuses());
        assertTrue(uploaded().contains("env=test input=acme chained=42"), uploaded());
        // Output written to stderr ends up in the uploaded log too.
        assertTrue(uploaded().contains("finished"));
        assertTrue(uploaded().contains("filename=\"run_1_first.log\""));
    }

    @Test
    void failedTaskEndsTheRun() throws Exception {
        // Exit status 3 fails the first task; the second must not run at all.
        script("wf-bad", "fail.sh", "exit 3");
        script("wf-bad", "never.sh", "touch ran");
        run("wf-bad", "[" + scriptTask("bad", "fail.sh") + "," + scriptTask("next", "never.sh") + "]", Map.of(), Map.of());

        // The failing task still uploads its log, and no update for the second task appears.
        assertEquals(List.of("run STARTED", "bad STARTED", "bad FAILED", "bad FAILED log", "run FAILED"), statuses());
        assertTrue(uploaded().contains("exited with status 3"));
        // The file the second script would create is looked for in the workflow directory.
        assertFalse(Files.exists(Paths.get(CommonUtils.getOrCreateWorkflowDirectory("wf-bad"), "ran")));
    }

    @Test
    void runOfAWorkflowTheServiceHasNoDefinitionForIsReportedFailed() throws Exception {
        // The run has no inputs and the workflow JSON has no tasks, so the handler is expected to
        // report only FAILED, with no STARTED before it.
        cloud.reply("/workflowrun/run-none/wfinputs", 200, Map.of(), "[]".getBytes())
                .reply("/workflow/wf-none", 200, Map.of(), "{\"workflowId\":\"wf-none\"}".getBytes());
        // The handler fetches through the cloud client set here; a 14400 s (4 h) expiry together
        // with a current timestamp keeps the request from counting as expired.
        GlobalContext.globalContext().setCesiumCloudClient(new CesiumCloudClient(cloud.config()));
        GlobalContext.globalContext().setTaskExpiryTimeInSeconds(14400);
        new WFRunMessageHandler((type, message) -> sent.add(message)).handleMessage(WfExecRequest.newBuilder()
                .setWorkflowId("wf-none").setWorkflowRunId("run-none").setAction(WorkflowAction.WORKFLOWACTION_START)
                .setTimestamp(TimestampUtil.getCurrentTimeTimestamp()).build());
        assertEquals(List.of("run FAILED"), statuses());
    }

    @Test
    void ldapTaskListsTheDirectory() throws Exception {
        // An in-memory directory on the loopback address and a free port, with one extra bind
        // account and two entries.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "admin-secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: uid=alice,dc=example,dc=com", "objectClass: top", "objectClass: account", "uid: alice");
        directory.startListening();
        try {
            String url = "ldap://127.0.0.1:" + directory.getListenPort();
            // Credentials are kept in the singleton store under ldap-ok and stay there for later
            // tests in the JVM.
            RemoteCredentialsStore.getInstance().put("ldap-ok", LDAPCredentials.builder().url(url)
                    .base("dc=example,dc=com").userDn("cn=admin").password("admin-secret").build());
            run("wf-ldap", "[" + ldapTask("ldap-ok") + "]", Map.of(), Map.of());
            assertEquals("run SUCCESS", statuses().get(statuses().size() - 1));
            // The task's log holds the entries it read, as dn and attribute lines.
            assertTrue(uploaded().contains("dn: uid=alice,dc=example,dc=com"), uploaded());
            assertTrue(uploaded().contains("uid: alice"));

            // Only sent is cleared; uploaded() still holds the first run's log.
            sent.clear();
            RemoteCredentialsStore.getInstance().put("ldap-refused", LDAPCredentials.builder().url(url)
                    .base("dc=example,dc=com").userDn("cn=admin").password("wrong").build());
            // A wrong password makes the bind fail, which fails the task and the run, with the log
            // still uploaded.
            run("wf-ldap", "[" + ldapTask("ldap-refused") + "]", Map.of(), Map.of());
            assertEquals(List.of("run STARTED", "read STARTED", "read FAILED", "read FAILED log", "run FAILED"), statuses());
        } finally {
            // shutDown(true) also closes client connections that are still open.
            directory.shutDown(true);
        }
    }

    @Test
    void ldapTaskWithoutStoredCredentialsFails() throws Exception {
        // No credentials were stored under this id, so the task fails and its log names the id.
        run("wf-ldap", "[" + ldapTask("ldap-unknown") + "]", Map.of(), Map.of());
        assertEquals(List.of("run STARTED", "read STARTED", "read FAILED", "read FAILED log", "run FAILED"), statuses());
        assertTrue(uploaded().contains("ldap-unknown"));
    }

    @Test
    void credentialsFromAMissingPropertiesFileAreRefused() throws Exception {
        // The credentials source is a properties file that does not exist in the temp home.
        RemoteSystem remoteSystem = TexUtils.getObjectMapper().readValue("{\"remoteUrl\":\"ldap://localhost:10389\","
                + "\"remoteSystemCredentials\":{\"type\":\"LDAP_CREDENTIALS\",\"base\":\"ldap.base\",\"userDn\":\"ldap.userDn\","
                + "\"password\":\"ldap.password\",\"credentialsSource\":{\"sourceType\":\"PROPERTIES_FILE\","
                + "\"propertiesFilePath\":\"" + texHome.resolve("missing.properties") + "\"}}}", RemoteSystem.class);
        // The provider must throw a WorkflowRunException of type CREDENTIALS_NOT_FOUND, not some
        // other failure.
        WorkflowRunException refused = assertThrows(WorkflowRunException.class,
                () -> new RemoteCredentialsProvider().getCredentialsForRemoteSystem(remoteSystem));
        assertEquals(WorkflowRunException.WFRunExceptionType.CREDENTIALS_NOT_FOUND, refused.getType());
    }
}
