/*
 * Talks to the Cesium server over HTTP for this executor: it logs in, polls messages, reads
 * workflow inputs, workflow definitions and remote systems, downloads and unpacks workflow code
 * artifacts, uploads task logs and posts status messages. Every URL and the login credentials come
 * from the CesiumConfig given to the constructor. The auth token is shared state in GlobalContext:
 * each request reads it, and a successful GET or a 200 POST replaces it when the reply carries an
 * Authorization header, which is how login() makes a new token available. The fetch methods try
 * once, call login() when the first request fails, and retry once with the refreshed token.
 */
package com.zenmedex.tex;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.api.remote.RemoteSystem;
import com.zenmedex.api.taskexecutor.TexLoginRequest;
import com.zenmedex.api.taskexecutor.TexLoginResponse;
import com.zenmedex.api.wf.Workflow;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.api.TokenExpiredException;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.utils.CommonUtils;
import com.zenmedex.tex.utils.TexUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements MessagePublisher through sendMessage, so code holding a MessagePublisher can post
 * messages through this client.
 */
public class CesiumCloudClient implements MessagePublisher {

    static final Logger LOGGER = LoggerFactory.getLogger(CesiumCloudClient.class);

    /**
     * Source of every endpoint URL and of the tex id, tenant and password sent by login(); set
     * once in the constructor.
     */
    private CesiumConfig cesiumConfig;

    /**
     * Chunk size in bytes used when copying a downloaded artifact to disk.
     */
    private static final int BUFFER_SIZE = 4096;

    public CesiumCloudClient(CesiumConfig cesiumConfig) {
        this.cesiumConfig = cesiumConfig;
    }

    /**
     * Posts the tex id, tenant and password as JSON to the login URL with no Authorization header.
     * The token is not taken from the returned object here: postRequest stores the Authorization
     * header of a 200 reply in GlobalContext, so later calls pick it up. A 401 becomes a
     * CesiumException about wrong credentials.
     */
    public TexLoginResponse login() throws CesiumException {


        TexLoginRequest texLoginRequest = TexLoginRequest.builder()
                .texId(cesiumConfig.getTexID()).tenantRefId(cesiumConfig.getTenantRefId())
                .password(cesiumConfig.getPassword()).build();
        String response = null;
        try {
            String payload = TexUtils.getObjectMapper().writeValueAsString(texLoginRequest);
            response = postRequest(cesiumConfig.getLoginUrl(), payload, null);

            // A 200 with an unparsable body, or a 204 (which yields ""), fails here as a
            // CesiumException. postRequest raises one for any other status.
            return TexUtils.getObjectMapper().readValue(response, TexLoginResponse.class);

        } catch (CesiumException cesiumException) {
            // HTTP failures from postRequest pass through unchanged rather than being wrapped
            // again.
            throw cesiumException;
        } catch (JsonProcessingException exception) {
            // response is still null here if serializing the request failed, so only a parse
            // failure logs a real body.
            LOGGER.debug("raw login response: "+response);
            LOGGER.error(exception.getMessage());
            throw new CesiumException("Exception while (de)serializing String", exception);
        }
    }

    /**
     * Returns a workflow run's inputs as a name-to-value map. The body must be a JSON array of
     * objects with name and value fields; for example
     * [{"name":"a","value":"1"},{"name":"b","value":"2"}] gives {a=1, b=2}. A repeated name keeps
     * its last value, and non-string values are turned into text by asText().
     */
    public Map<String, String> getWFInputs(String wfRunId) throws CesiumException {
        // wfRunId is placed into the {wfRunId} placeholder exactly as given, with no URL encoding.
        String url = cesiumConfig.getWFInputsURL().replace("{wfRunId}", wfRunId);
        String response = null;
        try
        {
            try
            {
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            catch (CesiumException e) {
                // Any CesiumException on the first GET, not only an expired token, leads to one
                // login and one retry; a failure of login() or of the retry propagates to the
                // caller.
                login();
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            Map<String, String> wfInputs = new HashMap<>();
            // Every array element needs both a name and a value field, since get() returns null
            // for a missing one.
            final JsonNode nodes = TexUtils.getObjectMapper().readTree(response);
            for (JsonNode node : nodes) {
                wfInputs.put(node.get("name").asText(), node.get("value").asText());
            }
            return wfInputs;
        }
        catch (CesiumException cesiumException) {
            throw cesiumException;
        } catch (JsonMappingException e) {
            // JSON errors leave this method as unchecked RuntimeException, unlike the other fetch
            // methods, which wrap them in CesiumException. JsonMappingException is a subclass of
            // JsonProcessingException, so it has to be caught first.
            throw new RuntimeException(e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the raw JSON body of pending messages, unparsed; a 204 reply yields an empty string.
     * Any CesiumException on the first GET leads to one login and a single retry.
     */
    public String fetchNewMessages() throws CesiumException {
        String url = cesiumConfig.getMessagesURL();
        String response = null;
        try
        {
            try
            {
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            catch (CesiumException e) {
                login();
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            return response;
        }
        catch (CesiumException cesiumException) {
            throw cesiumException;
        }
    }

    /**
     * Loads a workflow, downloads and unpacks its code artifact when it has one, and returns only
     * the definition. Here only TokenExpiredException (a 401 or 403 from the GET) triggers login
     * and a retry; any other HTTP error propagates at once.
     */
    public WorkflowDefinition fetchWorkflowById(String workflowId) throws  CesiumException {
        String url = cesiumConfig.getWorkflowByIdURL().replace("{workflowId}", workflowId);

        try {
            String response = null;
            try {
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            catch (TokenExpiredException e) {
                login();
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            Workflow workflow = TexUtils.getObjectMapper().readValue(response, Workflow.class);
            // The artifact is fetched only when workflowCodeArtifact is non-blank, and it is saved
            // under getCodeArtifactFileName. Because this runs before the return, the caller
            // receives the definition only once the scripts are unpacked on disk.
            if (workflow.getWorkflowCodeArtifact() != null && workflow.getWorkflowCodeArtifact().trim().length() > 0) {
                fetchCodeArtifact(workflowId, workflow.getCodeArtifactFileName());
            }
            return workflow.getDefinition();
        }
        catch (CesiumException cesiumException) {
            throw cesiumException;
        }
        catch (JsonProcessingException exception) {
            throw new CesiumException("Exception while (de)serializing String", exception);
        }
    }

    /**
     * Uses the same single-retry pattern as fetchWorkflowById and maps the body straight to
     * RemoteSystem; a JSON error becomes a CesiumException.
     */
    public RemoteSystem fetchRemoteSystemById(String remoteSystemId) throws  CesiumException {
        String url = cesiumConfig.getRemoteSystemByIdURL().replace("{remoteSystemId}", remoteSystemId);

        try {
            String response = null;
            try {
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            catch (TokenExpiredException e) {
                login();
                response = getRequestJsonResponse(url, GlobalContext.globalContext().getAuthToken());
            }
            return TexUtils.getObjectMapper().readValue(response, RemoteSystem.class);
        }
        catch (CesiumException cesiumException) {
            throw cesiumException;
        }
        catch (JsonProcessingException exception) {
            throw new CesiumException("Exception while (de)serializing String", exception);
        }
    }

    /**
     * Download must finish before unzip. A failed download or unzip raises CesiumException, so no
     * workflow goes on without its unpacked scripts.
     */
    private void fetchCodeArtifact(String workflowId, String codeArtifactFileName) throws  CesiumException {
        // Per-workflow directory that receives the downloaded file and is then passed to the unzip
        // step.
        String workflowScriptsPath = CommonUtils.getOrCreateWorkflowDirectory(workflowId);
        String url = cesiumConfig.getWorkflowCodeArtifactURL().replace("{workflowId}", workflowId);
        try
        {
            downloadFile(url, GlobalContext.globalContext().getAuthToken(), codeArtifactFileName, workflowScriptsPath);
        }
        catch (TokenExpiredException e) {
            // An expired token on the download gets one login and one retry; a second failure
            // propagates before any unzip is attempted.
            login();
            downloadFile(url, GlobalContext.globalContext().getAuthToken(), codeArtifactFileName, workflowScriptsPath);
        }
        unzipCodeArtifact(workflowScriptsPath, codeArtifactFileName);
    }

    /**
     * Hands the artifact name and directory to CommonUtils.unzipFolder and turns an IOException
     * into a CesiumException after logging both names.
     */
    private void unzipCodeArtifact(String workflowScriptsPath, String codeArtifactFileName) throws CesiumException {
        try {
            CommonUtils.unzipFolder(codeArtifactFileName, workflowScriptsPath);
        } catch (IOException exception)
        {
            LOGGER.error("Unable to unzip file {} in {} ", codeArtifactFileName, workflowScriptsPath, exception);
            throw new CesiumException("Unable to unzip file " + codeArtifactFileName, exception);
        }
    }

    /**
     * Sends a GET and returns the body as text. Lines are joined without their line breaks, so the
     * lines "[1," and "2]" come back as "[1,2]". 200 and 204 both read the body, with 204 giving
     * "". 401 and 403 raise TokenExpiredException, and every other status raises CesiumException.
     */
    private String getRequestJsonResponse(String getUrl, String authToken) throws CesiumException {
        String response = "";
        try {
            URL url = new URL(getUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            if (authToken != null) {
                // The token is sent as the raw Authorization value, with no scheme prefix added
                // here.
                conn.setRequestProperty("Authorization", authToken);
            }

            // handle the response
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
            }
            else if (responseCode == 401 || responseCode == 403) {
                // Both 401 and 403 count as an expired token, so callers that catch
                // TokenExpiredException re-login and retry.
                conn.disconnect();
                LOGGER.error("Http Error url={} errorCode={}", url, responseCode);
                throw new TokenExpiredException("Need to Relogin");
            }
            else if (responseCode == 204) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

            }
            else {
                conn.disconnect();
                LOGGER.error("Http Error url={} errorCode={}", url, responseCode);
                throw new CesiumException("Http Error calling url=" + url);
            }

            // Reached only after a 200 or 204. A token returned by the server replaces the one in
            // GlobalContext for every later call.
            String authorization = conn.getHeaderField("Authorization");
            if (authorization != null) {
                GlobalContext.globalContext().setAuthToken(authorization);
            }
            conn.disconnect();

            return response;
        } catch (IOException exception) {
            // Connection and read failures, including a malformed URL, surface as CesiumException.
            throw new CesiumException("Exception while calling Cesium Api", exception);
        }
    }

    /**
     * Saves the artifact into workflowScriptsPath. Only 401 signals re-login here. Any other non-200
     * status, 403 included, writes no file and raises CesiumException.
     */
    private void downloadFile(String getUrl, String authToken, String codeArtifactFileName, String workflowScriptsPath)
            throws  CesiumException {
        try {
            URL url = new URL(getUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/zip");
            if (authToken != null) {
                conn.setRequestProperty("Authorization", authToken);
            }

            int responseCode = conn.getResponseCode();
            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = null;
                // The saved name comes from Content-Disposition when present. Parsing expects a
                // quoted value: index + 10 skips "filename=" and the opening quote, and the last
                // character is dropped, so attachment; filename="code.zip" gives code.zip. A
                // "filename=" at position 0 is not used.
                String disposition = conn.getHeaderField("Content-Disposition");

                if (disposition != null) {
                    int index = disposition.indexOf("filename=");
                    if (index > 0) {
                        fileName = disposition.substring(index + 10,
                                disposition.length() - 1);
                    }
                }
                // If the header is absent, the name stays null and the artifact's own name is used.
                if (fileName == null || "null".equals(fileName)) {
                    // A parsed value that is the literal text null also falls back to
                    // codeArtifactFileName.
                    fileName = codeArtifactFileName;
                }

                InputStream inputStream = conn.getInputStream();
                String saveFilePath = workflowScriptsPath + File.separator + fileName;
                // Both paths are made absolute and normalized so that .. segments are resolved
                // before the comparison. For example, a name ../x.zip resolves outside
                // workflowScriptsPath and is refused, and so is an empty name, which resolves to
                // the directory itself.
                Path basePath = new File(workflowScriptsPath).toPath().toAbsolutePath().normalize();
                Path savePath = new File(saveFilePath).toPath().toAbsolutePath().normalize();
                if (!savePath.startsWith(basePath) || savePath.equals(basePath)) {
                    // The stream and connection are closed before throwing, so no file is written.
                    inputStream.close();
                    conn.disconnect();
                    LOGGER.error("Invalid file name {} for download from url={}", fileName, url);
                    throw new CesiumException("Invalid file name in download from url=" + url);
                }

                // Try-with-resources on the already-open inputStream closes both streams even if
                // the copy fails; an existing file with the same name is overwritten.
                try (inputStream; FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
                    int bytesRead = -1;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // read returns -1 only at end of stream; each chunk of up to BUFFER_SIZE bytes
                    // is written with its actual length.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                LOGGER.info("File downloaded {}", fileName);
            }
            else if (responseCode == 401) {
                conn.disconnect();
                LOGGER.error("Http Error url={} errorCode={}", url, responseCode);
                throw new TokenExpiredException("Need to Relogin");
            }
            else {
                conn.disconnect();
                LOGGER.error("No file to download. Server replied HTTP code={}", responseCode);
                throw new CesiumException("No file to download from url=" + url);
            }
            conn.disconnect();
            return;

        } catch (IOException exception) {
            throw new CesiumException("Exception while calling Cesium Api", exception);
        }
    }

    /**
     * Only 200 returns a body and can update the token, and 204 returns "". 401 is reported as bad
     * credentials. Any other status raises CesiumException.
     */
    private String postRequest(String postUrl, String payload, String authToken) throws CesiumException {
        String response = "";
        try {
            URL url = new URL(postUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (authToken != null) {
                conn.setRequestProperty("Authorization", authToken);
            }
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // The payload is sent as UTF-8 bytes and has to be written before getResponseCode,
            // which is the call that sends the request.
            conn.getOutputStream().write(bytes);

            // handle the response
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                // A 200 reply without an Authorization header leaves the current token in place.
                String authorization = conn.getHeaderField("Authorization");
                if (authorization != null) {
                    GlobalContext.globalContext().setAuthToken(authorization);
                }
            }
            else if (responseCode == 401) {
                // No re-login happens here; callers decide whether to log in and retry.
                throw new CesiumException("Tex credentials are incorrect");
            }
            else if (responseCode != 204) {
                LOGGER.error("Http Error url={} errorCode={}", url, responseCode);
                throw new CesiumException("Http Error calling url=" + url);
            }
            return response;
        } catch (IOException exception) {
            LOGGER.error("caught an exception while making a POST request to " + postUrl, exception);
            throw new CesiumException("Exception while calling Cesium Api", exception);
        }
    }

    /**
     * Uploads a task's log file as multipart form data and returns the server-side path taken from
     * the reply, or null when logFile is null or the upload fails. It never throws: every failure
     * is logged. login() runs before each upload, so the token sent is a fresh one.
     */
    public String uploadTaskLogsAndSendMessage(Path logFile, String workflowId, String taskId, String taskName) {
        String logFilePath = null;
        if (logFile != null) {
            // A new HTTP client is created for each call and closed by try-with-resources.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                login();
                HttpPost uploadFile = new HttpPost(cesiumConfig.getUploadLogFileUrl());
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                File f = logFile.toFile();
                // Given the file itself, the body opens and closes its own stream when it is written.
                builder.addBinaryBody(
                        "file",
                        f,
                        ContentType.MULTIPART_FORM_DATA,
                        f.getName()
                );
                HttpEntity multipart = builder.build();
                uploadFile.setEntity(multipart);
                uploadFile.setHeader("Authorization", GlobalContext.globalContext().getAuthToken());
                try (CloseableHttpResponse response = httpClient.execute(uploadFile)) {
                    if (response.getCode() == 200) {
                        HttpEntity responseEntity = response.getEntity();
                        // The reply is split on ':' and the second piece is kept, so
                        // "path:/logs/t1.log" gives "/logs/t1.log" and anything after a second ':'
                        // is cut off. A reply without ':' throws, is caught below and leaves the
                        // result null.
                        logFilePath = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8).split(":")[1];
                        LOGGER.info("Log file {} for workflow {}, taskId {}, taskName: {} uploaded", logFilePath, workflowId, taskId, taskName);
                        // The local file is deleted only after a 200, so a failed upload keeps it
                        // on disk. If the delete fails, the IOException is logged and the path
                        // already read is still returned.
                        Files.delete(logFile);
                    } else {
                        LOGGER.error("Unable to upload task logFile for workflow {}, taskId {}, taskName: {} to server", workflowId, taskId ,taskName);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Unable to upload task logFile to server, IO Exception :" + e);
            } catch (Exception e) {
                // Catches the remaining failures, such as an error from login() or a runtime error
                // while reading the reply.
                LOGGER.error("Unable to upload task logFile to server, Exception :" + e);
            }
        }

        return logFilePath;
    }

    /**
     * Wraps a protobuf message as compact JSON in the data field of a TexMessage, which also
     * carries the message type name and the executor and tenant ids from GlobalContext, then posts
     * it to the update URL. Nothing is thrown to the caller; JSON and HTTP failures are only
     * logged.
     */
    @Override
    public void sendMessage( MessageTypes messageType, Message message)
    {
        TexMessage msg = TexMessage.builder().messageType(messageType.getName())
                .texExecutorId(GlobalContext.globalContext().getTexId())
                .tenantRefId(GlobalContext.globalContext().getTenantRefId())
                .build();
        try {
            String payload = JsonFormat.printer().omittingInsignificantWhitespace().print(message);
            msg.setData( payload);

            String body = TexUtils.getObjectMapper().writeValueAsString(msg);
            // A refused update, as with an expired token, triggers one re-login and a single retry.
            // A second failure is logged below.
            try {
                postRequest(cesiumConfig.getMessageUpdateURL(), body, GlobalContext.globalContext().getAuthToken());
            }
            catch (CesiumException e) {
                login();
                postRequest(cesiumConfig.getMessageUpdateURL(), body, GlobalContext.globalContext().getAuthToken());
            }
        } catch (IOException e) {
            LOGGER.error("Caught IO exception", e);
        }
        catch (CesiumException ce)
        {
            // Reached when login() or the retried post fails, and the message is not sent again.
            LOGGER.error("Caught a Cesium exception", ce);

        }

    }

}
