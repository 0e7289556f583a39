/*
 * A single method that gives a request's parameters as a JSON object.
 */
package io.jalvato;

import org.json.JSONObject;

/**
 * The app's parameters of a request, handed to ABRequest.setParameter.
 */
public interface Param {
    JSONObject toJson();
}
