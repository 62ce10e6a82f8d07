package com.zenmedex.tex;

import com.zenmedex.api.messages.WfExecLifecycleOuterClass;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.context.GlobalContext;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This class, FetchNewEventsAction, periodically announces this executor to the server.
 * It uses a Timer instance to schedule a repeating TimerTask that sends a WfExecLifecycle message
 * every minute.
 */
public class FetchNewEventsAction {
    private MessagePublisher messagePublisher;

    /**
     * Constructs a new FetchNewEventsAction with a given MessagePublisher.
     *
     * @param messagePublisher The publisher to send messages with.
     */
    public FetchNewEventsAction(MessagePublisher messagePublisher) {
        this.messagePublisher = messagePublisher;
    }

    /**
     * Starts a new Timer that schedules a TimerTask to run every minute after an initial delay of 15 seconds.
     * The TimerTask builds a WfExecLifecycle message and sends it using the MessagePublisher.
     */
    public void performAction() {
        // Each call starts a new non-daemon Timer thread, which keeps the JVM alive. Calling it
        // twice sends the lifecycle message twice per period. Fixed-rate scheduling runs missed
        // executions in quick succession after a delay.
        new Timer().scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    WfExecLifecycleOuterClass.WfExecLifecycle execLifecycle = WfExecLifecycleOuterClass.WfExecLifecycle.newBuilder()
                            .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                            .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                            .setTime(TimestampUtil.getCurrentTimeTimestamp())
                            .build();

                    // The TimerTask has no try/catch of its own. It relies on sendMessage logging
                    // every failure, since one uncaught exception would cancel the Timer and stop
                    // all later runs.
                    messagePublisher.sendMessage(MessageTypes.TEX_WF_LIFECYCLE, execLifecycle);
                }
            },
            TimeUnit.SECONDS.toMillis(15),
            TimeUnit.MINUTES.toMillis(1)
        ); // Run the action every minute
    }
}
