package com.zenmedex.api.wf;

import com.zenmedex.api.wf.tasks.TaskDefinition;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tasks of a workflow, run in the order listed.
 */
@Data
@NoArgsConstructor
public class WorkflowDefinition {
    private List<TaskDefinition> tasks;
}
