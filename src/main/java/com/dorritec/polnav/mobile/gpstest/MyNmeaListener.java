/*
 * Receives raw NMEA sentences through the older GpsStatus.NmeaListener interface, counts them and
 * passes each one to the record view with its time. RMC sentences additionally drive the NMEA
 * located status. A valid RMC sentence yields a coordinate string and a speed reading, and an
 * invalid one shows locating. The first valid RMC sentence seen also flips a one-time flag shown
 * in the view.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.location.GpsStatus;

public class MyNmeaListener implements GpsStatus.NmeaListener {

    private int mCount = 0;
    /**
     * Set once, on the first valid RMC sentence, and never reset, so the view is told only once.
     */
    private boolean receiveRMC = false;

    public MyNmeaListener() {

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        mCount++;
        String time_string = Helper.getInstance().getTimeString(timestamp);
        if (Helper.getInstance().isCustomized()) {
            Log.d(Log.NMEA_LOG, nmea);
        }
        String coordinate_string = "";
        if (!receiveRMC) {
            if (isValidRMCNmea(nmea)) {
                receiveRMC = true;
                Helper.getInstance().updateReceiveRMCTextView(receiveRMC);
            }
        }

        // Non-RMC sentences leave the located status untouched and are recorded with an empty
        // coordinate string.
        if (isRMCNmea(nmea)) {
            if (isValidRMCNmea(nmea)) {
                String msg = Helper.getInstance().getString(R.string.located);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_NMEA);
                // By RMC field order, items[3]/[4] are latitude and its hemisphere, items[5]/[6]
                // longitude and its hemisphere (passed first here), and items[7] the speed over
                // ground.
                String items[] = nmea.split(",");
                coordinate_string = Helper.getInstance().getLatitudeLongitudeStringForNmea(items[5], items[6], items[3], items[4]);
                Helper.getInstance().recordCarSpeed(items[7], Helper.MODE_NMEA);
            } else {
                String msg = Helper.getInstance().getString(R.string.locating);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_NMEA);
            }
        }
        // Every sentence is recorded, whether or not it is RMC.
        Helper.getInstance().updateRecordTextView(time_string, nmea, coordinate_string, mCount, Helper.MODE_NMEA);
    }

    /**
     * Is RMC NMEA
     *
     * @param sentence
     * @return true or false
     */
    private boolean isRMCNmea(String sentence) {
        // e.g. $GPRMC
        return sentence.startsWith("RMC", 3);
    }

    /**
     * for a $GPRMC-based sentence, the separator after the time field is followed by a character 'A' if the data is valid
     *
     * @param nmea
     * @return true if the RMC data is valid
     */
    private boolean isValidRMCNmea(String nmea) {
        if (isRMCNmea(nmea)) {
            // The search starts at 7, just past "$GPRMC,", so the first comma found ends the time
            // field; in "$GPRMC,123519,A,..." it is at 13, and the character at 14 is 'A'.
            int index = nmea.indexOf(',', 7);
            // indexOf returns -1 when no comma follows, which is rejected here.
            if (index <= 0) {
                return false;
            }
            if (nmea.charAt(index + 1) == 'A') {
                return true;
            }
        }

        return false;
    }
}
