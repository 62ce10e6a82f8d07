/*
 * STAND-IN, not product code: a plain stand-in for the Cesium cloud, the server that commands the
 * executor, which this machine does not have. It serves one executor (the texId, password and
 * tenantRefId of its properties file) with the REST API under /cesium/api/v1 and the STOMP websocket,
 * from the workflows, scripts and remote systems in its data folder, and starts an in-memory LDAP
 * directory (UnboundID) from an LDIF file for the LDAP tasks. Control calls under /standin queue
 * runs, send entity changes and list what the executor reported.
 */
package com.zenmedex.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zenmedex.api.messages.EntityChangeEventOuterClass.EntityChangeEvent;
import com.zenmedex.api.messages.EntityChangeEventOuterClass.EntityType;
import com.zenmedex.api.messages.EntityChangeEventOuterClass.EventType;
import com.zenmedex.api.messages.WfExecRequestOuterClass.WfExecRequest;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass.WorkflowAction;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.taskexecutor.TexLoginRequest;
import com.zenmedex.api.taskexecutor.TexLoginResponse;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudStandIn implements AutoCloseable {

    private static final String API_ROOT = "/cesium/api/v1";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Properties settings;
    private final Path dataFolder;
    private final Path uploadFolder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Queue<String> polledRuns = new ConcurrentLinkedQueue<>();
    private final Map<String, Map<String, String>> runInputs = new ConcurrentHashMap<>();
    private final Map<String, String> runRequests = new ConcurrentHashMap<>();
    private volatile Channel socket;
    private volatile String subscriptionId;

    /** What the executor reported: updates (over http or the socket), acknowledged message ids and uploaded logs. */
    public final List<ObjectNode> updates = new CopyOnWriteArrayList<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();
    public final List<ObjectNode> uploads = new CopyOnWriteArrayList<>();

    private EventLoopGroup group;
    private Channel server;
    private InMemoryDirectoryServer directory;

    public CloudStandIn(Properties settings) {
        this.settings = settings;
        this.dataFolder = Paths.get(settings.getProperty("dataFolder"));
        this.uploadFolder = Paths.get(settings.getProperty("uploadFolder"));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties")) {
            settings.load(in);
        }
        CloudStandIn cloud = new CloudStandIn(settings).start();
        System.out.println("Cloud stand-in for " + settings.getProperty("texId") + " on port " + cloud.port()
                + ", LDAP on port " + cloud.directory.getListenPort());
        cloud.server.closeFuture().sync();
    }

    public CloudStandIn start() throws Exception {
        Files.createDirectories(uploadFolder);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getProperty("ldapBase"));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("ldapPort")), null));
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, settings.getProperty("ldif"));
        directory.startListening();

        group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(10 << 20),
                                new SimpleChannelInboundHandler<FullHttpRequest>(false) {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                                        // a token on the websocket URL must be one issued at login
                                        QueryStringDecoder query = new QueryStringDecoder(request.uri());
                                        List<String> token = query.parameters().get("Authorization");
                                        if (query.path().equals(settings.getProperty("websocketPath"))
                                                && token != null && !tokens.contains(token.get(0))) {
                                            request.release();
                                            ctx.writeAndFlush(reply(HttpResponseStatus.UNAUTHORIZED, null, new byte[0]));
                                        } else {
                                            ctx.fireChannelRead(request);
                                        }
                                    }
                                },
                                new WebSocketServerProtocolHandler(settings.getProperty("websocketPath"), null, true, 1 << 20, false, true),
                                new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
                                        for (String stompFrame : frame.text().split("\0")) {
                                            stomp(ctx.channel(), stompFrame.replaceFirst("^[\r\n]+", ""));
                                        }
                                    }
                                },
                                new SimpleChannelInboundHandler<FullHttpRequest>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                                        FullHttpResponse response;
                                        try {
                                            response = http(request);
                                        } catch (Exception e) {
                                            response = reply(HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                                        }
                                        ctx.writeAndFlush(response);
                                    }
                                });
                    }
                }).bind(Integer.parseInt(settings.getProperty("port"))).sync().channel();
        return this;
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    public boolean isSocketSubscribed() {
        return subscriptionId != null;
    }

    @Override
    public void close() {
        server.close().syncUninterruptibly();
        group.shutdownGracefully();
        directory.shutDown(true);
    }

    /**
     * Queues a run from a request of workflowId, via ("poller" or "socket"), envVariables,
     * workflowChainInputs, inputs and an optional timestamp (RFC 3339); returns the run id it made.
     * With workflowRunId instead, it delivers the request of that earlier run again through via.
     */
    public String queueRun(JsonNode request) throws IOException {
        String runId = request.has("workflowRunId") ? request.get("workflowRunId").asText() : newRun(request);
        String json = runRequests.get(runId);
        if (json == null) {
            throw new IllegalStateException("The stand-in made no run " + runId);
        }
        if ("socket".equals(request.path("via").asText())) {
            sendOverSocket(MessageTypes.TEX_WF_RUN.getName(), runId, json);
        } else {
            polledRuns.add(json);
        }
        return runId;
    }

    private String newRun(JsonNode request) throws IOException {
        String runId = "run-" + UUID.randomUUID();
        ObjectNode execution = MAPPER.createObjectNode().put("workflowId", request.path("workflowId").asText());
        for (String name : List.of("envVariables", "workflowChainInputs")) {
            if (request.path(name).isObject()) {
                execution.set(name, request.get(name));
            }
        }
        WfExecRequest.Builder run = WfExecRequest.newBuilder();
        JsonFormat.parser().merge(MAPPER.writeValueAsString(execution), run);
        Instant time = request.has("timestamp") ? Instant.parse(request.get("timestamp").asText()) : Instant.now();
        run.setTaskExecutorId(settings.getProperty("texId")).setTenantRefId(settings.getProperty("tenantRefId"))
                .setWorkflowRunId(runId).setAction(WorkflowAction.WORKFLOWACTION_START)
                .setTimestamp(Timestamp.newBuilder().setSeconds(time.getEpochSecond()).setNanos(time.getNano()));
        Map<String, String> inputs = new LinkedHashMap<>();
        request.path("inputs").fields().forEachRemaining(input -> inputs.put(input.getKey(), input.getValue().asText()));
        runInputs.put(runId, inputs);
        runRequests.put(runId, JsonFormat.printer().omittingInsignificantWhitespace().print(run));
        return runId;
    }

    /** Sends an EntityChangeEvent for a workflow of the data folder over the socket. */
    public void sendEntityChange(String workflowId, EventType eventType) throws IOException {
        EntityChangeEvent event = EntityChangeEvent.newBuilder().setEntityType(EntityType.CSM_WORKFLOW)
                .setEventType(eventType).setRawEntity(Files.readString(workflowFile(workflowId))).build();
        sendOverSocket(MessageTypes.ENTITY_CHANGE.getName(), UUID.randomUUID().toString(),
                JsonFormat.printer().omittingInsignificantWhitespace().print(event));
    }

    private void sendOverSocket(String messageType, String messageId, String data) throws IOException {
        Channel channel = socket;
        if (channel == null || subscriptionId == null || !channel.isActive()) {
            throw new IllegalStateException("No executor is subscribed to the websocket");
        }
        ObjectNode message = MAPPER.createObjectNode().put("messageId", messageId).put("messageType", messageType)
                .put("tenantRefId", settings.getProperty("tenantRefId")).put("texExecutorId", settings.getProperty("texId"))
                .put("data", data);
        channel.writeAndFlush(new TextWebSocketFrame("MESSAGE\nsubscription:" + subscriptionId + "\nmessage-id:" + messageId
                + "\ndestination:/user/queue/message\ncontent-type:application/json\n\n" + MAPPER.writeValueAsString(message) + "\0"));
    }

    private void stomp(Channel channel, String frame) throws IOException {
        if (frame.isBlank()) {
            return;
        }
        String[] headAndBody = frame.split("\n\n", 2);
        String[] lines = headAndBody[0].split("\r?\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1)
                        .replace("\\c", ":").replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\"));
            }
        }
        switch (lines[0].trim()) {
            case "CONNECT":
            case "STOMP":
                socket = channel;
                subscriptionId = null;
                channel.writeAndFlush(new TextWebSocketFrame("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\0"));
                break;
            case "SUBSCRIBE":
                if ("/user/queue/message".equals(headers.get("destination"))) {
                    subscriptionId = headers.get("id");
                }
                break;
            case "SEND":
                if ("/app/publish".equals(headers.get("destination"))) {
                    record("socket", MAPPER.readTree(headAndBody.length > 1 ? headAndBody[1] : ""));
                }
                break;
            case "ACK":
                acks.add(headers.get("id"));
                break;
            default:
                break;
        }
    }

    private void record(String via, JsonNode message) throws IOException {
        ObjectNode update = MAPPER.createObjectNode().put("via", via).put("messageType", message.path("messageType").asText());
        update.set("data", MAPPER.readTree(message.path("data").asText("{}")));
        updates.add(update);
    }

    private FullHttpResponse http(FullHttpRequest request) throws Exception {
        String path = request.uri().split("\\?")[0];
        byte[] body = new byte[request.content().readableBytes()];
        request.content().getBytes(request.content().readerIndex(), body);
        if (path.startsWith("/standin/")) {
            return control(request.method(), path, body);
        }
        if (!path.startsWith(API_ROOT + "/")) {
            return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
        }
        String route = path.substring(API_ROOT.length());
        String[] parts = route.substring(1).split("/");
        if (route.equals("/executor/login")) {
            return login(MAPPER.readValue(body, TexLoginRequest.class));
        }
        String token = request.headers().get(HttpHeaderNames.AUTHORIZATION);
        if (token == null || !tokens.contains(token)) {
            return reply(HttpResponseStatus.UNAUTHORIZED, null, new byte[0]);
        }
        if (route.equals("/executor/messages")) {
            ArrayNode runs = MAPPER.createArrayNode();
            for (String run = polledRuns.poll(); run != null; run = polledRuns.poll()) {
                runs.add(MAPPER.readTree(run));
            }
            return runs.isEmpty() ? reply(HttpResponseStatus.NO_CONTENT, null, new byte[0]) : json(runs);
        } else if (route.equals("/executor/update")) {
            record("http", MAPPER.readTree(body));
            return reply(HttpResponseStatus.OK, null, new byte[0]);
        } else if (route.equals("/uploadLogFile")) {
            return upload(request);
        } else if (parts.length == 2 && parts[0].equals("workflow")) {
            return file(workflowFile(parts[1]));
        } else if (parts.length == 3 && parts[0].equals("workflow") && parts[2].equals("downloadCodeArtifact")) {
            return codeArtifact(parts[1]);
        } else if (parts.length == 2 && parts[0].equals("remote_system")) {
            Path remoteSystem = dataFolder.resolve("remote_systems").resolve(parts[1] + ".json");
            if (!Files.exists(remoteSystem)) {
                return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
            }
            // the directory this stand-in started, whatever port it listens on
            return json(((ObjectNode) MAPPER.readTree(remoteSystem.toFile()))
                    .put("remoteUrl", "ldap://localhost:" + directory.getListenPort()));
        } else if (parts.length == 3 && parts[0].equals("workflowrun") && parts[2].equals("wfinputs")) {
            Map<String, String> inputs = runInputs.get(parts[1]);
            if (inputs == null) {
                return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
            }
            ArrayNode list = MAPPER.createArrayNode();
            inputs.forEach((name, value) -> list.addObject().put("name", name).put("value", value));
            return json(list);
        }
        return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
    }

    private FullHttpResponse login(TexLoginRequest login) throws IOException {
        if (!settings.getProperty("texId").equals(login.getTexId())
                || !settings.getProperty("tenantRefId").equals(login.getTenantRefId())
                || !settings.getProperty("password").equals(login.getPassword())) {
            return reply(HttpResponseStatus.UNAUTHORIZED, null, new byte[0]);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        TexLoginResponse answer = new TexLoginResponse();
        answer.setTenantRefId(settings.getProperty("tenantRefId"));
        answer.setPusherKey(settings.getProperty("pusherKey"));
        answer.setPusherCluster(settings.getProperty("pusherCluster"));
        answer.setChannel(settings.getProperty("texId"));
        FullHttpResponse response = json(MAPPER.valueToTree(answer));
        response.headers().set(HttpHeaderNames.AUTHORIZATION, token);
        return response;
    }

    private FullHttpResponse upload(FullHttpRequest request) throws IOException {
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
        try {
            if (!(decoder.getBodyHttpData("file") instanceof FileUpload file)) {
                return reply(HttpResponseStatus.BAD_REQUEST, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            }
            Path saved = uploadFolder.resolve(Paths.get(file.getFilename()).getFileName()).toAbsolutePath();
            Files.write(saved, file.get());
            uploads.add(MAPPER.createObjectNode().put("fileName", file.getFilename()).put("savedAs", saved.toString()));
            return reply(HttpResponseStatus.OK, "text/plain", ("uploaded:" + saved).getBytes(StandardCharsets.UTF_8));
        } finally {
            decoder.destroy();
        }
    }

    /** The zip of the workflow's script folder, named as its codeArtifactFileName. */
    private FullHttpResponse codeArtifact(String workflowId) throws IOException {
        Path scripts = dataFolder.resolve("scripts").resolve(workflowId);
        if (!Files.exists(workflowFile(workflowId)) || !Files.isDirectory(scripts)) {
            return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(scripts)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(scripts.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        FullHttpResponse response = reply(HttpResponseStatus.OK, "application/zip", zip.toByteArray());
        response.headers().set("Content-Disposition", "attachment; filename=\""
                + MAPPER.readTree(workflowFile(workflowId).toFile()).path("codeArtifactFileName").asText() + "\"");
        return response;
    }

    private FullHttpResponse control(HttpMethod method, String path, byte[] body) throws IOException {
        try {
            if (method.equals(HttpMethod.GET) && path.equals("/standin/recorded")) {
                ObjectNode recorded = MAPPER.createObjectNode();
                recorded.set("updates", MAPPER.valueToTree(updates));
                recorded.set("acks", MAPPER.valueToTree(acks));
                recorded.set("uploads", MAPPER.valueToTree(uploads));
                return json(recorded);
            } else if (method.equals(HttpMethod.POST) && path.equals("/standin/runs")) {
                return reply(HttpResponseStatus.OK, "text/plain", queueRun(MAPPER.readTree(body)).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals(HttpMethod.POST) && path.equals("/standin/entity-changes")) {
                JsonNode change = MAPPER.readTree(body);
                if (!Files.exists(workflowFile(change.path("workflowId").asText()))) {
                    return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
                }
                sendEntityChange(change.path("workflowId").asText(), EventType.valueOf(change.path("eventType").asText()));
                return reply(HttpResponseStatus.OK, "text/plain", "sent".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalStateException e) {
            return reply(HttpResponseStatus.CONFLICT, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
        return reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
    }

    private Path workflowFile(String workflowId) {
        return dataFolder.resolve("workflows").resolve(workflowId + ".json");
    }

    private FullHttpResponse file(Path file) throws IOException {
        return Files.exists(file) ? reply(HttpResponseStatus.OK, "application/json", Files.readAllBytes(file))
                : reply(HttpResponseStatus.NOT_FOUND, null, new byte[0]);
    }

    private static FullHttpResponse json(JsonNode node) throws IOException {
        return reply(HttpResponseStatus.OK, "application/json", MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(node));
    }

    private static FullHttpResponse reply(HttpResponseStatus status, String contentType, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        if (contentType != null) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        }
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
        return response;
    }
}
