/*
 * A background thread that appends text queued by other threads to a ".txt" file in the given
 * folder. Callers add text through updateLog, which builds one pending string under mLock. run
 * keeps draining that string into the file until stopTask is called. getFileUri exposes the same
 * file through a FileProvider.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileWriter;

class SaveTask extends Thread {
	private String mFileSub = ".txt";
	private String mFileFolder = null;
	private String mFilename = null;
	private volatile boolean mStop = false;
	private String mLog = "";
	private final Object mLock = new Object();
	private File mFile = null;
	
	public SaveTask(String fileFolder, String fileName) {
		mFileFolder = fileFolder;
		mFilename = fileName;
		mFile = new File(mFileFolder, mFilename + mFileSub);
	}
	
	public void updateLog(String log) {
		synchronized (mLock) {
			// A newline is added only when the buffer already holds text that does not end in one
			// and the new text does not start with one, so "a" then "b" gives "a\nb".
			if (mLog != null && !mLog.isEmpty() && !mLog.endsWith("\n") && !log.startsWith("\n")) {
				mLog += "\n";
			}
			mLog += log;
		}
	}
	
	/**
	 * Each entry gets a bracketed time prefix on its own line, so time "t1" and log "x" give "[t1]
	 * x".
	 */
	public void updateLog(String time, String log) {
		synchronized (mLock) {
			if (mLog != null && !mLog.isEmpty() && !mLog.endsWith("\n")) {
				mLog += "\n";
			}
			mLog += "[" + time + "] " + log;
		}
	}
	
	public void stopTask() {
		// The flag is volatile so the writer thread sees it on its next loop pass; this call does
		// not wait for the thread to finish.
		mStop = true;
	}
	
	@Override
	public void run() {
		// With no name the thread ends at once and no file is written.
		if (mFilename == null) {
			return;
		} 
		try {
			Log.d(Log.SAVE_LOG, Log.LOG_TAG_ACTION + "SaveTask " + mFile.getAbsolutePath());
			if (!mFile.exists()) {
				boolean createNewFile = mFile.createNewFile();
				Log.d(Log.SAVE_LOG, "SaveTask " + mFilename + " createNewFile success? " + createNewFile);
			}
			// Append mode adds to an existing file of the same name instead of truncating it.
			try (FileWriter writer = new FileWriter(mFile, true)) {
			// Poll the pending buffer and append it to the file until stopped; the pass that sees the
			// stop still writes what was queued before it.
			boolean stop;
			do {
				stop = mStop;
				synchronized (mLock) {
					if (mLog != null && !mLog.isEmpty()) {
						writer.append(mLog);
						if (!mLog.endsWith("\n")) {
							writer.append("\n");
						}
						writer.flush();
						mLog = "";
					}
				}
			} while (!stop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The authority is the app's package name plus ".fileprovider".
	 */
	public Uri getFileUri(Context context) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mFile);
	}
}
