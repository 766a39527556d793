/*
 * Edits one stored account, chosen by the "AccountID" intent extra. onStart copies the account row
 * into the form each time the screen becomes visible. onStop writes the form back through
 * saveSettings, so leaving the screen keeps edits. The pause spinner and the notification
 * checkboxes are encoded into a string suffix and two bitmasks on save and decoded on load, so
 * both sides must stay in step. Help buttons set welcomeScreenIndex before showing a shared
 * HelpDialogFragment, which reads it back through loadMessageIndex. Deleting sets accountID to -1
 * so the following onStop skips saving.
 */
package com.dorlalor.osvv;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class EditAccountActivity extends ActionBarActivity implements HelpDialogFragment.HelpDialogCallback,
        DeleteDialogFragment.DeleteDialogCallback {

    public static final int DIALOG_WELCOME_SCREEN = 1;
    public static final int REQUESTCODE_NOTIFY_RINGTONE = 1;

    private static final String LogTag = "EditAccountActivity";
    /**
     * Row id of the account being edited. It is -1 when no extra was passed or after the account
     * is deleted, and onStop saves only when it is not -1.
     */
    private long accountID;
    private VisualVoicemailApplication application;
    private CheckBox isDefaultView;
    private TextView nameView;
    private TextView telephoneNumberView;
    private TextView extensionView;
    private TextView passwordView;
    private TextView serverView;
    private TextView serverPortView;
    private TextView usernameView;
    private TextView autoAttendantView;
    private TextView extensionPrefixView;
    private TextView extensionLengthView;
    private TextView jsonURLView;
    private CheckBox notifyVibrateView;
    private CheckBox notifyLightsView;
    private CheckBox notifyPersistentView;
    private CheckBox isSecureView;
    private Button createAccountBtnView;
    private Spinner autoAttendentPauseView;
    /**
     * True when the installed app carries FLAG_DEBUGGABLE; onCreate uses it to decide whether the
     * server fields stay visible.
     */
    private boolean debugMode;
    /**
     * Sound URI held between the ringtone picker and the next save; null means no sound is chosen.
     */
    private String notifySoundUri;
    /**
     * Help screen to show next, handed to the dialog by loadMessageIndex, so it must be set before
     * helpDialog.show.
     */
    private int welcomeScreenIndex;
    /**
     * One dialog instance, reused by every help button.
     */
    private HelpDialogFragment helpDialog;

    public EditAccountActivity() {
        super();
        debugMode = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;

        setContentView(R.layout.editaccount);

        application = (VisualVoicemailApplication) getApplication();

        nameView = (TextView) findViewById(R.id.AccountNameView);
        telephoneNumberView = (TextView) findViewById(R.id.AccountTelephoneNumberView);
        extensionView = (TextView) findViewById(R.id.AccountExtensionView);
        usernameView = (TextView) findViewById(R.id.AccountUsernameView);
        passwordView = (TextView) findViewById(R.id.AccountPasswordView);
        serverView = (TextView) findViewById(R.id.AccountServerView);
        serverPortView = (TextView) findViewById(R.id.AccountServerPortView);
        jsonURLView = (TextView) findViewById(R.id.AccountJSONURLView);
        isSecureView = (CheckBox) findViewById(R.id.AccountIsSecureView);
        isDefaultView = (CheckBox) findViewById(R.id.AccountIsDefaultView);
        autoAttendantView = (TextView) findViewById(R.id.AccountAutoAttendentView);
        autoAttendentPauseView = (Spinner) findViewById(R.id.AccountAutoAttendentPauseView);
        extensionPrefixView = (TextView) findViewById(R.id.AccountExtLookupPrefixView);
        extensionLengthView = (TextView) findViewById(R.id.AccountExtensionLengthView);
        notifyVibrateView = (CheckBox) findViewById(R.id.AccountNotifyVibrateView);
        notifyLightsView = (CheckBox) findViewById(R.id.AccountNotifyLightsView);
        notifyPersistentView = (CheckBox) findViewById(R.id.AccountNotifyPersistentView);
        createAccountBtnView = (Button) findViewById(R.id.AccountCreateButton);

        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;

        // Server settings are only editable in debuggable builds
        if (!debugMode) {
            // In release builds the JSON URL field and its label stay visible only when the
            // application allows editing it.
            if (!application.isJSONServerEditAllowed()) {
                jsonURLView.setVisibility(View.GONE);
                findViewById(R.id.AccountJSONURLLabelView).setVisibility(View.GONE);
            }

            serverView.setVisibility(View.GONE);
            serverPortView.setVisibility(View.GONE);
            isSecureView.setVisibility(View.GONE);

            findViewById(R.id.AccountServerLabelView).setVisibility(View.GONE);
            findViewById(R.id.AccountServerPortLabelView).setVisibility(View.GONE);
        }

        helpDialog = new HelpDialogFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Falls back to -1 when the intent has no "AccountID" extra.
        accountID = this.getIntent().getLongExtra("AccountID", -1);
        Cursor data = null;
        try {
            // The cursor is closed in finally.
            data = application.getAccount(accountID);
            // An empty cursor leaves the form as laid out and only shows a toast. accountID keeps
            // the value read, so onStop still calls saveSettings for it.
            if (data.moveToFirst()) {
                this.setTitle(data.getString(DatabaseHelper.AccountTable.AccountName));
                String tmpUsername = data.getString(DatabaseHelper.AccountTable.Username);
                // An account with an empty username is edited through telephone number and
                // extension; one with a username shows the username field instead. INVISIBLE keeps
                // a hidden view's space, while GONE removes it.
                if (tmpUsername.length() == 0) {
                    usernameView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.AccountUsernameLabelView).setVisibility(View.INVISIBLE);
                    findViewById(R.id.AccountUsernameHelpView).setVisibility(View.INVISIBLE);

                    telephoneNumberView.setVisibility(View.VISIBLE);
                    extensionView.setVisibility(View.VISIBLE);
                    findViewById(R.id.AccountTelephoneNumberExtensionLabelView).setVisibility(View.VISIBLE);
                    findViewById(R.id.AccountTelephoneNumberHelpView).setVisibility(View.VISIBLE);
                } else {
                    telephoneNumberView.setVisibility(View.GONE);
                    extensionView.setVisibility(View.GONE);
                    findViewById(R.id.AccountTelephoneNumberExtensionLabelView).setVisibility(View.INVISIBLE);
                    findViewById(R.id.AccountTelephoneNumberHelpView).setVisibility(View.INVISIBLE);

                    usernameView.setVisibility(View.VISIBLE);
                    findViewById(R.id.AccountUsernameLabelView).setVisibility(View.VISIBLE);
                    findViewById(R.id.AccountUsernameHelpView).setVisibility(View.VISIBLE);
                }
                nameView.setText(data.getString(DatabaseHelper.AccountTable.AccountName));
                usernameView.setText(tmpUsername);
                telephoneNumberView.setText(data.getString(DatabaseHelper.AccountTable.TelephoneNumber));
                extensionView.setText(data.getString(DatabaseHelper.AccountTable.Extension));
                passwordView.setText(data.getString(DatabaseHelper.AccountTable.Password));
                serverView.setText(data.getString(DatabaseHelper.AccountTable.IMAPHostName));
                serverPortView.setText(Integer.toString(data.getInt(DatabaseHelper.AccountTable.IMAPHostPort)));
                isSecureView.setChecked((data
                        .getInt(DatabaseHelper.AccountTable.IMAPSecure) == 1));
                isDefaultView
                        .setChecked((data
                                .getInt(DatabaseHelper.AccountTable.Default) == 1));
                jsonURLView.setText(data.getString(DatabaseHelper.AccountTable.JSONManager));

                // Trailing "%2C" entries are pauses, "%3B" is a wait
                String autoAttendant = data
                        .getString(DatabaseHelper.AccountTable.AutoAttendant);
                // Text before the first "%" is the number to dial. A "%3B" suffix selects spinner
                // position 5. Otherwise every "%" is counted and the position is the count minus
                // one, so "123%2C%2C%2C" holds 3 entries and selects position 2. With no "%" the
                // spinner is set to 0.
                int x = autoAttendant.indexOf("%");
                if (x >= 0) {
                    autoAttendantView.setText(autoAttendant.substring(0, x));
                    if (autoAttendant.charAt(x + 1) == '3') {
                        autoAttendentPauseView.setSelection(5);
                    } else {
                        int pauseCount = 0;
                        do {
                            pauseCount++;
                            x = autoAttendant.indexOf("%", x + 1);
                        } while (x > 0);
                        autoAttendentPauseView.setSelection(pauseCount - 1);
                    }
                } else {
                    autoAttendantView.setText(autoAttendant);
                    autoAttendentPauseView.setSelection(0);
                }
                extensionPrefixView
                        .setText(data.getString(DatabaseHelper.AccountTable.ExtLookupPrefix));
                extensionLengthView
                        .setText(Integer.toString(data.getInt(DatabaseHelper.AccountTable.ExtensionLength)));

                // These bits must match saveSettings: lights and vibrate in NotifyDefaults, and
                // persistent in NotifyFlags.
                notifyLightsView
                        .setChecked((data
                                .getInt(DatabaseHelper.AccountTable.NotifyDefaults) & Notification.DEFAULT_LIGHTS) == Notification.DEFAULT_LIGHTS);
                notifyVibrateView
                        .setChecked((data
                                .getInt(DatabaseHelper.AccountTable.NotifyDefaults) & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE);
                notifyPersistentView
                        .setChecked((data
                                .getInt(DatabaseHelper.AccountTable.NotifyFlags) & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR);
                notifySoundUri = data
                        .getString(DatabaseHelper.AccountTable.NotifySoundUri);

                // The create button is hidden once an existing account has loaded; onStop saves
                // the edits instead.
                createAccountBtnView.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "Unable to load Account", Toast.LENGTH_LONG).show();
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped after a delete, which sets accountID to -1 before finish, so the removed account
        // is not written back.
        if (accountID != -1) {
            saveSettings();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editaccount_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Delete only opens a confirmation dialog; the account is removed in
        // onDeleteDialog_DeleteClick.
        if (item.getItemId() == R.id.menu_action_delete) {
            DeleteDialogFragment deleteDialog = new DeleteDialogFragment();
            deleteDialog.show(getSupportFragmentManager(), "Delete");
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    /**
     * Saves at once instead of waiting for onStop, then opens the message list.
     */
    public void AccountCreateButton_OnClick(View source) {
        saveSettings();
        navigateAway();
    }

    /**
     * Opens the general intro help screen.
     */
    public void AccountShowWelcomeDialogButton_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_INTRO;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    /**
     * Reads every field and writes the whole account in one updateAccount call. Fields hidden in
     * release builds are still saved with whatever onStart put in them.
     */
    private void saveSettings() {
        String autoAttendant = autoAttendantView.getText().toString();
        int pauseIndex = autoAttendentPauseView.getSelectedItemPosition();
        String extension = extensionView.getText().toString();
        // When an extension is typed, its length becomes the stored extension length. Otherwise
        // the value is parsed from the extension length field, and a cleared field keeps the
        // account's length.
        int extensionLength = extension.length();
        if (extensionLength == 0) {
            try {
                extensionLength = Integer.parseInt(extensionLengthView.getText().toString());
            } catch (NumberFormatException ex) {
                extensionLength = application.getMessageManager(accountID).getExtensionLength();
            }
        }
        int serverPort;
        try {
            serverPort = Integer.parseInt(serverPortView.getText().toString());
        } catch (NumberFormatException ex) {
            // A cleared port takes the default that SecureConnection_OnClick sets.
            serverPort = isSecureView.isChecked() ? 993 : 143;
        }
        int notifyDefaults = 0;
        int notifyFlags = 0;

        // Encodes the pause spinner to match onStart's decoding. Position 5 adds one "%3B".
        // Positions 1 to 4 add that many plus one "%2C" entries, so position 2 adds three, which
        // onStart counts back as 3 - 1 = 2. Position 0 adds nothing.
        if (pauseIndex == 5) {
            autoAttendant += "%3B";
        } else if (pauseIndex > 0) {
            autoAttendant += "%2C";
            for (int x = 0; x < pauseIndex; x++) {
                autoAttendant += "%2C";
            }
        }

        // Unchecked boxes leave their bits clear, so an account with nothing checked stores 0 in
        // both values.
        if (notifyPersistentView.isChecked()) {
            notifyFlags = Notification.FLAG_NO_CLEAR;
        }
        if (notifyLightsView.isChecked()) {
            notifyDefaults = notifyDefaults | Notification.DEFAULT_LIGHTS;
        }
        if (notifyVibrateView.isChecked()) {
            notifyDefaults = notifyDefaults | Notification.DEFAULT_VIBRATE;
        }

        // A CopyProtectionException leaves the account unsaved and only shows a toast; the debug
        // log is written only after a successful update.
        try {
            application.updateAccount(accountID, nameView.getText().toString(), usernameView.getText().toString(),
                    telephoneNumberView.getText().toString(), extension, passwordView.getText().toString(),
                    serverView.getText().toString(), serverPort,
                    isSecureView.isChecked(), jsonURLView.getText().toString(), isDefaultView.isChecked(),
                    autoAttendant, extensionPrefixView.getText().toString(), extensionLength, notifyDefaults,
                    notifySoundUri, notifyFlags);
            Log.d(LogTag, "Updated account for username [" + usernameView.getText().toString() + "].");
        } catch (CopyProtectionException ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.CopyProtectionFail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the message list, with the account extra only when accountID is not -1; this activity
     * is not finished.
     */
    private void navigateAway() {
        Intent returnIntent = new Intent(this, MessageListActivity.class);
        if (accountID != -1) {
            returnIntent.putExtra("AccountID", accountID);
        }
        startActivity(returnIntent);
    }

    /**
     * Fills in the usual IMAP port for the chosen mode, 993 with TLS and 143 without, overwriting
     * any port typed before.
     */
    public void SecureConnection_OnClick(View source) {
        if (isSecureView.isChecked()) {
            serverPortView.setText("993");
        } else {
            serverPortView.setText("143");
        }
    }

    public void NotifySound_OnClick(View source) {
        // Opens the system notification-sound picker with the current sound preselected, or none
        // when notifySoundUri is null; the choice arrives in onActivityResult.
        Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        if (notifySoundUri != null) {
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifySoundUri));
        } else {
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        }
        startActivityForResult(pickerIntent, REQUESTCODE_NOTIFY_RINGTONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the sound unchanged. A null picked URI clears it.
        if ((requestCode == REQUESTCODE_NOTIFY_RINGTONE) && (resultCode == RESULT_OK)) {
            Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                notifySoundUri = uri.toString();
            } else {
                notifySoundUri = null;
            }
        }
    }

    /**
     * Each help handler sets welcomeScreenIndex first, because the dialog reads it through
     * loadMessageIndex while building its message.
     */
    public void Help_Name_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_ACCOUNT_NAME;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    public void Help_Username_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_USERNAME;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    public void Help_TelephoneNumber_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_TELEPHONE_NUMBER;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    public void Help_AutoAttendent_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_AUTO_ATTENDANT;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    public void Help_ExtLookup_OnClick(View source) {
        welcomeScreenIndex = HelpDialogFragment.WELCOME_SCREEN_EXTENSION_PREFIX;
        helpDialog.show(getSupportFragmentManager(), "Help");
    }

    /**
     * Called by HelpDialogFragment.onCreateDialog to choose which help text to show.
     */
    @Override
    public int loadMessageIndex() {
        return welcomeScreenIndex;
    }

    /**
     * accountID is cleared before finish so that the onStop that follows does not call
     * saveSettings.
     */
    @Override
    public void onDeleteDialog_DeleteClick() {
        application.deleteAccount(accountID);
        accountID = -1;
        finish();
    }

    @Override
    public void onDeleteDialog_CancelClick() {
        // Do nothing!
    }

    /**
     * String resource for the delete confirmation, supplied through DeleteDialogCallback.
     */
    @Override
    public int getDeleteConfirmMessage() {
        return R.string.DeleteConfirmAccount;
    }

}
