package com.zenmedex.api.wf.tasks;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Runs a script of the workflow's code artifact, named relative to the workflow's directory.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ScriptTaskDefinition extends TaskDefinition {
    private String script;
}
