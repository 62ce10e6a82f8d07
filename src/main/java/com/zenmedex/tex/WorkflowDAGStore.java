/*
 * Process-wide in-memory cache of WorkflowDefinition objects keyed by workflow id, reached through
 * a lazily created singleton. The volatile field and the double-checked lock in getInstance yield
 * one instance even when first calls race.
 */
package com.zenmedex.tex;

import com.zenmedex.api.wf.WorkflowDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public  class WorkflowDAGStore {
    private Map<String, WorkflowDefinition> localMap;

    private static volatile WorkflowDAGStore workflowDAGStore;

    private WorkflowDAGStore(){
        localMap = new ConcurrentHashMap<String, WorkflowDefinition>();
    }

   public static WorkflowDAGStore getInstance(){
        if(workflowDAGStore == null) {
            synchronized ( WorkflowDAGStore.class) {
                if(workflowDAGStore == null) {
                    workflowDAGStore = new WorkflowDAGStore();
                }
            }
        }

        return workflowDAGStore;
    }

    public WorkflowDefinition fetchDAG(String workflowId){
        // Returns null for an id that was never added or has been removed.
        return localMap.get(workflowId);
    }

    public void addDAG(String workflowId, WorkflowDefinition dag){
        // An existing id is overwritten; ConcurrentHashMap rejects a null id or definition with
        // NullPointerException.
        localMap.put(workflowId, dag);
    }

    public void removeWorkflow(String workflowId) {
        localMap.remove(workflowId);
    }
}
