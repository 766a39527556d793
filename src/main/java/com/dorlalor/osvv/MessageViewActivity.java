/*
 * Shows one stored voicemail message and lets the user play, call back, share, forward, re-mark or
 * delete it. onStart reads the message and account IDs from the launching intent and gets that
 * account's MessageManager from the application. It then loads the message row, matches the caller
 * against device contacts, and sets the status text and buttons. If the audio file is local it
 * builds a MessagePlayer; otherwise it starts an async download whose listener callbacks build the
 * player later. The activity also listens for manager sync events to show a progress indicator and
 * answers the delete dialog. Handlers that change the status finish the activity; otherwise onStop
 * marks a new message old.
 */
package com.dorlalor.osvv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalor.osvv.imap.IMAPServerOfflineException;
import com.dorlalor.osvv.msgmanagement.MessageChangeListener;
import com.dorlalor.osvv.msgmanagement.MessageDownloadListener;
import com.dorlalor.osvv.msgmanagement.MessageManager;
import com.dorlalor.osvv.msgmanagement.MessagePlayer;
import com.dorlalor.osvv.msgmanagement.NoHideMediaController;

import java.io.InputStream;
import java.util.Date;

public class MessageViewActivity extends ActionBarActivity implements
	MessageDownloadListener,
	MessageChangeListener,
	DeleteDialogFragment.DeleteDialogCallback
{
	private static final String LogTag = "MessageViewActivity";

	/**
	 * Number to dial when the caller matched no contact. When null, a tap on the caller goes to
	 * the contact badge instead. It is only ever set inside onStart's contact lookup.
	 */
	private String callbackTN;
	private TextView fromTxt;
	private TextView fromTNTxt;
	private TextView receivedTxt;
	private TextView statusTxt;
	private TextView msgDurationTxt;
	private TextView msgBodyTxt;
	private ImageButton msgMarkNewBtn;
	private ImageButton msgMarkOldBtn;
	private ImageButton msgMarkAnsweredBtn;
	private ImageButton msgMarkImportantBtn;
	private NoHideMediaController mediaCntl;
	/**
	 * True on Honeycomb and later, where the sync indicator replaces the refresh action item;
	 * earlier releases use the window's indeterminate progress bar.
	 */
	private boolean supportActionIcons;
	private QuickContactBadge fromContactBadge;
	private MessagePlayer player;
	/**
	 * Dialog for the audio search or download in flight; downloadComplete only builds a player
	 * while this is non-null.
	 */
	private ProgressDialog downloadDialog;
	/**
	 * Starts at -1, which also serves as the fallback when the intent has no MessageID; onStop
	 * marks old only for positive IDs.
	 */
	private long messageID;
	private long accountID;
	private MessageManager manager;
	/**
	 * Set true on every start. finishWithoutMarkingOld clears it so a status the user just chose
	 * is not followed by onStop's mark-old.
	 */
	private boolean markOldOnFinish;
	private Context context;
	/**
	 * True from creation and again after every stop until onStart finishes loading, so sync
	 * callbacks do not touch the menu or progress bar in that window.
	 */
	private boolean ignoreServerSyncEvents;
	/**
	 * Held from onCreateOptionsMenu and null until the menu is built, which both sync handlers
	 * check before using it.
	 */
	private Menu actionMenu;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. This one supplies the progress
		// bar that the sync handlers use when action icons are not supported.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.messageview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ignoreServerSyncEvents = true;
		supportActionIcons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

		fromTxt = (TextView)findViewById(R.id.MsgFromView);
		fromTNTxt = (TextView)findViewById(R.id.MsgFromTNView);
		receivedTxt = (TextView)findViewById(R.id.MsgReceivedView);
		statusTxt = (TextView)findViewById(R.id.MsgStatusView);
		msgDurationTxt = (TextView)findViewById(R.id.MsgDurationView);

		mediaCntl = (NoHideMediaController)findViewById(R.id.MediaController01);
		mediaCntl.setAnchorView(findViewById(R.id.MsgViewRootVw));

		fromContactBadge = (QuickContactBadge)findViewById(R.id.FromQuickContact);
		fromContactBadge.setMode(ContactsContract.QuickContact.MODE_SMALL);

		msgBodyTxt = (TextView)findViewById(R.id.MsgBodyView);
		msgMarkNewBtn = (ImageButton)findViewById(R.id.MarkNewBtnView);
		msgMarkOldBtn = (ImageButton)findViewById(R.id.MarkOldBtnView);
		msgMarkAnsweredBtn = (ImageButton)findViewById(R.id.MarkReturnedBtnView);
		msgMarkImportantBtn = (ImageButton)findViewById(R.id.MarkImportantBtnView);
		
		downloadDialog = null;
		context = this;
		messageID = -1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// manager is only assigned in onStart, so it can still be null if the activity is
		// destroyed without having started.
		if (manager != null) {
			manager.removeChangeListener(this);
		}
		if (player != null)
			player.release();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A viewed message is marked old when the user leaves, unless a button already set its
		// status through finishWithoutMarkingOld.
		if ((messageID > 0) && markOldOnFinish)
			manager.markMessageOldIfItsNew(messageID);
		if ((player != null) && player.isPlaying())
			player.pause(); // Auto-pause if user exits App
		ignoreServerSyncEvents = true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		markOldOnFinish = true;
		Cursor c = null;
		SharedPreferences gSettings = getSharedPreferences(
				GeneralSettings.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		Intent intent = getIntent();
		// Falls back to the current messageID, which is -1 on first start.
		messageID = intent.getLongExtra("MessageID", messageID);
		accountID = intent.getLongExtra("AccountID", -1);

		// Each account has its own manager, and every later call in this activity goes through it.
		manager = ((VisualVoicemailApplication) getApplication()).getMessageManager(accountID);
		// This is the default for non-new messages. A new message below replaces it with
		// TAG_AUTO_PLAY_NEW.
		mediaCntl.setAutoPlay(gSettings.getBoolean(GeneralSettings.TAG_AUTO_PLAY_OTHER, false));

		manager.addChangeListener(this);
		setTitle(manager.getName());

		try {
			// The message cursor is closed in the outer finally, whether or not loading succeeds.
			c = manager.getMessage(messageID);
			if ((c != null) && c.moveToFirst()) {
				String tmpFromStr = c.getString(DatabaseHelper.MessageTable.ReceivedFromName);
				String tmpTNStr = DisplayUtils.formatTelephoneNumber(c.getString(DatabaseHelper.MessageTable.ReceivedFromTN), manager.getExtensionLength());
				receivedTxt.setText(DisplayUtils.formatDateTime(new Date(c.getLong(DatabaseHelper.MessageTable.ReceivedAt))));
				msgBodyTxt.setText(c.getString(DatabaseHelper.MessageTable.Body));

				String contactLookupNumber = c.getString(DatabaseHelper.MessageTable.ReceivedFromTN);
				callbackTN = null;
				// The contact lookup runs only for a non-empty number; otherwise callbackTN stays
				// null and the stored name is shown as is.
				if ((contactLookupNumber != null) && (contactLookupNumber.length() > 0)) {
					Uri uri = Uri.withAppendedPath(
							PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(contactLookupNumber));

					Cursor contactCursor = null;
					try {
						contactCursor = getContentResolver().query(
								uri,
								new String[] {
									PhoneLookup._ID,
									PhoneLookup.DISPLAY_NAME,
									PhoneLookup.TYPE,
									PhoneLookup.PHOTO_ID
								},
								null, null, null);
	
						// retry with the extension lookup prefix
						if ((contactCursor == null)
								|| (!contactCursor.moveToFirst() && manager.getExtensionLookupPrefix().length() > 0)) {
							// Reached when the first query gave no cursor, or gave no row while
							// the account has a lookup prefix. For example, prefix "9" with number
							// "1234" retries with "91234", and that prefixed number is also the
							// one later assigned to the badge.
							if (contactCursor != null)
								contactCursor.close();
							contactLookupNumber = manager.getExtensionLookupPrefix() + contactLookupNumber;
							uri = Uri.withAppendedPath(
									PhoneLookup.CONTENT_FILTER_URI,
									Uri.encode(contactLookupNumber));
							contactCursor = getContentResolver().query(
									uri,
									new String[] {
										PhoneLookup._ID,
										PhoneLookup.DISPLAY_NAME,
										PhoneLookup.TYPE,
										PhoneLookup.PHOTO_ID
									},
									null, null, null);
						}
						
						// A matching contact shows the badge with its photo and replaces the
						// stored name with the contact's display name.
						if ((contactCursor != null) && contactCursor.moveToFirst()) {
							fromContactBadge.setVisibility(View.VISIBLE);
	
							// Column 0 is PhoneLookup._ID from the projection, which is appended
							// to Contacts.CONTENT_URI to open the photo stream; without a photo
							// the default icon is used.
							uri = Uri.withAppendedPath(
									Contacts.CONTENT_URI,
									Uri.encode(Long.toString(contactCursor.getLong(0))));
							InputStream photoInputStream = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
							if (photoInputStream != null)
								fromContactBadge.setImageDrawable(Drawable.createFromStream(photoInputStream, "ContactImage"));
							else
								fromContactBadge.setImageResource(R.drawable.ic_contact_default);
	
							// get the contacts name
							tmpFromStr = contactCursor.getString(1);
							// Column 2 is the number's type. Home, mobile and work add a label, so
							// a mobile number shows as "Mobile " plus the formatted number; any
							// other type leaves the number unlabelled.
							switch(contactCursor.getInt(2) /* Phone Type */) {
								case CommonDataKinds.Phone.TYPE_HOME :
									tmpTNStr = "Home " + tmpTNStr;
									break;
								case CommonDataKinds.Phone.TYPE_MOBILE :
									tmpTNStr = "Mobile " + tmpTNStr;
									break;
								case CommonDataKinds.Phone.TYPE_WORK :
									tmpTNStr = "Work " + tmpTNStr;
									break;
							}
	
							// Binds the badge to the looked-up number so that tapping it opens
							// that contact.
							fromContactBadge.assignContactFromPhone(contactLookupNumber, true);
					} else {
							// With no contact match, an empty stored name becomes "Unknown Caller"
							// and the raw stored number becomes the callback number.
							if (tmpFromStr == null || tmpFromStr.length()==0)
								tmpFromStr = "Unknown Caller";
							fromContactBadge.setImageResource(R.drawable.ic_contact_default);

							callbackTN = c.getString(DatabaseHelper.MessageTable.ReceivedFromTN);
							// A number exactly as long as the account's extension is treated as an
							// internal extension and gets the auto-attendant number in front. With
							// extension length 4 and attendant "800", "1234" becomes "8001234",
							// while "5551234" is dialed unchanged.
							if (callbackTN.length() == manager.getExtensionLength())
								callbackTN = manager.getAutoAttendant() + callbackTN;
						}
					} finally {
						if (contactCursor != null)
							contactCursor.close();
					}
				}
	
				// Set only after the lookup, which may have replaced the name and labelled the
				// number.
				fromTxt.setText(tmpFromStr);
				fromTNTxt.setText(tmpTNStr);

				// findViewById returns null when the layout lacks a view, so the mark buttons are
				// used only when present. All of them are shown first so the status switch below
				// can hide the one that no longer applies.
				if (msgMarkNewBtn != null) {
					msgMarkNewBtn.setVisibility(View.VISIBLE);
					msgMarkOldBtn.setVisibility(View.VISIBLE);
					if (msgMarkAnsweredBtn != null)
						msgMarkAnsweredBtn.setVisibility(View.VISIBLE);
					msgMarkImportantBtn.setVisibility(View.VISIBLE);
				}
				// Each case hides the button that would set the state the message already has.
				// tmpFromStr is reused for the status text, since the caller name is already set.
				int status = c.getInt(DatabaseHelper.MessageTable.Status);
				switch (status) {
				case MessageManager.MSG_STATUS_NEW:
					tmpFromStr = "This message is New";
					// New messages use their own auto-play preference, default true, in place of
					// the default set earlier in onStart.
					mediaCntl.setAutoPlay(gSettings.getBoolean(GeneralSettings.TAG_AUTO_PLAY_NEW, true));
					if (msgMarkNewBtn != null)
						msgMarkNewBtn.setVisibility(View.GONE);
					break;
				case MessageManager.MSG_STATUS_OLD:
					tmpFromStr = "This message is Old";
					if (msgMarkOldBtn != null)
						msgMarkOldBtn.setVisibility(View.GONE);
					break;
				case MessageManager.MSG_STATUS_STARRED:
					tmpFromStr = "This message was Starred";
					if (msgMarkImportantBtn != null)
						msgMarkImportantBtn.setVisibility(View.GONE);
					break;
				// Deleted messages keep every mark button visible.
				case MessageManager.MSG_STATUS_DELETED:
					tmpFromStr = "This message was Deleted";
					break;
				// A returned message hides both the Answered and the New buttons.
				case MessageManager.MSG_STATUS_RETURNED:
					tmpFromStr = "This message has been Returned";
					if (msgMarkAnsweredBtn != null)
						msgMarkAnsweredBtn.setVisibility(View.GONE);
					if (msgMarkNewBtn != null)
						msgMarkNewBtn.setVisibility(View.GONE);
					break;
				default :
					tmpFromStr = "This message has an Unknown status";
					Log.e(LogTag, "Unknown status value on message [" + messageID + "], statusID [" + status + "].");
					break;
				}
				statusTxt.setText(tmpFromStr);
				// Left blank here; the player's prepared callback fills in the duration later.
				msgDurationTxt.setText("");

				try {
					// There are three outcomes: the server has audio, so download it; there is no
					// audio, so hide the controller; or the local file exists, so build the player
					// now.
					if (!manager.doesMessageAudioFileExist(messageID)) {
						if (c.getInt(DatabaseHelper.MessageTable.AudioAvailable) == 1) {
							// Cancelable spinner shown until downloadStarted replaces it or
							// downloadComplete or downloadFailed cancels it; this activity
							// receives those callbacks.
							downloadDialog = ProgressDialog.show(context, "", "Searching for Message Audio...", true, true);
							manager.downloadMessageAudioFileAsync(messageID, this);
							mediaCntl.setVisibility(View.VISIBLE);
						}
						else {
							Toast.makeText(this, "No Audio for this message.", Toast.LENGTH_LONG).show();
							mediaCntl.setVisibility(View.GONE);
						}
						// The controller stays disabled until a player exists. Forward and share
						// treat isEnabled as the sign that local audio is present.
						mediaCntl.setEnabled(false);
					} else {
						// Each start makes a new player, so the one from the last start is released.
						if (player != null)
							player.release();
						// The prepared callback moves to the UI thread before writing the duration
						// text.
						player = new MessagePlayer(manager.getMessageAudioFile(messageID),
													getApplicationContext(),
													gSettings.getBoolean(GeneralSettings.TAG_USE_SPEAKER, true),
													new MediaPlayer.OnPreparedListener() {
														@Override
														public void onPrepared(MediaPlayer mp) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	msgDurationTxt.setText(DisplayUtils.formatMessageDuration(player.getDuration()));
																}
															});
														}
													});
						mediaCntl.setMediaPlayer(player);
						mediaCntl.setVisibility(View.VISIBLE);
						mediaCntl.setEnabled(true);
					}
				} catch (Exception ex) {
					// Any exception from the manager's file checks or from building the player is
					// logged and shown as a toast, and the text already filled in stays on screen.
					Log.e(LogTag, "Caught an exception while trying to create a MessagePlayer.", ex);
					Toast.makeText(this, "Unable to Start the Audio Player", Toast.LENGTH_LONG).show();
				}
			} else {
				// No row matched messageID, so every field shows a placeholder and the player is
				// hidden.
				fromTxt.setText("Unknown");
				fromTNTxt.setText("Unknown");
				receivedTxt.setText("Unknown");
				statusTxt.setText("Unknown");
				msgDurationTxt.setText("Unknown");
				msgBodyTxt.setText("No Message Selected.");
				mediaCntl.setVisibility(View.GONE);
			}
			// Reached only if loading threw nothing; an exception skips this, and sync events stay
			// ignored until a later start succeeds.
			ignoreServerSyncEvents = false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_activity_actions, menu);
		// Kept so the sync handlers can swap the refresh item's action view.
		actionMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The manager's sync start and end come back through onSyncStarted and onSyncEnded.
		if (item.getItemId() == R.id.menu_action_refresh)
			manager.refreshMessagesFromServerAsync(true);
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	public void speakerToggle_OnClick(View source) {
		mediaCntl.toggleSpeaker();
	}

	public void from_OnClick(View source) {
		// With a known contact, the tap goes to the badge's own click handling; otherwise
		// callbackTN is dialed directly with ACTION_CALL. Either way the message is then marked
		// returned.
		if (callbackTN == null)
			fromContactBadge.onClick(fromContactBadge);
		else {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+callbackTN));
	        startActivity(intent);
		}
		manager.markMessageReturned(messageID);
	}

	private void forwardAsEmail() {
		// Enabled means a player was built, so the local audio file exists to attach.
		if (mediaCntl.isEnabled()) {
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FW: Voicemail");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				// getMessageAudioFile may throw IMAPServerOfflineException; that case is only
				// logged, so no chooser appears.
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(manager.getMessageAudioFile(messageID)));
				emailIntent.setType("vnd.android.cursor.dir/email");
				startActivity(Intent.createChooser(emailIntent, "Email:"));
			} catch (IMAPServerOfflineException ex) {
				Log.w(LogTag, "Caught Mail Server offline.", ex);
			}
		} else
			Toast.makeText(this, "No Audio exists for this message", Toast.LENGTH_LONG).show();
	}

	/**
	 * Each mark handler writes the new status through the manager and then finishes without
	 * onStop's mark-old.
	 */
	public void MsgMarkNew_OnClick(View source) {
		manager.markMessageNew(messageID);
		finishWithoutMarkingOld();
	}
	public void MsgMarkOld_OnClick(View source) {
		manager.markMessageOld(messageID);
		finishWithoutMarkingOld();
	}
	public void MsgMarkReturned_OnClick(View source) {
		manager.markMessageReturned(messageID);
		finishWithoutMarkingOld();
	}
	public void MsgMarkImportant_OnClick(View source) {
		manager.markMessageStarred(messageID);
		finishWithoutMarkingOld();
	}
	public void MsgMarkDeleted_OnClick(View source) {
		// Deletion waits for confirmation; the choice comes back through
		// onDeleteDialog_DeleteClick or onDeleteDialog_CancelClick.
		DeleteDialogFragment df = new DeleteDialogFragment();
		df.show(getSupportFragmentManager(), "delete");
	}
	public void MsgForward_OnClick(View source) {
		forwardAsEmail();
	}

	/**
	 * shareMsg_OnClick presents a list of sharing options for the message audio.
	 * @param source the clicked view
	 */
	public void shareMsg_OnClick(View source) {
		if (mediaCntl.isEnabled()) {
			try {					
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(manager.getMessageAudioFile(messageID)));
				shareIntent.setType("audio/mpeg");
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.ShareMessageAudio)));
			} catch (IMAPServerOfflineException ex) {
				Log.w(LogTag, "Caught Mail Server offline.", ex);
			}
		} else
			Toast.makeText(this, "No Audio exists for this message", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Clearing the flag before finish() matters because finishing leads to onStop, which would
	 * otherwise mark the message old.
	 */
	protected void finishWithoutMarkingOld() {
		markOldOnFinish = false;
		finish();
	}

	/**
	 * Builds the player for freshly downloaded audio, in the same way onStart does for a local
	 * file, and enables the controller.
	 */
	public void downloadComplete() {
		if (downloadDialog != null) {
			// Posting to the controller's view runs the work on the UI thread, where the dialog
			// and views may be touched.
			mediaCntl.post(new Runnable() {

				@Override
				public void run() {
					try {
						downloadDialog.cancel();
						player = new MessagePlayer(manager.getMessageAudioFile(messageID),
								getApplicationContext(),
								getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getBoolean(GeneralSettings.TAG_USE_SPEAKER, true),
								new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												msgDurationTxt.setText(DisplayUtils.formatMessageDuration(player.getDuration()));
											}
										});
									}
								});
						mediaCntl.setMediaPlayer(player);
						mediaCntl.setEnabled(true);
					} catch (Exception ex) {
						Log.e(LogTag, "Caught an exception trying to setup the media player after message download.", ex);
						Toast.makeText(getApplicationContext(), "Error starting the media player", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * Download progress is not shown.
	 * @see com.dorlalor.osvv.msgmanagement.MessageDownloadListener#downloadProgress(int)
	 */
	public void downloadProgress(int percentComplete) {
	}

	/**
	 * Replaces the search spinner, or any dialog still showing, with a download spinner that is
	 * also cancelable.
	 */
	public void downloadStarted() {
		mediaCntl.post(new Runnable() {
			@Override
			public void run() {
				try {
					if ((downloadDialog != null) && downloadDialog.isShowing())
						downloadDialog.cancel();
					downloadDialog = ProgressDialog.show(context, "", "Downloading Audio, please wait...", true, true);
				} catch (Exception ex) {
					Log.e(LogTag, "Caught an exception trying to show a progress on the message download.", ex);
				}
			}
		});
	}
	/**
	 * Cancels the spinner, reports the failure and hides the controller, which stays disabled.
	 */
	public void downloadFailed() {
		mediaCntl.post(new Runnable() {
			@Override
			public void run() {
				try {
					if ((downloadDialog != null) && downloadDialog.isShowing())
						downloadDialog.cancel();
					Toast.makeText(getApplicationContext(), "Error downloading the audio.", Toast.LENGTH_LONG).show();
					mediaCntl.setVisibility(View.GONE);
				} catch (Exception ex) {
					Log.e(LogTag, "Caught an exception trying to show failure of the message download.", ex);
				}
			}
		});
	}
	public void onMessageStoreChanged() {
		// Not used by this listener
	}
	public void onServerOffline() {
		// Not used by this listener
	}

	/**
	 * Updates run on the UI thread and are skipped while ignoreServerSyncEvents is set.
	 */
	public void onSyncStarted() {
		if (!ignoreServerSyncEvents) {
			this.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					// On releases with action icons, nothing can be shown until
					// onCreateOptionsMenu has stored the menu.
					if (supportActionIcons && (actionMenu == null))
						return;
					if (supportActionIcons) {
						MenuItem menuItem = actionMenu.findItem(R.id.menu_action_refresh);
						LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View abprogress = inflater.inflate(R.layout.progress_wheel, null);
						menuItem.setActionView(abprogress);
					} else {
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	/**
	 * Undoes onSyncStarted: clearing the action view restores the refresh icon, or the window
	 * progress bar is hidden.
	 */
	public void onSyncEnded() {
		if (!ignoreServerSyncEvents) {
			this.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					if (supportActionIcons && (actionMenu == null))
						return;
					if (supportActionIcons)
						actionMenu.findItem(R.id.menu_action_refresh).setActionView(null);
					else
						setProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}

	@Override
	public void onDeleteDialog_DeleteClick() {
		// After the delete is confirmed, the message is deleted and the activity finishes without
		// onStop's mark-old.
		manager.deleteMessage(messageID);
		finishWithoutMarkingOld();
	}

	@Override
	public void onDeleteDialog_CancelClick() {
		// No action required.
	}

	@Override
	public int getDeleteConfirmMessage() {
		// String resource that the delete dialog shows as its confirmation text.
		return R.string.DeleteConfirmMessage;
	}

}
