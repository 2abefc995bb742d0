/*
 * Checks the app's rules outside any screen: converting NMEA degrees-and-minutes positions,
 * parsing RMC sentences in LocationListenerManager.NmeaData, unregistering during a Google
 * connect, and SaveTask's line joining and file URI. setUp resets the shared state, so each test
 * starts with a fresh Helper and FileProvider cache.
 */
package com.dorritec.polnav.mobile.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.resetApp();
    }

    @Test
    public void nmeaPositionIsConvertedFromDegreesAndMinutes() {
        Helper helper = Helper.getInstance();
        // 07015.000 W is 70 degrees 15 minutes, so 70.25; 3330.000 S is 33.5; the output puts
        // longitude first.
        assertEquals("W70.250000°,S33.500000°", helper.getLatitudeLongitudeStringForNmea("07015.000", "W", "3330.000", "S"));
        // Zero inputs come back as E0,N0, without the six-decimal form.
        assertEquals("E0,N0", helper.getLatitudeLongitudeStringForNmea("0", "E", "0.0", "N"));
        try {
            // Empty fields throw NumberFormatException instead of reading as zero.
            helper.getLatitudeLongitudeStringForNmea("", "E", "", "N");
            fail("an empty field is no number");
        } catch (NumberFormatException expected) {
        }
        // Here a zero value takes the W and S letters.
        assertEquals("W0.000000°,S0.000000°", helper.getLatitudeLongitudeString(0, 0));
    }

    private LocationListenerManager manager() {
        // The callbacks interface is filled by a dynamic proxy that returns null from each call,
        // so the manager runs with no one reacting to its callbacks.
        return new LocationListenerManager(app, (LocationListenerManager.LocationListenerCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{LocationListenerManager.LocationListenerCallbacks.class}, (proxy, method, args) -> null));
    }

    @Test
    public void nmeaDataParsesOnlyValidRmcSentences() {
        LocationListenerManager manager = manager();

        // NmeaData is an inner class, so it is built through a manager instance; the GN talker
        // prefix also counts as RMC.
        LocationListenerManager.NmeaData valid = manager.new NmeaData("$GNRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        assertTrue(valid.isRMCNmea && valid.isValidRMCNmea);
        assertEquals("E11.516667°,N48.117300°", valid.lonLat);
        // speed keeps the raw field text, leading zero included.
        assertEquals("022.4", valid.speed);

        LocationListenerManager.NmeaData invalid = manager.new NmeaData("$GPRMC,123520,V,,,,,,,230394,,*7F");
        assertTrue(invalid.isRMCNmea);
        assertFalse(invalid.isValidRMCNmea);
        assertEquals("", invalid.lonLat);

        // A truncated RMC is not valid, and a GGA is not RMC at all.
        assertFalse(manager.new NmeaData("$GPRMC,123519").isValidRMCNmea);
        assertFalse(manager.new NmeaData("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47").isRMCNmea);
    }

    @Test
    public void unregisterWhileGoogleConnectsLeavesNoFusedUpdates() {
        TestSupport.installPlayServices(app);
        LocationListenerManager manager = manager();
        // Unregistering right after registering, before the looper has run anything, must leave no
        // fused-provider request once the looper is drained.
        manager.registerListener();
        manager.unregisterListener();
        TestSupport.idle();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());
    }

    @Test
    public void saveTaskJoinsLinesAndWritesAllQueuedBeforeStop() throws Exception {
        SaveTask task = new SaveTask(app.getExternalCacheDir().getPath(), "joined");
        Uri uri = task.getFileUri(app);
        assertEquals("content://com.dorritec.polnav.mobile.gpstest.fileprovider/logs/joined.txt", uri.toString());

        // Each update becomes its own line; the leading newline of c is not doubled, and the
        // two-argument form prefixes the time in brackets.
        task.updateLog("a");
        task.updateLog("b");
        task.updateLog("\nc");
        task.updateLog("12:00:00", "d");
        // stopTask comes before start, yet the thread still writes every queued line, as the exact
        // file content shows.
        task.stopTask();
        task.start();
        // Waits at most five seconds for the writer thread.
        task.join(5000);
        File file = new File(app.getExternalCacheDir(), "joined.txt");
        assertEquals("a\nb\nc\n[12:00:00] d\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
