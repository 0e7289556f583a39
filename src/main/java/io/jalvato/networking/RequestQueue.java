/*
 * Sends ABRequests through one lazily built instance and keeps those that cannot go out in a
 * queue, mirrored to SharedPreferences as a JSON array of parameter objects. When online, enqueue
 * sends the new request and then flushes the backlog. When offline, it queues the request and
 * registers a receiver that flushes the queue and unregisters itself once a network is up. In
 * ensureRequestMode, failed responses are queued again and, given a transaction id, the saved
 * queue is reloaded at construction.
 */
package io.jalvato.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.JalvaTo;
import io.jalvato.Logger;
import io.jalvato.TransactionStore;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestQueue {
    private static RequestQueue instance;

    /**
     * Built on first use, so JalvaTo.getContext() must already return a context.
     */
    public static RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    private Context context;
    private SharedPreferences prefs;
    private ConnectivityManager cm;
    /**
     * Holds requests not yet sent or, in ensureRequestMode, ones that failed; changes are written
     * back by saveOfflineQueue.
     */
    private Queue<ABRequest> failQueue = new LinkedBlockingQueue<ABRequest>();

    private RequestQueue() {
        context = JalvaTo.getContext();
        prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a transaction id the saved queue is neither loaded nor sent; it stays on disk
        // until the next save overwrites it.
        if (TransactionStore.getTransactionId() == null) {
            return;
        }

        // Load existing request queue
        loadOfflineQueue();
        if (!failQueue.isEmpty()) {
            retrySending();
        }
    }

    private void loadOfflineQueue() {
        if (!JalvaTo.ensureRequestMode) {
            return;
        }
        try {
            JSONArray jsonQueue = new JSONArray(prefs.getString("queue", "[]"));
            // An entry that fails to parse stops the loop; entries before it stay queued.
            for (int i = 0, n = jsonQueue.length(); i < n; ++i) {
                // Only parameters are stored, so rebuilt requests are POSTs to the current
                // endpoint with failCount zero.
                failQueue.add(ABRequest.fromJson(jsonQueue.get(i).toString()));
            }
        } catch (Exception e) {
            Logger.e("Failed to load offline request queue", e);
        }
    }

    /**
     * Stores the parameters of each waiting request, in the form loadOfflineQueue reads.
     */
    private void saveOfflineQueue() {
        try {
            JSONArray jsonQueue = new JSONArray();
            for (ABRequest request : failQueue) {
                jsonQueue.put(new JSONObject(request.getParam()));
            }
            // apply writes in the background, and the string replaces the whole stored queue.
            prefs.edit().putString("queue", jsonQueue.toString()).apply();
        } catch (Exception e) {
            Logger.e("Failed to save offline request queue", e);
        }
    }

    /**
     * Empties the queue. Requests that fail again are added back later by responseCallback, not by
     * this loop, and only in ensureRequestMode.
     */
    void retrySending() {
        for (ABRequest request; (request = failQueue.poll()) != null; ) {
            // A request with failCount 5 is still sent; at 6 it is dropped and not saved.
            if (request.getFailCount() > 5) {
                continue;
            }
            request.callAsync(responseCallback);
        }
        // The loop has emptied the queue, so this stores an empty array; resent requests come back
        // only through responseCallback.
        saveOfflineQueue();
        Logger.d("Retry sending all request");
    }

    public void enqueue(ABRequest request) {
        if (!isNetworkConnected()) {
            failQueue.add(request);
            saveOfflineQueue();
            // Registered on each offline enqueue and unregistered once a connection is seen.
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [waitingQueueLength=%d]", failQueue.size());
        } else {
            // Send main request
            request.callAsync(responseCallback);

            // Retry pending requests
            if (!failQueue.isEmpty()) {
                retrySending();
            }
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null with no network, and a connecting network counts as
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private final ABRequest.Callback responseCallback = new ABRequest.Callback() {
        @Override
        public void done(ABRequest request, ABResponse response) {
            // Only ensureRequestMode queues a failed request again; a request waiting offline is
            // sent by retrySending in either mode.
            if (response.isFailed() && JalvaTo.ensureRequestMode) {
                failQueue.add(request);
                saveOfflineQueue();
            }
        }
    };

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (isNetworkConnected()) {
                Logger.d("Internet reconnected!");
                retrySending();
                // Unregistering only after a connected broadcast keeps the receiver listening
                // through disconnected ones.
                context.unregisterReceiver(this);
            }
        }
    };

    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
}
