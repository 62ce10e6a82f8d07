/*
 * Turns per-task lifecycle callbacks from the workflow executor into WfTaskExecUpdate protobuf
 * messages sent under TEX_WF_TASK_EXECUTION. One handler serves one workflow run, so every message
 * carries the workflow and run ids given at construction. The executor id and tenant reference are
 * read from GlobalContext at send time. Start, success and failure each send one message with a
 * fixed status, while logFileUpload first uploads the task log and sends a message only when the
 * upload returns a path.
 */
package com.zenmedex.tex.messagehandler;

import com.zenmedex.api.messages.WfTaskExecUpdateOuterClass;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.tex.CesiumCloudClient;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;
import com.google.protobuf.Timestamp;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskLifecycleHandler implements TaskLifecycleNotificationListenable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLifecycleHandler.class);
    private final MessagePublisher messagePublisher;
    /**
     * workflowId and workflowRunId are fixed per handler and stamped on each message; taskId is
     * never put in a message and appears only in the trace logs, so messages tell tasks apart by
     * taskName alone.
     */
    private final String workflowId;
    private final String workflowRunId;

    /**
     * The ids are stored as given without null checks; protobuf setters reject null, so a null id
     * fails only when a message is built.
     */
    public TaskLifecycleHandler(MessagePublisher messagePublisher, String workflowId, String workflowRunId) {
        this.messagePublisher = messagePublisher;
        this.workflowId = workflowId;
        this.workflowRunId = workflowRunId;
    }

    public void onStart(String taskId, String taskName) {
        LOGGER.trace("starting taskId:name= {}:{}", taskId, taskName);
        // The timestamp is taken when this callback runs, not when the task itself began.
        Timestamp timestamp = TimestampUtil.getCurrentTimeTimestamp();
        WfTaskExecUpdateOuterClass.WfTaskExecUpdate protoMessage = WfTaskExecUpdateOuterClass.WfTaskExecUpdate.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(workflowRunId)
                .setWorkflowId(workflowId)
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_STARTED)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .setTimestamp(timestamp)
                .setTaskName(taskName)
                .build();
        // Sending goes through the publisher given at construction; nothing this call throws is
        // caught here.
        messagePublisher.sendMessage(MessageTypes.TEX_WF_TASK_EXECUTION, protoMessage);
        LOGGER.trace("sent message to core for taskId:name= {}:{}", taskId, taskName);
    }

    public void onSuccess(String taskId, String taskName) {
        LOGGER.trace("onSuccess taskId:name= {}:{}", taskId, taskName);
        Timestamp timestamp = TimestampUtil.getCurrentTimeTimestamp();
        WfTaskExecUpdateOuterClass.WfTaskExecUpdate protoMessage = WfTaskExecUpdateOuterClass.WfTaskExecUpdate.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(workflowRunId)
                .setWorkflowId(workflowId)
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_SUCCESS)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .setTimestamp(timestamp)
                .setTaskName(taskName)
                .build();
        messagePublisher.sendMessage(MessageTypes.TEX_WF_TASK_EXECUTION, protoMessage);
    }

    /**
     * The error is only logged, and error.getMessage() is called on it, so a null error fails here
     * before any message is built; the failure message itself holds only the FAILED status.
     */
    public void onFailure(String taskId, String taskName, Throwable error) {
        LOGGER.trace("onFailure taskId:name= {}:{}, error:{}", taskId, taskName, error.getMessage());
        Timestamp timestamp = TimestampUtil.getCurrentTimeTimestamp();
        WfTaskExecUpdateOuterClass.WfTaskExecUpdate protoMessage = WfTaskExecUpdateOuterClass.WfTaskExecUpdate.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(workflowRunId)
                .setWorkflowId(workflowId)
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_FAILED)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .setTimestamp(timestamp)
                .setTaskName(taskName)
                .build();
        messagePublisher.sendMessage(MessageTypes.TEX_WF_TASK_EXECUTION, protoMessage);
    }

    /**
     * Uploads through a fresh client built from the global config, which receives the log file
     * along with workflowId, taskId and taskName.
     */
    public void logFileUpload(String taskId, String taskName, Path logFile, WorkflowEnumsOuterClass.WFExecStatus status) {
        LOGGER.trace("logFIleupload taskId:name= {}:{}, status: {}", taskId, taskName, status.name());
        CesiumCloudClient client = new CesiumCloudClient(GlobalContext.globalContext().getCesiumConfig());
        String logFilePath = client.uploadTaskLogsAndSendMessage(logFile, workflowId, taskId, taskName);
        // A null path from the upload means no message is sent at all; otherwise the message
        // repeats the caller's status, for example SUCCESS, and adds the returned log path.
        if (logFilePath != null) {
            Timestamp timestamp = TimestampUtil.getCurrentTimeTimestamp();
            WfTaskExecUpdateOuterClass.WfTaskExecUpdate protoMessage = WfTaskExecUpdateOuterClass.WfTaskExecUpdate.newBuilder()
                    .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                    .setWorkflowRunId(workflowRunId)
                    .setWorkflowId(workflowId)
                    .setStatus(status)
                    .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                    .setTimestamp(timestamp)
                    .setTaskName(taskName)
                    .setLogPath(logFilePath)
                    .build();
            messagePublisher.sendMessage(MessageTypes.TEX_WF_TASK_EXECUTION, protoMessage);
        }
    }
}
