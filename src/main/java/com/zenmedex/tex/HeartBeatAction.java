/*
 * Sends a periodic "running" heartbeat for this executor. performAction starts a timer whose task
 * builds a Heartbeat protobuf from the executor id and tenant ref id held in GlobalContext, plus
 * the current timestamp. It hands the heartbeat to the injected MessagePublisher as TEX_HEARTBEAT.
 * The first beat fires 15 seconds after the call, then one fires every heartBeatPeriod seconds.
 */
package com.zenmedex.tex;

import com.zenmedex.api.messages.ExecutorStatusOuterClass;
import com.zenmedex.api.messages.HeartbeatOuterClass;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.util.TimestampUtil;
import com.zenmedex.tex.api.MessagePublisher;
import com.zenmedex.tex.context.GlobalContext;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatAction {
    private static Logger logger = LoggerFactory.getLogger(HeartBeatAction.class);
    private MessagePublisher messagePublisher;

    /**
     * Period in seconds; it must be positive, since scheduleAtFixedRate throws
     * IllegalArgumentException for a period of zero or less.
     */
    private final int heartBeatPeriod;

    public HeartBeatAction(MessagePublisher messagePublisher, int heartBeatPeriod) {
        this.messagePublisher = messagePublisher;
        this.heartBeatPeriod = heartBeatPeriod;
    }

    public void performAction() {
        // Every call creates its own Timer thread, so calling performAction twice runs two
        // independent heartbeat schedules.
        Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // GlobalContext is read on every run, so each beat carries the values current at
                // that moment rather than those at scheduling time.
                HeartbeatOuterClass.Heartbeat heartbeat = HeartbeatOuterClass.Heartbeat.newBuilder()
                        .setTaskExecutorId(GlobalContext.globalContext().getTexId())
                        .setStatus(ExecutorStatusOuterClass.ExecutorStatus.EXECUTORSTATUS_RUNNING)
                        .setTenantRefId(GlobalContext.globalContext().getTenantRefId())
                        .setTime(TimestampUtil.getCurrentTimeTimestamp()).build();
                messagePublisher.sendMessage(MessageTypes.TEX_HEARTBEAT, heartbeat);
                logger.info("HeartBeatAction Time={}", TimestampUtil.getCurrentTimeTimestamp());
            }
        };
        // With heartBeatPeriod 30, the first run is after 15000 ms and later runs follow every
        // 30000 ms. At a fixed rate, late runs are caught up rather than skipped.
        timer.scheduleAtFixedRate(timerTask, TimeUnit.SECONDS.toMillis(15), TimeUnit.SECONDS.toMillis(heartBeatPeriod));
    }
}
