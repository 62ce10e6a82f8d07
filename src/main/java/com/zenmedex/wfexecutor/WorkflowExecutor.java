/*
 * Executes a workflow run's tasks one at a time on the calling thread. executeWorkflow wraps the
 * run's ids and inputs for the workflow listener and calls runTask per task; runTask writes a
 * header to a fresh per-task log, dispatches to runScript or readLdap, which append to that log,
 * then reports the outcome and the log to the task listener. Scripts get an environment merged
 * from fixed variables, run inputs and chained workflows' variables; LDAP tasks look up
 * credentials in the shared store by remote system id.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.api.wf.tasks.LDAPTaskDefinition;
import com.zenmedex.api.wf.tasks.ScriptTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.tex.utils.CommonUtils;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.api.WorkflowLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks of one workflow run in the order listed, each with a log file of its own, and
 * tells the listeners how each task and the run went. The first failed task ends the run.
 */
public class WorkflowExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowExecutor.class);

    /**
     * Variables added to every script's environment before the run inputs, so an input of the same
     * name wins.
     */
    private final Map<String, String> envVariables;
    private final Map<String, String> workflowInputs;
    private final TaskLifecycleNotificationListenable taskListener;
    private final WorkflowLifecycleNotificationListenable workflowListener;
    /**
     * Keyed by chain key; each entry's inputs and outputs reach scripts under prefixed names.
     */
    private final Map<String, WorkflowVariables> chainVariables;
    private final RemoteCredentialsStore remoteCredentialsStore;

    public WorkflowExecutor(Map<String, String> envVariables, Map<String, String> workflowInputs,
                            TaskLifecycleNotificationListenable taskListener,
                            WorkflowLifecycleNotificationListenable workflowListener,
                            Map<String, WorkflowVariables> chainVariables,
                            RemoteCredentialsStore remoteCredentialsStore) {
        this.envVariables = envVariables;
        this.workflowInputs = workflowInputs;
        this.taskListener = taskListener;
        this.workflowListener = workflowListener;
        this.chainVariables = chainVariables;
        this.remoteCredentialsStore = remoteCredentialsStore;
    }

    public void executeWorkflow(WorkflowDefinition workflowDefinition, String workflowRunId, String workflowId) {
        // The same executionContent instance goes to onStart and to whichever end callback
        // follows.
        ExecutionContent executionContent = new ExecutionContent() {
            @Override
            public Map<String, String> getInputs() {
                return workflowInputs;
            }

            @Override
            public String getWorkflowRunId() {
                return workflowRunId;
            }

            @Override
            public String getWorkflowId() {
                return workflowId;
            }
        };
        workflowListener.onStart(executionContent);
        // An empty task list goes straight from onStart to onSuccess.
        for (TaskDefinition task : workflowDefinition.getTasks()) {
            // onFailure comes right after the failing task's own reports, and onSuccess is never
            // called for that run.
            if (!runTask(task, workflowRunId, workflowId)) {
                workflowListener.onFailure(executionContent);
                return;
            }
        }
        workflowListener.onSuccess(executionContent);
    }

    /**
     * Returns whether the task succeeded. Every failure, thrown or not, is reported to the task
     * listener and written to the task's log.
     */
    private boolean runTask(TaskDefinition task, String workflowRunId, String workflowId) {
        taskListener.onStart(task.getTaskId(), task.getName());
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the name holds no path separator; run "r 1/a" with task "t:2" gives "r 1/a_t:2.log",
        // then "r_1_a_t_2.log".
        String logName = (workflowRunId + "_" + task.getTaskId() + ".log").replaceAll("[^A-Za-z0-9._-]", "_");
        Path logFile = Paths.get(CommonUtils.getTexHomeFolder("logs"), logName);
        Throwable error = null;
        try {
            // Written with default options, so the file is created or truncated and rerunning the
            // same run and task replaces the old log. It must come first, since readLdap opens the
            // file with APPEND alone and needs it to exist.
            Files.writeString(logFile, "Task " + task.getName() + " (" + task.getTaskId() + ") of workflow run "
                    + workflowRunId + System.lineSeparator(), StandardCharsets.UTF_8);
            if (task instanceof ScriptTaskDefinition) {
                runScript((ScriptTaskDefinition) task, workflowId, logFile);
            } else {
                readLdap((LDAPTaskDefinition) task, logFile);
            }
        } catch (Exception exception) {
            error = exception;
            LOGGER.error("Task {} of workflow run {} failed", task.getName(), workflowRunId, exception);
            try {
                Files.writeString(logFile, "Task failed: " + exception + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException logException) {
                // A failure to write the log is only logged, so the task's result is still
                // reported.
                LOGGER.error("Unable to write to task log {}", logFile, logException);
            }
        }
        // The success or failure callback always precedes logFileUpload, which receives the
        // matching status.
        if (error == null) {
            taskListener.onSuccess(task.getTaskId(), task.getName());
        } else {
            taskListener.onFailure(task.getTaskId(), task.getName(), error);
        }
        taskListener.logFileUpload(task.getTaskId(), task.getName(), logFile, error == null
                ? WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_SUCCESS
                : WorkflowEnumsOuterClass.WFExecStatus.WFEXECSTATUS_FAILED);
        return error == null;
    }

    /**
     * Runs the script from the workflow's directory with the run's variables in its environment;
     * chained workflows' variables are named <chain key>_<name>.
     */
    private void runScript(ScriptTaskDefinition task, String workflowId, Path logFile)
            throws IOException, InterruptedException, CesiumException {
        // The workflow directory is both the base of the script's path and its working directory.
        File workflowDirectory = new File(CommonUtils.getOrCreateWorkflowDirectory(workflowId));
        // The script runs by path with no arguments and no shell, so it must be executable itself.
        ProcessBuilder processBuilder = new ProcessBuilder(new File(workflowDirectory, task.getScript()).getPath())
                .directory(workflowDirectory)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
        // Starts as a copy of this process's environment; later puts override earlier ones.
        Map<String, String> environment = processBuilder.environment();
        environment.putAll(envVariables);
        environment.putAll(workflowInputs);
        chainVariables.forEach((chainKey, variables) -> {
            variables.getInputs().forEach((name, value) -> environment.put(chainKey + "_" + name, value));
            // Outputs are put after inputs, so with chain key "prev", input x=1 and output x=2,
            // the script sees prev_x=2.
            variables.getOutputs().forEach((name, value) -> environment.put(chainKey + "_" + name, value));
        });
        // waitFor has no timeout; the calling thread blocks until the script ends.
        int status = processBuilder.start().waitFor();
        if (status != 0) {
            throw new CesiumException("Script " + task.getScript() + " exited with status " + status);
        }
    }

    /**
     * Binds with the stored credentials and writes every entry under base, with its attributes,
     * to the task's log.
     */
    private void readLdap(LDAPTaskDefinition task, Path logFile) throws CesiumException, NamingException, IOException {
        RemoteCredentials remoteCredentials = remoteCredentialsStore.get(task.getLdapRemoteSystemId());
        // An unknown id makes get return null, which fails this check just like credentials of
        // another kind.
        if (!(remoteCredentials instanceof LDAPCredentials)) {
            throw new CesiumException("No LDAP credentials for remote system " + task.getLdapRemoteSystemId());
        }
        LDAPCredentials credentials = (LDAPCredentials) remoteCredentials;
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, credentials.getUrl());
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, credentials.getUserDn());
        environment.put(Context.SECURITY_CREDENTIALS, credentials.getPassword());
        // Connecting and the simple bind both happen here, so a bad URL or password throws before
        // the log is opened.
        DirContext context = new InitialDirContext(environment);
        // APPEND without CREATE relies on the header written by runTask; try-with-resources closes
        // the writer before finally closes the context.
        try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.APPEND))) {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Subtree scope with a match-all filter returns the base entry and everything beneath
            // it.
            NamingEnumeration<SearchResult> results = context.search(credentials.getBase(), "(objectClass=*)", controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                log.println("dn: " + result.getNameInNamespace());
                NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll();
                while (attributes.hasMore()) {
                    Attribute attribute = attributes.next();
                    // Each value gets its own line, so a multi-valued attribute repeats its id; a
                    // blank line ends each entry.
                    for (int i = 0; i < attribute.size(); i++) {
                        log.println(attribute.getID() + ": " + attribute.get(i));
                    }
                }
                log.println();
            }
        } finally {
            context.close();
        }
    }
}
