/*
 * Runs ABRequest and RequestQueue against a local JDK HttpServer, which records each request as
 * method, URI and body in a queue and answers with the body "answer" and the current status field.
 * Before each test, setUp clears the client, turns on ensureRequestMode, calls init with the
 * server's endpoint and clears the queue singleton. The tests then drive the main looper by hand
 * so that callbacks and broadcasts run. Together they cover the default JSON keys, the mapping of
 * failures to 1000, fail counts, offline storage in the ab_session preferences, the drop after six
 * failures and the Apache client below API level 9.
 */
package io.jalvato.networking;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.jalvato.JalvaTo;
import io.jalvato.Param;
import io.jalvato.TransactionStore;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A JDK HttpServer on 127.0.0.1 stands in for the endpoint; it answers with {@link #status}.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives {"event":"open"}, so each test can find its own parameter in the posted JSON.
     */
    private final Param param = () -> new JSONObject(Collections.singletonMap("event", "open"));
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private boolean calledOnMainThread;
    /**
     * Volatile because the server thread reads it while the test thread changes it between
     * requests.
     */
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back to build the endpoint
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "answer".getBytes(UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Cleared so that init picks a client for the current SDK level; the Apache test depends
        // on this.
        ABRequest.client = null;
        JalvaTo.ensureRequestMode = true;
        start();
        // Resetting the singleton after init makes each test build its own queue.
        ReflectionHelpers.setStaticField(RequestQueue.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        ABRequest.endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/stat/";
        JalvaTo.init(app, "app1");
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so posted callbacks run, then fails if the condition still isn't met.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ABResponse send(ABRequest request) throws InterruptedException {
        List<ABResponse> responses = new ArrayList<>();
        request.callAsync((r, response) -> {
            // Recorded so the first test can check that callbacks arrive on the main thread.
            calledOnMainThread = Looper.getMainLooper().isCurrentThread();
            responses.add(response);
        });
        idleUntil(() -> !responses.isEmpty());
        return responses.get(0);
    }

    private String storedQueue() {
        // The "[]" default stands for a queue that was never stored.
        return app.getSharedPreferences("ab_session", Context.MODE_PRIVATE).getString("queue", "[]");
    }

    private JSONObject receivedPost() throws Exception {
        String line = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(line);
        // The request line must be a POST to the endpoint path plus the app id; everything after
        // this prefix is the JSON body.
        assertTrue(line, line.startsWith("POST /stat/app1 "));
        return new JSONObject(line.substring("POST /stat/app1 ".length()));
    }

    @Test
    public void sendsParametersAndDefaultKeysAndCallsBackOnMainThread() throws Exception {
        ABResponse response = send(new ABRequest().setParameter(param));

        JSONObject sent = receivedPost();
        assertEquals("open", sent.getString("event"));
        assertEquals(TransactionStore.getTransactionId(), sent.getString("transactionId"));
        assertEquals("M_A_v0.7.1", sent.getString("sdkVersion"));
        assertEquals(200, response.status);
        assertEquals("answer", response.body);
        assertTrue(calledOnMainThread);
    }

    @Test
    public void failuresRaiseFailCountAndBecomeStatus1000() throws Exception {
        // 401 and 500 come back as 1000, while 404 keeps its own status, yet each of the three
        // counts as one failure.
        int[][] statusAndExpected = {{401, 1000}, {500, 1000}, {404, 404}};
        for (int[] pair : statusAndExpected) {
            status = pair[0];
            ABRequest request = new ABRequest().setParameter(param);
            assertEquals(pair[1], send(request).status);
            assertEquals(1, request.getFailCount());
        }
        // With the server stopped, the connection itself fails, which also gives 1000.
        server.stop(0);
        ABRequest request = new ABRequest().setParameter(param);
        assertEquals(1000, send(request).status);
        assertEquals(1, request.getFailCount());
        // Only methods the request accepts can be set, so PATCH is refused.
        assertThrows(IllegalArgumentException.class, () -> request.setMethod("PATCH"));
    }

    @Test
    public void queueSendsOnReconnectAndDropsAfterSixFailures() throws Exception {
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the queue has to hold the request instead of sending it.
        shadowOf(cm).setActiveNetworkInfo(null);
        RequestQueue queue = RequestQueue.getInstance();
        queue.enqueue(new ABRequest().setParameter(param));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast, sent once the network is back, makes the queue send what it
        // holds.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        receivedPost();

        status = 500;
        queue.enqueue(new ABRequest().setParameter(param));
        // In each round the server gets the post, the failure is stored and retrySending sends
        // again; after the sixth failure the request is dropped and the store is emptied.
        for (int sent = 1; sent <= 6; sent++) {
            receivedPost();
            idleUntil(() -> !storedQueue().equals("[]"));
            queue.retrySending();
        }
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        assertEquals("[]", storedQueue());
    }

    @Test
    public void waitingRequestIsStoredAndSentByQueueBuiltAnew() throws Exception {
        shadowOf(cm).setActiveNetworkInfo(null);
        RequestQueue.getInstance().enqueue(new ABRequest().setParameter(param));
        assertEquals("open", new JSONArray(storedQueue()).getJSONObject(0).getString("event"));

        // A new queue built after a new init stands for a restart; with ensureRequestMode on, it
        // loads the stored request and sends it.
        ReflectionHelpers.setStaticField(RequestQueue.class, "instance", null);
        start();
        RequestQueue.getInstance();

        JSONObject sent = receivedPost();
        assertEquals("open", sent.getString("event"));
        // The id sent is the one from the new init, so the stored request carries the current
        // transaction, not the one from when it was queued.
        assertEquals(TransactionStore.getTransactionId(), sent.getString("transactionId"));
    }

    @Test
    public void belowApiLevel9RequestsGoThroughApacheHttpClient() throws Exception {
        // FROYO is API level 8, below the level from which HttpURLConnection is chosen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.FROYO);
        ABRequest.client = null;
        start();
        assertTrue(ABRequest.client instanceof ApacheHttpClient);

        assertEquals(200, send(new ABRequest().setParameter(param)).status);
        assertEquals("open", receivedPost().getString("event"));
    }
}
