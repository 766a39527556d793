/*
 * Shows an about screen with the app version, a notice about push support, and handlers that open
 * a web page or draft a support email. onCreate reads the version once and keeps it in a field,
 * which the email handler later puts into the message body. onStart checks push support on the
 * application object each time the screen becomes visible.
 */
package com.dorlalor.osvv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private static final String LogTag = "AboutActivity";

	private TextView versionTextView;
	private TextView pushNotSupportedTextView;
	private String version;
	
	VisualVoicemailApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (VisualVoicemailApplication)getApplication();

		setContentView(R.layout.about);
		
		versionTextView = (TextView)findViewById(R.id.AboutVersionView);

		pushNotSupportedTextView = (TextView)findViewById(R.id.AboutPushNotSupportedView);

		try {
			// If the package lookup fails, the version falls back to "Unknown", so the label and
			// the email body still get text.
			version = getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LogTag, "Unable to get Package Version.", e);
			version = "Unknown";
		}
		versionTextView.setText(getString(R.string.AboutVersionLabel)+ " " + version);

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// When push is supported, the notice keeps whatever the layout gave it.
		if (!app.isPushSupported()) {
			String accounts = app.getNonIMAPPushAccounts();
			// A null account list means there are no accounts to name, so the notice is blanked
			// instead.
			if (accounts != null)
			{
				pushNotSupportedTextView.setText("The following account(s) will not receive regular notifications of new voicemails. To enable it ensure that you have a Google Account linked to your phone, or re-create your vm account in this app using the Advance Login screen. (" + accounts + ")");
			}
			else
			{
				pushNotSupportedTextView.setText("");
			}
			
		}
	}

	public void AboutWebsiteView_OnClick(View view) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK opens the browser in its own task, apart from this screen's task.
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		webIntent.setData(Uri.parse("http://www.vendor.example"));
		startActivity(webIntent);
	}

	public void AboutEmailView_OnClick(View v) {

		String accts = app.getUserString();

		StringBuilder emailBody = new StringBuilder();
		// The leading blank lines leave room at the top of the draft for the user's own message,
		// above the device details.
		emailBody.append("\n\n\nDevice Info:");
		emailBody.append("\nApp Version:").append(version);
		emailBody.append("\nDevice:").append(Build.MODEL).append(" ")
				.append(Build.ID);
		emailBody.append("\nAndroid Version:").append(Build.VERSION.RELEASE);
		emailBody.append("\nUser(s):").append(accts);
		emailBody.append("\nDevice Push Supported:").append(app.isPushSupported());
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		  emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OfficeSuite Voicemail Android App Support");
		  emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
		  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "MobileAppSupport@vendor.example" });
		  // This MIME type decides which apps can take the send intent.
		  emailIntent.setType("vnd.android.cursor.dir/email");
		  String title = "Email:";
		  //Create intent to show the chooser dialog
		  Intent Activityintent = Intent.createChooser(emailIntent, title);
		  // Wrapping the send intent in a chooser makes the user pick the email app each time.
		  startActivity(Activityintent);
	}

}
