package com.lanraren.lanraren;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Serves the tests' web pages and PNG images on the loopback address (a link needs a dotted host); other paths answer 404. */
public final class PageServer {

    private static HttpServer server;
    /**
     * Keyed by the URL path without its query; the server's handler reads both maps while tests
     * write them.
     */
    private static final Map<String, String> types = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    private static synchronized String base() throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; base is synchronized, so only one server
            // is created.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL of a path on this server; one not served answers 404. */
    public static String url(String path) {
        try {
            return base() + path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Registering a path again replaces its type and body.
     */
    public static String serve(String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
        return url(path);
    }

    public static String page(String path, String html) {
        return serve(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static String image(String path, int width, int height) {
        // A PNG of exactly width by height, its pixels left unset, for tests of the image size
        // rules.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return serve(path, "image/png", png.toByteArray());
    }
}
