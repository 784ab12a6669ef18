/*
 * Runs RemoteInfoTask against a local JDK HTTP server whose only page, /7.html, returns the body
 * and status each test sets. fetch runs the task, waits for it, then idles the Robolectric main
 * looper so anything the task posted there has reached the Outcome before the asserts. The URL
 * given to the task ends in /live, yet the success case passes, so the task reads /7.html on the
 * stream's host and port.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private HttpServer server;
    private int status;
    private String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page and status are read on every request, so each test sets them before it fetches.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test.
        server.stop(0);
    }

    @Test
    public void readsTheStreamStatusFromTheServersStatusPage() throws Exception {
        status = 200;
        // A SHOUTcast-style line: 3 current, 1 online, 7 peak, 100 max, 5 unique listeners,
        // bitrate 128, then the title, which keeps its own comma and has &amp; unescaped.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,100,5,128,Band &amp; Choir - Song, live</body></html>";
        Outcome outcome = fetch(streamUrl());
        // code stays 0 because onError is never called on success.
        assertEquals(0, outcome.code);
        ItemResult result = outcome.result;
        assertEquals(1, result.online);
        assertEquals(3, result.currentListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Choir - Song, live", result.getSongTitle());
    }

    @Test
    public void reportsEachFailureByItsCodeThenStillDeliversAResult() throws Exception {
        status = 200;
        // A 200 page without the comma line gives -1 with the requested URL, and onResult still
        // gets a result flagged badHtml.
        page = "<html><body>Not a status line</body></html>";
        Outcome notStatusPage = fetch(streamUrl());
        assertEquals(-1, notStatusPage.code);
        assertEquals(streamUrl(), notStatusPage.url);
        assertTrue(notStatusPage.result.badHtml);

        // An HTTP error status gives -3, again followed by a badHtml result.
        status = 404;
        page = "Not found";
        Outcome httpError = fetch(streamUrl());
        assertEquals(-3, httpError.code);
        assertTrue(httpError.result.badHtml);

        int closedPort;
        // Binding to port 0 and closing again yields a port with nothing listening, so the
        // connection fails and the task reports -2 with the shared ItemResult.empty() instance.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Outcome unreachable = fetch("http://localhost:" + closedPort + "/live");
        assertEquals(-2, unreachable.code);
        assertSame(ItemResult.empty(), unreachable.result);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    private static Outcome fetch(String url) throws Exception {
        Outcome outcome = new Outcome();
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.ItemCallback() {
            @Override
            public void onResult(ItemResult result) {
                outcome.result = result;
            }

            @Override
            public void onError(String errorUrl, int code) {
                outcome.url = errorUrl;
                outcome.code = code;
            }
        });
        task.execute(url);
        // get bounds the wait at 10 seconds; callbacks posted to the main thread only run once its
        // looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /**
     * Filled in by the callbacks; url stays null and code 0 unless onError runs.
     */
    private static class Outcome {
        ItemResult result;
        String url;
        int code;
    }
}
