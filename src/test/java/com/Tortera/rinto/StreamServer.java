package com.Tortera.rinto;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;

/** The stream server that the placeholder tracks name, localhost:8089, as the tests serve it. */
final class StreamServer {

    private StreamServer() {
    }

    static HttpServer start(HttpHandler handler) throws Exception {
        // Another test run on the machine may hold the port for a while.
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
                server.createContext("/", handler);
                server.start();
                return server;
            } catch (BindException e) {
                // With 3000 retries 200 ms apart it waits about 600 seconds, then rethrows the
                // last BindException.
                if (attempt == 3000) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
