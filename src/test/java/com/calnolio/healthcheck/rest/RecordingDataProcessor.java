/*
 * Tests use url() as the remote destination and read requests() afterwards. close stops the
 * server, as try-with-resources does.
 */
package com.calnolio.healthcheck.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jpountz.lz4.LZ4FrameInputStream;

/**
 * A data processor for tests on 127.0.0.1: answers 200 to every request and keeps each one, its
 * LZ4 body decompressed to JSON.
 */
public final class RecordingDataProcessor implements AutoCloseable {

    /**
     * One request as it arrived.
     */
    public record Request(String method, String path, String authorization, JsonNode body) {
    }

    private final HttpServer server;
    /**
     * A copy-on-write list, because the server's handler thread adds to it while the test thread
     * reads it.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public RecordingDataProcessor() throws IOException {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, so each upload path is recorded.
        server.createContext("/", exchange -> {
            try (InputStream body = new LZ4FrameInputStream(exchange.getRequestBody())) {
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), new ObjectMapper().readTree(body)));
            }
            // Length -1 sends the 200 without a response body. The request is recorded before the
            // response goes out, so it is already listed when the sender sees success.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return requests;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
