/*
 * Shows live location data from three sources side by side: raw NMEA sentences, the Google fused
 * location provider reached through GoogleApiClient, and the platform GPS_PROVIDER, plus GPS or
 * GNSS satellite status. onCreate wires the mode buttons, builds the location request and every
 * listener, registers all sources at once through registerListener, and only then calls init to
 * pick a display mode. A mode choice is stored in Helper and changes the highlighted button and
 * cleared fields; it does not add or remove any listener. The save button toggles a recording
 * through Log.startSave and Log.stopSave, and mInfo buffers registration and connection events
 * until the first recording starts. onDestroy removes every listener, resets the views, and either
 * ends a running recording or tells LocationListenerService to stop.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Implementing both GoogleApiClient interfaces lets the client built in onCreate report its
 * connection outcome to onConnected, onConnectionSuspended and onConnectionFailed below.
 */
public class MainActivity2 extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Holds the last code passed to onConnectionFailed; it stays 0 until a failure occurs, and
     * recordListenerInfo reports it when the client is not connected.
     */
    private int mConnectGoogleFailErrorCode;
    private MyGoogleLocationListener mGoogleLocationListener;
    private MyAndroidLocationListener mAndroidLocationListener;
    private LocationManager mLocationManager = null;
    private MyNmeaListener mNmeaListener;
    /**
     * Created on every API level, but registerNmeaUpdate uses it only on API 24 and above; older
     * levels use mNmeaListener instead.
     */
    private MyOnNmeaMessageListener nmeaMessageListener = null; //for SDK 24(7.0)
    private MyGpsStatusListener mGpsStatusListener;
    /**
     * Stays null below API 24, where registerGpsStatus and unregisterGpsStatus use
     * mGpsStatusListener instead.
     */
    private MyGnssStatusCallback gnssStatusCallback = null; //for SDK 24(7.0)
    private TextView mModeTextView = null;
    private Button mNmeaButton = null;
    private Button mGoogleButton = null;
    private Button mAndroidButton = null;
    /**
     * Collects registration and connection messages from creation onward. recordDeviceInfo writes
     * it once and sets it to null, and onDestroy nulls it too, so every append checks for null and
     * later events reach only Log.d.
     */
    private StringBuffer mInfo;
    private Button mSaveButton = null;
    private Button mCheckItButton = null;
    /**
     * True while a recording is running; only handleSaveTask flips it, and onDestroy reads it to
     * decide whether a recording still needs stopping.
     */
    private boolean mStartSave = false;
    private ListView mDataListView = null;

    /**
     * These public static views and the adapter are reassigned in each onCreate, so code outside
     * this class can reach the current screen's widgets without holding the activity.
     */
    public static ArrayAdapter<String> mDataArrayAdapter;
    public static TextView mCurrentTimeTextView;
    public static TextView mReferenceCountTextView;
    public static TextView mLocatedStatusTextView;
    public static TextView mSatellitesStatusTextView;
    public static TextView mSatellitesStatusDataTextView;
    public static TextView mGPSStatusTextView;
    public static TextView mLonLatTextView;
    public static TextView mReceiveRMCTextView;

    /**
     * Filled only by recordDeviceInfo when a recording starts, so they are null until the first
     * save.
     */
    public static String mManufacturer;
    public static String mVersionRelease;
    public static String mModel;
    public static String mBrand;
    public static String mPolnavMobileVersion;
    public static TextView mAndroidGPSProviderStatusTextView;
    public static TextView mFilePathView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout2);

        // These three init calls run before any Helper.getInstance() call in this method,
        // including the customization check and the listener setup further down.
        Helper.init(this);
        ReportHelper.init(this);
        SaveTaskController.init(this);

        mModeTextView = findViewById(R.id.mode);
        mNmeaButton = findViewById(R.id.nmea);
        mNmeaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "change mode to nmea");
                updateMode(Helper.MODE_NMEA);
            }
        });
        mGoogleButton = findViewById(R.id.google);
        mGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "change mode to google");
                updateMode(Helper.MODE_GOOGLE_LOCATION_SERVICE);
            }
        });
        mAndroidButton = findViewById(R.id.android);
        mAndroidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "change mode to android");
                updateMode(Helper.MODE_ANDROID_LOCATION_SERVICE);
            }
        });

        mSaveButton = findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveTask(true);
            }
        });
        // The check-it button is wired and made visible only when Helper reports a customized
        // setup; otherwise mCheckItButton stays null.
        if (Helper.getInstance().isCustomized()) {
            mCheckItButton = findViewById(R.id.check_it);
            mCheckItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.getInstance().recordCheckIt();
                }
            });
            mCheckItButton.setVisibility(View.VISIBLE);
        }
        mCurrentTimeTextView = findViewById(R.id.time);
        mReferenceCountTextView = findViewById(R.id.count);
        mReceiveRMCTextView = findViewById(R.id.receive_rmc_a);
        mSatellitesStatusTextView = findViewById(R.id.satellites_status);
        mGPSStatusTextView = findViewById(R.id.gps_status);
        mAndroidGPSProviderStatusTextView = findViewById(R.id.gps_provider_status);
        mLocatedStatusTextView = findViewById(R.id.located_status);
        mSatellitesStatusDataTextView = findViewById(R.id.sat_status_data);
        mLonLatTextView = findViewById(R.id.lon_lan);
        // Rows come from the platform's test_list_item layout, and clearData empties the adapter
        // on every mode change.
        mDataArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.test_list_item);
        mDataListView = findViewById(R.id.data_listview);
        mDataListView.setAdapter(mDataArrayAdapter);

        // High accuracy with a 1000 ms interval and a 500 ms fastest interval asks for about one
        // fused fix per second and accepts them no more often than twice per second.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        // The client is only built here. connectGoogleApi(true) inside registerListener starts the
        // connection, and fused updates are added once onConnected runs.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mGoogleLocationListener = new MyGoogleLocationListener();
        mAndroidLocationListener = new MyAndroidLocationListener();
        mNmeaListener = new MyNmeaListener();
        nmeaMessageListener = new MyOnNmeaMessageListener();
        mGpsStatusListener = new MyGpsStatusListener(mLocationManager, this);
        // The GNSS status callback exists only on API 24 and above; below that, registerGpsStatus
        // falls back to the GpsStatus listener created on the line above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            gnssStatusCallback = new MyGnssStatusCallback(mLocationManager, this);

        // Created before registerListener so the messages appended during registration are kept
        // for the first recording.
        mInfo = new StringBuffer();
        // Registering first and calling init afterwards means updateModeButton has the final say
        // on which mode buttons are enabled, replacing whatever each register method set.
        registerListener();
        init();

        // With the service option on, LocationListenerService is started with the CREATE_SERVICE
        // action, and onDestroy later sends it STOP_SERVICE.
        if(Helper.getInstance().isUseService()){
            Intent i = new Intent(this, LocationListenerService.class);
            i.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.CREATE_SERVICE);
            startService(i);
        }
    }

    /**
     * Writes the buffered mInfo text to the save log once and discards it, then logs the version
     * of the package named by Helper.POLNAV_PACKAGE_NAME and the Build fields.
     */
    private void recordDeviceInfo(){
        if(mInfo != null) {
            Log.d(Log.SAVE_LOG, "Record info " + mInfo.toString());
            mInfo = null;
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(Helper.POLNAV_PACKAGE_NAME, 0);
            mPolnavMobileVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "polnav version:" + mPolnavMobileVersion);
        mManufacturer = Build.MANUFACTURER;
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "manufacturer => " + mManufacturer);
        mModel = Build.MODEL;
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "model => " + mModel);
        mVersionRelease = Build.VERSION.RELEASE;
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "release => " + mVersionRelease);
        mBrand = Build.BRAND;
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "brand => " + mBrand);
    }

    /**
     * Logs which sources are active using the same checks as the register methods. When Play
     * services are present but the client is not connected, it logs the stored failure code, which
     * is 0 if no failure has been reported yet.
     */
    private void recordListenerInfo(){
        if(Helper.getInstance().isSupportGooglePlayService(this)){
            if(mGoogleApiClient.isConnected()){
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO +"add google location Listener");
            }else{
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "connect google error:" + mConnectGoogleFailErrorCode);
            }
        }else{
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO+"not support google service");
        }

        if(Helper.getInstance().isSupportGPSProvider(mLocationManager)){
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "add android gps provider Listener");
        }

        if(Helper.getInstance().isQualifiedNmeaProvider()){
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_INFO + "add Nmea Listener");
        }
    }

    /**
     * Reads the stored mode and falls back to NMEA when that mode's source is unsupported. For
     * example, a stored Google mode on a device without Play services becomes NMEA. A stored NMEA
     * mode is kept without checking isQualifiedNmeaProvider.
     */
    private void updateMode() {
        int currentMode = Helper.getInstance().getMode();
        if(currentMode == Helper.MODE_GOOGLE_LOCATION_SERVICE && !Helper.getInstance().isSupportGooglePlayService(this)){
            currentMode = Helper.MODE_NMEA;
        }
        if(currentMode == Helper.MODE_ANDROID_LOCATION_SERVICE && !Helper.getInstance().isSupportGPSProvider(mLocationManager)){
            currentMode = Helper.MODE_NMEA;
        }
        updateMode(currentMode);
    }

    /**
     * Stores the mode in Helper, highlights the matching button, and clears the per-fix fields. A
     * value matching none of the three constants is still stored and clears the data, but it
     * leaves the label and buttons unchanged.
     */
    private void updateMode(int mode) {
        Helper.getInstance().setMode(mode);
        if(mode == Helper.MODE_NMEA){
            mModeTextView.setText(R.string.nmea);
            mNmeaButton.setBackgroundResource(R.color.btn_pressed);
            mGoogleButton.setBackgroundResource(R.color.btn_normal);
            mAndroidButton.setBackgroundResource(R.color.btn_normal);
        }else if(mode == Helper.MODE_GOOGLE_LOCATION_SERVICE){
            mModeTextView.setText(R.string.google);
            mNmeaButton.setBackgroundResource(R.color.btn_normal);
            mGoogleButton.setBackgroundResource(R.color.btn_pressed);
            mAndroidButton.setBackgroundResource(R.color.btn_normal);

        }else if(mode == Helper.MODE_ANDROID_LOCATION_SERVICE){
            mModeTextView.setText(R.string.android);
            mNmeaButton.setBackgroundResource(R.color.btn_normal);
            mGoogleButton.setBackgroundResource(R.color.btn_normal);
            mAndroidButton.setBackgroundResource(R.color.btn_pressed);
        }
        clearData();
    }

    /**
     * Enables each mode button according to Helper's support check for its source. A button that
     * is still null is skipped.
     */
    private void updateModeButton(){
        if(mNmeaButton != null) {
            if (Helper.getInstance().isQualifiedNmeaProvider()) {
                mNmeaButton.setEnabled(true);
            } else {
                mNmeaButton.setEnabled(false);
            }
        }
        if(mGoogleButton != null) {
            if (Helper.getInstance().isSupportGooglePlayService(this)) {
                mGoogleButton.setEnabled(true);
            } else {
                mGoogleButton.setEnabled(false);
            }
        }
        if(mAndroidButton != null) {
            if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
                mAndroidButton.setEnabled(true);
            } else {
                mAndroidButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows whether GPS_PROVIDER is supported, then sets the button states before updateMode, so
     * the fallback mode is applied after the buttons reflect support.
     */
    private void init(){
        if(!Helper.getInstance().isSupportGPSProvider(mLocationManager)){
            if(mAndroidGPSProviderStatusTextView != null){
                mAndroidGPSProviderStatusTextView.setText(R.string.disable);
            }
        }else{
            if(mAndroidGPSProviderStatusTextView != null){
                mAndroidGPSProviderStatusTextView.setText(R.string.enable);
            }
        }
        updateModeButton();
        updateMode();
    }

    /**
     * Resets only time, count, located state, coordinates and the data list. Satellite, GPS and
     * provider status text is kept, so switching mode does not wipe it.
     */
    private void clearData(){

        if(mCurrentTimeTextView != null){
            mCurrentTimeTextView.setText(null);
        }
        if(mReferenceCountTextView != null){
            mReferenceCountTextView.setText(null);
        }
        if(mLocatedStatusTextView != null){
            mLocatedStatusTextView.setText(R.string.none);
        }
        if(mLonLatTextView != null){
            mLonLatTextView.setText(null);
        }
        if(mDataArrayAdapter != null){
            mDataArrayAdapter.clear();
        }
    }

    /**
     * Does everything clearData does, also blanks the status fields, and zeroes the Google and
     * Android coordinates stored in Helper.
     */
    public void clear(){
        clearData();
        if(mSatellitesStatusTextView != null){
            mSatellitesStatusTextView.setText(null);
        }
        if(mSatellitesStatusDataTextView != null){
            mSatellitesStatusDataTextView.setText(null);
        }
        if(mGPSStatusTextView != null){
            mGPSStatusTextView.setText(null);
        }
        if(mAndroidGPSProviderStatusTextView != null){
            mAndroidGPSProviderStatusTextView.setText(null);
        }
        Helper.getInstance().setGoogleLongitudeLatitude(0,0);
        Helper.getInstance().setAndroidLongitudeLatitude(0,0);
    }

    private void registerListener(){
        // GoogleApiClient.connect() is asynchronous, so the registerGoogleLocationUpdate call
        // right after it normally finds the client not yet connected and does nothing; the real
        // registration happens in onConnected.
        connectGoogleApi(true);
        registerGoogleLocationUpdate();
        registerAndroidLocationUpdate();
        registerNmeaUpdate();
        registerGpsStatus();
    }

    /**
     * Listeners are removed before disconnecting because unregisterGoogleLocationUpdate only acts
     * while the client is still connected.
     */
    private void unregisterListener(){
        unregisterGoogleLocationUpdate();
        unregisterAndroidLocationUpdate();
        unregisterNmeaUpdate();
        unregisterGpsStatus();
        connectGoogleApi(false);
    }

    @Override
    protected void onStart() {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "onDestroy");
        super.onDestroy();
        // Teardown runs after super.onDestroy(): listeners are removed first, then clear() resets
        // the shared views and the coordinates stored in Helper.
        unregisterListener();
        clear();
        mInfo = null;
        // Without the service, a recording that is still running is stopped with sendReport false,
        // so it is closed without sending a mail report.
        if(!Helper.getInstance().isUseService()){//not use service, need save record here
            if(mStartSave)
                handleSaveTask(false);
        }else{
            Intent i = new Intent(this, LocationListenerService.class);
            i.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.STOP_SERVICE);
            startService(i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mConnectGoogleFailErrorCode = connectionResult.getErrorCode();
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "GoogleApiClient onConnectionFailed error code:" + mConnectGoogleFailErrorCode);
        if(mInfo != null){
            mInfo.append("\nGoogleApiClient onConnectionFailed error code:" + mConnectGoogleFailErrorCode);
        }
        int errorResourceId = 0;
        switch (mConnectGoogleFailErrorCode){
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorResourceId = R.string.onConnectionFailed_SERVICE_VERSION_UPDATE_REQUIRED;
                break;
            case ConnectionResult.SERVICE_DISABLED :
                errorResourceId = R.string.onConnectionFailed_SERVICE_DISABLED;
                break;
            case ConnectionResult.SERVICE_MISSING :
                errorResourceId = R.string.onConnectionFailed_SERVICE_MISSING;
                break;
            case ConnectionResult.SIGN_IN_REQUIRED :
                errorResourceId = R.string.onConnectionFailed_SIGN_IN_REQUIRED;
                break;
        }
        if(errorResourceId != 0) {
            Toast.makeText(this, errorResourceId, Toast.LENGTH_SHORT).show();
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(android.os.Bundle)
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "GoogleApiClient onConnected");
        if(mInfo != null){
            mInfo.append("\nGoogleApiClient onConnected");
        }
        // Fused updates can only be requested once the client is connected, so this is where
        // registration actually takes effect after connectGoogleApi(true).
        registerGoogleLocationUpdate();
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "GoogleApiClient onConnectionSuspended");
        if(mInfo != null){
            mInfo.append("\nGoogleApiClient onConnectionSuspended");
        }
        unregisterGoogleLocationUpdate();
    }

    /**
     * Does nothing without Play services. Connecting checks only isConnected, while disconnecting
     * also covers a connection still in progress.
     */
    private void connectGoogleApi(boolean connect){
        if(Helper.getInstance().isSupportGooglePlayService(this)) {
            if (connect) {
                if (!mGoogleApiClient.isConnected()) {
                    Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "connect Google Api");
                    mGoogleApiClient.connect();
                }
            } else {
                // A pending connect is cancelled too, so onConnected never registers afterwards.
                if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                    Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "disconnect Google Api");
                    mGoogleApiClient.disconnect();
                }
            }
        }
    }

    /**
     * Returns silently without fine location permission, and also when Play services are missing
     * or the client is not yet connected. The null looper argument delivers callbacks on the
     * calling thread's looper.
     */
    private void registerGoogleLocationUpdate(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(Helper.getInstance().isSupportGooglePlayService(this)) {
            if (mGoogleApiClient.isConnected()) {
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "add google location Listener");
                LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mGoogleLocationListener, null);
                if(mInfo != null){
                    mInfo.append("\nadd google location Listener");
                }
                if(mGoogleButton != null){
                    mGoogleButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Removes the fused listener and disables the Google button, but only while the client is
     * connected; otherwise nothing changes.
     */
    private void unregisterGoogleLocationUpdate(){
        if(Helper.getInstance().isSupportGooglePlayService(this)) {
            if (mGoogleApiClient.isConnected()) {
                Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "remove google location Listener");
                LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mGoogleLocationListener);
                if(mInfo != null){
                    mInfo.append("\nremove google location Listener");
                }
                if(mGoogleButton != null){
                    mGoogleButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Asks GPS_PROVIDER for a fix every 1000 ms with a minimum distance of 0, so fixes arrive even
     * when the device is not moving.
     */
    private void registerAndroidLocationUpdate(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Helper.getInstance().isSupportGPSProvider(mLocationManager)){
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "add android GPS_PROVIDER Listener");
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 0, mAndroidLocationListener);
                if(mInfo != null){
                    mInfo.append("\nadd android GPS_PROVIDER Listener");
                }
                if(mAndroidButton != null){
                    mAndroidButton.setEnabled(true);
                }
            }catch (Exception e){
                if(mInfo != null){
                    mInfo.append("\nadd android GPS_PROVIDER Listener failed"+ e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike registration, removal does not check permission; it depends only on whether
     * GPS_PROVIDER is supported.
     */
    private void unregisterAndroidLocationUpdate(){
        if (Helper.getInstance().isSupportGPSProvider(mLocationManager)){
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "remove android GPS_PROVIDER Listener");
            mLocationManager.removeUpdates(mAndroidLocationListener);
            if(mInfo != null){
                mInfo.append("\nremove android GPS_PROVIDER Listener");
            }
            if(mAndroidButton != null){
                mAndroidButton.setEnabled(false);
            }
        }
    }

    /**
     * Uses OnNmeaMessageListener on API 24 and above and the older NMEA listener otherwise, and
     * records whether the add call reported success.
     */
    private void registerNmeaUpdate(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(Helper.getInstance().isQualifiedNmeaProvider()){
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "add Nmea Listener");
            boolean success = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                success = mLocationManager.addNmeaListener(nmeaMessageListener);
            }else {
                success = mLocationManager.addNmeaListener(mNmeaListener);
            }
            // A missing NMEA button is treated as failure here, so "failed" is appended even if
            // the listener was added.
            if(success && mNmeaButton != null) {
                if(mInfo != null) {
                    mInfo.append("\nadd Nmea Listener");
                }
                mNmeaButton.setEnabled(true);
            }else{
                if(mInfo != null) {
                    mInfo.append("\nadd Nmea Listener failed");
                }
            }
        }
    }

    private void unregisterNmeaUpdate(){
        if(Helper.getInstance().isQualifiedNmeaProvider()) {
            Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "remove Nmea Listener");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLocationManager.removeNmeaListener(nmeaMessageListener);
            }else{
                mLocationManager.removeNmeaListener(mNmeaListener);
            }
            if(mInfo != null){
                mInfo.append("\nremove Nmea Listener");
            }
            if(mNmeaButton != null){
                mNmeaButton.setEnabled(false);
            }
        }
    }
    /**
     * Status listening checks only permission, not provider support. It uses the GNSS callback on
     * API 24 and above and the GpsStatus listener below that, and records the boolean result.
     */
    private void registerGpsStatus(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "add Gps Status Listener");
        boolean success = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            success = mLocationManager.registerGnssStatusCallback(gnssStatusCallback);
        }else {
            success = mLocationManager.addGpsStatusListener(mGpsStatusListener);
        }
        if(mInfo != null){
            mInfo.append("\nadd android Gps Status success:" + success);
        }
    }

    /**
     * Removes whichever status listener matches the API level used in registerGpsStatus, without
     * checking whether registration succeeded.
     */
    private void unregisterGpsStatus(){
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "remove Gps Status Listener");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }else{
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        }
        if(mInfo != null){
            mInfo.append("\nremove Gps Status Listener");
        }
    }

    /**
     * Toggles the recording state. Starting opens a new log file in Helper's folder and then
     * writes device and listener info, so those lines come after saving has begun. Stopping
     * optionally sends a report before closing, and onDestroy passes false to skip it.
     */
    private void handleSaveTask(boolean sendReport){
        mStartSave = !mStartSave;
        if(mStartSave){
            //start to save record
            Log.startSave(Helper.getInstance().getFileFolderPath(this), Helper.getInstance().getNewFileName());
            recordDeviceInfo();
            recordListenerInfo();
            Toast.makeText(this, R.string.start_toast, Toast.LENGTH_LONG).show();
            mSaveButton.setText(R.string.stop);
        }else{
            //stop to save record
            if(sendReport) {
                // The mail report is requested before Log.stopSave runs, while saving is still
                // active.
                Log.reportByMail();
                Toast.makeText(this, R.string.stop_toast, Toast.LENGTH_LONG).show();
            }
            Log.stopSave();
            mSaveButton.setText(R.string.start);
        }
    }
}
