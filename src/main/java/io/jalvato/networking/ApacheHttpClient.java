/*
 * Builds an Apache request whose method name is whatever the ABRequest gives, and attaches a JSON
 * body only for POST and PUT. It then runs the request on one DefaultHttpClient and reads the
 * whole answer into an ABResponse, passing the status code through unchanged.
 */
package io.jalvato.networking;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests through the Apache client that Android has built in, below API level 9.
 */
class ApacheHttpClient implements HttpClient {
    /**
     * One client is reused for every call on this instance, so its connection manager and settings
     * carry across requests.
     */
    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * Only POST and PUT send the parameters, as JSON in UTF-8. The body is null when the answer has
     * none.
     */
    @Override
    public ABResponse call(final ABRequest request) throws Exception {
        // An anonymous subclass of the entity-enclosing base lets any method name be sent, since
        // each stock request class fixes its own method.
        HttpEntityEnclosingRequestBase http = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return request.getMethod();
            }
        };
        http.setURI(URI.create(request.getUrl()));
        if (request.getMethod().equals("POST") || request.getMethod().equals("PUT")) {
            StringEntity entity = new StringEntity(request.getParam(), "UTF-8");
            entity.setContentType("application/json; charset=utf-8");
            http.setEntity(entity);
        }
        HttpResponse response = client.execute(http);
        HttpEntity entity = response.getEntity();
        // The body is read fully into memory; reading it also consumes the entity.
        String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        return new ABResponse(response.getStatusLine().getStatusCode(), body);
    }
}
