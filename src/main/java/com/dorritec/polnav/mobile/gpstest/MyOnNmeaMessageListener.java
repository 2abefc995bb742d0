/*
 * Does the same NMEA handling as the older-interface listener, but through OnNmeaMessageListener,
 * which is available on API level N and above. Every sentence is counted and recorded with its
 * time. RMC sentences set the NMEA located or locating status, and valid ones also supply a
 * coordinate string and speed. A one-time flag reports the first valid RMC sentence.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MyOnNmeaMessageListener implements OnNmeaMessageListener {
    private int mCount = 0;
    /**
     * Becomes true on the first valid RMC sentence and stays true, so updateReceiveRMCTextView is
     * called at most once per listener.
     */
    private boolean receiveRMC = false;
    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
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

        // isRMCNmea checks only characters 3 to 5, so any two-letter talker prefix, for example
        // $GNRMC as well as $GPRMC, counts as RMC.
        if (isRMCNmea(nmea)) {
            if (isValidRMCNmea(nmea)) {
                String msg = Helper.getInstance().getString(R.string.located);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_NMEA);
                // The fields used are latitude/hemisphere at 3 and 4, longitude/hemisphere at 5
                // and 6, and speed over ground at 7.
                String items[] = nmea.split(",");
                coordinate_string = Helper.getInstance().getLatitudeLongitudeStringForNmea(items[5], items[6], items[3], items[4]);
                Helper.getInstance().recordCarSpeed(items[7], Helper.MODE_NMEA);
            } else {
                String msg = Helper.getInstance().getString(R.string.locating);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_NMEA);
            }
        }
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
            // Starting at index 7 skips the six-character sentence identifier and its comma; a
            // sentence with an empty time field, "$GPRMC,,V,...", finds the comma at 7 and reads
            // 'V'.
            int index = nmea.indexOf(',', 7);
            if (index <= 0) {
                return false;
            }
            // Any status character other than 'A', such as 'V', makes the sentence invalid.
            if (nmea.charAt(index + 1) == 'A') {
                return true;
            }
        }

        return false;
    }
}
