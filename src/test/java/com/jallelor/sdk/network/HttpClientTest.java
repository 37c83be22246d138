/*
 * Checks HttpClient against a local HTTP server from the JDK on a free loopback port, with
 * certificate pinning disabled. Each request's handler pushes "<path> success" or "<path> error"
 * onto a blocking queue. Tests poll that queue with a 10 s timeout, so outcomes delivered on other
 * threads are awaited in order of arrival.
 */
package com.jallelor.sdk.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.jallelor.sdk.JalleLor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private HttpClient client;
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

    /** Answers /slow after 3 s, /error with a 500 and any other path at once, all with JSON. */
    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which get reads back through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so the 3 s /slow handler does not hold up /later, which the default
        // executor would run on the same single thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Only /slow waits, long enough for cancelAllRequests to reach it while it is
                // still in flight.
                if (path.equals("/slow")) Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Every path gets the same JSON body; only the status differs, so /error is told apart
            // by its 500 alone.
            byte[] body = "{\"error\": \"server_error\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        client = new HttpClient(RuntimeEnvironment.getApplication(), new JalleLor.JalleLorConfig().setPinningDisabled(true));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void get(String path) {
        client.get("http://127.0.0.1:" + server.getAddress().getPort() + path, new JsonResponseHandler() {
            public void onSuccess(JSONObject response) {
                outcomes.add(path + " success");
            }

            public void onError(Exception error) {
                outcomes.add(path + " error");
            }
        });
    }

    @Test
    public void anErrorStatusReachesOnError() throws InterruptedException {
        get("/error");
        assertEquals("/error error", outcomes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelAllRequestsCancelsThoseInFlightButNotLaterOnes() throws InterruptedException {
        get("/slow");
        // Passes null while /slow is still sleeping on the server.
        client.cancelAllRequests(null);
        get("/later");
        // Two outcomes are polled; a missing one becomes null and sorts last, so the assert still
        // shows what did arrive.
        List<String> seen = Arrays.asList(outcomes.poll(10, TimeUnit.SECONDS), outcomes.poll(10, TimeUnit.SECONDS));
        Collections.sort(seen, Comparator.nullsLast(Comparator.naturalOrder()));
        // In sorted order, the cancelled /slow must end in onError, and /later, sent after the
        // cancel, must succeed.
        assertEquals(Arrays.asList("/later success", "/slow error"), seen);
    }
}
