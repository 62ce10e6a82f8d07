package com.zenmedex.tex;

import com.zenmedex.CesiumException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CesiumConfigReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(CesiumConfigReader.class);

	/**
	 * Parse a properties configuration file to create a corresponding
	 * configuration object.
	 *
	 * @param configFile the properties file to read
	 * @return A configuration object. {@link CesiumConfig}
	 * @throws CesiumException if the file cannot be read
	 */
	public CesiumConfig parse(File configFile) throws CesiumException {
		try (FileInputStream configStream = new FileInputStream(configFile)) {
			LOGGER.info("Parsing Config File {}", configFile.getName());
			Properties fromConfig = readFromStream(configStream);
			return parse(fromConfig);

		} catch (IOException exception) {
			throw new CesiumException("File not found", exception);
		}

	}

	/**
	 * Missing keys fall back to defaults: heartBeatPeriod 600, taskExpiryTimeInSeconds 14400,
	 * messagePollerPeriod 120, both flags false. A present but non-numeric value throws
	 * NumberFormatException.
	 */
	protected CesiumConfig parse(Properties fromConfig) {

		CesiumConfig cesiumConfig = null;
		boolean useTls = false;

		String baseURL = Optional.ofNullable(fromConfig.getProperty("baseURL")).orElse("https://app.jobrunner.example");
		String proxyURL = fromConfig.getProperty("proxyURL");
		int heartBeatPeriod = Integer.parseInt(Optional.ofNullable(fromConfig.getProperty("heartBeatPeriod")).orElse("600"));
		int taskExpiryTimeInSeconds = Integer.parseInt(Optional.ofNullable(fromConfig.getProperty("taskExpiryTimeInSeconds")).orElse("14400"));
		int messagePollerPeriod = Integer.parseInt(Optional.ofNullable(fromConfig.getProperty("messagePollerPeriod")).orElse("120"));
		boolean acknowledgeSocketMessage = Boolean.parseBoolean(Optional.ofNullable(fromConfig.getProperty("acknowledgeSocketMessage")).orElse("false"));
		boolean enableWebSocketAuthz = Boolean.parseBoolean(Optional.ofNullable(fromConfig.getProperty("enableWebSocketAuthz")).orElse("false"));
		// Without proxyURL, both the API root and the websocket URL are derived from baseURL. They
		// share its scheme: https gives wss, http gives ws.
		if (proxyURL == null) {

			// A baseURL with no scheme leaves useTls false, so it is treated as plain http and ws.
			if(baseURL.startsWith("http://"))
				useTls = false;
			else if (baseURL.startsWith("https://"))
				useTls = true;

			if (baseURL.startsWith("https://") || baseURL.startsWith("http://"))
				baseURL = baseURL.replaceAll("https?://", "");

			// A scheme-stripped host h yields the API root h/cesium/api/v1 and the websocket URL
			// h/messages/websocket/connect, with the scheme prefixed back onto each.
			cesiumConfig = new CesiumConfig((useTls ? "https://"  :   "http://") + baseURL + "/cesium/api/v1", fromConfig.getProperty("texId"),
					fromConfig.getProperty("password"), fromConfig.getProperty("tenantRefId"), (useTls ? "wss://" :   "ws://") + baseURL + "/messages/websocket/connect",
					heartBeatPeriod, messagePollerPeriod, taskExpiryTimeInSeconds, acknowledgeSocketMessage, enableWebSocketAuthz);
		} else {
			// With a proxy, the suffixes are added only if absent. A base ending in /cesium gets
			// /api/v1 added. A base already ending in /cesium/api/v1 is kept as it is.
			baseURL = baseURL.endsWith("/cesium") || baseURL.endsWith("/cesium/api/v1") ? baseURL : baseURL + "/cesium";
			baseURL = baseURL.endsWith("/api/v1") ? baseURL : baseURL + "/api/v1";

			cesiumConfig = new CesiumConfig(baseURL, fromConfig.getProperty("texId"),
					fromConfig.getProperty("password"), fromConfig.getProperty("tenantRefId"), proxyURL, heartBeatPeriod, messagePollerPeriod, taskExpiryTimeInSeconds,acknowledgeSocketMessage, enableWebSocketAuthz);
		}

		LOGGER.info("Config: url: {}, texId: {}, tenantRefId: {} proxyUrl: {}, taskExpiryTimeInSeconds : {}",
				cesiumConfig.getBaseURL(), cesiumConfig.getTexID(), cesiumConfig.getTenantRefId(), cesiumConfig.getProxyURL(), cesiumConfig.getTaskExpiryTimeInSeconds());

		return cesiumConfig;
	}

	private Properties readFromStream(InputStream iStream) throws IOException {

		Properties properties = new Properties();
		properties.load(iStream);
		return properties;
	}

}
