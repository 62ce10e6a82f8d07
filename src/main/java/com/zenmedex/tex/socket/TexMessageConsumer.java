/*
 * Receives workflow-run and entity-change messages, either as Pusher events or through
 * processMessage, parses their JSON into protobuf messages by type name, and hands each one to a
 * handler on a ten-thread pool. Both entry points go through translateToMessage and then
 * processProtoMessage. That step first drops workflow-run requests whose run id was seen in the
 * last hour, using a static map shared by every instance. Unknown types and unparseable data are
 * logged and dropped, and handler work runs asynchronously, so the caller returns before it
 * finishes.
 */
package com.zenmedex.tex.socket;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.EntityChangeEventOuterClass;
import com.zenmedex.api.messages.WfExecRequestOuterClass;
import com.zenmedex.api.messaging.MessageHandler;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.messagehandler.EntityUpdatedHandler;
import com.zenmedex.tex.messagehandler.WFRunMessageHandler;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TexMessageConsumer implements SubscriptionEventListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(TexMessageConsumer.class);
  /**
   * Keyed by workflow run id; being static, duplicates are detected across all consumers in the
   * process, and entries older than an hour are pruned on each workflow-run request.
   */
  private final static Map<String, MessageWithTimestamp> RECENT_MESSAGES = new ConcurrentHashMap<>();

  private final MessagePublisher messagePublisher;
  private final Executor taskExecutor;

  public TexMessageConsumer(MessagePublisher messagePublisher) {
    this.messagePublisher = messagePublisher;
    // Handlers run on at most ten threads at once; further tasks wait in the pool's queue.
    this.taskExecutor = Executors.newFixedThreadPool(10);
  }

  @Override
  public void onEvent(PusherEvent pusherEvent) {
    String serial = StringEscapeUtils.unescapeJava(pusherEvent.getData());
    // The unescaped data loses its first and last character, so it must be at least two characters
    // long; for example the unescaped text "{"id":1}" becomes {"id":1}.
    serial = serial.substring(1, serial.length() - 1);
    Message protoMsg = translateToMessage(pusherEvent.getEventName(), serial);
    processProtoMessage(pusherEvent.getEventName(), protoMsg);
  }

  @Override
  public void onError(String message, Exception e) {
    SubscriptionEventListener.super.onError(message, e);
  }

  private class MessageWithTimestamp {

    final Message message;
    final ZonedDateTime timeMessageSeen;

    public MessageWithTimestamp(Message message) {
      this.message = message;
      this.timeMessageSeen = ZonedDateTime.now();
    }

  }

  /**
   * Only WfExecRequest messages can be duplicates; any other message, including null, returns
   * false and is never recorded.
   */
  private boolean isDuplicateMessage(Message message) {
    boolean duplicate = false;
    if (message instanceof WfExecRequestOuterClass.WfExecRequest) {
      WfExecRequestOuterClass.WfExecRequest wfExecution = (WfExecRequestOuterClass.WfExecRequest) message;
      LOGGER.info("Handling Request from Cloud workflowId={} RunId={}", wfExecution.getWorkflowId(),
          wfExecution.getWorkflowRunId());
      // The lock makes the check, insert and prune one step, so two threads receiving the same run
      // id at once cannot both see it as new.
      synchronized (RECENT_MESSAGES) {
        duplicate = RECENT_MESSAGES.containsKey(wfExecution.getWorkflowRunId());
        //Remove messages older than 1 hour to cleanup the ConcurrentHashMap
        ZonedDateTime oneHourAgo = ZonedDateTime.now().plusHours(-1);
        // The entry is replaced even for a duplicate, so the one-hour window restarts from the
        // latest delivery.
        RECENT_MESSAGES.put(wfExecution.getWorkflowRunId(), new MessageWithTimestamp(message));
        RECENT_MESSAGES.entrySet()
            .removeIf(entry -> entry.getValue().timeMessageSeen.isBefore(oneHourAgo));
      }
    }
    return duplicate;
  }


  public void processMessage(String messageType, TexMessage message) {
    Message protoMsg = translateToMessage(messageType, message.getData());
    processProtoMessage(messageType, protoMsg);
  }


  private void processProtoMessage(String messageType, Message message) {
    boolean isDuplicate = isDuplicateMessage(message);
    if(isDuplicate){
      LOGGER.info("Got duplicate message full message: {}", message.toString());
      return;
    }
    // A new handler is created per message, so handlers keep no state between messages.
    MessageHandler messageHandler = getMessageHandler(messageType);
    // A null message here means translation failed or the type was unknown, and it is dropped.
    if (message != null && messageHandler != null) {
      taskExecutor.execute(() -> {
        try {
          messageHandler.handleMessage(message);
        } catch (CesiumException cesiumException) {
          LOGGER.error("Error processing message " + messageType, cesiumException);
        }
      });
    }
  }

  private MessageHandler getMessageHandler(String messageType) {
    MessageHandler messageHandler = null;
    // Type names match case-insensitively, the same way as in translateToMessage, so a type parsed
    // there also finds a handler here.
    if (messageType.equalsIgnoreCase(MessageTypes.TEX_WF_RUN.getName())) {
      messageHandler = new WFRunMessageHandler(messagePublisher);
    } else if(messageType.equalsIgnoreCase(MessageTypes.ENTITY_CHANGE.getName())) {
      messageHandler = new EntityUpdatedHandler();
    }
    return messageHandler;
  }

  Message translateToMessage(String messageType, String messageData) {
    Message.Builder builder = null;
    try {
      if (messageType.equalsIgnoreCase(MessageTypes.TEX_WF_RUN.getName())) {
        builder = WfExecRequestOuterClass.WfExecRequest.newBuilder();
      } else if(messageType.equalsIgnoreCase(MessageTypes.ENTITY_CHANGE.getName())){
        builder = EntityChangeEventOuterClass.EntityChangeEvent.newBuilder();
      }
      if (builder == null) {
        LOGGER.error("unknown message type encountered:" + messageType);
        return null;
      }
      // merge fills the builder from protobuf JSON; malformed input or unknown fields throw
      // InvalidProtocolBufferException, which is logged and turned into null below.
      JsonFormat.parser().merge(messageData, builder);
      return builder.build();
    } catch (InvalidProtocolBufferException e) {
      LOGGER.error("Caught an exception while processing a message", e);
    }
    return null;
  }

}
