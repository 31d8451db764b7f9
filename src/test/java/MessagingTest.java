/*
 * Checks SmsSender against the SMS connection on the test classpath, which prints each message,
 * and UrlFetcher against a local HTTP server. Each SMS test first stores a score through gameOver.
 * It then reads the outcome from what was printed and from Square.loadScores. A fetch is waited on
 * through a latch that either ResponseHandler callback releases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MessagingTest extends Phone {
    private String sms(final String address, final String text) {
        // Standard output is swapped only for the run and restored in finally, even if run throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new SmsSender(address, text).run();
        }
        finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void aSentSmsRecordsTheLastScore() {
        // activateGameScreen sets playing; without it gameOver would ignore the 7.
        this.midlet.activateGameScreen();
        this.midlet.gameOver(7);
        assertTrue(this.sms("5550100", "my score").contains("SMS to 5550100: my score"));
        // After a sent SMS the stored pair reads back as 7 and 1.
        assertArrayEquals(new int[] {7, 1}, Square.loadScores());
    }

    @Test
    public void anSmsWithoutAddressRecordsNothing() {
        this.midlet.activateGameScreen();
        this.midlet.gameOver(7);
        this.sms("", "my score");
        assertArrayEquals(new int[] {0, 0}, Square.loadScores());
    }

    /** Fetches the URL with UrlFetcher and returns the body, or null when onError was called. */
    private static String fetch(final String url) throws InterruptedException {
        // A one-element array lets the anonymous handler hand the body back; it stays null when
        // onError runs.
        final String[] body = {null};
        final CountDownLatch done = new CountDownLatch(1);
        new UrlFetcher(url, new ResponseHandler() {
            public void onResponse(final String response) {
                body[0] = response;
                done.countDown();
            }

            public void onError() {
                done.countDown();
            }
        }).start();
        // Fails the test if neither callback comes within 10 s, instead of returning null as if
        // onError had run.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return body[0];
    }

    @Test
    public void theFetcherHandsOnTheBody() throws Exception {
        // Port 0 takes a free loopback port. The handler answers 200 with "level 3" and its exact
        // length.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final byte[] body = "level 3".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream stream = exchange.getResponseBody();
                stream.write(body);
                stream.close();
            }
        });
        server.start();
        try {
            assertEquals("level 3", fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/scores"));
        }
        finally {
            // stop(0) frees the port at once, even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theFetcherReportsAnErrorWhereNothingListens() throws Exception {
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the fetch
        // fails and onError leaves the body null.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final int port = socket.getLocalPort();
        socket.close();
        assertEquals(null, fetch("http://127.0.0.1:" + port + "/"));
    }
}
