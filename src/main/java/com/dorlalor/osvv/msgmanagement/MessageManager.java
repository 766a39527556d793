/*
 * Keeps one voicemail account's local message store in step with its server and tells the screens
 * and the status bar about it. Each refresh runs on the account's RefreshThread, which calls back
 * into refreshMessagesFromServer; the flags syncNeeded, pushSyncNeeded and pushAndPurgeNeeded pick
 * between an incremental fetch and a full push, purge and pull. User actions (mark, star, delete)
 * change the local row first, set a flag and queue a refresh. New messages are inserted through
 * processNewMessages, their audio is saved under a per-account folder, and each change reaches
 * every registered MessageChangeListener and the new-mail notification count. Push registration or
 * an IMAP idler is chosen in the constructor to learn of new mail.
 */
package com.dorlalor.osvv.msgmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.dorlalor.osvv.AboutActivity;
import com.dorlalor.osvv.DatabaseHelper;
import com.dorlalor.osvv.EditAccountActivity;
import com.dorlalor.osvv.MessageListActivity;
import com.dorlalor.osvv.R;
import com.dorlalor.osvv.VisualVoicemailApplication;
import com.dorlalor.osvv.data.MessageDTO;
import com.dorlalor.osvv.imap.IMAPException;
import com.dorlalor.osvv.imap.IMAPManager;
import com.dorlalor.osvv.imap.IMAPServerOfflineException;
import com.dorlalor.osvv.imap.NewMessageListener;
import com.dorlalor.osvv.json.InvalidLoginException;
import com.dorlalor.osvv.json.JSONManager;
import com.dorlalor.osvv.json.JSONServerOfflineException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MessageManager {
	private static final String LogTag = "MessageManager";
	
	/**
	 * Status codes stored in the local table and sent unchanged to the server by setMessageStatus,
	 * so the server-wins comparison in a full sync compares these same numbers.
	 */
	public static final int MSG_STATUS_NEW = 0;
	public static final int MSG_STATUS_RETURNED = 1;
	public static final int MSG_STATUS_OLD = 2;
	public static final int MSG_STATUS_STARRED = 3;
	public static final int MSG_STATUS_DELETED = 4;
	
	private Set<MessageChangeListener> changeListeners;
	private RefreshThread refreshThread;
	private long accountID;
	private String accountName;
	private VisualVoicemailApplication application;
	private int extensionLength;
	private String autoAttendant;
	private String extensionLookupPrefix;
	private DatabaseHelper dbHelper;
	private String attachmentFolderName;
	private JSONManager jsonManager;
	private IMAPManager imapManager;
	private NotificationManager notificationManager;
	private Notification notification;
	private Notification badLoginNotification;
	private Notification noPushNotification;
	private PendingIntent notificationPendingIntent;
	private PendingIntent badLoginNotificationPendingIntent;
	private PendingIntent noPushNotificationPendingIntent;
	/**
	 * Count shown in the posted new-mail notification; kept so the notification is reposted only
	 * when the count moves.
	 */
	private int currentNewMessageCount = 0;
	/**
	 * Set when local data may be incomplete (constructor request, offline server, a failed
	 * message); only a full sync clears it.
	 */
	private boolean syncNeeded;
	/**
	 * Set by the mark methods; causes step 1 to run on the next refresh, which pushes the changed
	 * statuses.
	 */
	private boolean pushSyncNeeded;
	/**
	 * Set by deleteMessage; besides the push of step 1 it makes the server purge deleted messages.
	 */
	private boolean pushAndPurgeNeeded;
	/**
	 * True between the start and end notices of a refresh, so a listener added mid-refresh can
	 * still be told a sync is running.
	 */
	private boolean refreshRunning;
	/**
	 * Counts incremental fetches done inside the push branch; when it passes 11 the next such
	 * refresh does a full pull, so a full sync happens after 12 of them even if no one asked.
	 */
	private int newChecksSinceSync;
	private int notifyDefaults;
	private String notifySoundUri;
	private int notifyFlags;
	
	public MessageManager(Cursor accountData, boolean refreshNeeded, DatabaseHelper dbHelper, VisualVoicemailApplication application, boolean initialAppStartup) {
		this.accountID = accountData.getLong(DatabaseHelper.AccountTable.ID);
		this.accountName = accountData.getString(DatabaseHelper.AccountTable.AccountName);
		this.application = application;
		this.extensionLength = accountData.getInt(DatabaseHelper.AccountTable.ExtensionLength);
		this.autoAttendant = accountData.getString(DatabaseHelper.AccountTable.AutoAttendant);
		this.extensionLookupPrefix = accountData.getString(DatabaseHelper.AccountTable.ExtLookupPrefix);
		this.dbHelper = dbHelper;
		attachmentFolderName = null;
		
		String username = accountData.getString(DatabaseHelper.AccountTable.Username);
		
		// An empty username selects the other JSONManager constructor, built from the telephone
		// number and extension. Further down, the same empty username rules out IMAP idle.
		if (username.length() > 0) {
			this.jsonManager = new JSONManager(username, accountData.getString(DatabaseHelper.AccountTable.Password), accountData.getString(DatabaseHelper.AccountTable.JSONManager), application.getUserAgent());
		} else {
			this.jsonManager = new JSONManager(accountData.getString(DatabaseHelper.AccountTable.TelephoneNumber), accountData.getString(DatabaseHelper.AccountTable.Extension),accountData.getString(DatabaseHelper.AccountTable.Password), accountData.getString(DatabaseHelper.AccountTable.JSONManager), application.getUserAgent());
			
		}
		
	    this.notificationManager =  (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
	    this.notification = null;
	    this.badLoginNotification = null;
	    this.noPushNotification = null;
	    
	    //A full sync is done first when the caller asks for it
		this.syncNeeded = refreshNeeded;
		this.pushSyncNeeded = false;
		this.pushAndPurgeNeeded = false;
		this.refreshRunning = false;

		// Screens add and remove listeners on the main thread while the refresh thread notifies
		// them, so the set is copied on each change and never changes under an iteration.
		this.changeListeners = new CopyOnWriteArraySet<MessageChangeListener>();
		// The thread starts before push or IMAP is set up and before the notification settings
		// below are read, so it may run a refresh while the constructor is still working.
		this.refreshThread = new RefreshThread(this, initialAppStartup);
		this.refreshThread.start();
		
		//Option A: User of push notifications
		if (this.application.isPushSupported()) {
			// With push the manager is only registered here; the push side is expected to hand the
			// registration ID back through processPushRegistration.
			this.application.getPushManager().addManagerForNotification(this);
			//Option B: User of IMAP Idle
		} else {
			if (username.length() == 0) {
				// Push is not supported and no IMAP username was entered,
				// so new message notifications are not available
				setNotificationNotSupported();
			} else {
				this.imapManager = new IMAPManager(accountData.getString(DatabaseHelper.AccountTable.Username) , accountData.getString(DatabaseHelper.AccountTable.Password), accountData.getString(DatabaseHelper.AccountTable.IMAPHostName), accountData.getInt(DatabaseHelper.AccountTable.IMAPHostPort), accountData.getInt(DatabaseHelper.AccountTable.IMAPSecure) == 1, accountData.getString(DatabaseHelper.AccountTable.IMAPFolderName), this.accountName, new NewMessageListener(this));
				// The idler reports new mail through the NewMessageListener built around this
				// manager.
				this.imapManager.startIdler();
			}
		}
		this.newChecksSinceSync = 0;
		this.notifyDefaults = accountData.getInt(DatabaseHelper.AccountTable.NotifyDefaults);
		this.notifySoundUri = accountData.getString(DatabaseHelper.AccountTable.NotifySoundUri);
		this.notifyFlags = accountData.getInt(DatabaseHelper.AccountTable.NotifyFlags);
	}
	
	VisualVoicemailApplication getApplication() {
		return application;
	}
	
	public String getName() {
		return accountName;
	}
	
	public String getUserName() {
		return jsonManager.getUserString();
	}
	
	public String getAutoAttendant() {
		return this.autoAttendant;
	}
	
	public String getExtensionLookupPrefix() {
		return this.extensionLookupPrefix;
	}
	
	public int getExtensionLength() {
		return this.extensionLength;
	}
	
	/**
	 * Adds the listener and, if a refresh is under way, sends the start notice again; that notice
	 * goes to every listener, not only the new one.
	 */
	public void addChangeListener(MessageChangeListener listener) {
		this.changeListeners.add(listener);
		if (this.refreshRunning) {
			notify_onServerSyncStarted();
		}
	}
	
	public void removeChangeListener(MessageChangeListener listener) {
		this.changeListeners.remove(listener);
	}
	
	private void notify_onMessageStoreChanged() {
		for(MessageChangeListener listener : changeListeners) {
			listener.onMessageStoreChanged();
		}
	}
	
	private void notify_onServerOffline() {
		for(MessageChangeListener listener : changeListeners) {
			listener.onServerOffline();
		}
	}
	
	/**
	 * Sets the running flag before notifying so a listener added during the calls still sees the
	 * sync as running.
	 */
	private void notify_onServerSyncStarted() {
		this.refreshRunning = true;
		
		for(MessageChangeListener listener : changeListeners) {
			listener.onSyncStarted();
		}
	}
	
	private void notify_onServerSyncEnded() {
		this.refreshRunning = false;
		
		for(MessageChangeListener listener : changeListeners) {
			listener.onSyncEnded();
		}
	}
	
	/**
	 * Runs one refresh on the calling thread, normally the RefreshThread. Statuses are pushed
	 * before the pull because the pull lets the server win on any difference; pulling first would
	 * overwrite a local change that had not reached the server yet. The finally block always sends
	 * the end notice, even after a failure, so listeners never stay in the syncing state.
	 */
	public void refreshMessagesFromServer() {
		try {
			this.notify_onServerSyncStarted();
			
			//This is the logic for performing a sync of the messages
			if (this.syncNeeded || this.pushSyncNeeded || this.pushAndPurgeNeeded) {
				HashSet<String> messagesProcessedFromServer = new HashSet<String>();
				ArrayList<MessageDTO> messagesToAddLocally = new ArrayList<MessageDTO>();
				
				//First step, push all the local items that need to be pushed back to the server.
				//This will not trigger listeners in this step
				Log.d(LogTag, "Step 1 of a Sync started, push local changes out.");
				Cursor syncMessagesCursor = null;
				try {
					// Each row is marked synced as soon as its status is accepted, so if a later
					// row throws, the rows already sent are not pushed again.
					syncMessagesCursor = dbHelper.getAllMessagesInNeedOfSync(this.accountID);
					
					while(syncMessagesCursor.moveToNext()) {
						//Only the status is pushed here, deleted messages are purged separately
						jsonManager.setMessageStatus(syncMessagesCursor.getString(DatabaseHelper.MessageBasicHeaderTable.MessageUID), syncMessagesCursor.getInt(DatabaseHelper.MessageBasicHeaderTable.Status));
						dbHelper.markMessageSynced(syncMessagesCursor.getLong(DatabaseHelper.MessageBasicHeaderTable.ID));
					}
					
					
					// Cleared only after the whole loop; if any push throws, the flag stays set
					// and the next refresh tries again.
					pushSyncNeeded = false;
					
					
				} finally {
					if (syncMessagesCursor != null) {
						syncMessagesCursor.close();
					}
				}
				
				if (this.pushAndPurgeNeeded){
					Log.d(LogTag, "Step 1A of a Sync started, purge deleted messages.");
					
					// Runs after the status push so the messages just marked deleted are on the
					// server as deleted before the purge.
					this.jsonManager.purgeDeletedMessages();
					this.pushAndPurgeNeeded = false;
					
					notify_onMessageStoreChanged();
				}
				
				
					/*Step 2: Get a list of all the messages on the server, loop through them and put them in the table
					 */
				if (syncNeeded || this.newChecksSinceSync > 11) {
					//Flag to make sure we send out listener notices if we changed data
					boolean changeMade = false;
					
					Log.d(LogTag, "Step 2 of a Sync started, get all remote messages and update locally.");
			
						//Last sync time of the account, used as the update time on any changed items
					long lastAccountSync = dbHelper.getLastSyncForAccount(accountID);
					//Need to capture a list of all the messages that I process so I can diff that list and remove any messages I can't find on the server
					
					
					MessageDTO[] messages = jsonManager.getMessagesSince("0");
					
					for (int x=0; x < messages.length; x++) {
						String messageUID = messages[x].getMessageUID();
						long messageID = dbHelper.getMessageIDForMessageUID(messageUID, this.accountID);
						// Every server UID is recorded here, new or known, because step 3 deletes
						// any local UID missing from this set.
						messagesProcessedFromServer.add(messageUID);
						
						if (messageID < 0) {
							//The message does not exist and needs to be downloaded.
							messagesToAddLocally.add(messages[x]);
							changeMade = true;
						} else {
							int msgStatus = messages[x].getStatus();
							
							//Ok, verify the status of the message is accurate, if it is do nothing, if it is not update the status.
							//Server Wins when the status is different.
							int oldStatus = dbHelper.getMessageStatus(messageID);
							
							if (msgStatus != oldStatus) {
								dbHelper.updateMessageStatus(messageID, msgStatus, false, lastAccountSync);
								changeMade = true;
							}
						}
					}
					
					Log.d(LogTag, "Step 2 of a Sync, processing new messages.");
					// New messages go through processNewMessages, which checks for an existing row
					// again and fetches audio and contact names.
					this.processNewMessages(messagesToAddLocally.toArray(new MessageDTO[messagesToAddLocally.size()]));
					
					
					
					if (changeMade) {
						notify_onMessageStoreChanged();
					}
					
					/*Step 3:  Loop through all the items we have in the table and remove any items that are not in the server list
					 */
					Log.d(LogTag, "Step 3 of a Sync started, delete local messages.");
					
					changeMade = false;
					// Runs after step 2 so the UIDs just inserted are in both lists and are kept.
					String[] localMessageUIDs = dbHelper.getAllMessageUIDs(this.accountID);
					
					for (int x=0; x < localMessageUIDs.length; x++) {
						String messageUID = localMessageUIDs[x];
						if (!messagesProcessedFromServer.contains(messageUID)) {
							long messageID = dbHelper.getMessageIDForMessageUID(messageUID, this.accountID);
							
							//delete file attachments
							deleteMessageAttachments(messageUID);
							//delete Messages row
							dbHelper.deleteMessage(messageID);
							changeMade = true;
							
							Log.d(LogTag, "Deleted the attachments and local db record for message [" + messageID + "] with UID [" + messageUID + "]");
						}
					}
					
					if (changeMade) {
						notify_onMessageStoreChanged();
					}
					
					// Cleared only after all three steps succeed; an exception above skips this,
					// so the next refresh repeats the full sync.
					syncNeeded = false;
					this.newChecksSinceSync = 0;
				} else {
						/*Step 2a: Simple mechanism of just getting all the new items since the last item,
						*    used when no full sync has been requested.
						*/
						
					Log.d(LogTag, "Get New Messages Start.");
					//Start with the most recent element
					String lastUID = dbHelper.getMostRecentMessageUID(this.accountID);
					
					MessageDTO[] messages = jsonManager.getMessagesSince(lastUID);
							
					this.processNewMessages(messages);
					
					if (messages.length > 0) {
						notify_onMessageStoreChanged();
					}
					
					// This branch counts toward the forced full sync described at
					// newChecksSinceSync.
					newChecksSinceSync++;
				}
			} else {
				//Nothing to push or sync, just get the new items since the last item
				Log.d(LogTag, "Get New Messages Start.");
				String lastUID = dbHelper.getMostRecentMessageUID(this.accountID);
				
				MessageDTO[] messages = jsonManager.getMessagesSince(lastUID);
				
				this.processNewMessages(messages);
				
				if (messages.length > 0) {
					notify_onMessageStoreChanged();
				}
			}
			
			// Reached only when no exception was thrown, so a failed refresh leaves the last sync
			// time unchanged.
			dbHelper.markAccountSynced(this.accountID, System.currentTimeMillis());
			
			this.resetNewMailNotification();
			//End of Refresh
			Log.d(LogTag, "Refresh complete.");
		} catch (JSONServerOfflineException ex) {
			//Set offline
			setIMAPOffline(ex);
		} catch (InvalidLoginException ex) {
			//Set invalid Login Exception
			setInvalidLogin(ex);
		} catch (Exception ex) {
			// Any other failure is only logged; the flags stay as they were, so the same work is
			// tried on the next refresh.
			Log.e(LogTag, "Caught an exception trying to run the sync routine on Account [" + this.accountID + "].", ex);		
		} finally {
			this.notify_onServerSyncEnded();
		}
	}
	
	public void refreshMessagesFromServerAsync() {
		refreshMessagesFromServerAsync(false);
	}
	
	/**
	 * The flag is set before the request so the refresh thread sees it when it runs; passing false
	 * never clears an existing request.
	 */
	public void refreshMessagesFromServerAsync(boolean setFullSyncNeeded) {
		if (setFullSyncNeeded) {
			syncNeeded = true;
		}
		this.refreshThread.requestRefresh();		
	}
	
	/**
	 * Builds and caches the account's root folder once, under a lock with a second null check so
	 * two threads cannot build it at once. External storage is used when mounted, otherwise the
	 * app's data directory. The account subfolder is only named here;
	 * getAttachmentFolderForMessage creates it. For account 7 on external storage the result ends
	 * with "/files/7/".
	 */
	private String getAttachmentRootFolderForAccount() {
		if (this.attachmentFolderName == null) {
			synchronized (this) {
				if (this.attachmentFolderName == null) {
					try {
						File messageAttachmentFolder;
						
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							messageAttachmentFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + this.application.getPackageName() + "/files/");
						} else {
							messageAttachmentFolder = new File(Environment.getDataDirectory().getPath() + "/data/" + this.application.getPackageName() + "/files/");
						}
						
						
						if(!messageAttachmentFolder.exists()) {
							if (!messageAttachmentFolder.mkdirs()) {
								throw new RuntimeException("Unable to create all of the folders needed for the Voicemail Storage path [" + messageAttachmentFolder.getPath() + "].");
							}
						}
						
						// The ".nomedia" file sits in the shared files folder so media scanners
						// skip all accounts' audio.
						File noMedia = new File(messageAttachmentFolder.getPath(), ".nomedia");
						
						if (!noMedia.exists()) {
							if(!noMedia.createNewFile()) {
								throw new RuntimeException("Unable to create the .nomedia file, this probably indicates a permission issue with the SD Card.");
							}
						}
						
						this.attachmentFolderName = messageAttachmentFolder.getPath() + File.separator + Long.toString(this.accountID) + File.separator;
						
					} catch (Exception ex) {
						Log.e(LogTag, "Caught an exception while trying to determine the folder for the VoicemailStorage.", ex);
						// Left null so the next call tries again instead of caching a failed path.
						this.attachmentFolderName = null;
						
						throw new RuntimeException("Unable to create the Storage for the voicemails, check your SD Card and try again.");
					}
				}
			}
		}
		
		return this.attachmentFolderName;
	}
	
	/**
	 * Returns "<root><UID>/", creating it if needed. The UID comes from the server or the
	 * database, so the path is checked to lie below the account root before anything is created or
	 * later deleted.
	 */
	private String getAttachmentFolderForMessage(String messageUID) {
		String rootFolder = this.getAttachmentRootFolderForAccount();
		String folder = rootFolder + messageUID + File.separator;
		
		File tmp = new File(folder);
		
		if (!isInsideFolder(new File(rootFolder), tmp)) {
			throw new IMAPException("The message attachement(s) folder for message [" + messageUID + "] is not inside the account folder.");
		}
		
		if (!tmp.exists()) {
			if (!tmp.mkdirs()) {
				throw new IMAPException("Create Folder call for the message attachement(s) folder returned false.");
			}
		}
		
		return folder;
	}
	
	/**
	 * Compares canonical paths, each with a trailing separator. Example: base ".../files/7/" and
	 * candidate ".../files/7/../8/" resolve to ".../files/7/" and ".../files/8/"; the second does
	 * not start with the first, so it is rejected. A candidate that resolves to the base itself,
	 * as "." would, is also rejected, and any IOException counts as outside.
	 */
	private boolean isInsideFolder(File base, File candidate) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			String candidatePath = candidate.getCanonicalPath() + File.separator;
			return candidatePath.startsWith(basePath) && !candidatePath.equals(basePath);
		} catch (IOException ex) {
			return false;
		}
	}
	
	/**
	 * Queues the download on the refresh thread; the listener is called from there.
	 */
	public void downloadMessageAudioFileAsync(long messageID, MessageDownloadListener listener) {
		refreshThread.requestMessageDownload(messageID, listener);
		Log.i(LogTag, "Requested the download of message [" + messageID + "].");
	}
	
	/**
	 * Blocking download into the message's folder; any failure, including an unknown ID, comes
	 * back as an IMAPException with a generic message, the cause is only logged.
	 */
	public void downloadMessageAudioFile(long messageID) {
		try {
			String messageUID = dbHelper.getMessageUIDForMessageID(messageID);
			
			this.jsonManager.saveMessageAttachments(messageUID, this.getMessageAudioFile(messageUID));
			
		} catch (Exception ex) {
			Log.e(LogTag, "Caught an exception trying to download the message audio.", ex);
			throw new IMAPException("The message audio was not found locally and could not be downloaded.");
		}		
	}
	
	/**
	 * Checking existence goes through getAttachmentFolderForMessage, so it creates the message
	 * folder when missing.
	 */
	public boolean doesMessageAudioFileExist(long messageID) throws IMAPServerOfflineException {
		File attachment = this.getMessageAudioFile(messageID);
		
		return attachment.exists();
	}
	
	public File getMessageAudioFile(long messageID) throws IMAPServerOfflineException {
		String messageUID = dbHelper.getMessageUIDForMessageID(messageID);
		
		return this.getMessageAudioFile(messageUID);
	}
	
	private File getMessageAudioFile(String messageUID) throws IMAPServerOfflineException {
		String attachFolder = getAttachmentFolderForMessage(messageUID);
		
		// Each message keeps exactly one audio file under this fixed name; other code finds it
		// only by this name.
		File attachment = new File(attachFolder, "Voice Message.mp3");
		
		return attachment;
	}
	
	private void deleteMessageAttachments(String messageUID) {
		String folderNameToDelete = getAttachmentFolderForMessage(messageUID);
		File folderToDelete = new File(folderNameToDelete);
		//The folder holds the audio file, so its contents have to go first
		deleteDir(folderToDelete);
	}

	/**
	 * Inserts each message not yet stored, looking up a contact name when the server gave none,
	 * then saves its audio. A failure inside one message is caught for that message alone, sets
	 * syncNeeded and moves on, so one bad message does not stop the rest. The notification and
	 * listeners are updated once more at the end; an empty array does nothing at all.
	 */
	public void processNewMessages(MessageDTO[] newMessages) {
		if (newMessages.length > 0) {
			try {
				for (int x=0; x < newMessages.length; x++) {
					try {
						MessageDTO curMsg = newMessages[x];
						
						String msgUID = curMsg.getMessageUID();
						
						// Guards against a UID already stored, or repeated in the array, being
						// inserted twice.
						if (dbHelper.getMessageIDForMessageUID(msgUID, this.accountID) < 0) {
							String receivedFromNumber = curMsg.getReceivedFromTN();
							String receivedFromName = curMsg.getReceivedFromName();
							
							if (receivedFromNumber.startsWith("Ext. ")) {
								// Drops the five characters "Ext. ", so "Ext. 1234" becomes "1234"
								// for the contact lookup and the stored number.
								receivedFromNumber = receivedFromNumber.substring(5, receivedFromNumber.length());
							}
							
							//I have to do a contact lookup when either the name doesn't exist or it is the default "Unknown".
							//If the number matches the extension number length, I do a lookup with the look up prefix added.
							if (receivedFromName == null || receivedFromName.equalsIgnoreCase("Unknown")) {
								Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(receivedFromNumber));
								Cursor contactData = null;
								
								try {
									contactData = this.application.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
							
									//Get the Contact Name
									if (contactData != null && contactData.moveToFirst()) {
										receivedFromName = contactData.getString(1);
									} else if (receivedFromNumber.length() == this.getExtensionLength()) {
										Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.getExtensionLookupPrefix() + receivedFromNumber));
									
										if (contactData != null) {
											// The first cursor is closed before its variable is
											// reused; the finally block closes only the last one.
											contactData.close();
										}
										contactData = this.application.getContentResolver().query(uri1, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
									
										if (contactData != null && contactData.moveToFirst()) {
											receivedFromName = contactData.getString(1);
										}
									}
							
								} finally {
									if (contactData != null) {
										contactData.close();
									}
								}
							
							}
						
							// The row is inserted before the audio is saved, so if the download
							// throws, the message stays listed without audio and syncNeeded is
							// set.
							long msgID = dbHelper.insertMessage(msgUID, curMsg.getReceivedAt().getTime(), receivedFromNumber, receivedFromName, curMsg.getStatus(), 
									curMsg.getBody(), curMsg.isAudioAvailable(), this.accountID);
							
							//TODO: Refactor this code so it can be managed more abstractly by file type, not a big deal for now.
							if (curMsg.isAudioAvailable()) {
								this.jsonManager.saveMessageAttachments(msgUID, this.getMessageAudioFile(msgUID));
							}
							Log.i(LogTag, "Downloaded and processed a new message with the UID [" + msgUID + "] and the ID [" + msgID + "].");
						} else {
							//The message is already stored locally
							Log.w(LogTag, "The message with UID [" + msgUID + "] was being processed as new but it already existed so did nothing.");
						}
						
						// Notifies after the 1st, 4th, 7th and later every third message, so a
						// long list shows up in steps; for 5 messages the notices go after indexes
						// 0 and 3, plus the one at the end.
						if (x % 3 == 0) {
							notify_onMessageStoreChanged();
						}
					} catch (Exception ex) {
						Log.e(LogTag, "Caught an exception trying to process a new message, going to set the Bad Data flag in the application so a resync will happen later.", ex);
						this.syncNeeded = true;
					}
				}
			} catch (IMAPException e) {
				//Set Sync Needed to True
				this.syncNeeded = true;
				
			} catch (Exception ex) {
				Log.e(LogTag, "Caught an exception trying to fetch data for the new messages.", ex);
				this.syncNeeded = true;
				
			} 
			
			this.resetNewMailNotification();
			notify_onMessageStoreChanged();
		} 
	}
	
	public void resetNewMailNotification() {
		// Counts rows with status new for this account and passes the count on, so the
		// notification always matches the database.
		setNewMailNotification(dbHelper.getMessageCountByStatus(MessageManager.MSG_STATUS_NEW, this.accountID));
	}
	
	/**
	 * Builds the notification once, then posts it only when the count differs from the last posted
	 * count. A count of 0 cancels it; an unchanged positive count leaves it alone. Defaults, flags
	 * and sound are read at build time, so later changes to those fields have no effect.
	 */
	private void setNewMailNotification(int newMessageCount) {
		//step 1 create the notification if it is null
		//step 1a: create the intents for the notification
		if (this.notification == null) {
			this.notification = new Notification(android.R.drawable.stat_notify_voicemail, this.accountName, System.currentTimeMillis());
		
			Intent notificationIntent = new Intent(this.application, MessageListActivity.class);
			notificationIntent.putExtra("AccountID", this.accountID);
			// Notification intents that differ only in extras are treated as the same; the
			// per-account data URI keeps one account's PendingIntent from replacing another's.
			notificationIntent.setData(Uri.parse("acct:" + Long.toString(this.accountID)));
			this.notificationPendingIntent = PendingIntent.getActivity(this.application, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			this.notification.defaults |= this.notifyDefaults; 
			this.notification.flags |= this.notifyFlags;
			
			// Use the custom sound only when the default sound is not requested
			if((this.notification.defaults & Notification.DEFAULT_SOUND) != Notification.DEFAULT_SOUND && this.notifySoundUri != null) {
				this.notification.sound = Uri.parse(this.notifySoundUri); 
			}
		}
		
		//step 2: update the notification only when the count changed
		if (newMessageCount > 0 && newMessageCount != currentNewMessageCount) {
			//content text, setup for later posts
			String contentText;
			if (newMessageCount == 1) {
				contentText = Integer.toString(newMessageCount) + " " + this.application.getText(R.string.NewMessageNotificationCountLabel);
			} else {
				contentText = Integer.toString(newMessageCount) + " " + this.application.getText(R.string.NewMessageNotificationCountLabelPlural);
			}
			
			//Step 3: post a value and set the current value
			this.notification.when = System.currentTimeMillis();
			this.notification.setLatestEventInfo(this.application, this.notification.tickerText, contentText, this.notificationPendingIntent);
			// The account ID is the notification ID, so each account has its own new-mail
			// notification; the bad-login and no-push notices use the ID times 100.
			this.notificationManager.notify((int)this.accountID, this.notification);
			this.currentNewMessageCount = newMessageCount;
		} else if (newMessageCount == 0) {
			//Step 4: IF the new message count is zero, remove the icon
			this.notificationManager.cancel((int)this.accountID);
			this.currentNewMessageCount = 0;
		}
	}
	

	/**
	 * Each mark method changes the local row first, passing true where the server-driven update in
	 * a full sync passes false, and notifies listeners at once so the screen changes before any
	 * network work. The push then happens on the refresh thread through pushSyncNeeded.
	 */
	public void markMessageNew(long messageID) {
		dbHelper.updateMessageStatus(messageID, MessageManager.MSG_STATUS_NEW, true, Long.MAX_VALUE);
		this.notify_onMessageStoreChanged();
		pushSyncNeeded = true;
		this.refreshMessagesFromServerAsync();
		this.resetNewMailNotification();
	}
	
	public void markMessageOld(long messageID) {
		dbHelper.updateMessageStatus(messageID, MessageManager.MSG_STATUS_OLD, true, Long.MAX_VALUE);
		this.notify_onMessageStoreChanged();
		this.resetNewMailNotification();
		pushSyncNeeded = true;
		this.refreshMessagesFromServerAsync();
	}
	
	/**
	 * Only a new message becomes old; starred, returned or deleted ones keep their status when
	 * opened.
	 */
	public void markMessageOldIfItsNew(long messageID) {
		int status = dbHelper.getMessageStatus(messageID);
		
		if (status == MessageManager.MSG_STATUS_NEW) {
			this.markMessageOld(messageID);
		}
	}
	
	public void markMessageStarred(long messageID) {
		dbHelper.updateMessageStatus(messageID, MessageManager.MSG_STATUS_STARRED, true, Long.MAX_VALUE);
		this.notify_onMessageStoreChanged();
		this.resetNewMailNotification();
		pushSyncNeeded = true;
		this.refreshMessagesFromServerAsync();
	}

	public void markMessageReturned(long messageID) {
		dbHelper.updateMessageStatus(messageID, MessageManager.MSG_STATUS_RETURNED, true, Long.MAX_VALUE);
		this.notify_onMessageStoreChanged();
		this.resetNewMailNotification();
		pushSyncNeeded = true;
		this.refreshMessagesFromServerAsync();
	}
	
	/**
	 * The message is only marked deleted locally; the row and its audio are removed when a later
	 * full sync no longer finds it on the server.
	 */
	public void deleteMessage(long messageID) {
		dbHelper.updateMessageStatus(messageID, MessageManager.MSG_STATUS_DELETED, true, Long.MAX_VALUE);
		this.notify_onMessageStoreChanged();
		this.resetNewMailNotification();
		pushAndPurgeNeeded = true;
		this.refreshMessagesFromServerAsync();
	}
	
	public Cursor getAllMessageHeaders() {
		return this.dbHelper.getAllMessages(this.accountID);
	}
	
	public Cursor getMessage(long messageID) {
		return this.dbHelper.getMessage(messageID);
	}
	
	/**
	 * Stops the refresh thread and the idler, then cancels both notification IDs of the account,
	 * e.g. 3 and 300 for account 3.
	 */
	public void shutdown() {
		this.refreshThread.shutdown();
		if (this.imapManager != null) {
			this.imapManager.stopIdler();
		}
		this.notificationManager.cancel((int)this.accountID);
		this.notificationManager.cancel((int)this.accountID * 100);
	}
	
	/**
	 * Only flags a full sync and tells listeners; no retry is scheduled here.
	 */
	private void setIMAPOffline(JSONServerOfflineException ex) {
		this.syncNeeded = true;
		Log.w(LogTag, "IMAP server offline for acount [" + this.accountID + "]", ex);
		notify_onServerOffline();
		
	}
	
	/**
	 * Builds the notice once and reposts it on each failed login. It cannot be cleared by the user
	 * and opens the account editor for this account. It shares ID accountID*100 with the no-push
	 * notice, so one replaces the other.
	 */
	private void setInvalidLogin(InvalidLoginException ex) {
		if (this.badLoginNotification == null) {
			this.badLoginNotification = new Notification(android.R.drawable.stat_notify_voicemail, this.accountName, System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(this.application, EditAccountActivity.class);
			notificationIntent.putExtra("AccountID", this.accountID);
			// As for the new-mail notice, the "acct:<id>" URI keeps each account's own intent.
			notificationIntent.setData(Uri.parse("acct:" + Long.toString(this.accountID)));
			this.badLoginNotificationPendingIntent = PendingIntent.getActivity(this.application, 1, notificationIntent, 0);
			
			this.badLoginNotification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			this.badLoginNotification.flags |= Notification.FLAG_NO_CLEAR; 
		}
		
		//Step 2: post a value
		this.badLoginNotification.when = System.currentTimeMillis();
		this.badLoginNotification.setLatestEventInfo(this.application, this.badLoginNotification.tickerText, this.application.getText(R.string.BadLoginNotificationLabel), this.badLoginNotificationPendingIntent);
		this.notificationManager.notify((int)this.accountID * 100, this.badLoginNotification);
	}
	
	/**
	 * Tells the user that new mail cannot be reported for this account; it opens the About screen
	 * and, unlike the bad-login notice, can be cleared.
	 */
	private void setNotificationNotSupported() {
		if (this.noPushNotification == null) {
			this.noPushNotification = new Notification(android.R.drawable.stat_notify_voicemail, this.accountName, System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(this.application, AboutActivity.class);
			this.noPushNotificationPendingIntent = PendingIntent.getActivity(this.application, 1, notificationIntent, 0);
			
			this.noPushNotification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}
		
		//Step 2: post a value
		this.noPushNotification.when = System.currentTimeMillis();
		this.noPushNotification.setLatestEventInfo(this.application, this.noPushNotification.tickerText, this.application.getText(R.string.NoPushNotificationLabel), this.noPushNotificationPendingIntent);
		this.notificationManager.notify((int)this.accountID * 100, this.noPushNotification);
	}
	
	/**
	 * Removes the whole account folder with all message audio; the cached path stays, and later
	 * downloads recreate folders through mkdirs. A partial failure throws, leaving some files
	 * behind.
	 */
	public void deleteAllMessageAudio() {
		Log.i(LogTag, "Going to delete all of the Message Audio files for account [" + this.accountID + "].");
		
		boolean isDeleted;
		
		isDeleted = this.deleteDir(new File(getAttachmentRootFolderForAccount()));
		
		if (!isDeleted) {
			throw new RuntimeException("Got a failure deleting one or more of the message audio files.");
		}
	}
	
	/**
	 * Deletes depth-first and stops at the first child that cannot be removed, returning false
	 * without touching the remaining children or the folder.
	 */
	private boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it. One that was never made counts as deleted.
	    return dir.delete() || !dir.exists();
	}
	
	public String getUserString() {
		return this.jsonManager.getUserString();
	}
	
	/**
	 * Sends the push registration ID to the server, with the same offline and bad-login handling
	 * as a refresh; other failures are only logged.
	 */
	public void processPushRegistration(String registrationID) {
		try {
			this.jsonManager.registerForPushNotifications(registrationID);
		} catch (JSONServerOfflineException ex) {
			//Set offline
			setIMAPOffline(ex);
		} catch (InvalidLoginException ex) {
			//Set invalid Login Exception
			setInvalidLogin(ex);
		} catch (Exception ex) {
			Log.e(LogTag, "Caught an exception trying to run the sync routine on Account [" + this.accountID + "].", ex);		
		}
	}
}
