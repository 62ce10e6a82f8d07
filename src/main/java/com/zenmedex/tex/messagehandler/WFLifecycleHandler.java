/*
 * Reports whole-workflow lifecycle events from the executor as WfExecUpdates protobuf messages
 * sent under TEX_WF_UPDATE. Unlike the task handler, it holds no run ids. Each callback reads the
 * workflow id, run id and inputs from the ExecutionContent it is given, and the executor id and
 * tenant reference from GlobalContext. The three callbacks differ only in the status they set:
 * STARTED, SUCCESS or FAILED.
 */
package com.zenmedex.tex.messagehandler;

import com.zenmedex.api.messages.WfExecUpdatesOuterClass;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.wfexecutor.ExecutionContent;
import com.zenmedex.wfexecutor.api.WorkflowLifecycleNotificationListenable;
import com.google.protobuf.Timestamp;

public class WFLifecycleHandler implements WorkflowLifecycleNotificationListenable {

    /**
     * WFRunMessageHandler passes this same publisher instance to the task handler of the run, so
     * both kinds of update leave through one publisher.
     */
    private final MessagePublisher messagePublisher;

    public WFLifecycleHandler(MessagePublisher messagePublisher) {
        this.messagePublisher = messagePublisher;
    }

    /**
     * All run inputs are copied into every message, so getInputs() must return a non-null map; a
     * null map fails inside putAllInputs.
     */
    public void onStart(ExecutionContent executionContent) {
        Timestamp timestamp = TimestampUtil.getCurrentTimeTimestamp();
        WfExecUpdatesOuterClass.WfExecUpdates protoMessage = WfExecUpdatesOuterClass.WfExecUpdates.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(executionContent.getWorkflowRunId())
                .setWorkflowId(executionContent.getWorkflowId())
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_STARTED)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .putAllInputs(executionContent.getInputs())
                .setTimestamp(timestamp)
                .build();
        messagePublisher.sendMessage(MessageTypes.TEX_WF_UPDATE, protoMessage);
    }

    public void onSuccess(ExecutionContent executionContent) {
        // Only the moment this callback runs is stamped; the message carries no separate start
        // time.
        Timestamp timestampCompleted = TimestampUtil.getCurrentTimeTimestamp();
        WfExecUpdatesOuterClass.WfExecUpdates protoMessage = WfExecUpdatesOuterClass.WfExecUpdates.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(executionContent.getWorkflowRunId())
                .setWorkflowId(executionContent.getWorkflowId())
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_SUCCESS)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .putAllInputs(executionContent.getInputs())
                .setTimestamp(timestampCompleted)
                .build();
        messagePublisher.sendMessage(MessageTypes.TEX_WF_UPDATE, protoMessage);
    }

    /**
     * Also called directly by WFRunMessageHandler when a run fails before or during execution; the
     * message has a status but no field carrying the exception or a reason.
     */
    public void onFailure(ExecutionContent executionContent) {
        Timestamp timestampCompleted = TimestampUtil.getCurrentTimeTimestamp();
        WfExecUpdatesOuterClass.WfExecUpdates protoMessage = WfExecUpdatesOuterClass.WfExecUpdates.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setWorkflowRunId(executionContent.getWorkflowRunId())
                .setWorkflowId(executionContent.getWorkflowId())
                .setStatus(WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_FAILED)
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .putAllInputs(executionContent.getInputs())
                .setTimestamp(timestampCompleted)
                .build();
        messagePublisher.sendMessage(MessageTypes.TEX_WF_UPDATE, protoMessage);
    }

}
