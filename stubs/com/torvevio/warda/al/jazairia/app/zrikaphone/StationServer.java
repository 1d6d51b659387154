package com.torvevio.warda.al.jazairia.app.zrikaphone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the station's server, which is not available here. A small HTTP server on this
 * machine's loopback address that serves:
 * - /files/NAME: the files of a folder (stubs/station/files: the remote track and the M3U list);
 * - /stream: a live stream that loops a file's bytes for at most streamSeconds;
 * - /7.html: the Shoutcast-style status line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 * computed from its own state (open streams, the peak so far, the configured maximum, distinct
 * client addresses, and the bitrate and title of what it streams).
 * Start it with: java ... StationServer [port] [folder]  (defaults 8931, stubs/station/files).
 */
public class StationServer {
    static final int DEFAULT_PORT = 8931;

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private volatile int peak;
    volatile int maxListeners = 32;
    volatile int bitrate = 128;
    volatile String songTitle = "Station Hour One";
    volatile String streamFile = "concert_recording.wav";
    volatile int streamSeconds = 30;

    public StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public void start() {
        server.start();
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String typeOf(String name) {
        return name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("..") || !file.isFile())
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, typeOf(name), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        int now = listeners.incrementAndGet();
        synchronized (this) {
            peak = Math.max(peak, now);
        }
        try {
            byte[] data = Files.readAllBytes(new File(folder, streamFile).toPath());
            exchange.getResponseHeaders().set("Content-Type", typeOf(streamFile));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            long end = System.currentTimeMillis() + streamSeconds * 1000L;
            try (OutputStream out = exchange.getResponseBody()) {
                while (System.currentTimeMillis() < end) {
                    out.write(data);
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The stream-status field is always 1 here, whereas a Shoutcast server reports 0 when no
        // source is connected.
        String line = listeners.get() + ",1," + peak + "," + maxListeners + "," + clients.size() + "," + bitrate + "," + songTitle;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        File folder = new File(args.length > 1 ? args[1] : "stubs/station/files");
        new StationServer(port, folder).start();
        System.out.println("Station stand-in serving " + folder + " on http://localhost:" + port + "/");
    }
}
