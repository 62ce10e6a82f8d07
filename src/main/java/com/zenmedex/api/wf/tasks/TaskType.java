/*
 * Task kinds; the constant names match the JSON type names of the task subclasses.
 */
package com.zenmedex.api.wf.tasks;

public enum TaskType {
    ScriptTask,
    LDAPTask
}
