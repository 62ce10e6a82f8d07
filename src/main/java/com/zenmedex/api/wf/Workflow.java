/*
 * Workflow read from JSON: id, task definitions, and its code artifact's id and file name.
 */
package com.zenmedex.api.wf;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Workflow {
    private String workflowId;
    private WorkflowDefinition definition;
    private String workflowCodeArtifact;
    private String codeArtifactFileName;
}
