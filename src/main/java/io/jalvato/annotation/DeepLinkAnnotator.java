/*
 * Finds the app's own activities through the package manager and loads each class by name. For
 * every string in a class's DeepLink annotation value, it registers that class with the Router
 * singleton and records a Route with the annotation's desc. The recorded routes collect in one
 * static list that getScannedRoutes returns.
 */
package io.jalvato.annotation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.jalvato.Logger;
import io.jalvato.routing.Route;
import io.jalvato.routing.Router;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans deep link activities and automatically registers them on Router.
 */
public class DeepLinkAnnotator {
    /**
     * Never cleared, so a second scan adds each route again.
     */
    private static List<Route> scannedRoutes = new ArrayList<>();

    public static void scanAndRegister(Context context) {
        Router router = Router.getInstance();

        // One catch covers the whole loop, so any exception, such as a class that cannot be
        // loaded, ends the scan; routes registered before it stay.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            for (ActivityInfo ai : pi.activities) {
                Class<?> cls = Class.forName(ai.name);
                DeepLink deepLinkAnnotation = cls.getAnnotation(DeepLink.class);

                if (deepLinkAnnotation != null) {
                    if (deepLinkAnnotation.value() != null) {
                        for (String scheme : deepLinkAnnotation.value()) {
                            router.register(scheme, cls);
                            scannedRoutes.add(new Route(scheme, deepLinkAnnotation.desc(), cls));
                            Logger.d("Found @DeepLink activity : %s => %s", scheme, cls.getSimpleName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Failed to register an activity.", e);
        }
    }

    public static List<Route> getScannedRoutes() {
        return scannedRoutes;
    }

}
