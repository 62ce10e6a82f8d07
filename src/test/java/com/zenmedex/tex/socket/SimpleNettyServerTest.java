/*
 * Starts SimpleNettyServer on a free port in a daemon thread, after giving GlobalContext a texId,
 * then retries a GET on an arbitrary path until the server answers 200 with a body naming that
 * texId and running, or 10 s pass.
 */
package com.zenmedex.tex.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.tex.context.GlobalContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.Test;

class SimpleNettyServerTest {

    @Test
    void answersEveryRequestWithItsRunningLine() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is released again before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GlobalContext.globalContext().setTexId("tex-health");
        Thread server = new Thread(() -> {
            try {
                new SimpleNettyServer(port).run();
            } catch (InterruptedException ignored) {
                // the test ends with the JVM
            }
        });
        server.setDaemon(true);
        server.start();

        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/any/path").openConnection();
                assertEquals(200, connection.getResponseCode());
                String body = new String(connection.getInputStream().readAllBytes());
                assertTrue(body.contains("tex-health") && body.contains("running"), body);
                return;
            } catch (IOException notYetListening) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
    }
}
