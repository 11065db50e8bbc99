/*
 * Starts a JDK HttpServer on a free localhost port whose root context gives every request the same
 * status, optional header and ISO-8859-1 body, and returns that port.
 */
package com.fendedex.dci;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A responder for answers that the stand-in server never gives: it answers every request alike. */
class StandIn {

    static int responder(int code, String header, String value, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            if (header != null)
                exchange.getResponseHeaders().set(header, value);
            // Length -1 sends no body for an empty string; any other length must equal the bytes
            // written.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }
}
