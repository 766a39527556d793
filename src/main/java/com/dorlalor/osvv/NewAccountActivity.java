/*
 * Sets up a phone-number account. The screen takes a telephone number, extension and password,
 * plus a JSON server URL when the application allows editing it. The create button hands these to
 * a CredentialTestThread and shows a progress dialog. The thread reports back through
 * credentialTestComplete, which moves to the UI thread and dismisses the dialog. On success it
 * stores the account through the application and opens the message list; on failure it shows an
 * error box. The help links share one HelpDialogFragment, which reads its page from
 * welcomeScreenIndex through loadMessageIndex.
 */
package com.dorlalor.osvv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalor.osvv.json.InvalidLoginException;
import com.dorlalor.osvv.json.JSONServerOfflineException;
import com.dorlalor.osvv.msgmanagement.CredentialTestCallback;
import com.dorlalor.osvv.msgmanagement.CredentialTestThread;

public class NewAccountActivity extends FragmentActivity implements HelpDialogFragment.HelpDialogCallback, CredentialTestCallback {
	private TextView telephoneNumberView;
	private TextView extensionView;
	private TextView passwordView;
	private TextView advancedLoginView;
	private TextView jsonServerUrlLabelView;
	private TextView jsonServerUrlView;
	private Button createButton;
	/**
	 * True only in debuggable builds; it controls nothing but the visibility of the advanced login
	 * link.
	 */
	private boolean debugMode;
	private VisualVoicemailApplication application;
	private HelpDialogFragment helpDialog;
	/**
	 * Help page for the shared helpDialog, read back through loadMessageIndex, so each help
	 * handler must set it before calling show.
	 */
	private int welcomeScreenIndex;
	private static final String LogTag = "NewAccountActivity";
	/**
	 * Null until the first create click; dismissed in credentialTestComplete once the test
	 * finishes.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newaccount);

		application = (VisualVoicemailApplication) this.getApplication();
		telephoneNumberView = (TextView) findViewById(R.id.AccountTelephoneNumberView);
		extensionView = (TextView) findViewById(R.id.AccountExtensionView);
		passwordView = (TextView) findViewById(R.id.AccountPasswordView);
		advancedLoginView = (TextView) findViewById(R.id.AccountAdvancedLoginLabelView);
		jsonServerUrlLabelView = (TextView) findViewById(R.id.AccountJSONURLLabelView);
		jsonServerUrlView = (TextView) findViewById(R.id.AccountJSONURLView);
		createButton = (Button) findViewById(R.id.AccountCreateButton);
		
		// FLAG_DEBUGGABLE is one bit of the flags mask, so any nonzero AND result means the build
		// is debuggable.
		debugMode = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
		if (!debugMode)
			advancedLoginView.setVisibility(View.GONE);
		
		// With URL editing off, both URL views are removed and the create button is re-anchored
		// below the password field instead of the hidden URL field.
		if (!application.isJSONServerEditAllowed()){
			jsonServerUrlLabelView.setVisibility(View.GONE);
			jsonServerUrlView.setVisibility(View.GONE);
			
			// Now, change the Create Button layoutParams;
			RelativeLayout.LayoutParams layoutParms = (RelativeLayout.LayoutParams) createButton.getLayoutParams();
			layoutParms.addRule(RelativeLayout.BELOW, R.id.AccountPasswordView);
			createButton.setLayoutParams(layoutParms);		
		} else {
			jsonServerUrlView.setText(application.getDefaultJSONServerUrl());
		}
		
		helpDialog = new HelpDialogFragment();
		// Intro page is the default until a help link picks another.
		welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_INTRO;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// Runs every time the screen becomes visible, so returning to it, for example from the
		// advanced screen, shows empty fields.
		telephoneNumberView.setText("");
		extensionView.setText("");
		passwordView.setText("");
	}
	
	public void AccountCreateButton_OnClick(View v){
		String jsonServerUrl;
		
		// The URL field's visibility decides whether the typed URL or the application default is
		// used; saveSettings applies the same test, so the tested and the saved URL match.
		if (jsonServerUrlView.getVisibility() != View.GONE){
				jsonServerUrl = jsonServerUrlView.getText().toString();			
		} else {
			jsonServerUrl = application.getDefaultJSONServerUrl();
		}
				
		CredentialTestThread credTestTrd = new CredentialTestThread(telephoneNumberView.getText().toString(), extensionView.getText().toString(),
				passwordView.getText().toString(), jsonServerUrl, application.getUserAgent(), this);
		// The thread starts before the progress dialog is shown; its result arrives through
		// credentialTestComplete on this activity.
		credTestTrd.start();
		dialog = ProgressDialog.show(this, null, "Verifying Credentials", true);
	}
	
	public void Help_TelephoneNumber_OnClick(View v){
		welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_TELEPHONE_NUMBER;
		helpDialog.show(this.getSupportFragmentManager(), "Help");
	}	
	
	public void AccountAdvancedLogin_OnClick(View v){
		// Leads to NewUserNameAccountActivity, which creates an account from a username instead of
		// a telephone number.
		Intent newAccountIntent = new Intent(this, NewUserNameAccountActivity.class);
		startActivity(newAccountIntent);
	}
	
	private void saveSettings(){
		// New-message notifications vibrate and use the lights, and FLAG_NO_CLEAR stops the user
		// from clearing them.
		int notifyDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		int notifyFlags = Notification.FLAG_NO_CLEAR;
		
		// The extension names the account, and its length becomes extLookupLength: extension
		// "1234" gives the prefix + "1234" and a length of 4.
		String extension = extensionView.getText().toString();
		String name = getString(R.string.NewAccountPrefix) + extension;
		String soundString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		
		// First, get the JSONServerURL
		String jsonServerUrl = null;
		if (jsonServerUrlView.getVisibility() != View.GONE){
			jsonServerUrl = jsonServerUrlView.getText().toString();			
		} else {
			jsonServerUrl = application.getDefaultJSONServerUrl();
		}
			
		try {
		// Telephone accounts pass an empty username (which is what the application's authorization
		// check receives), no extension lookup prefix and no auto attendant. They use the
		// application's default IMAP settings and are always marked default.
		application.createNewAccount(name, "", telephoneNumberView.getText().toString(),
				extensionView.getText().toString(),
				passwordView.getText().toString(),
				application.getDefaultIMAPServerUrl(),
				application.getDefaultIMAPServerPort(),
				application.isDefaultIMAPServerSecure(),
				jsonServerUrl, true, "", "",
				extension.length(),
				notifyDefaults, soundString, notifyFlags);
		
		Log.d(LogTag, "Created a new account for telephone number [" + telephoneNumberView.getText().toString() + "] and extension [" + extension +"]");
		} catch (CopyProtectionException ex){
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.CopyProtectionFail), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private void navigateAway(){
		Intent voicemailListIntent = new Intent(this, MessageListActivity.class);
		startActivity(voicemailListIntent);
	}

	@Override
	public int loadMessageIndex() {
		return welcomeScreenIndex;
	}
	
	@Override
	public void credentialTestComplete(Exception ex) {
		// Wrapped in a Runnable for runOnUiThread, since dialogs and views must be touched on the
		// UI thread; it captures ex, which is null on success.
		class CredentialTestSuccess implements Runnable{

			@Override
			public void run() {
				// Null only if the callback arrives before the create handler has assigned the
				// dialog.
				if (dialog != null)
					dialog.dismiss();
				
				if (ex == null) {
					// saveSettings runs first, while this screen's fields still hold the tested
					// values.
					saveSettings();
					navigateAway();
				} else {		
					AlertDialog.Builder alertbox = new AlertDialog.Builder(NewAccountActivity.this);
					alertbox.setTitle(R.string.LoginErrorTitle);

					// The two known failure types get specific messages; any other exception gets
					// a generic message and is logged.
					if (ex instanceof JSONServerOfflineException) {
						alertbox.setMessage(R.string.ServerOffline);
					} else if (ex instanceof InvalidLoginException) {
						alertbox.setMessage(R.string.TelphoneNumberLoginFail);
					} else {
						Log.e(LogTag, "Unhandled exception testing credentials.");
						alertbox.setMessage(R.string.LoginErrorUnknown);
					}

					// The OK button only closes the box, leaving the fields filled so the user can
					// correct and retry.
					alertbox.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							//Nothing to do
						}});
					alertbox.create().show();
				}
			}
		}

		runOnUiThread(new CredentialTestSuccess());
	}
	
}
