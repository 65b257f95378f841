/*
 * Runs an HTTP server on the loopback address for the tests' remote lists, pages and audio files.
 * serve registers a handler that sends a fixed content type and body, optionally slowed piece by
 * piece, and returns the server so url can follow it in one expression. The requested latch is
 * shared by every path and counts only the first request, which lets a test wait until a fetch has
 * begun. close stops the server and interrupts any handler still sleeping.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 at a free port, for the tests' remote lists, pages and files. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    /** Counted down when a request arrives. */
    final CountDownLatch requested = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        // Port 0 takes a free port, read back in url; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so a handler slowed by pauses does not hold up other requests.
        server.setExecutor(handlers);
        server.start();
    }

    /**
     * Answers path with body. A pause makes the first reply slow: each 1 KB piece of its body comes
     * that long after the headers or the piece before. (The JDK's HttpURLConnection sends a GET
     * again when its socket closes before the headers, and that second reply comes at once.)
     */
    LoopbackServer serve(String path, final String contentType, final byte[] body, final long pauseMs) {
        server.createContext(path, exchange -> {
            // Only the first request on any path gets the pauses, because the latch is counted
            // down right after this check.
            boolean first = requested.getCount() > 0;
            requested.countDown();
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The Content-Length is fixed to the full body length before any piece is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 1024) {
                    if (pauseMs > 0 && first) {
                        // The flush makes the client receive everything written so far before the
                        // sleep.
                        out.flush();
                        Thread.sleep(pauseMs);
                    }
                    out.write(body, offset, Math.min(1024, body.length - offset));
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    LoopbackServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        // Interrupts handlers that are still sleeping; the catch below ends them without error.
        handlers.shutdownNow();
    }
}
