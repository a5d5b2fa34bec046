/*
 * Stand-in for the ad server's click-report endpoints, not the ad service itself. It takes the
 * POSTs that AdWallActivity.PostData sends to /api/getoffer/resolve and /api/getoffer/reject,
 * prints one line per report (its endpoint and its form fields as received) and answers 200.
 *
 * Start: java stubs/AdServerStub.java [port]   (port 8099 when none is given)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class AdServerStub {

    /** Listens on 127.0.0.1:port (0 takes a free one) and hands each report's line to out. */
    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String endpoint : new String[] {"/api/getoffer/resolve", "/api/getoffer/reject"}) {
            server.createContext(endpoint, exchange -> {
                StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ').append(endpoint);
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : form.split("&")) {
                    line.append(' ').append(URLDecoder.decode(field, StandardCharsets.UTF_8));
                }
                out.accept(line.toString());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, System.out::println);
        System.out.println("ad server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
