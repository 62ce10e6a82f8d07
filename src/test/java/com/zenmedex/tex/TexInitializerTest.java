/*
 * Runs the executor end to end: TexInitializer.initialize reads a properties file written by
 * config() and talks to a CloudStandIn that one @BeforeAll starts for the whole class on ports the
 * system picks. The tests share that cloud and its recorded lists (updates, acks, uploads). The
 * third test waits for a websocket session of its own before it swaps it, so the @Order values
 * decide what state each test finds. Assertions poll the recorded lists through await, reported
 * and announced, and read uploaded logs back from disk through upload.
 */
package com.zenmedex.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.messages.EntityChangeEventOuterClass.EventType;
import com.zenmedex.api.messages.WfExecUpdatesOuterClass.WfExecUpdates;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass.WFExecStatus;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.standin.CloudStandIn;
import com.zenmedex.tex.socket.WebsocketClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Starts the executor as TexExecutor does, against the cloud stand-in of stubs/. The refused
 * login comes first, since a started executor keeps running in this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TexInitializerTest {

    /**
     * Static, so every test and the cloud share one home folder: the executor's files, the
     * generated properties files and the uploaded logs all land here.
     */
    @TempDir
    static Path texHome;
    static CloudStandIn cloud;

    @BeforeAll
    static void startCloud() throws Exception {
        // The second test looks for the workflows folder under texHome, so Test_TEX_HOME has to be
        // set before any executor starts.
        System.setProperty("Test", "true");
        System.setProperty("Test_TEX_HOME", texHome.toString());
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin.properties"))) {
            settings.load(in);
        }
        // Port 0 lets the system choose free ports, replacing the settings file's values for both;
        // config() reads the chosen HTTP port back through cloud.port().
        settings.setProperty("port", "0");
        settings.setProperty("ldapPort", "0");
        // Uploaded logs are written here, and upload() reads them back from the savedAs path the
        // cloud records for each one.
        settings.setProperty("uploadFolder", texHome.resolve("uploads").toString());
        cloud = new CloudStandIn(settings).start();
    }

    @AfterAll
    static void stopCloud() {
        // Stops only the cloud; the executor thread of the second test is a daemon and does not
        // keep the JVM from exiting.
        cloud.close();
    }

    @Test
    @Order(1)
    void wrongPasswordLeavesTheExecutorNotStarted() throws Exception {
        // A password the cloud's login check does not accept, so the login is refused and no token
        // is issued.
        Path config = config("not-the-password");
        // initialize has to return by itself after the refused login; assertTimeoutPreemptively
        // runs it in another thread and fails the test if that takes over 30 s.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new TexInitializer().initialize(config.toString()));
        // Neither a socket subscription nor any update may follow a refused login.
        assertFalse(cloud.isSocketSubscribed());
        assertTrue(cloud.updates.isEmpty());
    }

    @Test
    @Order(2)
    void startedExecutorRunsPolledAndSocketRunsAndFollowsWorkflowChanges() throws Exception {
        Path config = config("standin-secret");
        // With the accepted password the executor keeps running, so it gets a daemon thread of its
        // own and the test goes on once the executor has subscribed.
        Thread executor = new Thread(() -> new TexInitializer().initialize(config.toString()));
        executor.setDaemon(true);
        executor.start();
        // Runs can be sent over the socket only after the executor has subscribed to its message
        // queue; before that the cloud refuses socket deliveries with IllegalStateException.
        await(cloud::isSocketSubscribed, 30);

        // A run fetched by the poller: its chain input prev.outputs.result=42 is expected back as
        // prev_result in the chain task's log, and its inputs are served separately through the
        // run's wfinputs route.
        String polled = cloud.queueRun(new ObjectMapper().readTree("{\"workflowId\":\"wf-hello\",\"via\":\"poller\","
                + "\"envVariables\":{\"STAGE\":\"polled\"},\"workflowChainInputs\":{\"prev\":{\"outputs\":{\"result\":\"42\"}}},"
                + "\"inputs\":{\"customer\":\"Ada\"}}"));
        // The same workflow delivered as a socket message, with other env and input values so the
        // two runs' logs can be told apart.
        String socket = cloud.queueRun(new ObjectMapper().readTree("{\"workflowId\":\"wf-hello\",\"via\":\"socket\","
                + "\"envVariables\":{\"STAGE\":\"socket\"},\"inputs\":{\"customer\":\"Bob\"}}"));
        // Each run's final SUCCESS is expected on the channel its request came in on: http for the
        // polled run, socket for the other.
        await(() -> reported(polled, "http", "TexWFUpdate", null) && reported(socket, "socket", "TexWFUpdate", null), 60);
        for (String run : new String[] {polled, socket}) {
            // Task updates may come by either channel, but each must be a SUCCESS naming the task
            // and carrying a logPath.
            assertTrue(reported(run, null, "TexWFTaskExecution", "Greet"), run);
            assertTrue(reported(run, null, "TexWFTaskExecution", "Chained value"), run);
        }
        // Logs are uploaded as <runId>_<name>.log, and the greet script's output shows the run's
        // env variable and input.
        assertTrue(upload(polled + "_greet.log").contains("STAGE=polled customer=Ada"));
        assertTrue(upload(polled + "_chain.log").contains("prev_result=42"));
        assertTrue(upload(socket + "_greet.log").contains("STAGE=socket customer=Bob"));
        // The socket run's message id is its run id, so an ACK frame with that id shows the
        // executor acknowledged the delivery, as acknowledgeSocketMessage=true in config() asks.
        assertTrue(cloud.acks.contains(socket));

        // the polled run again over the socket, and a run stamped too long ago: both acked, neither run
        cloud.queueRun(new ObjectMapper().readTree("{\"workflowRunId\":\"" + polled + "\",\"via\":\"socket\"}"));
        // One day before now, printed by Instant.toString in the ISO form that queueRun parses
        // back with Instant.parse.
        String expired = cloud.queueRun(new ObjectMapper().readTree("{\"workflowId\":\"wf-hello\",\"via\":\"socket\","
                + "\"timestamp\":\"" + Instant.now().minus(Duration.ofDays(1)) + "\"}"));
        // Waiting for this run's SUCCESS also gives the two earlier deliveries time to be handled
        // before their acks and updates are checked.
        String ldap = cloud.queueRun(new ObjectMapper().readTree("{\"workflowId\":\"wf-ldap\",\"via\":\"socket\"}"));
        await(() -> reported(ldap, "socket", "TexWFUpdate", null), 60);
        // Both uploaded LDAP task logs must show the same directory entry.
        assertTrue(upload(ldap + "_direct.log").contains("uid=ada"));
        assertTrue(upload(ldap + "_from-file.log").contains("uid=ada"));
        assertTrue(cloud.acks.containsAll(List.of(polled, expired)));
        // Exactly one STARTED update for the polled run shows that its second delivery over the
        // socket did not start it again.
        assertEquals(1, cloud.updates.stream().filter(update -> update.path("messageType").asText().equals("TexWFUpdate")
                && update.path("data").path("workflowRunId").asText().equals(polled)
                && update.path("data").path("status").asText().equals("WFEXECSTATUS_STARTED")).count());
        // The expired run must leave no update of any type or status.
        assertTrue(cloud.updates.stream().noneMatch(update -> update.path("data").path("workflowRunId").asText().equals(expired)));

        // Both are matched only when they came over the socket, as announced requires.
        await(() -> announced("TexWFLifecycle") && announced("TexHeartbeat"), 30);

        // The executor is expected to keep each workflow under texHome/workflows/<workflowId>.
        Path workflowDirectory = texHome.resolve("workflows").resolve("wf-hello");
        // ENTITY_DELETED must remove the workflow's directory.
        cloud.sendEntityChange("wf-hello", EventType.ENTITY_DELETED);
        await(() -> !Files.exists(workflowDirectory), 20);
        // ENTITY_CREATED must bring the directory back with greet.sh marked executable.
        cloud.sendEntityChange("wf-hello", EventType.ENTITY_CREATED);
        await(() -> Files.isExecutable(workflowDirectory.resolve("greet.sh")), 20);
    }

    @Test
    @Order(3)
    void messageThatTheSocketFailsToSendGoesOverHttp() throws Exception {
        // The session field is private, so a VarHandle from privateLookupIn reads and replaces it;
        // the test first waits until a session has been set.
        WebsocketClient websocket = new WebsocketClient();
        VarHandle session = MethodHandles.privateLookupIn(WebsocketClient.class, MethodHandles.lookup())
                .findVarHandle(WebsocketClient.class, "session", StompSession.class);
        await(() -> session.get(websocket) != null, 30);
        // a session that still says it is connected, whose connection is gone when the frame is sent
        session.set(websocket, Proxy.newProxyInstance(StompSession.class.getClassLoader(), new Class<?>[] {StompSession.class},
                (proxy, method, args) -> {
                    // Only isConnected answers, with true, so sendMessage takes the socket path;
                    // every other call, the send among them, throws MessageDeliveryException.
                    if (method.getName().equals("isConnected")) {
                        return true;
                    }
                    throw new MessageDeliveryException("connection lost");
                }));
        // The update has to go out over HTTP instead; it is checked at once, without await, so the
        // HTTP post must have been answered before sendMessage returns.
        websocket.sendMessage(MessageTypes.TEX_WF_UPDATE, WfExecUpdates.newBuilder().setWorkflowRunId("run-dropped")
                .setStatus(WFExecStatus.WFEXECSTATUS_SUCCESS).build());
        assertTrue(reported("run-dropped", "http", "TexWFUpdate", null));
    }

    /** Whether the stand-in recorded this message of tex-local-1 over the socket, a heartbeat saying it is running. */
    private static boolean announced(String messageType) {
        return cloud.updates.stream().anyMatch(update -> update.path("via").asText().equals("socket")
                && update.path("messageType").asText().equals(messageType)
                && update.path("data").path("taskExecutorId").asText().equals("tex-local-1")
                && (!messageType.equals("TexHeartbeat") || update.path("data").path("status").asText().equals("EXECUTORSTATUS_RUNNING")));
    }

    /** Whether the stand-in recorded a SUCCESS of this type for the run (and task), with a log path for a task. */
    private static boolean reported(String run, String via, String messageType, String taskName) {
        // A null via accepts either channel and a null taskName skips the task check; since &&
        // binds tighter than ||, a given taskName requires both the name and a logPath.
        return cloud.updates.stream().anyMatch(update -> {
            JsonNode data = update.path("data");
            return update.path("messageType").asText().equals(messageType)
                    && (via == null || update.path("via").asText().equals(via))
                    && data.path("workflowRunId").asText().equals(run)
                    && data.path("status").asText().equals("WFEXECSTATUS_SUCCESS")
                    && (taskName == null || data.path("taskName").asText().equals(taskName) && data.has("logPath"));
        });
    }

    private static String upload(String fileName) throws Exception {
        // The first upload with exactly this file name is used; none at all fails the test with an
        // AssertionError rather than giving an empty result.
        ObjectNode upload = cloud.uploads.stream().filter(u -> u.path("fileName").asText().equals(fileName))
                .findFirst().orElseThrow(() -> new AssertionError("not uploaded: " + fileName));
        return Files.readString(Path.of(upload.path("savedAs").asText()));
    }

    private static Path config(String password) throws Exception {
        // Named after the password, so the two starting tests write separate files into texHome;
        // baseURL points at the port the cloud actually bound.
        Path config = texHome.resolve(password + ".properties");
        Files.writeString(config, "baseURL=http://localhost:" + cloud.port() + "\ntexId=tex-local-1\npassword=" + password
                + "\ntenantRefId=tenant-local\nmessagePollerPeriod=2\nacknowledgeSocketMessage=true\nenableWebSocketAuthz=true\n");
        return config;
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // For example seconds=30 gives a deadline 30000 ms ahead; the condition is tried first, so
        // one already true returns at once, and otherwise it is retried every 200 ms until passing
        // the deadline fails the test.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not reached within " + seconds + " s");
            Thread.sleep(200);
        }
    }
}
