/*
 * Polls the cloud over HTTP on a timer and feeds each returned workflow run to a
 * TexMessageConsumer. Each run fetches a JSON array string from CesiumCloudClient and wraps every
 * element as a TEX_WF_RUN TexMessage keyed by its workflowRunId. It passes that message to the
 * consumer, whose replies go back out through the same client's sendMessage. Polling starts 15
 * seconds after performAction and repeats every messagePollPeriod seconds.
 */
package com.zenmedex.tex;

import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.messaging.TexMessage;
import com.zenmedex.tex.socket.TexMessageConsumer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePollerAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePollerAction.class);

    private final int messagePollPeriod;

    private final CesiumCloudClient cesiumCloudClient;

    private final CesiumConfig cesiumConfig;
    private final TexMessageConsumer texMessageConsumer;

    public MessagePollerAction(int messagePollPeriod, CesiumCloudClient cesiumCloudClient, CesiumConfig cesiumConfig) {
        this.messagePollPeriod = messagePollPeriod;
        this.cesiumCloudClient = cesiumCloudClient;
        this.cesiumConfig = cesiumConfig;
        // One consumer is built per poller and reused across every poll.
        this.texMessageConsumer = new TexMessageConsumer(cesiumCloudClient::sendMessage);
    }

    public void performAction() {
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Declared outside the try so the catch can log the raw payload that failed.
                String messages = null;

                try {
                    messages = cesiumCloudClient.fetchNewMessages();
                    // A null, empty or whitespace-only response ends this poll without parsing.
                    if (StringUtils.isBlank(messages)) return;

                    // The response must be a JSON array; an object or malformed text throws, is
                    // caught below, and drops the whole batch.
                    JsonArray messageArr = JsonParser.parseString(messages).getAsJsonArray();
                    Iterator<JsonElement> messagesIterator = messageArr.iterator();

                    LOGGER.info("Received {} messages from the HTTP poller", messageArr.size());

                    while (messagesIterator.hasNext()) {
                        // Each element must be an object with workflowRunId, tenantRefId and
                        // taskExecutorId. A missing field makes getAsString throw, which skips the
                        // rest of this batch while keeping the elements already processed.
                        JsonObject rootObject = messagesIterator.next().getAsJsonObject();

                        // data carries the whole element re-serialized as JSON, so the consumer
                        // sees every field, not just the three copied here.
                        TexMessage msg = TexMessage.builder()
                                .messageId(rootObject.get("workflowRunId").getAsString())
                                .tenantRefId(rootObject.get("tenantRefId").getAsString())
                                .messageType(MessageTypes.TEX_WF_RUN.getName())
                                .data(rootObject.toString())
                                .texExecutorId(rootObject.get("taskExecutorId").getAsString())
                                .build();

                        texMessageConsumer.processMessage(msg.getMessageType(), msg);
                    }
                } catch (Exception e) {
                    // Catching every Exception here keeps it from reaching the Timer thread, so
                    // later polls still run.
                    LOGGER.error("Caught CesiumException while processing message: " + messages, e);
                }
            }
        };

        timer.scheduleAtFixedRate(timerTask, TimeUnit.SECONDS.toMillis(15), TimeUnit.SECONDS.toMillis(messagePollPeriod));
    }

}
