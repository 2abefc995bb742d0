/*
 * Checks MainActivity2's screen against simulated NMEA sentences, GPS and fused fixes, GNSS status
 * events and provider toggles, all fed through Robolectric's location manager shadow. setUp resets
 * the shared app state. Each test then calls open or openWithAndroidFix, and reads views by id
 * through text, background and the list helpers. Whether Play services is installed before open
 * decides the starting mode: Google with it, NMEA without. The last two tests follow the save
 * button through recording, the mail chooser and the log file on disk.
 */
package com.dorritec.polnav.mobile.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    /**
     * An RMC with status A; its 4807.038 N and 01131.000 E convert to 48 + 7.038/60 = N48.117300°
     * and 11 + 31/60 = E11.516667° in the assertions.
     */
    private static final String VALID_RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    /**
     * Status V with empty position fields; it is shown as locating and gives no position.
     */
    private static final String VOID_RMC = "$GPRMC,123520,V,,,,,,,230394,,*7F";

    private Application app;
    private ShadowLocationManager gps;
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.resetApp();
        gps = shadowOf(app.getSystemService(LocationManager.class));
    }

    private void open() {
        // setup() runs create, start and resume, so listeners are registered before the test feeds
        // data.
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        TestSupport.idle();
        activity = controller.get();
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private int background(int id) {
        // Assumes the view's background is a ColorDrawable; this is how the mode buttons'
        // highlight is read.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int listCount() {
        return ((ListView) activity.findViewById(R.id.data_listview)).getAdapter().getCount();
    }

    private String listItem(int position) {
        return (String) ((ListView) activity.findViewById(R.id.data_listview)).getAdapter().getItem(position);
    }

    private void nmea(String sentence) {
        // Delivered with the current wall-clock time, then the main looper is drained so queued
        // callbacks have run.
        gps.simulateNmeaMessage(sentence, System.currentTimeMillis());
        TestSupport.idle();
    }

    private void openWithAndroidFix() {
        open();
        click(R.id.android);
        // No idle after the fix: callers that assert on it drain the looper themselves.
        gps.simulateLocation(TestSupport.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void opensInNmeaModeWithoutPlayServices() {
        open();
        assertEquals("enable", text(R.id.gps_provider_status));
        assertEquals("NMEA", text(R.id.mode));
        // The active mode's button shows the btn_pressed color.
        assertEquals(app.getColor(R.color.btn_pressed), background(R.id.nmea));
        // Without Play services the Google button is disabled while the other two stay enabled.
        assertFalse(activity.findViewById(R.id.google).isEnabled());
        assertTrue(activity.findViewById(R.id.nmea).isEnabled());
        assertTrue(activity.findViewById(R.id.android).isEnabled());
    }

    @Test
    public void opensDisabledProviderAndFallsBackFromStoredAndroidMode() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Helper was reset in setUp, so this stored mode is set on a fresh instance before open
        // reads it; with the provider off, the activity falls back to NMEA and disables the
        // Android button.
        Helper.getInstance().setMode(Helper.MODE_ANDROID_LOCATION_SERVICE);
        open();
        assertEquals("disable", text(R.id.gps_provider_status));
        assertEquals("NMEA", text(R.id.mode));
        assertFalse(activity.findViewById(R.id.android).isEnabled());
    }

    @Test
    public void modeButtonsSwitchSourceHighlightAndClearData() {
        // Installing the gms package before open makes Google the starting mode.
        TestSupport.installPlayServices(app);
        open();
        assertEquals("Google", text(R.id.mode));
        assertTrue(activity.findViewById(R.id.google).isEnabled());

        click(R.id.nmea);
        nmea(VALID_RMC);
        // In NMEA mode one valid RMC adds one list entry.
        assertEquals(1, listCount());

        click(R.id.android);
        assertEquals("Android", text(R.id.mode));
        assertEquals(app.getColor(R.color.btn_pressed), background(R.id.android));
        assertEquals(app.getColor(R.color.btn_normal), background(R.id.nmea));
        assertEquals(app.getColor(R.color.btn_normal), background(R.id.google));
        // Switching mode clears the list, the count and the located state.
        assertEquals(0, listCount());
        assertEquals("", text(R.id.count));
        assertEquals("none", text(R.id.located_status));

        // In Android mode an NMEA sentence is ignored: no list entry and no position.
        nmea(VALID_RMC);
        assertEquals(0, listCount());
        assertEquals("", text(R.id.lon_lan));
    }

    @Test
    public void nmeaSentencesShowRecordsPositionAndLocatedStatus() {
        open();
        // A void RMC sets locating but leaves the receive flag empty.
        nmea(VOID_RMC);
        assertEquals("locating", text(R.id.located_status));
        assertEquals("", text(R.id.receive_rmc_a));

        nmea(VALID_RMC);
        assertEquals("located", text(R.id.located_status));
        assertEquals("yes", text(R.id.receive_rmc_a));
        assertEquals("E11.516667°,N48.117300°", text(R.id.lon_lan));
        // The count covers both sentences, the void one included.
        assertEquals("2", text(R.id.count));

        nmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        // Newest first: item 0 is the GSA, item 2 the void RMC; a non-RMC sentence leaves the
        // position as the last valid RMC set it.
        assertEquals(3, listCount());
        assertTrue(listItem(0).endsWith("] $GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39"));
        assertTrue(listItem(2).endsWith("] " + VOID_RMC));
        assertEquals("E11.516667°,N48.117300°", text(R.id.lon_lan));
    }

    @Test
    public void recordListIsCappedWithTheNewestOnTop() {
        open();
        for (int i = 1; i <= 103; i++) {
            // Queued without idling in between; the single idle below delivers them all.
            gps.simulateNmeaMessage("$GPGSV,sentence " + i, System.currentTimeMillis());
        }
        TestSupport.idle();
        // The list keeps 101 entries while the count shows all 103; item 0 is sentence 103 and
        // item 100 is sentence 3, so sentences 1 and 2 were dropped.
        assertEquals(101, listCount());
        assertTrue(listItem(0).endsWith("] $GPGSV,sentence 103"));
        assertTrue(listItem(100).endsWith("] $GPGSV,sentence 3"));
        assertEquals("103", text(R.id.count));
    }

    @Test
    public void androidFixesAndProviderStatusShow() {
        openWithAndroidFix();
        TestSupport.idle();
        assertEquals("1", text(R.id.count));
        // A fix entry reads latitude,longitude and then the provider in brackets, while the
        // position view shows longitude first.
        assertTrue(listItem(0).endsWith("] 48.1,11.5 (gps)"));
        assertEquals("E11.500000°,N48.100000°", text(R.id.lon_lan));

        // Toggling the provider updates the status view in both directions.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.idle();
        assertEquals("disable", text(R.id.gps_provider_status));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.idle();
        assertEquals("enable", text(R.id.gps_provider_status));
    }

    @Test
    public void googleFusedFixesShowInGoogleMode() {
        TestSupport.installPlayServices(app);
        open();
        // In Google mode the fused provider feeds the screen; negative values take W and S, e.g.
        // -70.25 gives W-70.250000°.
        gps.simulateLocation(TestSupport.fix(LocationManager.FUSED_PROVIDER, -33.5, -70.25));
        TestSupport.idle();
        assertEquals("1", text(R.id.count));
        assertTrue(listItem(0).endsWith("] -33.5,-70.25 (fused)"));
        assertEquals("W-70.250000°,S-33.500000°", text(R.id.lon_lan));
    }

    @Test
    public void failedGoogleConnectToastsItsMessage() {
        open();
        // A known error code shows its message as a toast; the result with code 13 below shows no
        // toast at all.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
        assertEquals("Google Play services must be updated", ShadowToast.getTextOfLatestToast());
        // Reset so the null check sees only toasts shown after this point.
        ShadowToast.reset();
        activity.onConnectionFailed(new ConnectionResult(13));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void satelliteStatusShowsUsedSatellitesAndStoppedClears() {
        openWithAndroidFix();
        gps.simulateGnssStatusStarted();
        TestSupport.idle();
        assertEquals("started", text(R.id.gps_status));

        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int svid = 1; svid <= 4; svid++) {
            // Satellites 1 to 4 with cn0 of 30.7 to 33.7, elevation 45 and azimuth 90; only the
            // first three are marked used in fix.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 29.7f + svid, 45, 90, true, true, svid <= 3, false, 0, false, 0);
        }
        gps.simulateGnssStatus(builder.build());
        TestSupport.idle();
        // Used over total is 3/4; sat_status_data lists only the used satellites as svid(cn0),
        // with cn0 cut to whole numbers and each entry followed by a comma and a space.
        assertEquals("3/4", text(R.id.satellites_status));
        assertEquals("1(30), 2(31), 3(32), ", text(R.id.sat_status_data));
        // Three used satellites plus the earlier fix count as located.
        assertEquals("located", text(R.id.located_status));

        // Stopping clears the status views, the list, the located state and the stored Android
        // position.
        gps.simulateGnssStatusStopped();
        TestSupport.idle();
        assertEquals("", text(R.id.gps_status));
        assertEquals("", text(R.id.satellites_status));
        assertEquals("none", text(R.id.located_status));
        assertEquals(0, listCount());
        assertEquals(0, Helper.getInstance().getAndroidLongitudeLatitude()[0], 0);
    }

    @Test
    public void fewUsedSatellitesShowLocatingDespiteAFix() {
        openWithAndroidFix();
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // A single used satellite, svid 7 with cn0 40.
        builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40, 45, 90, true, true, true, false, 0, false, 0);
        gps.simulateGnssStatus(builder.build());
        TestSupport.idle();
        assertEquals("1/1", text(R.id.satellites_status));
        // With one used satellite the status stays locating even though a fix arrived.
        assertEquals("locating", text(R.id.located_status));
    }

    @Test
    public void legacyListenersUpdateTheScreen() {
        open();
        // The listener is built without a reference to the activity and called directly, yet its
        // sentence still reaches the open screen.
        new MyNmeaListener().onNmeaReceived(System.currentTimeMillis(), VALID_RMC);
        assertEquals("located", text(R.id.located_status));
        assertEquals("yes", text(R.id.receive_rmc_a));
        assertEquals("E11.516667°,N48.117300°", text(R.id.lon_lan));

        MyGpsStatusListener status = new MyGpsStatusListener(app.getSystemService(LocationManager.class), activity);
        // Called directly with the legacy GpsStatus event constants.
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        assertEquals("first fix", text(R.id.gps_status));
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        // GPS_EVENT_STOPPED empties the list, as the GNSS stopped callback does.
        assertEquals(0, listCount());
    }

    @Test
    public void saveRecordsToFileAndStopOffersItByMail() throws Exception {
        open();
        // The first click starts recording, relabels the button Stop and shows a toast.
        click(R.id.save_button);
        assertEquals("Stop", text(R.id.save_button));
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        nmea(VALID_RMC);
        // The second click stops recording and starts a chooser that wraps an ACTION_SEND mail.
        click(R.id.save_button);
        assertEquals("Start", text(R.id.save_button));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("helpdesk@mapvendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name comes from Helper, set when recording started; the FileProvider URI maps
        // it under logs/.
        String name = Helper.getInstance().getFileName() + ".txt";
        assertEquals("content://com.dorritec.polnav.mobile.gpstest.fileprovider/logs/" + name, uri.toString());

        // Waits until the reportByMail action line is written.
        String log = TestSupport.awaitFile(new File(app.getExternalCacheDir(), name), "reportByMail");
        assertTrue(log, log.contains("[Info]manufacturer => "));
        assertTrue(log, log.contains("[Info]add Nmea Listener"));
        // NMEA records carry the raw sentence, then the converted position.
        assertTrue(log, log.contains("[NMEA][Record]1:" + VALID_RMC + " E11.516667°,N48.117300°"));
        assertTrue(log, log.contains("[Action]reportByMail Uri:" + uri));
    }

    @Test
    public void leavingTheScreenWhileRecordingStopsWithoutMail() throws Exception {
        open();
        click(R.id.save_button);
        nmea(VALID_RMC);
        // Leaving the screen while recording ends the recording with an onDestroy action line but
        // starts no mail chooser.
        controller.pause().stop().destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());
        File file = new File(app.getExternalCacheDir(), Helper.getInstance().getFileName() + ".txt");
        String log = TestSupport.awaitFile(file, "onDestroy");
        assertTrue(log, log.contains("[Action]onDestroy"));
        assertTrue(log, log.contains("[NMEA][Record]1:"));
    }
}
