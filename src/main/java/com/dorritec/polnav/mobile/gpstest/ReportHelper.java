/*
 * Builds a mail intent with a file attached and hands it to the system chooser. One shared
 * instance keeps the Context set by init; reportByMail starts its activity from that Context, so
 * init must run before it.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ReportHelper {
	
	private static String STRING_SERVICE_MAIL_URL = "helpdesk@mapvendor.example";
	
	private Context mContext = null;
	
	private static ReportHelper mInstance = null;
	
	private ReportHelper() {
		
	}
	
	/**
	 * Calling init again keeps the same instance and only replaces its stored Context.
	 */
	public static void init(Context context) {
		if (mInstance == null) {
			mInstance = new ReportHelper();
		}
		mInstance.mContext = context;
	}
	
	public static ReportHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ReportHelper();
		}
		return mInstance;
	}
	
	/**
	 * The subject is the report subject text followed by MainActivity2's version string. The given
	 * Uri goes in as EXTRA_STREAM, and the message/rfc822 type marks the content as a mail
	 * message.
	 */
	public void reportByMail(Uri emailExtra) {
		String emailSubject = Helper.getInstance().getString(R.string.report_mail_subject) + MainActivity2.mPolnavMobileVersion;
		String emailText = Helper.getInstance().getString(R.string.report_mail_text);
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{STRING_SERVICE_MAIL_URL});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_STREAM, emailExtra);
		mContext.startActivity(Intent.createChooser(emailIntent, Helper.getInstance().getString(R.string.report_mail_select_title)));
	}
}
