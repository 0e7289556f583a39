/*
 * Lazily creates a process-wide map from each scheme string to an activity class.
 */
package io.jalvato.routing;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each deep link scheme with the activity class it opens.
 */
public class Router {
    private static Router instance;

    public static Router getInstance() {
        if (instance == null) {
            instance = new Router();
        }
        return instance;
    }

    /**
     * HashMap compares keys with equals, so a scheme matches only exactly, with case and trailing
     * slashes counting.
     */
    private Map<String, Class<?>> routes = new HashMap<>();

    /**
     * A scheme registered again now opens the later class.
     */
    public void register(String scheme, Class<?> cls) {
        routes.put(scheme, cls);
    }
}
