/*
 * Holds one HTTP request whose parameters are a JSON object, sends it on an AsyncTask through a
 * shared static HttpClient and passes the result to a Callback. init must run first: it picks the
 * client and appends the app id to the static endpoint, which the no-argument constructor copies.
 * Parameters given by setParameter or fromJson get a fixed set of default fields merged in.
 * failCount counts failed sends of this instance for the queue.
 */
package io.jalvato.networking;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import io.jalvato.JalvaTo;
import io.jalvato.Logger;
import io.jalvato.Param;
import io.jalvato.TransactionStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP request to the JalvaTo endpoint.
 */
public class ABRequest {
    private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "POST", "PUT", "DELETE");

    /**
     * Changed by init; only requests built afterwards see the appended app id.
     */
    static String endpoint = "https://core.jalvato.io/stat/mobile/";
    static HttpClient client;

    public static void init() {
        if (client == null) {
            // Apache client below API level 9, URLConnection otherwise
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                client = new ApacheHttpClient();
            } else {
                client = new URLConnectionClient();
            }
        }
        // Runs on every call, even when the client already exists, so each call appends the id
        // again.
        endpoint += JalvaTo.appId;
    }

    /**
     * Rebuilds a stored request as a POST to the current endpoint; the default fields overwrite
     * the stored ones, so transactionId becomes the current one.
     */
    public static ABRequest fromJson(String json) throws JSONException {
        ABRequest request = new ABRequest();
        request.param = new JSONObject(json);
        request.fillDefaultParam();
        return request;
    }

    private String method;
    private String url;
    private JSONObject param;
    /**
     * Not part of the JSON, so a request rebuilt by fromJson starts again at zero.
     */
    private int failCount;

    public ABRequest() {
        this("POST", endpoint);
    }

    public ABRequest(String method, String url) {
        this.method = method;
        this.url = url;
        this.param = new JSONObject();
    }

    /**
     * JSONObject.put replaces existing keys, so calling this again only refreshes the same four
     * fields.
     */
    private void fillDefaultParam() {
        try {
            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v0.7.1")
                    .put("transactionId", TransactionStore.getTransactionId())
                    .put("originUrl", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callAsync(final Callback callback) {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // where the count and the callback happen.
        new AsyncTask<ABRequest, Void, ABResponse>() {
            @Override
            protected ABResponse doInBackground(ABRequest... requestList) {
                ABRequest request = requestList[0];
                Logger.d("Request    => %s", request.param);
                try {
                    ABResponse response = client.call(request);
                    Logger.d("└ Response => HTTP %d, %s", response.status, response.body);
                    // Only 401 and 500 are turned into exceptions; other failures are returned as
                    // they are.
                    if (response.isFailed()) {
                        if (response.status == 401) {
                            throw new Exception("Unauthorized Error. Please reissue the app token in Dashboard.");
                        }
                        if (response.status == 500) {
                            throw new Exception("Internal Server Error. Retrying in minutes.");
                        }
                    }
                    return response;
                } catch (Exception e) {
                    Logger.e("Request failed - " + request.param.toString(), e);
                    Log.e("JalvaTo", e.getMessage(), e);
                    // Any exception, including the two thrown above, becomes a response with
                    // status 1000, so the callback never receives an exception.
                    return new ABResponse(1000);
                }
            }

            @Override
            protected void onPostExecute(ABResponse response) {
                // Every failed response, status 1000 too, raises failCount, which RequestQueue
                // uses to drop a request.
                if (response.isFailed()) {
                    ++ABRequest.this.failCount;
                }
                callback.done(ABRequest.this, response);
            }
        }.execute(this);
    }

    /**
     * Replaces all earlier parameters, then adds the defaults.
     */
    public ABRequest setParameter(Param param) {
        this.param = param.toJson();
        fillDefaultParam();
        return this;
    }

    /**
     * Only setMethod checks against ALLOWED_METHODS; the two-argument constructor stores any
     * string.
     */
    public void setMethod(String method) {
        if (!ALLOWED_METHODS.contains(method)) {
            throw new IllegalArgumentException("method " + method + " does not exist!");
        }
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Serialized JSON, which RequestQueue parses back to persist the queue.
     */
    public String getParam() {
        return param.toString();
    }

    public int getFailCount() {
        return failCount;
    }

    @Override
    public String toString() {
        return param.toString();
    }

    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }
}
