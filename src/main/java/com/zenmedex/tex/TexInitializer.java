/*
 * Boots the executor from a config file. It logs in to the cloud and connects both Pusher push
 * events and an HTTP poller to TexMessageConsumer instances. It records shared settings in
 * GlobalContext and schedules background timers before starting a local Netty server. All steps
 * run in sequence on the calling thread, so a failure in any step skips the ones after it.
 */
package com.zenmedex.tex;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messaging.MessageTypes;
import com.zenmedex.api.taskexecutor.TexLoginResponse;
import com.zenmedex.tex.context.GlobalContext;
import com.zenmedex.tex.socket.SimpleNettyServer;
import com.zenmedex.tex.socket.TexMessageConsumer;
import com.zenmedex.tex.socket.WebsocketClient;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TexInitializer {
    static final Logger LOGGER = LoggerFactory.getLogger(TexInitializer.class);

    /**
     * Steps in order: read the config, log in, connect to Pusher, bind the consumer, fill the
     * global context, connect the websocket, start the heartbeat and lifecycle timers on it, start
     * the HTTP poller, then run the Netty server on port 8090.
     */
    public void initialize(String configFileLocation) {
        LOGGER.info("Initiatizing Tex Executor, configFile: " + configFileLocation);

        File configFile = new File(configFileLocation);
        // A missing path or a directory only logs an error, and initialize returns normally.
        if (configFile.exists() && !configFile.isDirectory()) {
            try {
                CesiumConfig cesiumConfig = new CesiumConfigReader().parse(configFile);
                // Stored before login so code running during later steps can read the config from
                // GlobalContext.
                GlobalContext.globalContext().setCesiumConfig(cesiumConfig);
                CesiumCloudClient client = new CesiumCloudClient(cesiumConfig);
                // The login response supplies the Pusher key, cluster, channel and tenant ref id
                // used below.
                TexLoginResponse loginResponse = client.login();

                PusherOptions options = new PusherOptions();
                options.setCluster(loginResponse.getPusherCluster());

                Pusher pusher = new Pusher(loginResponse.getPusherKey(), options);
                // The listener only logs state changes and errors, so a Pusher connection problem
                // does not stop the rest of initialization.
                pusher.connect(new ConnectionEventListener() {
                    @Override
                    public void onConnectionStateChange(final ConnectionStateChange change) {
                        LOGGER.info("Pusher State changed from " + change.getPreviousState() + " to " + change.getCurrentState());
                    }

                    @Override
                    public void onError(final String message, final String code, final Exception e) {
                        LOGGER.info("Pusher There was a problem connecting! " + "\ncode: " + code + "\nmessage: " + message + "\nException: " + e);
                    }
                }, ConnectionState.ALL);

                Channel channel = pusher.subscribe(loginResponse.getChannel());
                // A single consumer is bound to both event names below, and its replies go out
                // through client.sendMessage.
                TexMessageConsumer texMessageConsumer = new TexMessageConsumer(client::sendMessage);
                channel.bind(MessageTypes.ENTITY_CHANGE.getName(), texMessageConsumer);
                channel.bind(MessageTypes.TEX_WF_RUN.getName(), texMessageConsumer);

                // These values must be in place before the heartbeat timer fires, since each beat
                // reads the executor id and tenant ref id from GlobalContext; the first beat comes
                // 15 seconds after scheduling.
                GlobalContext.globalContext().setPusher(pusher);
                GlobalContext.globalContext().setCesiumCloudClient(client);
                GlobalContext.globalContext().setTenantRefId(loginResponse.getTenantRefId());
                GlobalContext.globalContext().setTexId(cesiumConfig.getTexID());
                GlobalContext.globalContext().setTaskExpiryTimeInSeconds(cesiumConfig.getTaskExpiryTimeInSeconds());

                WebsocketClient websocketClient = new WebsocketClient();
                // The one WebsocketClient is shared as the publisher for heartbeats and by
                // FetchNewEventsAction.
                new HeartBeatAction(websocketClient, cesiumConfig.getHeartBeatPeriod()).performAction();
                new FetchNewEventsAction(websocketClient).performAction();

                // Polls the cloud for new messages over HTTP
                MessagePollerAction messagePollerAction = new MessagePollerAction(cesiumConfig.getMessagePollerPeriod(),
                        client, cesiumConfig);
                // The poller builds its own TexMessageConsumer, separate from the one bound to
                // Pusher above.
                messagePollerAction.performAction();

                // Started last, on the fixed port 8090, after every timer has been scheduled.
                new SimpleNettyServer(8090).run();
            } catch (CesiumException e) {
                // Only the message is logged, without a stack trace; any timers already scheduled
                // keep running.
                LOGGER.error(e.getMessage());
            } catch (Exception e) {
                // Any other exception is rethrown unchecked and propagates out of main.
                throw new RuntimeException(e);
            }
        } else {
            LOGGER.error("File either doesnt exist or is a Directory");
        }
    }

}
