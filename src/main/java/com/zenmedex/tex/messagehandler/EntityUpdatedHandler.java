/*
 * Keeps the local workflow cache in step with workflow entity change events pushed from the cloud.
 * The raw entity JSON is parsed only to learn the workflow id. On create or update, the full
 * definition is fetched again from the service and stored in WorkflowDAGStore. On delete, the
 * workflow's directory and cache entry are removed.
 */
package com.zenmedex.tex.messagehandler;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.EntityChangeEventOuterClass;
import com.zenmedex.api.messaging.MessageHandler;
import com.zenmedex.api.wf.Workflow;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.tex.CesiumCloudClient;
import com.zenmedex.tex.WorkflowDAGStore;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.utils.CommonUtils;
import com.zenmedex.tex.utils.TexUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.protobuf.Message;

/**
 * Handler class for workflow entity change events from cloud
 */
public class EntityUpdatedHandler implements MessageHandler {

    /**
     * Messages of another class or entity type are ignored without error; a raw entity that fails
     * to parse is rethrown as a CesiumException carrying the raw text.
     */
    @Override
    public void handleMessage(Message msg) throws CesiumException {
        if (msg instanceof EntityChangeEventOuterClass.EntityChangeEvent) {
            EntityChangeEventOuterClass.EntityChangeEvent entityChangeEvent = (EntityChangeEventOuterClass.EntityChangeEvent) msg;
            if (entityChangeEvent.getEntityType().equals(EntityChangeEventOuterClass.EntityType.CSM_WORKFLOW)) {
                String rawEntity = entityChangeEvent.getRawEntity();
                Workflow workflow = null;
                try {
                    workflow = TexUtils.getObjectMapper().readValue(rawEntity, Workflow.class);
                } catch (JsonProcessingException exception) {
                    throw new CesiumException("Exception while (de)serializing workflow string: " + rawEntity,
                            exception);
                }
                if (entityChangeEvent.getEventType() == EntityChangeEventOuterClass.EventType.ENTITY_CREATED
                        || entityChangeEvent.getEventType() == EntityChangeEventOuterClass.EventType.ENTITY_UPDATED) {
                    // A new client is built from the global config for each event rather than
                    // using the shared client held in GlobalContext.
                    WorkflowDefinition workflowDefinition =
                            new CesiumCloudClient(GlobalContext.globalContext().getCesiumConfig()).fetchWorkflowById(workflow.getWorkflowId());
                    WorkflowDAGStore.getInstance().addDAG(workflow.getWorkflowId(), workflowDefinition);
                } else if (entityChangeEvent.getEventType() == EntityChangeEventOuterClass.EventType.ENTITY_DELETED) {
                    CommonUtils.deleteWorkflowDir(workflow.getWorkflowId());
                    WorkflowDAGStore.getInstance().removeWorkflow(workflow.getWorkflowId());
                }
            }
        }
    }
}
