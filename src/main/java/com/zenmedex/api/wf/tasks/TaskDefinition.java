package com.zenmedex.api.wf.tasks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One task of a workflow definition. Its type names the subclass that JSON is read into.
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ScriptTaskDefinition.class, name = "ScriptTask"),
        @JsonSubTypes.Type(value = LDAPTaskDefinition.class, name = "LDAPTask")
})
public abstract class TaskDefinition {
    private String taskId;
    private String name;
    private TaskType type;
}
