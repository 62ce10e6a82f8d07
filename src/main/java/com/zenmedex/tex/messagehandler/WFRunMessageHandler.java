/*
 * Receives workflow execution requests from the cloud and, for a START action, runs the workflow
 * locally. It gathers the run's environment variables, its inputs fetched from the cloud by run
 * id, and the chained inputs and outputs of other workflows, then resolves the definition from the
 * DAG cache or the service. Requests older than the task expiry window are skipped. Otherwise,
 * credentials for LDAP remote systems are loaded into the shared credentials store, and a
 * WorkflowExecutor is started with task and workflow lifecycle handlers that report through the
 * publisher. A CesiumException from lookup or execution is reported as a workflow failure.
 */
package com.zenmedex.tex.messagehandler;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.WfExecRequestOuterClass;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.messaging.MessageHandler;
import com.zenmedex.api.remote.RemoteSystem;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.api.wf.tasks.LDAPTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskType;
import com.zenmedex.tex.CesiumCloudClient;
import com.zenmedex.tex.WorkflowDAGStore;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.remote.RemoteCredentialsProvider;
import com.zenmedex.wfexecutor.ExecutionContent;
import com.zenmedex.wfexecutor.WorkflowExecutor;
import com.zenmedex.wfexecutor.WorkflowVariables;
import com.zenmedex.wfexecutor.remote.RemoteCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;
import com.google.protobuf.Message;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class for workflow execution request from cloud
 */
public class WFRunMessageHandler implements MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WFRunMessageHandler.class);

    private MessagePublisher messagePublisher;

    public WFRunMessageHandler(MessagePublisher messagePublisher) {
        this.messagePublisher = messagePublisher;
    }

    /**
     * Any message that is not a WfExecRequest is ignored without error.
     */
    @Override
    public void handleMessage(Message msg) throws CesiumException {
        if (msg instanceof WfExecRequestOuterClass.WfExecRequest) {
            WfExecRequestOuterClass.WfExecRequest wfExecution = (WfExecRequestOuterClass.WfExecRequest) msg;
            LOGGER.info("Handling Request from Cloud workflowId={} RunId={}", wfExecution.getWorkflowId(), wfExecution.getWorkflowRunId());
            WorkflowEnumsOuterClass.WorkflowAction wfAction = wfExecution.getAction();

            Map<String, String> envVarsMap = Optional.ofNullable(wfExecution.getEnvVariablesMap()).orElse(Collections.emptyMap());
            // Inputs are fetched through the shared client before the action is checked, so this
            // call happens for every request, including actions that then do nothing; an exception
            // from it is not caught in this method.
            CesiumCloudClient client = GlobalContext.globalContext().getCesiumCloudClient();
            Map<String, String> workflowInputs = client.getWFInputs(wfExecution.getWorkflowRunId());

            // Each chained entry, keyed as in the request, becomes a WorkflowVariables of its
            // inputs and outputs maps; for example, an entry with key k and inputs {a=1} yields k
            // mapped to variables holding inputs {a=1} and that entry's outputs.
            Map<String, WorkflowVariables> wfInOutsMap = Optional.ofNullable(wfExecution.getWorkflowChainInputsMap()).orElse(Collections.emptyMap()).entrySet()
                    .stream()
                    .collect(Collectors
                            .toMap(e -> e.getKey(), e -> new WorkflowVariables(e.getValue().getInputsMap(), e.getValue().getOutputsMap())));

            // Only START is acted on; any other action ends here after the inputs fetch, with no
            // effect.
            if (wfAction == WorkflowEnumsOuterClass.WorkflowAction.WORKFLOWACTION_START) {
                // The cached DAG is tried first. Only on a miss is it fetched from the service and
                // cached; a service miss is logged and fails the run.
                WorkflowDefinition workflowDefinition = WorkflowDAGStore.getInstance().fetchDAG(wfExecution.getWorkflowId());
                CesiumCloudClient cesiumClient = new CesiumCloudClient(GlobalContext.globalContext().getCesiumConfig());
                RemoteCredentialsStore remoteCredentialsStore =  RemoteCredentialsStore.getInstance();
                // Created before the try so that the catch block can report the failure through
                // it.
                WFLifecycleHandler wfLifecycleHandler = new WFLifecycleHandler(messagePublisher);
                try {
                    if (workflowDefinition == null) {
                        LOGGER.warn("Not found {}. Fetching from Service ", wfExecution.getWorkflowId());
                        workflowDefinition = cesiumClient.fetchWorkflowById(wfExecution.getWorkflowId());
                        if (workflowDefinition == null) {
                            LOGGER.warn("Not found in Service {} ", wfExecution.getWorkflowId());
                            throw new CesiumException("Workflow not found in Service: " + wfExecution.getWorkflowId());
                        } else {
                            WorkflowDAGStore.getInstance().addDAG(wfExecution.getWorkflowId(), workflowDefinition);
                        }
                    }
                    // Expiry example: a request stamped 10:00:00 UTC with an expiry of 300 seconds
                    // has a deadline of 10:05:00; if now is 10:06:00, the deadline is before now,
                    // so the run is only logged as expired and no failure message is sent.
                    Instant instant = Instant.ofEpochSecond(wfExecution.getTimestamp().getSeconds(), wfExecution.getTimestamp().getNanos());
                    if ((ZonedDateTime.ofInstant(instant, ZoneOffset.UTC)
                            .plusSeconds(GlobalContext.globalContext().getTaskExpiryTimeInSeconds())).isBefore(ZonedDateTime.now())) {
                        LOGGER.info("WfRunId {} has expired and will not be run", wfExecution.getWorkflowRunId());
                    } else {
                        LOGGER.info("About to start workflow run, fetching credentials required for workflow.");
                        // Only LDAP tasks supply a remote system id; for each such id, the remote
                        // system is fetched and turned into credentials stored under that id. A
                        // CesiumException there is only logged, so the run still starts without
                        // those credentials.
                        workflowDefinition.getTasks().forEach(taskDef -> {
                            String remoteSystemId = null;
                            if (taskDef.getType() == TaskType.LDAPTask) {
                                LDAPTaskDefinition ldapTask = (LDAPTaskDefinition) taskDef;
                                remoteSystemId = ldapTask.getLdapRemoteSystemId();
                            }
                            if (remoteSystemId != null) {
                                try {
                                    LOGGER.info("Fetching data for remoteSystemId: {}",remoteSystemId);
                                    RemoteSystem remoteSystem = cesiumClient.fetchRemoteSystemById(remoteSystemId);
                                    RemoteCredentialsProvider remoteCredentialsProvider = new RemoteCredentialsProvider();
                                    RemoteCredentials remoteCredentials = remoteCredentialsProvider.getCredentialsForRemoteSystem(remoteSystem);
                                    remoteCredentialsStore.put(remoteSystemId, remoteCredentials);
                                } catch (CesiumException e) {
                                    LOGGER.error("Failed to fetch credentials for remoteSystemId: "+remoteSystemId, e);
                                }
                            }
                        });
                        LOGGER.info("Starting Workflow Executor for wfId: {}, wfRunId: {}", wfExecution.getWorkflowId(), wfExecution.getWorkflowRunId());
                        // The task handler gets this run's workflow and run ids, while the
                        // workflow handler and credentials store are the instances created above.
                        WorkflowExecutor wfExecutor = new WorkflowExecutor(envVarsMap, workflowInputs, new TaskLifecycleHandler(
                                messagePublisher, wfExecution.getWorkflowId(), wfExecution.getWorkflowRunId()), wfLifecycleHandler, wfInOutsMap, remoteCredentialsStore);
                        wfExecutor.executeWorkflow(workflowDefinition, wfExecution.getWorkflowRunId(), wfExecution.getWorkflowId());
                    }
                } catch (CesiumException exception) {
                    // The failure is reported with an anonymous ExecutionContent built from this
                    // request's ids and the inputs fetched earlier.
                    LOGGER.error("Failed Workflow Execution for wfId: {}, wfRunId: {}", wfExecution.getWorkflowId(), wfExecution.getWorkflowRunId(), exception);
                    wfLifecycleHandler.onFailure(new ExecutionContent() {
                        @Override
                        public Map<String, String> getInputs() {
                            return workflowInputs;
                        }

                        @Override
                        public String getWorkflowRunId() {
                            return wfExecution.getWorkflowRunId();
                        }

                        // Exposes the caught exception, though WFLifecycleHandler.onFailure never
                        // reads it, since its message has no field for it.
                        public Throwable getException() {
                            return exception;
                        }

                        @Override
                        public String getWorkflowId() { return wfExecution.getWorkflowId(); }
                    });
                }
            }
        }
    }
}
