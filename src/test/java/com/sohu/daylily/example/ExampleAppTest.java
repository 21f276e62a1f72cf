/*
 * Serves fixed bytes at two paths from a JDK HttpServer on a free local port, and initiates
 * RequestManagerEx against the Robolectric application. It then makes a data request whose parser
 * pulls "title" out of the JSON, and an image request that yields a bitmap. Callbacks are
 * delivered on the main looper, so waitFor idles the shadow looper and polls an AtomicReference
 * until a callback fills it or 10 s pass. The server is stopped in finally, even when an assertion
 * fails.
 */
package com.sohu.daylily.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sohu.daylily.http.DaylilyRequest;
import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.daylily.http.RequestManagerEx;
import com.sohu.daylily.interfaces.IDataResponseListener;
import com.sohu.daylily.interfaces.IImageResponseListener;
import com.sohu.daylily.interfaces.IResultParserEx;
import com.sohu.http.center.ErrorType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays an app that uses the library. It serves a small JSON text and a small PNG
 * from 127.0.0.1, makes one data request and one image request, and prints what comes back.
 * Run it alone with: mvn -B test -Dtest=ExampleAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    @Test
    public void dataAndImageRequests() throws Exception {
        final byte[] json = "{\"title\":\"daylily\",\"count\":3}".getBytes("UTF-8");
        // A 40x20 PNG requested within 20x20; the size of the bitmap that comes back is printed,
        // not asserted.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/data.json", json);
        serve(server, "/image.png", png.toByteArray());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Once, when the app starts.
            RequestManagerEx.initiate(RuntimeEnvironment.getApplication());
            RequestManagerEx requestManager = new RequestManagerEx();

            final AtomicReference<Object> data = new AtomicReference<Object>();
            requestManager.startDataRequestAsync(
                    new DaylilyRequest(base + "/data.json", DaylilyRequest.Method.GET),
                    new IDataResponseListener() {
                        @Override
                        public void onSuccess(Object responseData, boolean isFromCache) {
                            data.set(responseData);
                        }

                        @Override
                        public void onFailure(ErrorType error) {
                            // A failure fills the same reference, so waitFor stops early and the
                            // assertion shows the ErrorType instead of waiting out the 10 s.
                            data.set(error);
                        }

                        // A cancel leaves the reference null, so waitFor runs until its deadline.
                        @Override
                        public void onCancelled() {
                        }
                    }, new IResultParserEx() {
                        @Override
                        public Object parse(NetworkResponseEx response, String text)
                                throws Exception {
                            // The listener receives the parser's return value, here "daylily", not
                            // the raw text.
                            return new JSONObject(text).getString("title");
                        }
                    });
            waitFor(data);
            System.out.println("example: data request gave " + data.get());
            assertEquals("daylily", data.get());

            final AtomicReference<Bitmap> bitmap = new AtomicReference<Bitmap>();
            requestManager.startImageRequestAsync(base + "/image.png", 20, 20,
                    new IImageResponseListener() {
                        @Override
                        public void onSuccess(Bitmap result, boolean isFromCache) {
                            bitmap.set(result);
                        }

                        // A failure is ignored, so the bitmap stays null, waitFor times out and
                        // assertNotNull fails.
                        @Override
                        public void onFailure() {
                        }
                    });
            waitFor(bitmap);
            assertNotNull(bitmap.get());
            System.out.println("example: image request gave a bitmap of "
                    + bitmap.get().getWidth() + "x" + bitmap.get().getHeight());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Giving the length makes the server send a Content-Length header instead of a
                // chunked body.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
    }

    /** Results come back on the main looper: run it until one arrives, for 10 s at most. */
    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops when a result arrives or at the deadline, without throwing; the assertions that
        // follow report a timeout.
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Idling runs the main-looper tasks that deliver callbacks, and the sleep lets the
            // worker threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
