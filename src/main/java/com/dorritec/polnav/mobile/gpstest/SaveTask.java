package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileWriter;

/**
 * Background writer that appends buffered text to folder/name.txt until stopTask is called. Append
 * mode keeps earlier file contents.
 */
class SaveTask extends Thread {
	private String mFileSub = ".txt";
	private String mFileFolder = null;
	private String mFilename = null;
	private boolean mStop = false;
	private String mLog = "";
	private File mFile = null;
	
	public SaveTask(String fileFolder, String fileName) {
		mFileFolder = fileFolder;
		mFilename = fileName;
	}
	
	public void updateLog(String log) {
		synchronized (mLog) {
			// Adds a newline only when buffered text lacks a trailing one and the new text lacks a
			// leading one, so entries never run together.
			if (mLog != null && !mLog.isEmpty() && !mLog.endsWith("\n") && !log.startsWith("\n")) {
				mLog += "\n";
			}
			mLog += log;
		}
	}
	
	public void updateLog(String time, String log) {
		synchronized (mLog) {
			if (mLog != null && !mLog.isEmpty() && !mLog.endsWith("\n")) {
				mLog += "\n";
			}
			mLog += "[" + time + "] " + log;
		}
	}
	
	public void stopTask() {
		mStop = true;
	}
	
	@Override
	public void run() {
		// With no name the thread ends at once and mFile stays null.
		if (mFilename == null) {
			return;
		} 
		try {
			mFile = new File(mFileFolder, mFilename + mFileSub);
			Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "SaveTask " + mFile.getAbsolutePath());
			if (!mFile.exists()) {
				boolean createNewFile = mFile.createNewFile();
				Log.d(Log.SAVE_LOG, "SaveTask " + mFilename + " createNewFile success? " + createNewFile);
			}
			FileWriter writer = new FileWriter(mFile, true);
			// Poll the pending buffer and append it to the file until stopped
			while (!mStop) {
				synchronized (mLog) {
					if (mLog != null && !mLog.isEmpty()) {
						writer.append(mLog);
						// Every flushed batch ends on a line break, so the next batch starts a
						// fresh line.
						if (!mLog.endsWith("\n")) {
							writer.append("\n");
						}
						writer.flush();
						mLog = "";
					}
				}
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Uri getFileUri(Context context) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mFile);
	}
}
