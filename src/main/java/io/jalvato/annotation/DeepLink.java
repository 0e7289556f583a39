/*
 * A class annotation kept at runtime, carrying the deep link schemes and a description for an
 * activity.
 */
package io.jalvato.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that DeepLinkAnnotator registers on Router, once for each entry of value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeepLink {
    /**
     * Each entry becomes its own route, so the test's two entries give two routes in the same
     * order.
     */
    String[] value();

    /**
     * Every route made from this annotation shares it; it is empty when omitted.
     */
    String desc() default "";
}
