package com.zenmedex.api.wf;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Workflow {
    private String workflowId;
    private WorkflowDefinition definition;
    private String workflowCodeArtifact;
    private String codeArtifactFileName;
}
