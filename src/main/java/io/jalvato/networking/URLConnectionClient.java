/*
 * Opens a fresh HttpURLConnection for each call and writes the JSON parameters for POST and PUT.
 * It then reads the body from the normal or the error stream, depending on the status, and always
 * disconnects.
 */
package io.jalvato.networking;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests through HttpURLConnection, from API level 9 on.
 */
class URLConnectionClient implements HttpClient {
    /**
     * Only POST and PUT send the parameters, as JSON in UTF-8. For an error status the body is read
     * from the error stream, and is null when there is none.
     */
    @Override
    public ABResponse call(ABRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            if (request.getMethod().equals("POST") || request.getMethod().equals("PUT")) {
                // setDoOutput must be set before getOutputStream, or the connection refuses to
                // give an output stream.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // Closing the stream here finishes the body before getResponseCode waits for the
                // answer.
                out.write(request.getParam().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // For status 400 and up, getInputStream throws, so the error stream is used instead;
            // getErrorStream can return null, for example when the answer has no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return new ABResponse(status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1 in chunks of up to 4096 bytes; a 10000-byte body takes at least three
            // reads, for example 4096, 4096 and 1808.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new ABResponse(status, body.toString("UTF-8"));
        } finally {
            // Runs on every path, including exceptions, which then propagate to the caller.
            connection.disconnect();
        }
    }
}
