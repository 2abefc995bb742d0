/*
 * Shared helpers for the tests: resetting singleton and cache state by reflection, faking an
 * installed Play services package, building location fixes, draining the main looper and polling a
 * file for expected text.
 */
package com.dorritec.polnav.mobile.gpstest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Puts the app in a fresh state for each test: statics outlive a test under Robolectric.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Application resetApp() throws Exception {
        // Nulls the Helper singleton, then zeroes both stored positions on the new instance that
        // getInstance creates.
        setStatic(Helper.class, "mInstance", null);
        Helper.getInstance().setGoogleLongitudeLatitude(0, 0);
        Helper.getInstance().setAndroidLongitudeLatitude(0, 0);
        // Drops the SaveTaskController singleton so no recording carries over between tests.
        setStatic(SaveTaskController.class, "mInstance", null);
        // Clears FileProvider's static sCache map so entries made for an earlier test's
        // application are not reused.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location up front so the location listeners can register.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    static void installPlayServices(Application app) {
        PackageInfo info = new PackageInfo();
        // Only the presence of the package is faked; the tests rely on it to turn on Google mode.
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Sets both the wall-clock time and the elapsed-realtime time, so the fix carries the
        // current time on both clocks.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The log writer is a thread of its own: waits until the file holds the given text.
     */
    static String awaitFile(File file, String expected) throws Exception {
        String content = "";
        // Up to 100 tries 50 ms apart, about five seconds; if the text did not appear, it returns
        // whatever was last read so the caller's assertion shows the content.
        for (int i = 0; i < 100 && !content.contains(expected); i++) {
            Thread.sleep(50);
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        return content;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field is static, so the target object is null.
        field.set(null, value);
    }
}
