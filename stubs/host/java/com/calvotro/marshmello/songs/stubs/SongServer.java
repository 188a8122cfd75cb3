package com.calvotro.marshmello.songs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the songs' internet hosts: a small HTTP server on this machine that serves the
 * files of a folder (stubs/server by default): the remote tracks, the remote playlist file and the
 * live stream's status line. The app's remote URLs (resources) point at it.
 */
public class SongServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private volatile CountDownLatch held = new CountDownLatch(0);

    public SongServer(File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            serve(root, exchange);
        });
        server.start();
    }

    /** Keeps requests waiting, as a slow host would, until release(). */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** Serves stubs/server of the checkout, found from the working directory. */
    public static SongServer start(int port) throws IOException {
        return new SongServer(new File("stubs/server"), port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".html")) return "text/html";
        return "text/plain";
    }

    public static void main(String[] args) throws IOException {
        SongServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Serving stubs/server at " + server.url(""));
    }
}
