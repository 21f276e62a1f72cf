package com.sohu.daylily.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The tests' server: a JDK HttpServer on 127.0.0.1 that records every exchange it gets and answers
 * each path with the handler given for it; plus waiting on the main looper.
 */
public class LocalServer {
    /** An exchange as the server got it. */
    public static class Hit {
        public String method;
        public String uri;
        public String body;
        public com.sun.net.httpserver.Headers headers;
    }

    /**
     * Copy-on-write because handler threads add hits while test threads iterate over them in
     * count.
     */
    public final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 picks a free port, which url reads back; a backlog of 0 leaves the queue length
        // to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler blocked in replyAfter
        // does not hold up others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the path with status and body. */
    public LocalServer reply(String path, final int status, final byte[] body) {
        return route(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, status, body);
            }
        });
    }

    /** Answers the path with 200 and body once the gate opens, or after 10 s. */
    public LocalServer replyAfter(final CountDownLatch gate, String path, final byte[] body) {
        return route(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The wait's result is ignored: after 10 s the body is sent even if the gate
                    // never opened.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still answers.
                    Thread.currentThread().interrupt();
                }
                send(exchange, 200, body);
            }
        });
    }

    public LocalServer route(String path, final HttpHandler handler) {
        // The JDK server matches contexts by path prefix, and the query is not part of the path,
        // so /held.png also serves /held.png?k=a.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Hit hit = new Hit();
                hit.method = exchange.getRequestMethod();
                hit.uri = exchange.getRequestURI().toString();
                hit.headers = exchange.getRequestHeaders();
                // The request body is read in full here, before the handler answers.
                hit.body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                hits.add(hit);
                handler.handle(exchange);
            }
        });
        return this;
    }

    public int count(String path) {
        int n = 0;
        for (Hit hit : hits) {
            // The uri includes the query, so count("/held.png") counts every k value.
            if (hit.uri.startsWith(path)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        server.stop(0);
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For the JDK server a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        // Closing the response stream ends the exchange.
        out.close();
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, enough for tests that check decoded
        // dimensions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the result is set, for 10 s at most; returns it. */
    public static <T> T await(final AtomicReference<T> result) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        return result.get();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tried first; each round then idles the main looper and sleeps 5 ms so
        // other threads can post more work.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs anything posted just before the condition held or time ran out.
        // Nothing is thrown on timeout, so callers meet the unmet state in their own assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
