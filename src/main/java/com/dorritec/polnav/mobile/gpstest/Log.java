/*
 * Routes log calls by tag. NORMAL_LOG messages always go to Android logcat. The four file tags
 * reach the matching SaveTaskController writer only while mDebug is set, and any other tag is
 * dropped. startSave, stopSave and reportByMail pass straight through to the controller and
 * ReportHelper. The LOG_TAG_ strings are bracketed prefixes that callers place in front of log
 * text.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.net.Uri;

public class Log {
	/**
	 * used to record log,all functions call this.
	 * */
	public static String NMEA_LOG = "nmea_log";
	public static String NORMAL_LOG = "normal_log";
	public static String GOOGLE_LOG = "google_log";
	public static String ANDROID_LOG = "android_log";
	public static String SAVE_LOG = "save_log";
	
	private static boolean mDebug = true;
	
	public static String LOG_TAG_BEARING = "[Bearing]";
	public static String LOG_TAG_ACTION = "[Action]";
	public static String LOG_TAG_INFO = "[Info]";
	public static String LOG_TAG_NMEA = "[NMEA]"; 
	public static String LOG_TAG_GPS_STATUS = "[GPSStatus]";
	public static String LOG_TAG_SATELLITES = "[SatellitesStatus]";
	public static String LOG_TAG_RECORD = "[Record]";
	public static String LOG_TAG_GPS_PROVIDER = "[GPSProvider]";
	public static String LOG_TAG_RECEIVE_RMC = "[ReceiveRMC]";
	public static String LOG_TAG_LOCATED = "[LocatedStatus]";
	public static String LOG_TAG_CAR_SPEED = "[CarSpeed]";
	public static String LOG_TAG_DATA = "[Data]";
	public static String LOG_TAG_GOOGLE = "[Google]";
	public static String LOG_TAG_ANDROID = "[Android]";
	
	/**
	 * Checks NORMAL_LOG first, so it reaches logcat regardless of mDebug; each file tag is matched
	 * exactly.
	 */
	public static void d(String tag, String msg){
		SaveTaskController controller = SaveTaskController.getInstance();
		
		if(NORMAL_LOG.equals(tag)){
			android.util.Log.d(tag, msg);
		}else if(mDebug && SAVE_LOG.equals(tag)){
			controller.updateLogToSaveTask(msg);
		}else if(mDebug && NMEA_LOG.equals(tag)){
			controller.updateNmeaLogToSaveTask(msg);
		}else if(mDebug && GOOGLE_LOG.equals(tag)){
			controller.updateGoogleLogToSaveTask(msg);
		}else if(mDebug && ANDROID_LOG.equals(tag)){
			controller.updateAndroidLogToSaveTask(msg);
		}
		
	}
	
	public static void startSave(String filepath, String show){
		SaveTaskController.getInstance().startSaveTask(filepath, show);
	}
	
	public static void stopSave(){
		SaveTaskController.getInstance().stopSaveTask();
	}
	
	/**
	 * Customized mode returns before any report; otherwise the current log file's Uri is logged to
	 * the save log and then handed to ReportHelper.
	 */
	public static void reportByMail(){
		/*no mail report for customized projects*/
		if(Helper.getInstance().isCustomized()){
			return;
		}
		
		Uri uri = SaveTaskController.getInstance().getFileUri();
		Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "reportByMail Uri:" + uri);	
		ReportHelper.getInstance().reportByMail(uri);		
	}
}
