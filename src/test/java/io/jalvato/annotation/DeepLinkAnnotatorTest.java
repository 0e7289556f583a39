/*
 * Checks that init finds the activities declared to the package manager and turns each @DeepLink
 * entry into a Route, skipping activities without the annotation. The test registers one plain and
 * one annotated activity through Robolectric's shadow package manager, clears the scanned list and
 * calls init. It then checks the routes by order, scheme, description and class.
 */
package io.jalvato.annotation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import io.jalvato.JalvaTo;
import io.jalvato.routing.Route;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAnnotatorTest {
    @DeepLink(value = {"a://x", "b://y"}, desc = "Shows x")
    public static class LinkedActivity extends Activity {
    }

    public static class PlainActivity extends Activity {
    }

    @Test
    public void initRegistersEachEntryOfAnnotatedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        // The plain activity is added first, so a route count of two shows that it was passed
        // over, not listed.
        for (Class<?> cls : new Class<?>[] {PlainActivity.class, LinkedActivity.class}) {
            ActivityInfo info = new ActivityInfo();
            info.name = cls.getName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // The scanned list is static, so it is cleared to drop routes left by any init call that
        // ran earlier in this process.
        DeepLinkAnnotator.getScannedRoutes().clear();

        JalvaTo.init(app, "app1");

        List<Route> routes = DeepLinkAnnotator.getScannedRoutes();
        // Two entries on one annotated activity give exactly two routes.
        assertEquals(2, routes.size());
        assertEquals("a://x", routes.get(0).scheme);
        assertEquals("b://y", routes.get(1).scheme);
        for (Route route : routes) {
            assertEquals("Shows x", route.desc);
            assertEquals(LinkedActivity.class, route.cls);
        }
    }
}
