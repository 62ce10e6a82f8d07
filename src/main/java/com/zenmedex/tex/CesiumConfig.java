/*
 * Holds the executor's settings, fixed at construction, and builds each REST endpoint by appending
 * a fixed path to baseURL. Some paths carry placeholders such as {workflowId} or {wfRunId}, which
 * callers replace before use; CesiumCloudClient does this with String.replace.
 */
package com.zenmedex.tex;

public final class CesiumConfig {


	private  final String baseURL;

	 /**
	  * Without a proxy, CesiumConfigReader fills this with the websocket connect URL derived from
	  * baseURL; with one, it holds the configured proxy URL.
	  */
	 private  final  String proxyURL;

	private  final String texID;

	private final String password;

	private final  String tenantRefId;

	private final int heartBeatPeriod;
	private final int taskExpiryTimeInSeconds;
	private final int messagePollerPeriod;
	private final boolean acknowledgeSocketMessage;
	private final boolean enableWebSocketAuthz;

	public String getBaseURL() {
		return this.baseURL;
	}

	public String getTexID() {
		return texID;
	}

	public String getTenantRefId() {
		return tenantRefId;
	}

	public String getPassword() {
		return password;
	}

	public String getProxyURL() {
		return proxyURL;
	}

	public int getHeartBeatPeriod() {
		return heartBeatPeriod;
	}

	public int getTaskExpiryTimeInSeconds() {
		return taskExpiryTimeInSeconds;
	}

	public int getMessagePollerPeriod() {
		return messagePollerPeriod;
	}

	public boolean isAcknowledgeSocketMessage() {
		return acknowledgeSocketMessage;
	}

	/**
	 * The parameter order differs from the field order: messagePollerPeriod comes before
	 * taskExpiryTimeInSeconds, so callers must pass those two values in that order.
	 */
	public CesiumConfig(String baseURL, String texID, String password, String tenantRefId, String proxyUrl,int heartBeatPeriod, int messagePollerPeriod, int taskExpiryTimeInSeconds, boolean acknowledgeSocketMessage, boolean enableWebSocketAuthz) {

		this.baseURL = baseURL;
		this.texID = texID;
		this.password = password;
		this.tenantRefId = tenantRefId;
		this.proxyURL = proxyUrl;
		this.heartBeatPeriod = heartBeatPeriod;
		this.messagePollerPeriod = messagePollerPeriod;
		this.acknowledgeSocketMessage = acknowledgeSocketMessage;
		this.enableWebSocketAuthz = enableWebSocketAuthz;
		this.taskExpiryTimeInSeconds = taskExpiryTimeInSeconds;

	}

	public String getLoginUrl() {
		return baseURL + "/executor/login";
	}

	public String getWorkflowsUrl() {
		return baseURL + "/executor/{texId}/workflows";
	}

	public String getWorkflowByIdURL() {
		return baseURL + "/workflow/{workflowId}";
	}

	public String getRemoteSystemByIdURL() {
		return baseURL + "/remote_system/{remoteSystemId}";
	}

	public String getWorkflowCodeArtifactURL() {
		return baseURL + "/workflow/{workflowId}/downloadCodeArtifact";
	}

	public String getMessagesURL() {
		return baseURL + "/executor/messages";
	}

	public String getWFInputsURL() { return baseURL + "/workflowrun/{wfRunId}/wfinputs"; }

	public String getMessageUpdateURL() { return baseURL + "/executor/update"; }

	public boolean isWebsocketAuthzEnabled() {
		return enableWebSocketAuthz;
	}

	public String getUploadLogFileUrl() { return baseURL + "/uploadLogFile"; }
}
