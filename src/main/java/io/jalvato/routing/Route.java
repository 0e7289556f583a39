/*
 * A plain immutable record of a scheme, its description and its target class; the annotation scan
 * builds one for each scheme.
 */
package io.jalvato.routing;

/**
 * One deep link entry and the activity class it opens.
 */
public class Route {
    public final String scheme;
    public final String desc;
    public final Class<?> cls;

    public Route(String scheme, String desc, Class<?> cls) {
        this.scheme = scheme;
        this.desc = desc;
        this.cls = cls;
    }
}
