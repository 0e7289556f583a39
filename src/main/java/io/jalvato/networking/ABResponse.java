/*
 * An immutable value holding one HTTP result, as the clients build it.
 */
package io.jalvato.networking;

/**
 * Status and body of an answer from the endpoint. Status 1000 stands for a request that failed
 * with an exception, and has no body.
 */
public class ABResponse {
    public final int status;
    public final String body;

    /**
     * Used for a result with no body, such as the failure status 1000 or an answer with no stream.
     */
    public ABResponse(int status) {
        this(status, null);
    }

    public ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /**
     * True for any status outside 200-299, so 404 and 1000 too.
     */
    public boolean isFailed() {
        return status < 200 || status > 299;
    }
}
