/*
 * Sets up an account from a username, password and extension length, plus a JSON server URL when
 * the application allows editing it. The create button starts a CredentialTestThread with the
 * username, password and URL and shows a progress dialog. The thread answers through
 * credentialTestComplete, which moves to the UI thread. There a pass stores the account and opens
 * the message list, and a failure shows an error box. Two help links share one HelpDialogFragment,
 * which reads its page from welcomeScreenIndex via loadMessageIndex.
 */
package com.dorlalor.osvv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class NewUserNameAccountActivity extends FragmentActivity implements HelpDialogFragment.HelpDialogCallback, CredentialTestCallback {
	private TextView usernameView;
	private TextView extensionLengthView;
	private TextView passwordView;
	private TextView jsonServerUrlLabelView;
	private TextView jsonServerUrlView;
	private Button createButton;
	private VisualVoicemailApplication application;
	private HelpDialogFragment helpDialog;
	/**
	 * Help page for helpDialog; each help handler sets it before show, because the fragment asks
	 * for it through loadMessageIndex.
	 */
	private int welcomeScreenIndex;
	private static final String LogTag = "NewUserNameAccountActivity";
	/**
	 * Null until the first create click; dismissed once the credential test reports back.
	 */
	private ProgressDialog dialog;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newaccountusername);
		
		application = (VisualVoicemailApplication) this.getApplication();
		usernameView = (TextView) findViewById(R.id.AccountUsernameView);
		extensionLengthView = (TextView) findViewById(R.id.AccountExtensionLengthView);
		passwordView = (TextView) findViewById(R.id.AccountPasswordView);
		jsonServerUrlLabelView = (TextView) findViewById(R.id.AccountJSONURLLabelView);
		jsonServerUrlView = (TextView) findViewById(R.id.AccountJSONURLView);
		createButton = (Button) findViewById(R.id.AccountCreateButton);
		
		// With URL editing off, both URL views are removed and the create button is moved below
		// the extension length field, the last input left.
		if (!application.isJSONServerEditAllowed()){
			jsonServerUrlLabelView.setVisibility(View.GONE);
			jsonServerUrlView.setVisibility(View.GONE);
			
			// Now, change the Create Button layoutParams;
			RelativeLayout.LayoutParams layoutParms = (RelativeLayout.LayoutParams) createButton.getLayoutParams();
			layoutParms.addRule(RelativeLayout.BELOW, R.id.AccountExtensionLengthView);
			createButton.setLayoutParams(layoutParms);		
		} else {
			jsonServerUrlView.setText(application.getDefaultJSONServerUrl());
		}
		
		helpDialog = new HelpDialogFragment();
		// The username intro page is shown until a help link selects another.
		welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_INTRO_USERNAME;
	}

	@Override
	protected void onStart(){
		super.onStart();
		
		usernameView.setText("");
		// Refilled with 4 each time the screen becomes visible; saveSettings falls back to the
		// same value when the text does not parse.
		extensionLengthView.setText("4");
		passwordView.setText("");
	}

	public void AccountCreateButton_OnClick(View v){
		String jsonServerUrl;
		
		// Visibility of the URL field decides typed versus default URL; saveSettings uses the same
		// test so the stored URL is the one tested.
		if (jsonServerUrlView.getVisibility() != View.GONE){
				jsonServerUrl = jsonServerUrlView.getText().toString();			
		} else {
			jsonServerUrl = application.getDefaultJSONServerUrl();
		}
		
		// Unlike the telephone screen, no extension is sent; only username, password, URL and user
		// agent are tested.
		CredentialTestThread credTestTrd = new CredentialTestThread(usernameView.getText().toString(), 
				passwordView.getText().toString(), jsonServerUrl, application.getUserAgent(), this);
		credTestTrd.start();
		dialog = ProgressDialog.show(this, null, "Verifying Credentials", true);
	}
	
	public void Help_TelephoneNumber_OnClick(View v){
		// Sets the index before show, as the other help handler does, so the fragment reads it
		// through loadMessageIndex.
		welcomeScreenIndex = 5;
		helpDialog.show(this.getSupportFragmentManager(), "Help");
	}

	public void Help_Username_OnClick(View v){
		welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_USERNAME;
		helpDialog.show(this.getSupportFragmentManager(), "Help");
	}	

	private void saveSettings(){
		// Notifications vibrate and use the lights; FLAG_NO_CLEAR keeps the user from clearing
		// them.
		int notifyDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		int notifyFlags = Notification.FLAG_NO_CLEAR;

		int extensionLength;
		try {
			// Any integer parses here, including 0 or negative, and the clamp on the substring
			// below keeps these in range.
			extensionLength = Integer.parseInt(extensionLengthView.getText().toString());
		} catch (NumberFormatException ex) {
			// Empty or non-numeric text takes the length of 4 that onStart fills in.
			extensionLength = 4;
		}
		// Example: username "jsmith" with length 4 names the account prefix + "jsmi". A negative
		// length names it with the prefix alone.
		String username = usernameView.getText().toString();

		// The account name uses at most the first extensionLength characters of the username
		String name = getString(R.string.NewAccountPrefix) + username.substring(0, Math.max(0, Math.min(extensionLength, username.length())));
		String soundString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

		// First, get the JSONServerURL
		String jsonServerUrl = null;
		if (jsonServerUrlView.getVisibility() != View.GONE){
			jsonServerUrl = jsonServerUrlView.getText().toString();			
		} else {
			jsonServerUrl = application.getDefaultJSONServerUrl();
		}

		try {
		// Username accounts leave telephone number and extension empty. The username itself goes
		// to the application's authorization check, and the parsed length is stored as the
		// extension lookup length.
		application.createNewAccount(name, username,
				"", "",
				passwordView.getText().toString(),
				application.getDefaultIMAPServerUrl(),
				application.getDefaultIMAPServerPort(),
				application.isDefaultIMAPServerSecure(),
				jsonServerUrl, true,
				"", "",
				extensionLength,
				notifyDefaults, soundString, notifyFlags);
		
		Log.d(LogTag, "Created a new account for user [" + username + "].");
		} catch (CopyProtectionException ex) {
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
		// Wrapped for runOnUiThread so the dialogs are handled on the UI thread; ex is null when
		// the credentials passed.
		class CredentialTestSuccess implements Runnable{

			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				
				if (ex == null) {
					// Saving comes before leaving so the fields are read while still holding the
					// tested values.
					saveSettings();
					navigateAway();
				} else {		
					AlertDialog.Builder alertbox = new AlertDialog.Builder(NewUserNameAccountActivity.this);
					alertbox.setTitle(R.string.LoginErrorTitle);

					// Offline server and rejected login get specific messages; anything else is
					// logged and shown as an unknown error.
					if (ex instanceof JSONServerOfflineException) {
						alertbox.setMessage(R.string.ServerOffline);
					} else if (ex instanceof InvalidLoginException) {
						alertbox.setMessage(R.string.UsernameLoginFail);
					} else {
						Log.e(LogTag, "Unhandled exception testing credentials.");
						alertbox.setMessage(R.string.LoginErrorUnknown);
					}

					// OK only closes the box; the fields stay filled for another attempt.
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
