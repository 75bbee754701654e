/*
 * A local HTTP server for download tests that routes every path through one handler. It counts
 * each request and serves fixed audio bytes, an HTML page, or a slow large body. The slow body
 * stalls on a one-shot latch until release() or close() opens it. A test builds the server, takes
 * addresses from url(), and closes it, which releases any stalled response before stopping.
 */
package app.solvotor.terindah;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 with a free port: /audio.mp3 answers audio bytes, /page.html an HTML
 * page, /slow.mp3 a large body that halts after its first part until release(), and anything else
 * 404.
 */
final class TestServer implements AutoCloseable {

    /**
     * Its length is sent as the declared Content-Length, so the client can check it got every
     * byte.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes all the same".getBytes();
    /**
     * 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes), large enough that a download is still running
     * while the handler is stalled.
     */
    static final int SLOW_SIZE = 8 * 1024 * 1024;

    /**
     * Counted before routing, so 404s and cancelled requests count too.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/audio.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                } else if (path.equals("/page.html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // Length 0 makes the response chunked, with no declared size.
                    exchange.sendResponseHeaders(200, 0);
                    out.write("<html>an error page</html>".getBytes());
                } else if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full size is declared, but only 1024 bytes go out before the wait.
                    // Flushing pushes them to the client, so it sees the download begin. After 20
                    // seconds without release, the rest is written anyway.
                    exchange.sendResponseHeaders(200, SLOW_SIZE);
                    out.write(new byte[1024]);
                    out.flush();
                    released.await(20, TimeUnit.SECONDS);
                    out.write(new byte[SLOW_SIZE - 1024]);
                } else {
                    // -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away, as a cancelled download does.
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Reads the port actually bound, since the one asked for was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets a handler stalled on /slow.mp3 finish rather than hold its thread.
        // stop(0) then closes at once, without waiting for open exchanges.
        release();
        server.stop(0);
    }
}
