/*
 * Holds the library's global state in static fields: the app id, the retry switch and the
 * application context. All of them are set by init, which also starts a new transaction and wires
 * up requests and deep links.
 */
package io.jalvato;

import android.content.Context;

import io.jalvato.annotation.DeepLinkAnnotator;
import io.jalvato.networking.ABRequest;

/**
 * The start of the library: the app calls init once, from its Application.
 */
public class JalvaTo {
    /**
     * Set by init. The tests expect requests to be posted to the endpoint path followed by this
     * id, as in /stat/app1.
     */
    public static String appId;

    /**
     * When set, failed requests are retried, and stored waiting requests are loaded when the queue
     * is built. Off unless the app sets it.
     */
    public static boolean ensureRequestMode;

    private static Context context;

    /**
     * Keeps the application context, begins a new transaction, prepares requests to the endpoint
     * and registers the app's @DeepLink activities on Router.
     */
    public static void init(Context context, String appId) {
        // Only the application context is kept, so this static field never holds on to an activity
        // past its life.
        JalvaTo.context = context.getApplicationContext();
        JalvaTo.appId = appId;
        TransactionStore.beginTransaction();
        ABRequest.init();
        DeepLinkAnnotator.scanAndRegister(context);
    }

    /**
     * Null until init is called.
     */
    public static Context getContext() {
        return context;
    }
}
