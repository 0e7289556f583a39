/*
 * Sends one ABRequest and returns its response; callAsync maps thrown exceptions to status 1000.
 */
package io.jalvato.networking;

interface HttpClient {
    ABResponse call(ABRequest request) throws Exception;
}
