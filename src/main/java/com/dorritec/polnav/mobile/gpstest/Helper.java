/*
 * Shared singleton helper for a GPS test screen. It holds the chosen location-source mode, the
 * last Google and Android coordinates and the current log file name. It formats times and
 * coordinates and pushes status text into static views held by MainActivity2. Each update method
 * first logs through Log.d with the SAVE_LOG tag, then writes to its view, and skips the view
 * while MainActivity2 has left it null. Record and located-status updates also skip the view when
 * their mode differs from the current one. init should run with a Context before getString,
 * recordCheckIt or getDeviceInfo-style work needs one, since getInstance alone builds an instance
 * with no Context.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {
    /**
     * The single instance, created lazily by whichever of init or getInstance runs first.
     */
    private static Helper mInstance;
    /**
     * Trim threshold for the record list in updateRecordTextView.
     */
    private static int mMaxDataCount = 100;

    /**
     * Mode ids compared against mMode and mapped to log tags by getModeStringLog.
     */
    public static int MODE_GOOGLE_LOCATION_SERVICE = 0;
    public static int MODE_ANDROID_LOCATION_SERVICE = 1;
    public static int MODE_NMEA = 2;
    public static int MODE_DEFAULT = MODE_GOOGLE_LOCATION_SERVICE;

    /**
     * Selectors for getTimeString; they are final so the switch there can use them as case labels.
     */
    public static final int TIME_FORMAT_DATETIME = 0;
    public static final int TIME_FORMAT_TIME = 1;
    public static final int TIME_FORMAT_SIMPLE_DATETIME = 2;
    public static int TIME_FORMAT_DEFAULT = TIME_FORMAT_TIME;
    private Context mContext = null;
    /**
     * Current mode: record and located updates tagged with another mode are logged but not shown.
     */
    private int mMode = MODE_DEFAULT;
    private String mFileName = null;
    private String mFileFolder = null;
    /**
     * Formatters shared by every getTimeString call; the DATETIME one uses the locale's default
     * style.
     */
    private static DateFormat mFormatsDateTime = DateFormat.getDateTimeInstance();
    private static DateFormat mFormatsTime = new SimpleDateFormat("HH:mm:ss");
    private static DateFormat mSimpleFormatsDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Last known coordinates per source, read and written only through the paired get and set
     * methods, longitude first.
     */
    private static double mAndroidLongitude = 0;
    private static double mAndroidLatitude = 0;
    private static double mGoogleLongitude = 0;
    private static double mGoogleLatitude = 0;

    private static String STRING_DEGREE_SYMBOL = "°";
    public static String GPS_PROVIDER_NAME = "gps";
    public static int LOCATED_SATELLITE_COUNT = 3;
    public static String CHECK_IT_STRING = "##" + "Check It" + "##";
    public static String POLNAV_PACKAGE_NAME = "com.dorritec.polnav.mobile";

    private Helper() {
    }

    /**
     * A later call keeps the existing instance and only replaces its Context.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new Helper();
        }
        mInstance.mContext = context;
    }

    public static Helper getInstance() {
        if (mInstance == null) {
            mInstance = new Helper();
        }
        return mInstance;
    }

    /**
     * Returns an empty string instead of a resource when no Context has been given through init.
     */
    public String getString(int id) {
        if (mContext == null) {
            return "";
        }
        return mContext.getString(id);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Any id other than the three modes maps to an empty tag.
     */
    public String getModeStringLog(int mode) {
        if (mode == MODE_GOOGLE_LOCATION_SERVICE) {
            return Log.LOG_TAG_GOOGLE;
        } else if (mode == MODE_ANDROID_LOCATION_SERVICE) {
            return Log.LOG_TAG_ANDROID;
        } else if (mode == MODE_NMEA) {
            return Log.LOG_TAG_NMEA;
        }
        return "";
    }

    /**
     * Array order is longitude then latitude, matching the setter's argument order.
     */
    public double[] getGoogleLongitudeLatitude() {
        return new double[]{mGoogleLongitude, mGoogleLatitude};
    }

    public double[] getAndroidLongitudeLatitude() {
        return new double[]{mAndroidLongitude, mAndroidLatitude};
    }

    public void setGoogleLongitudeLatitude(double longitude, double latitude) {
        mGoogleLatitude = latitude;
        mGoogleLongitude = longitude;
    }

    public void setAndroidLongitudeLatitude(double longitude, double latitude) {
        mAndroidLatitude = latitude;
        mAndroidLongitude = longitude;
    }

    /**
     * The shorter overloads all funnel into the four-argument form, filling in the current time,
     * no replacement and TIME_FORMAT_DEFAULT.
     */
    public String getTimeString() {
        return getTimeString(System.currentTimeMillis(), false, TIME_FORMAT_DEFAULT);
    }

    public String getTimeString(long millis) {
        return getTimeString(millis, false, TIME_FORMAT_DEFAULT);
    }

    public String getTimeString(boolean replace, int format) {
        return getTimeString(System.currentTimeMillis(), replace, format);
    }

    /**
     * format must be one of the TIME_FORMAT_ constants. With
     * replace set, slashes, colons and spaces become underscores, so "yyyy/MM/dd HH:mm:ss" output
     * can be used in a file name.
     */
    public String getTimeString(long millis, boolean replace, int format) {
        Date d = new Date(millis);
        DateFormat f = null;
        switch (format) {
            case TIME_FORMAT_DATETIME:
                f = mFormatsDateTime;
                break;
            case TIME_FORMAT_TIME:
                f = mFormatsTime;
                break;
            case TIME_FORMAT_SIMPLE_DATETIME:
                f = mSimpleFormatsDateTime;
                break;
            default:
                f = null;
                break;
        }
        String result = f.format(d);
        if (replace) {
            // The character class swaps each slash, colon and space separately, so "12:30:05"
            // becomes "12_30_05".
            result = result.replaceAll("[/: ]", "_");
        }
        return result;
    }

    public boolean isSupportGooglePlayService(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public boolean isSupportGPSProvider(LocationManager lm) {
        return lm.isProviderEnabled(GPS_PROVIDER_NAME);
    }

    /**
     * Logs the record line, then shows the time, the reference number, the newest list entry and,
     * if present, the coordinates.
     */
    public void updateRecordTextView(String time, String record, String lonLat, int number, int mode) {
        Log.d(Log.SAVE_LOG, getModeStringLog(mode) + Log.LOG_TAG_RECORD + number + ":" + record + " " + lonLat);
        TextView currentTime = MainActivity2.mCurrentTimeTextView;
        TextView lonLatTextView = MainActivity2.mLonLatTextView;
        TextView referenceTextView = MainActivity2.mReferenceCountTextView;
        ArrayAdapter dataArrayAdapter = MainActivity2.mDataArrayAdapter;
        // The log line above is written even when the views are missing or the mode does not
        // match.
        if (currentTime == null || referenceTextView == null || lonLatTextView == null) {
            return;
        }
        if (mMode != mode) {
            return;
        }

        currentTime.setText(time);
        referenceTextView.setText(String.valueOf(number));

        if (dataArrayAdapter != null) {
            int count = dataArrayAdapter.getCount();
            // With a cap of 100, a 101-entry list loses its last item before each insert, so it
            // stays at 101 entries with the newest on top.
            if (count > mMaxDataCount) {
                Object old = dataArrayAdapter.getItem(--count);
                dataArrayAdapter.remove(old);
            }
            // newest entry goes on top
            dataArrayAdapter.insert("[" + time + "] " + record, 0);
        }

        // An empty lonLat leaves the previously shown coordinates in place.
        if (!lonLat.isEmpty()) {
            lonLatTextView.setText(lonLat);
        }
    }

    /**
     * Inputs are raw NMEA number strings plus hemisphere letters, which are prefixed unchanged to
     * each converted value; output is longitude first.
     */
    public String getLatitudeLongitudeStringForNmea(String rawStringLon, String flagLon,
                                                    String rawStringLat, String flagLat) {
        String stringLon = "0";
        String stringLat = "0";
        // A non-numeric string throws NumberFormatException here, and nothing in this method
        // catches it.
        double latitude = Double.valueOf(rawStringLat);
        double longitude = Double.valueOf(rawStringLon);
        // NMEA values are ddmm.mmmm; convert to decimal degrees
        if (latitude > 0) {
            // For 2503.1234 the whole degrees are 25, the remainder 0.031234 times 100 gives
            // 3.1234 minutes, and dividing by 60 adds 0.052057, giving 25.052057°.
            int value100 = (int) (latitude / 100.0);
            double value = (value100 + (latitude / 100.0 - value100) * 100 / 60.0);
            stringLat = String.format("%.6f", value) + STRING_DEGREE_SYMBOL;
        }
        // A zero or negative value keeps the plain "0", with no degree symbol.
        if (longitude > 0) {
            int value100 = (int) (longitude / 100.0);
            double value = (value100 + (longitude / 100.0 - value100) * 100 / 60.0);
            stringLon = String.format("%.6f", value) + STRING_DEGREE_SYMBOL;
        }
        return flagLon + stringLon + "," + flagLat + stringLat;
    }

    /**
     * Prefixes hemisphere letters by sign, longitude first: latitude 25.5 and longitude 121.3 give
     * "E121.300000°,N25.500000°"; zero and negative values take S or W.
     */
    public String getLatitudeLongitudeString(double latitude, double longitude) {
        String stringLon = "0";
        String stringLat = "0";
        if (latitude > 0) {
            stringLat = String.format("N%.6f", latitude) + STRING_DEGREE_SYMBOL;
        } else {
            stringLat = String.format("S%.6f", latitude) + STRING_DEGREE_SYMBOL;
        }
        if (longitude > 0) {
            stringLon = String.format("E%.6f", longitude) + STRING_DEGREE_SYMBOL;
        } else {
            stringLon = String.format("W%.6f", longitude) + STRING_DEGREE_SYMBOL;
        }
        return stringLon + "," + stringLat;
    }

    /**
     * The id overloads resolve text through getString, so they show an empty string before init.
     */
    public void updateLocatedStatusTextView(int id, int mode) {
        updateLocatedStatusTextView(getString(id), mode);
    }

    public void updateLocatedStatusTextView(String name, int mode) {
        Log.d(Log.SAVE_LOG, getModeStringLog(mode) + Log.LOG_TAG_LOCATED + name);
        TextView textView = MainActivity2.mLocatedStatusTextView;
        if (textView == null) {
            return;
        }
        // Only the status of the current mode reaches the view.
        if (mMode != mode) {
            return;
        }
        textView.setText(name);
    }

    public void updateGPSStatusTextView(int id) {
        updateGPSStatusTextView(getString(id));
    }

    public void updateGPSStatusTextView(String name) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_GPS_STATUS + name);
        TextView textView = MainActivity2.mGPSStatusTextView;
        if (textView == null) {
            return;
        }
        textView.setText(name);
    }

    public void updateGPSProviderStatusTextView(int id) {
        updateGPSProviderStatusTextView(getString(id));
    }

    public void updateGPSProviderStatusTextView(String name) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_GPS_STATUS + Log.LOG_TAG_GPS_PROVIDER + name);
        TextView textView = MainActivity2.mAndroidGPSProviderStatusTextView;
        if (textView == null) {
            return;
        }
        textView.setText(name);
    }

    public void updateSatellitesStatusTextView(String data) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + data);
        TextView textView = MainActivity2.mSatellitesStatusTextView;
        if (textView == null) {
            return;
        }
        textView.setText(data);
    }

    public void updateSatellitesStatusDataTextView(String data) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + Log.LOG_TAG_DATA + data);
        TextView textView = MainActivity2.mSatellitesStatusDataTextView;
        if (textView == null) {
            return;
        }
        textView.setText(data);
    }

    /**
     * Only true changes the view, to the yes string; false is logged and leaves the text as it
     * was.
     */
    public void updateReceiveRMCTextView(boolean receive) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_NMEA + Log.LOG_TAG_RECEIVE_RMC + receive);
        TextView textView = MainActivity2.mReceiveRMCTextView;
        if (textView == null) {
            return;
        }
        if (receive) {
            textView.setText(R.string.yes);
        }
    }

    public void recordCarSpeed(float speed, int mode) {
        Log.d(Log.SAVE_LOG, getModeStringLog(mode) + Log.LOG_TAG_CAR_SPEED + speed);
    }

    /**
     * Unparsable or null text is logged as 0.0 after printing the stack trace.
     */
    public void recordCarSpeed(String speed, int mode) {
        float carSpeed = 0.0f;
        try {
            carSpeed = Float.valueOf(speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(Log.SAVE_LOG, getModeStringLog(mode) + Log.LOG_TAG_CAR_SPEED + carSpeed);
    }

    public void recordBearing(float bearing, int mode) {
        Log.d(Log.SAVE_LOG, getModeStringLog(mode) + Log.LOG_TAG_BEARING + bearing);
    }

    /**
     * Builds a marker line from CHECK_IT_STRING plus a file-name-safe timestamp and sends it
     * either to LocationListenerService or to the four log tags.
     */
    public void recordCheckIt() {
        String time = getTimeString(true, Helper.TIME_FORMAT_SIMPLE_DATETIME);
        String content = CHECK_IT_STRING + time;
        // As both isUseService and isCustomized return false, the marker is built but neither
        // branch runs.
        if (isUseService()) {
            // Asks the service to append the marker to the file named by getFileName, which is
            // null until getNewFileName has run.
            Intent service = new Intent(mContext, LocationListenerService.class);
            service.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.START_SERVICE);
            service.putExtra(LocationListenerService.KEY_PATH, Helper.getInstance().getFileName());
            service.putExtra(LocationListenerService.KEY_CUSTOMIZED_SERVICE, true);
            service.putExtra(LocationListenerService.KEY_CUSTOMIZED_SERVICE_TYPE, LocationListenerService.CUSTOMIZED_SERVICE_TYPE_LOG);
            service.putExtra(LocationListenerService.KEY_LOG_CONTENT, content);
            mContext.startService(service);
        } else {
            if(isCustomized()){
                Log.d(Log.SAVE_LOG, content);
                Log.d(Log.NMEA_LOG, content);
                Log.d(Log.GOOGLE_LOG, content);
                Log.d(Log.ANDROID_LOG, content);
            }
        }
    }

    /**
     * The first Context's external cache path is cached, and later calls return it whatever
     * Context they pass.
     */
    public String getFileFolderPath(Context context) {
        if (mFileFolder == null) {
            mFileFolder = context.getExternalCacheDir().getPath();
        }
        return mFileFolder;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Produces names like "PolnavGPStestLog_yyyy_MM_dd_HH_mm_ss" and stores the result as the
     * current file name.
     */
    public String getNewFileName() {
        mFileName = "PolnavGPStestLog" + "_"
                + getInstance().getTimeString(true, Helper.TIME_FORMAT_SIMPLE_DATETIME);
        return mFileName;
    }

    /**
     * Returns null for a null Context; otherwise returns five INFO lines, each ending in a
     * newline.
     */
    public String getDeviceInfo(Context context) {
        if(context == null){
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        String version = null;
        try {
            // If the Polnav package is not installed, the exception is ignored and the line reads
            // "polnav version:null".
            version = context.getPackageManager().getPackageInfo(POLNAV_PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return buffer.append(Log.LOG_TAG_INFO + "polnav version:" + version + "\n")
                .append(Log.LOG_TAG_INFO + "manufacturer => " + android.os.Build.MANUFACTURER + "\n")
                .append(Log.LOG_TAG_INFO + "model => " + android.os.Build.MODEL + "\n")
                .append(Log.LOG_TAG_INFO + "release => " + android.os.Build.VERSION.RELEASE + "\n")
                .append(Log.LOG_TAG_INFO + "brand => " + android.os.Build.BRAND + "\n")
                .toString();
    }

    /**
     * With time "12:00:01", mode "G", tag "R", number 3 and content "x", the result is "[12:00:01]
     * GR3:x".
     */
    public String getDetailLog(String mode, String tag, String content, int number) {
        return getDetailLog(getInstance().getTimeString(), mode, tag, content, number);
    }

    public String getDetailLog(String mode, String tag, String content) {
        return getDetailLog(getInstance().getTimeString(), mode, tag, content);
    }

    public String getDetailLog(String time, String mode, String tag, String content, int number) {
        return "[" + time + "] " + mode + tag + number + ":" + content;
    }

    /**
     * Unlike the numbered form, this one puts a space between tag and content.
     */
    public String getDetailLog(String time, String mode, String tag, String content) {
        return "[" + time + "] " + mode + tag + " " + content;
    }

    /**
     * These three switches return fixed values, so callers always take the same branch.
     */
    public boolean isQualifiedNmeaProvider(){
        return true;
    }

    public boolean isCustomized(){
        return false;
    }

    public boolean isUseService(){
        return false;
    }
}
