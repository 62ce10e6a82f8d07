package com.zenmedex.tex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on a free loopback port that answers each path prefix with a fixed reply and
 * records the request bodies it receives.
 */
public class RecordingHttpServer implements AutoCloseable {

    private final HttpServer server;
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    public RecordingHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public RecordingHttpServer reply(String path, int status, Map<String, String> headers, byte[] body) {
        server.createContext(path, exchange -> {
            received.add(exchange.getRequestBody().readAllBytes());
            headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return this;
    }

    /** Answers a login with a token, as the cloud does. */
    public RecordingHttpServer acceptLogin() {
        return reply("/executor/login", 200, Map.of("Authorization", "token-1"), "{\"tenantRefId\":\"tenant-1\"}".getBytes());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public CesiumConfig config() {
        return new CesiumConfig(url(), "tex-1", "secret", "tenant-1", null, 600, 120, 14400, false, false);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
