/*
 * Starts and stops up to four SaveTask file writers and routes log text to them through one shared
 * instance. When Helper reports service use, start and stop become intents to
 * LocationListenerService; otherwise the writer threads run in this process. init must supply the
 * Context before service-mode calls or getFileUri.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SaveTaskController {
	
	private static SaveTaskController mInstance = null;
	/**
	 * The main, timestamped writer; the next three receive raw text and exist only in customized
	 * mode.
	 */
	private SaveTask mSaveTask = null;
	private SaveTask mSaveTaskForNmea = null;
	private SaveTask mSaveTaskForGoogle = null;
	private SaveTask mSaveTaskForAndroid = null;
	private Context mContext = null;
	
	private SaveTaskController() {
		
	}
	
	public static void init(Context context) {
		if (mInstance == null) {
			mInstance = new SaveTaskController();
		}
		mInstance.mContext = context;
	}
	
	public static SaveTaskController getInstance() {
		if (mInstance == null) {
			mInstance = new SaveTaskController();
		}
		return mInstance;
	}
	
	/**
	 * Text is dropped when there is no main writer or its thread is not alive, for example before
	 * start or after stop.
	 */
	public void updateLogToSaveTask(String log) {
		String timeStr = Helper.getInstance().getTimeString();
		
		if (mSaveTask != null && mSaveTask.isAlive()) {
			mSaveTask.updateLog(timeStr, log);
		}
	}
	
	/**
	 * Unlike the main log, these three feeds are written without a time prefix.
	 */
	public void updateNmeaLogToSaveTask(String log) {
		if (mSaveTaskForNmea != null && mSaveTaskForNmea.isAlive()) {
			mSaveTaskForNmea.updateLog(log);
		}
	}
	
	public void updateGoogleLogToSaveTask(String log) {
		if (mSaveTaskForGoogle != null && mSaveTaskForGoogle.isAlive()) {
			mSaveTaskForGoogle.updateLog(log);
		}
	}
	
	public void updateAndroidLogToSaveTask(String log) {
		if (mSaveTaskForAndroid != null && mSaveTaskForAndroid.isAlive()) {
			mSaveTaskForAndroid.updateLog(log);
		}
	}
	
	/**
	 * In service mode, filePath and fileName are ignored and Helper's file name is sent as the
	 * path. Otherwise earlier writers are flagged to stop first, then new ones start; with
	 * fileName "log", customized mode also writes "nmea_log.txt", "google_log.txt" and
	 * "android_log.txt".
	 */
	public void startSaveTask(String filePath, String fileName) {
		if (Helper.getInstance().isUseService()) {
            Intent intent = new Intent(mContext, LocationListenerService.class);
            intent.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.START_SERVICE);
            intent.putExtra(LocationListenerService.KEY_PATH, Helper.getInstance().getFileName());
            mContext.startService(intent);
        } else {
        	stopSaveTask();
    		mSaveTask = new SaveTask(filePath, fileName);
    		mSaveTask.start();
    		
    		if (Helper.getInstance().isCustomized()) {
    			mSaveTaskForNmea = new SaveTask(filePath, "nmea_" + fileName);
        		mSaveTaskForNmea.start();
        		
        		mSaveTaskForGoogle = new SaveTask(filePath, "google_" + fileName);
        		mSaveTaskForGoogle.start();
        		
        		mSaveTaskForAndroid = new SaveTask(filePath, "android_" + fileName);
        		mSaveTaskForAndroid.start();
    		}
        }
	}
	
	public void stopSaveTask() {
		if (Helper.getInstance().isUseService()) {
            Intent intent = new Intent(mContext, LocationListenerService.class);
            intent.putExtra(LocationListenerService.KEY_ACTION, LocationListenerService.STOP_SERVICE);
            mContext.startService(intent);
        } else {
        	if (mSaveTask != null) {
        		mSaveTask.stopTask();
        		
        	}
        	mSaveTask = null;
        	
        	// The three extra writers are stopped and cleared only while isCustomized returns true
        	// at this point.
        	if (Helper.getInstance().isCustomized()) {
        		if (mSaveTaskForNmea != null) {
        			mSaveTaskForNmea.stopTask();
        		}
        		mSaveTaskForNmea = null;
        		
        		if (mSaveTaskForGoogle != null) {
        			mSaveTaskForGoogle.stopTask();
        		}
        		mSaveTaskForGoogle = null;
        		
        		if (mSaveTaskForAndroid != null) {
        			mSaveTaskForAndroid.stopTask();
        		}
        		mSaveTaskForAndroid = null;
        	}
        }
	}
	
	/**
	 * Returns null when no main writer is held, which includes the time after stopSaveTask and
	 * every service-mode run.
	 */
	public Uri getFileUri() {
		if (mSaveTask != null) {
			return mSaveTask.getFileUri(mContext);
		}
		return null;
	}
}
