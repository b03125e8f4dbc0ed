/*
 * Stand-in for the collector server behind collector.example; not the real service.
 * Run: java stubs/collector/Collector.java [port]   (default 8099, on 127.0.0.1)
 * The library reaches it as the HTTP proxy, so requests come with absolute URIs. It accepts POST
 * /api/start and /api/error, prints each body with its path and answers 200; a body that is not a
 * JSON object gets 400, another method 405, any other path 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Collector::handle);
        server.start();
        System.out.println("collector listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final int status;
        if (!path.equals("/api/start") && !path.equals("/api/error")) {
            status = 404;
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else {
            status = new Json(body).isObject() ? 200 : 400;
        }
        synchronized (Collector.class) {
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
            if (status != 404) {
                System.out.println(body);
            }
            System.out.flush();
        }
        final byte[] answer = (status == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"rejected\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Checks that a text is one JSON object, by the JSON grammar. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        boolean isObject() {
            try {
                space();
                if (peek() != '{') {
                    return false;
                }
                value();
                space();
                return at == text.length();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        private void value() {
            space();
            final char c = peek();
            if (c == '{') {
                members('}', true);
            } else if (c == '[') {
                members(']', false);
            } else if (c == '"') {
                string();
            } else if (text.startsWith("true", at) || text.startsWith("null", at)) {
                at += 4;
            } else if (text.startsWith("false", at)) {
                at += 5;
            } else {
                number();
            }
        }

        private void members(char close, boolean named) {
            at++;
            space();
            if (peek() == close) {
                at++;
                return;
            }
            while (true) {
                if (named) {
                    space();
                    string();
                    space();
                    expect(':');
                }
                value();
                space();
                if (peek() == close) {
                    at++;
                    return;
                }
                expect(',');
            }
        }

        private void string() {
            expect('"');
            while (peek() != '"') {
                final char c = text.charAt(at++);
                if (c < 0x20) {
                    throw new IllegalArgumentException("control character");
                }
                if (c == '\\') {
                    final char escaped = peek();
                    at++;
                    if (escaped == 'u') {
                        Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                        throw new IllegalArgumentException("escape");
                    }
                }
            }
            at++;
        }

        private void number() {
            final int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            if (!text.substring(start, at).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw new IllegalArgumentException("number");
            }
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c);
            }
            at++;
        }

        private char peek() {
            if (at >= text.length()) {
                throw new IllegalArgumentException("end of text");
            }
            return text.charAt(at);
        }

        private void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
        }
    }
}
