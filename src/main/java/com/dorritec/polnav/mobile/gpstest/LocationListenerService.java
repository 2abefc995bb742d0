/*
 * Runs as an Android service that records location and GPS events to log files while a recording
 * run is active. onCreate builds a LocationListenerManager whose callbacks route each event to the
 * ServiceTask of a matching TYPE. onStartCommand reads an action code from the intent extras:
 * create puts the service in the foreground, start opens a run for a file path, and stop closes
 * the run and stops the service. mTaskLists and mFilepath hold the open run and are reset by
 * finishTask. Events that arrive while no run is open find no task and are dropped.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

public class LocationListenerService extends Service {
	/**
	 * The only customized request type handleCustomizedService acts on; the KEY_ constants are the
	 * Bundle keys that onStartCommand and handleCustomizedService read.
	 */
	public final static int CUSTOMIZED_SERVICE_TYPE_LOG = 0;
	public final static String KEY_ACTION = "key_action";
	public final static String KEY_PATH = "key_path";
	public final static String KEY_CUSTOMIZED_SERVICE = "key_customized_service";
	public final static String KEY_CUSTOMIZED_SERVICE_TYPE = "key_customized_service_type";
	public final static String KEY_LOG_TIME = "key_log_time";
	public final static String KEY_LOG_CONTENT = "key_log_content";
	public final static String KEY_LOG_TYPE = "key_log_type";
	
	private LocationListenerManager mManager = null; 
	/**
	 * Holds at most one task per TYPE for the current run, since createTask is only reached with
	 * an empty list, and is emptied by finishTask.
	 */
	private ArrayList<ServiceTask> mTaskLists = new ArrayList<ServiceTask>();
	/**
	 * Unprefixed path of the current run, compared against incoming START_SERVICE paths; null
	 * means no run is open.
	 */
	private String mFilepath = null;
	/**
	 * Set at the end of onCreate and used by every ServiceTask to place its file, so tasks are
	 * only created after onCreate.
	 */
	private String mFileFolder = null;
	private Notification notification = null;
	
	/**
	 * Action codes carried under KEY_ACTION; CREATE_SERVICE is 0, so a missing action reads as a
	 * create.
	 */
	public static final int CREATE_SERVICE = 0;
	public static final int START_SERVICE = 1;
	public static final int STOP_SERVICE = 2;
	
	
	public static enum TYPE {
		TYPE_DEFAULT,
		TYPE_NMEA,
		TYPE_GOOGLE,
		TYPE_ANDROID,
	}
	
	/**
	 * Pairs a TYPE with the SaveTask that writes that type's file, so callbacks can find the
	 * writer by type.
	 */
	private class ServiceTask{
		/*this class used to save service task into memory*/
		TYPE type;
		String filepath;
		SaveTask task;
		
		public ServiceTask(TYPE type, String filepath){
			/*create save task*/
			this.type = type;
			this.filepath = filepath;
			// The field keeps the path as given and only the local copy is prefixed, so for
			// "a.txt" the NMEA task writes "nmea_a.txt" while a TYPE_DEFAULT task writes "a.txt".
			if(type == TYPE.TYPE_NMEA){
				filepath = "nmea_" + filepath;
			}else if(type == TYPE.TYPE_GOOGLE){
				filepath = "google_" + filepath;
			}else if(type == TYPE.TYPE_ANDROID){
				filepath = "android_" + filepath;
			}
			
			// Reads the outer service's folder, so a task built before onCreate sets mFileFolder
			// would get a null folder.
			task = new SaveTask(mFileFolder, filepath);
		}
		
		public void startTask(){
			/*start save task*/
			Log.d(Log.NORMAL_LOG, "startTask " + type + " " + filepath);
			if(task != null){
				task.start();
			}
		}
		
		public void stopTask(){
			/*stop save task*/
			Log.d(Log.NORMAL_LOG, "stopTask " + type + " " + filepath);
			if(task != null){
				/*record device info & listener info*/
				if(type == TYPE.TYPE_DEFAULT){
					task.updateLog(Helper.getInstance().getDeviceInfo(LocationListenerService.this));	
					task.updateLog(mManager.getListenerInfo());
				}	
				task.stopTask();
			}
		}	
	}
	
	/**
	 * Linear scan that returns the first task of the given type, or null. Outside customized mode
	 * only TYPE_DEFAULT exists, so lookups for NMEA, GOOGLE or ANDROID return null there.
	 */
	private ServiceTask getServiceTask(TYPE type){
		/*find saved task*/
		for(ServiceTask t : mTaskLists){
			if(t != null && type == t.type){
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Opens a run: in customized mode one task per TYPE value, four files in enum order, otherwise
	 * a single default task holding all logs. Each task is started as soon as it is added.
	 */
	private void createTask(String filepath){
		Log.d(Log.NORMAL_LOG, "LocationListenerService createTask filepath:" + filepath);
		/*create multi tasks for customized project*/
		if(Helper.getInstance().isCustomized()){
			/*save default & nmea & google & android location info log*/
			TYPE[] ts = TYPE.values();
			for(int i =0; i < ts.length; i++){
				ServiceTask t = new ServiceTask(ts[i], filepath);
				mTaskLists.add(t);
				t.startTask();
			}
		}else{
			/*save all logs*/
			ServiceTask task = new ServiceTask(TYPE.TYPE_DEFAULT, filepath);
			mTaskLists.add(task);
			task.startTask();
		}
		
		// Set last, so mFilepath matches the tasks now in the list.
		mFilepath = filepath;
	}
	
	/**
	 * Closes every open task and marks the service idle; on an empty list it does nothing but
	 * reset mFilepath.
	 */
	private void finishTask(){
		Log.d(Log.NORMAL_LOG, "LocationListenerService finishTask filepath:" + mFilepath);
		/*stop all logs*/
		for(ServiceTask t : mTaskLists){
			t.stopTask();
		}
		
		// Clearing the list makes later callbacks find no task, so nothing is written once the run
		// has ended.
		mTaskLists.clear();
		mFilepath = null;
	}
	
	public void onCreate(){
		super.onCreate();
		
		Log.d(Log.NORMAL_LOG, "LocationListenerService onCreate");
		
		/*create LocationListenerManager to receive location info*/
		mManager = new LocationListenerManager(getBaseContext(), new LocationListenerManager.LocationListenerCallbacks(){

			// Each callback looks up its target task and skips it when absent, so the same code
			// serves both customized and plain runs.
			@Override
			public void onGoogleLocationChanged(Location location, int count, LocationListenerManager.LocationData data) {
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_GOOGLE);
				if(serviceTask != null){
					/*save google location info into file*/
					String content = location.getLatitude() + "," + location.getLongitude();
					serviceTask.task.updateLog(content);
				}
				
				serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*save all logs*/
					serviceTask.task.updateLog(data.totalLog);
				}
			}

			@Override
			public void onAndroidLocationChanged(Location location, int count, LocationListenerManager.LocationData data) {
				/*save android location info into file*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_ANDROID);
				if(serviceTask != null){
					String content = location.getLatitude() + "," + location.getLongitude();
					serviceTask.task.updateLog(content);
				}
				
				serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*save all logs*/
					serviceTask.task.updateLog(data.totalLog);
				}
			}

			@Override
			public void onAndroidProviderDisabled(String provider) {
				Log.d(Log.NORMAL_LOG, "LocationListenerService onAndroidLocationChanged");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*record gps provider status, default*/
					if(Helper.GPS_PROVIDER_NAME.equals(provider)){
						String content = Helper.getInstance().getString(R.string.disable);
						String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, Log.LOG_TAG_GPS_PROVIDER, content);
						serviceTask.task.updateLog(log);
					}
				}
			}

			@Override
			public void onAndroidProviderEnabled(String provider) {
				Log.d(Log.NORMAL_LOG, "LocationListenerService onAndroidLocationChanged");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*record gps provider status, default*/
					if(Helper.GPS_PROVIDER_NAME.equals(provider)){
						String content = Helper.getInstance().getString(R.string.enable);
						String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, Log.LOG_TAG_GPS_PROVIDER, content);
						serviceTask.task.updateLog(log);
					}
				}
			}

			@Override
			public void onAndroidStatusChanged(String provider, int status, Bundle extras) {
				Log.d(Log.NORMAL_LOG, "LocationListenerService onAndroidLocationChanged");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*record gps provider status, default*/
					if(Helper.GPS_PROVIDER_NAME.equals(provider)){
						// A status code outside the three known values leaves the text empty but
						// still writes the line.
						String content = "";
						if(status == LocationProvider.OUT_OF_SERVICE){
							content = Helper.getInstance().getString(R.string.OUT_OF_SERVICE);
						}else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE){
							content = Helper.getInstance().getString(R.string.TEMPORARILY_UNAVAILABLE);
						}else if(status == LocationProvider.AVAILABLE){
							content = Helper.getInstance().getString(R.string.AVAILABLE);
						}
						String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, Log.LOG_TAG_GPS_PROVIDER, content);
						serviceTask.task.updateLog(log);
					}
				}
			}

			@Override
			public void onGpsStatusChanged(int event, LocationListenerManager.SatellitesStatusData data) {
				/*save satellites status to file*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*record satellites status, default*/
					String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_SATELLITES, "", "event:" + event);
					serviceTask.task.updateLog(log);

					if(event == GpsStatus.GPS_EVENT_FIRST_FIX){
						String content = Helper.getInstance().getString(R.string.GPS_EVENT_FIRST_FIX);
						log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, "", content);
						serviceTask.task.updateLog(log);
					}else if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
						// Logged as fixed over total satellites, so 5 used of 12 seen writes
						// "5/12".
						log = Helper.getInstance().getDetailLog(Log.LOG_TAG_SATELLITES, "", data.fixCount + "/" + data.totalCount);
						serviceTask.task.updateLog(log);
						log = Helper.getInstance().getDetailLog(Log.LOG_TAG_SATELLITES, Log.LOG_TAG_DATA, data.data);	
						serviceTask.task.updateLog(log);
						
						if(data.googleLocatedStatus){
							log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GOOGLE, Log.LOG_TAG_LOCATED, getString(R.string.located));	
							serviceTask.task.updateLog(log);
						}else {
							log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GOOGLE, Log.LOG_TAG_LOCATED, getString(R.string.locating));	
							serviceTask.task.updateLog(log);
						}
						
						if(data.androidLocatedStatus){
							log = Helper.getInstance().getDetailLog(Log.LOG_TAG_ANDROID, Log.LOG_TAG_LOCATED, getString(R.string.located));	
							serviceTask.task.updateLog(log);	
						}else {
							log = Helper.getInstance().getDetailLog(Log.LOG_TAG_ANDROID, Log.LOG_TAG_LOCATED, getString(R.string.locating));	
							serviceTask.task.updateLog(log);
						}						
					}else if(event == GpsStatus.GPS_EVENT_STARTED){
						String content = Helper.getInstance().getString(R.string.GPS_EVENT_STARTED);
						log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, "", content);
						serviceTask.task.updateLog(log);
					}else if(event == GpsStatus.GPS_EVENT_STOPPED){
						String content = Helper.getInstance().getString(R.string.GPS_EVENT_STOPPED);
						log = Helper.getInstance().getDetailLog(Log.LOG_TAG_GPS_STATUS, "", content);
						serviceTask.task.updateLog(log);
					}
				}
			}

			@Override
			public void onNmeaReceived(long timestamp,String nmea, int count, LocationListenerManager.NmeaData data) {
				/*save nmea log*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_NMEA);
				if(serviceTask != null){
					/*save raw nmea sentence*/
					serviceTask.task.updateLog(nmea);
				}
				
				serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					/*record nmea, default*/
					if(data.isRMCNmea){
						if(data.isValidRMCNmea){
							/*report located status to default if the RMC nmea is valid*/
							String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_NMEA, Log.LOG_TAG_LOCATED, getString(R.string.located));
							serviceTask.task.updateLog(log);
							/*save car speed info*/
							log = Helper.getInstance().getDetailLog(Log.LOG_TAG_NMEA, Log.LOG_TAG_CAR_SPEED, data.speed);
							serviceTask.task.updateLog(log);
						}else{
							/*report locating status to default if the RMC nmea is not valid*/
							String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_NMEA, Log.LOG_TAG_LOCATED, getString(R.string.locating));
							serviceTask.task.updateLog(log);
						}
					}
					
					/*record nmea log here*/
					String log = Helper.getInstance().getDetailLog(Log.LOG_TAG_NMEA, Log.LOG_TAG_RECORD, nmea + " " + data.lonLat , count);
					serviceTask.task.updateLog(log);
					
				}	
			}

			@Override
			public void onConnectionFailed(int status) {
				/*save all logs*/
				Log.d(Log.NORMAL_LOG, "LocationListenerService onConnectionFailed");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog("LocationListenerService onConnectionFailed");
				}
			}

			@Override
			public void onConnected(Bundle connectionHint) {
				/*save all logs*/
				Log.d(Log.NORMAL_LOG, "LocationListenerService onConnected");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog("LocationListenerService onConnected");
				}
			}

			@Override
			public void onConnectionSuspended(int connectStatus) {
				/*save all logs*/
				Log.d(Log.NORMAL_LOG, "LocationListenerService onConnectionSuspended");
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog("LocationListenerService onConnectionSuspended");
				}
			}

			@Override
			public void onRegisterGoogle(boolean register, boolean success) {
				String msg = "LocationListenerService onRegisterGoogle register:" + register + " success:" + success;
				Log.d(Log.NORMAL_LOG, msg);
				/*save all logs*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog(msg);
				}
			}

			@Override
			public void onRegisterAndroid(boolean register, boolean success) {
				String msg = "LocationListenerService onRegisterAndroid register:" + register + " success:" + success;
				Log.d(Log.NORMAL_LOG, msg);
				/*save all logs*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog(msg);
				}
			}

			@Override
			public void onRegisterNmea(boolean register, boolean success) {
				String msg = "LocationListenerService onRegisterNmea register:" + register + " success:" + success;
				Log.d(Log.NORMAL_LOG, msg);
				/*save all logs*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog(msg);
				}
			}

			@Override
			public void onRegisterGpsStatus(boolean register, boolean success) {
				String msg = "LocationListenerService onRegisterGpsStatus register:" + register + " success:" + success;
				Log.d(Log.NORMAL_LOG, msg);
				/*save all logs*/
				ServiceTask serviceTask = getServiceTask(TYPE.TYPE_DEFAULT);
				if(serviceTask != null){
					serviceTask.task.updateLog(msg);
				}
			}
	    	
	    });
		
	    /*start listening and resolve the log folder*/
		mManager.registerListener();
		// Resolved after registerListener, so callbacks fired before any START_SERVICE find no
		// task and are ignored.
		mFileFolder = Helper.getInstance().getFileFolderPath(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag,int startId) {
		Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand intent:" + intent + " flag:" + flag + " startId:" + startId);	
		// A null intent arrives when the system restarts a sticky service; nothing is known to do,
		// so the service is not restarted again.
		if(intent == null){
			return START_NOT_STICKY;
		}
		
		Bundle bundle = intent.getExtras();
		// getInt returns 0 for a missing key, and 0 is CREATE_SERVICE, so an intent without
		// KEY_ACTION, or without any extras, is treated as a create.
		int action = bundle == null ? CREATE_SERVICE : bundle.getInt(KEY_ACTION);
		if(action == CREATE_SERVICE){
			startForeground(NOTIFICATION_ID, getNotification());
			return START_STICKY;	
		}else if(action == STOP_SERVICE){
			Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand STOP_SERVICE");
			finishTask();
			stopForeground(true);
			stopSelf();
			return START_NOT_STICKY;
		}else if(action != START_SERVICE){
			return START_REDELIVER_INTENT;
		}
		
		String filepath =  bundle.getString(KEY_PATH);
		boolean isCustomizedService = bundle.getBoolean(KEY_CUSTOMIZED_SERVICE, false);

		Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand START_SERVICE path:" + filepath);	
		
		// A start without a path opens no run.
		if(filepath == null){
			return START_NOT_STICKY;
		}else if(flag == START_FLAG_REDELIVERY){
			if(isCustomizedService){	
				/*a redelivered customized request is dropped; other requests log into a new file*/
				return START_NOT_STICKY;	
			}else{
				filepath = Helper.getInstance().getNewFileName();
			}
		}
		
		// A repeated start for the path already open keeps the running tasks; a different path
		// closes the current run before opening the new one.
		if(mFilepath != null){
			if(filepath.equals(mFilepath)){
				Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand the same task");
			}else{
				Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand not the same task");
				/*new request, create a new save task*/
				finishTask();
				createTask(filepath);
			}
		}else{
			/*new request, create a new save task*/
			Log.d(Log.NORMAL_LOG, "LocationListenerService onStartCommand don't has task now");
			createTask(filepath);
		}
		
		
		/*insert customized message if need.*/
		if(isCustomizedService){
			// Runs after createTask, so the customized message lands in the run just opened for
			// this path.
			handleCustomizedService(bundle);
		}
		
		// Asks the system to redeliver this intent if the process dies, which leads into the
		// START_FLAG_REDELIVERY branch above.
		return START_REDELIVER_INTENT;
	}
	
	private static final int NOTIFICATION_ID = 0x151;
	/**
	 * Built once and cached in notification, so every foreground start reuses the same object;
	 * tapping it opens MainActivity2.
	 */
	private Notification getNotification(){
		if(notification != null){
			return notification;
		}
		/*notification shown while the service runs in the foreground*/
		Intent notificationIntent = new Intent(this,  MainActivity2.class);
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(getApplicationContext())
	                    .setContentTitle(getText(R.string.app_name))
	                    .setSmallIcon(R.drawable.ic_launcher);
	    if(pendingIntent != null){
	    	mBuilder.setContentIntent(pendingIntent);
	    }
	    
	    notification = mBuilder.build();
	    return notification;
	}
	
	/**
	 * Writes a caller-supplied message into the open tasks. A null KEY_LOG_TYPE targets every
	 * task, otherwise only tasks of that type; with a time the two-argument updateLog is used, and
	 * with no content nothing is written.
	 */
	private void handleCustomizedService(Bundle bundle){
		int type = bundle.getInt(KEY_CUSTOMIZED_SERVICE_TYPE);
		Log.d(Log.NORMAL_LOG, "LocationListenerService handleCustomizedService type:" + type);	
		if(type == CUSTOMIZED_SERVICE_TYPE_LOG){
			// The type travels as a Serializable enum, so it is read with get and cast rather than
			// a typed getter.
			TYPE taskType = (TYPE) bundle.get(KEY_LOG_TYPE);
			String time = bundle.getString(KEY_LOG_TIME);
			String log = bundle.getString(KEY_LOG_CONTENT);
			Log.d(Log.NORMAL_LOG, "LocationListenerService handleCustomizedService time:" + time + " log:" + log);	
		
			for(ServiceTask t : mTaskLists){
				// Skips a task only when a type was given and differs; with taskType null every
				// non-null task passes.
				if(t == null || taskType != null 
						&& !taskType.equals(t.type)){
					continue;
				}
				
				SaveTask task = t.task;
				if(time != null && log != null){
					task.updateLog(time, log);		
				}else if(log != null){
					task.updateLog(log);
				}	
			}
			
		}
	}
	
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
		Log.d(Log.NORMAL_LOG, "LocationListenerService onStart");	
    }
	
	/**
	 * Closes any open run before releasing the location listeners, so the default log's summary is
	 * written while mManager is still valid.
	 */
	public void onDestroy(){
		Log.d(Log.NORMAL_LOG, "LocationListenerService onDestroy");	
		
		finishTask();
		mManager.unregisterListener();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
