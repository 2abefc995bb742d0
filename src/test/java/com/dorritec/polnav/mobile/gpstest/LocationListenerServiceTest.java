/*
 * Drives LocationListenerService through its start-command intents under Robolectric and checks
 * the log file it writes to the external cache directory. Each test gets one service that setUp
 * has built and created. send and command put the action and path extras on an intent, start it,
 * and drain the main looper. fix moves the looper clock a second forward before it feeds a
 * simulated GPS location. awaitFile polls the log until an expected line shows up, and only then
 * are the other lines checked.
 */
package com.dorritec.polnav.mobile.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerServiceTest {
    private Application app;
    private ShadowLocationManager gps;
    /**
     * Built once per test in setUp, and every command goes to this one instance, so state from
     * earlier commands carries into later ones.
     */
    private ServiceController<LocationListenerService> controller;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.resetApp();
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // create() runs only onCreate; each command below then goes through onStartCommand on the
        // same instance.
        controller = Robolectric.buildService(LocationListenerService.class).create();
    }

    private void send(int action, String path) {
        Intent intent = new Intent(app, LocationListenerService.class);
        intent.putExtra(LocationListenerService.KEY_ACTION, action);
        intent.putExtra(LocationListenerService.KEY_PATH, path);
        command(intent);
    }

    private void command(Intent intent) {
        // Every call passes start flags 0 and start id 1, so the same id repeats across commands.
        controller.withIntent(intent).startCommand(0, 1);
        // Drains queued main-looper work so the service's handlers have run before the test
        // asserts.
        TestSupport.idle();
    }

    private void fix(double latitude, double longitude) {
        // The gps listener asks for one fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gps.simulateLocation(TestSupport.fix(LocationManager.GPS_PROVIDER, latitude, longitude));
        TestSupport.idle();
    }

    private File file(String path) {
        // Log files are the path extra plus .txt in the external cache directory, e.g. path svc
        // gives svc.txt.
        return new File(app.getExternalCacheDir(), path + ".txt");
    }

    @Test
    public void intentsDriveForegroundLoggingAndStop() throws Exception {
        // An intent without extras is a create too.
        command(new Intent(app, LocationListenerService.class));
        // The first command, with no extras, must already have put the service in the foreground
        // with a notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // Sends CREATE_SERVICE explicitly after the extra-less intent, on the already created
        // service.
        send(LocationListenerService.CREATE_SERVICE, null);

        send(LocationListenerService.START_SERVICE, "svc");
        fix(48.1, 11.5);
        Intent custom = new Intent(app, LocationListenerService.class);
        custom.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.START_SERVICE);
        custom.putExtra(LocationListenerService.KEY_PATH, "svc");
        custom.putExtra(LocationListenerService.KEY_CUSTOMIZED_SERVICE, true);
        custom.putExtra(LocationListenerService.KEY_LOG_CONTENT, "##Check It##");
        custom.putExtra(LocationListenerService.KEY_LOG_TIME, "12:00:00");
        // A customized start with the same path adds the given content to the log, prefixed by the
        // given time in brackets, as checked below.
        command(custom);
        send(LocationListenerService.STOP_SERVICE, null);
        // STOP_SERVICE ends with the service stopping itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        String log = TestSupport.awaitFile(file("svc"), "GpsStatus Listener");
        // The record counter starts at 1, and the position is written longitude first with six
        // decimals: 11.5 gives E11.500000° and 48.1 gives N48.100000°.
        assertTrue(log, log.contains("[Android][Record]1:48.1,11.5 (gps) E11.500000°,N48.100000°"));
        assertTrue(log, log.contains("[12:00:00] ##Check It##"));
        assertTrue(log, log.contains("[Info]manufacturer => "));
        assertTrue(log, log.contains("[Info]add android gps provider Listener"));
    }

    @Test
    public void samePathKeepsItsFileAndANewPathRotates() throws Exception {
        send(LocationListenerService.START_SERVICE, "first");
        fix(1, 2);
        // Restarting with the same path keeps writing to first.txt, so the second fix is record 2
        // in the same file.
        send(LocationListenerService.START_SERVICE, "first");
        fix(3, 4);
        // A new path switches to second.txt, but the record counter is not reset, so its first fix
        // is record 3.
        send(LocationListenerService.START_SERVICE, "second");
        fix(5, 6);

        String first = TestSupport.awaitFile(file("first"), "GpsStatus Listener");
        assertTrue(first, first.contains("[Record]1:1.0,2.0"));
        assertTrue(first, first.contains("[Record]2:3.0,4.0"));
        assertFalse(first, first.contains("5.0,6.0"));
        String second = TestSupport.awaitFile(file("second"), "5.0,6.0");
        assertTrue(second, second.contains("[Record]3:5.0,6.0"));
        // The file opened by switching paths carries no [Info] lines.
        assertFalse(second, second.contains("[Info]"));
    }
}
