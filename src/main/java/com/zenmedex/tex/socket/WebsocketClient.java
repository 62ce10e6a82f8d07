/*
 * Keeps a STOMP-over-WebSocket session to the configured proxy URL, passes each incoming
 * TexMessage frame to a TexMessageConsumer, and publishes outgoing protobuf messages as JSON
 * envelopes. The constructor builds the consumer and retry controller, then starts an asynchronous
 * connect. The future's success callback stores the session, while afterConnected subscribes and
 * announces the executor's lifecycle. Connection-lost and deployment transport errors start a new
 * connect attempt. The shared session field is null until the first connect succeeds. Sends and
 * acknowledgements lock on it, and any send that cannot use it goes to the cloud client instead.
 */
package com.zenmedex.tex.socket;

import com.zenmedex.api.messages.WfExecLifecycleOuterClass;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.api.RetryController;
import com.zenmedex.tex.context.GlobalContext;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.WebSocketContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * Acts as both the session handler for connect and the frame handler for its own subscription, and
 * publishes through sendMessage.
 */
public class WebsocketClient extends StompSessionHandlerAdapter implements MessagePublisher {
    private Logger logger = LoggerFactory.getLogger(WebsocketClient.class);

    /**
     * Stays null until the connect future succeeds and is replaced after each reconnect; it also
     * serves as the lock for sends and acknowledgements.
     */
    private StompSession session;

    private TexMessageConsumer texMessageConsumer;
    private RetryController retryController;

    public WebsocketClient() {
        // The consumer gets sendMessage as a method reference, so its replies follow the same
        // socket-or-cloud fallback path.
        texMessageConsumer = new TexMessageConsumer(this::sendMessage);
        retryController = new RetryController(2000l, 300000l, 2.0);
        // The connect is asynchronous, so the constructor can return while the session is still
        // null; sends made then go to the cloud client.
        startConnection();
    }

    private void startConnection() {

        logger.info("Attempting Connection");
        // Every attempt, including the first, calls waitForRetry before connecting and logs the
        // returned wait time.
        long waitTime = retryController.waitForRetry();
        logger.info("Done waiting waitTime={}", waitTime);
        List<Transport> transports = new ArrayList<>();
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // 524288 bytes is 512 KiB, the same as the STOMP inbound limit set below, so the container
        // and STOMP layers accept the same maximum frame.
        container.setDefaultMaxTextMessageBufferSize(524288);
        WebSocketClient wsClient = new StandardWebSocketClient(container);
        transports.add(new WebSocketTransport(wsClient));

        WebSocketStompClient stompClient = new WebSocketStompClient(wsClient);
        // Jackson serializes the outgoing TexMessage envelope and deserializes incoming frames
        // into the type that getPayloadType returns.
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        stompClient.setInboundMessageSizeLimit(524288);

        StompHeaders stompHeaders = new StompHeaders();
        stompHeaders.set("texExecutorId", GlobalContext.globalContext().getCesiumConfig().getTexID());
        String proxyUrlWithAuthParam = GlobalContext.globalContext().getCesiumConfig().getProxyURL();
        if(GlobalContext.globalContext().getCesiumConfig().isWebsocketAuthzEnabled()) {
            // With websocket authorization enabled, the token goes in the URL query string rather
            // than in HTTP headers, which are passed as null.
            proxyUrlWithAuthParam = proxyUrlWithAuthParam+"?Authorization="+ GlobalContext.globalContext().getAuthToken();
        }
        // Passing this as the handler routes afterConnected, handleException and
        // handleTransportError callbacks for this session here.
        ListenableFuture<StompSession> stompSessionListenableFuture = stompClient.connect(proxyUrlWithAuthParam,(WebSocketHttpHeaders)null, stompHeaders,this);
        stompSessionListenableFuture.addCallback(new ListenableFutureCallback<StompSession>() {
            @Override
            public void onFailure(Throwable throwable) {
                logger.error("Websocket Connection failure ", throwable);
            }

            @Override
            public void onSuccess(StompSession stompSession) {
                // Until this assignment runs, sendMessage sees a null session and uses the cloud
                // client.
                session = stompSession;
                logger.info("Websocket successful {}", stompSession.getSessionId());
            }
        });

    }


    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
        logger.info("New session established : " + session.getSessionId());
        // Using this as the frame handler makes getPayloadType and handleFrame process every
        // message on this destination.
        session.subscribe("/user/queue/message", this);
        logger.info("Subscribed to tex/queue/specific-tex");
        // Marks the connection as up; handleTransportError marks it down with false before
        // reconnecting.
        retryController.resetConnectionStatus(true);

        WfExecLifecycleOuterClass.WfExecLifecycle execLifecycle = WfExecLifecycleOuterClass.WfExecLifecycle.newBuilder()
                .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                .setTime(TimestampUtil.getCurrentTimeTimestamp()).build();
        // sendMessage reads the session field, not this parameter, so the announcement goes
        // through the cloud client if the field is not yet set.
        sendMessage(MessageTypes.TEX_WF_LIFECYCLE,execLifecycle);

    }

    @Override
    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
        logger.error("Got an exception" ,exception);
    }

    @Override
    public void handleTransportError(StompSession stompSession, Throwable throwable) {
        logger.error("Got a transport error {}",throwable.getMessage());
        // Only these two error types trigger a reconnect; any other transport error is just logged
        // and the session is left as it is.
        if(throwable instanceof ConnectionLostException || throwable instanceof DeploymentException) {
            retryController.resetConnectionStatus(false);
            startConnection();
        }
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        // Every frame is converted to TexMessage, whatever its headers say.
        return TexMessage.class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        TexMessage msg = (TexMessage) payload;
        // Dispatch is keyed by the envelope's messageType string.
        texMessageConsumer.processMessage(msg.getMessageType(),msg);
        if(GlobalContext.globalContext().getCesiumConfig().isAcknowledgeSocketMessage()) {
            // Acknowledge once the message has been handed to the consumer
            synchronized (session) {
                // The true flag sends ACK rather than NACK; sharing the session lock with
                // sendMessage keeps an acknowledgement from interleaving with a send.
                session.acknowledge(msg.getMessageId(), true);
            }
        }
    }

    @Override
    public void sendMessage(MessageTypes messageType, Message message) {

        boolean messageSentSuccessfully = false;
        if(session != null && session.isConnected()) {
            synchronized (session) {
                // The envelope carries the type name, executor id and tenant; the protobuf itself
                // travels as a JSON string in data.
                TexMessage msg = TexMessage.builder().messageType(messageType.getName())
                        .texExecutorId(GlobalContext.globalContext().getTexId())
                        .tenantRefId(GlobalContext.globalContext().getTenantRefId()).build();

                try {
                    // JsonFormat prints compact JSON and throws InvalidProtocolBufferException if
                    // the message cannot be printed, which is caught below.
                    String payload = JsonFormat.printer().omittingInsignificantWhitespace().print(message);
                    msg.setData(payload);
                    StompHeaders stompHeaders = new StompHeaders();
                    // The auth token is attached to every published message, separately from the
                    // one used when connecting.
                    stompHeaders.set("Authorization", GlobalContext.globalContext().getAuthToken());
                    stompHeaders.setDestination("/app/publish");
                    session.send(stompHeaders, msg);
                    messageSentSuccessfully = true;
                } catch (InvalidProtocolBufferException | RuntimeException e) {
                    // A connection lost during the send throws here, though the session said it was connected
                    logger.error("Message sending exception", e);
                }
            }
        }
        // Fall back to the cloud client when the socket is unavailable or sending failed
        if(!messageSentSuccessfully) {
            GlobalContext.globalContext().getCesiumCloudClient().sendMessage(messageType,message);
        }
    }

}
