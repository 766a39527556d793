/*
 * Keeps one MessageManager per stored account in a map keyed by account ID, built from the
 * accounts table of DatabaseHelper, and tracks which account is current. Subclasses supply default
 * server settings, an authorization rule for usernames and whether the JSON server URL may be
 * edited. Creating or updating an account writes the database, shuts down every manager and
 * rebuilds all of them from the table. Deleting an account shuts down and drops only its own
 * manager. A PushManager and an AccountSpinnerAdaptor are created on first request, and the
 * adaptor is reloaded after the set of accounts changes.
 */
package com.dorlalor.osvv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dorlalor.osvv.data.AccountSpinnerAdaptor;
import com.dorlalor.osvv.msgmanagement.MessageManager;
import com.dorlalor.osvv.msgmanagement.MessageMonitorService;
import com.dorlalor.osvv.push.PushManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public abstract class VisualVoicemailApplication extends Application{	
	protected final static String LogTag = "VoicemailApplication";
	private DatabaseHelper dbHelper;
	private AccountSpinnerAdaptor accountAdpt;
	/**
	 * Replaced by a new map on each initializeManagers, so a collection obtained earlier from
	 * getMessageManagers still reflects the old map.
	 */
	private HashMap<Long, MessageManager> messageManagers;
	/**
	 * -1 means no account; values below 1 are replaced by the default account when managers are
	 * built.
	 */
	private long currentAccountID;
	private PushManager pushManager;
	
	
	/*** Abstract Methods ***/
	public abstract String getDefaultIMAPServerUrl();
	public abstract int getDefaultIMAPServerPort();	
	public abstract boolean isDefaultIMAPServerSecure();	
	public abstract String getDefaultJSONServerUrl();	
	public abstract boolean showAboutScreen();	
	public abstract boolean isUserAuthorized(String userName);	
	public abstract boolean isJSONServerEditAllowed();
	/*** End Abstract Methods ***/
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LogTag, "Application starting.");
		
		// Starting at 0 makes initializeManagers pick the account marked default.
		currentAccountID = 0;

		dbHelper = new DatabaseHelper(this);
		// Only startup passes true for both refresh flags; rebuilds after account changes pass
		// false.
		initializeManagers(true, true);
		
		Intent intent = new Intent(this, MessageMonitorService.class);
		startService(intent);
		
		PackageManager mgr = this.getPackageManager();
	       String installerPackage = mgr.getInstallerPackageName(this.getPackageName());
	       Log.i(LogTag, "Installer Package is:" + installerPackage);		
	}
	
	/*** { Public Database/Account Access Methods ***/
	public void deleteAccount(long accountID){
		Log.i(LogTag,"Deleting AccountID [" + accountID + "].");
		// The ID must have a manager in the map, since getMessageManager returns null for unknown
		// IDs.
		MessageManager msgMgr = getMessageManager(accountID);
		msgMgr.shutdown();

		messageManagers.remove(Long.valueOf(accountID));
		dbHelper.deleteAccount(accountID);
		
		if (accountAdpt != null)
			accountAdpt.reloadAccounts();

		// If the deleted account was current, another one takes its place in HashMap iteration
		// order, which is not a defined order; with none left the ID becomes -1.
		if (currentAccountID == accountID){
			if (messageManagers.size() > 0)
				currentAccountID = messageManagers.keySet().iterator().next();
			else
				currentAccountID = -1;
		}
	}

	public void deleteAccountMessages(long accountID){
		Log.i(LogTag,"Deleting all messages for AccountID [" + accountID + "].");
		MessageManager msgMgr = getMessageManager(accountID);
		// Audio and database deletion each get their own try, so a failure in one still lets the
		// other run; the server refresh afterwards repopulates the account.
		try {
			msgMgr.deleteAllMessageAudio();
		} catch (Exception ex){
			Log.e(LogTag, "Caught an exception while trying to delete the message audio for account [" + accountID + "].", ex);
			Toast toast = Toast.makeText(this, "Unable to delete all of the audio files.", Toast.LENGTH_LONG);
			toast.show();
		}
		try {
			dbHelper.deleteAllAccountMessages(accountID);
		} catch (Exception ex){
			Log.e(LogTag, "Caught an exception while trying to delete the message database records for account [" + accountID + "].", ex);
			Toast toast = Toast.makeText(this, "Unable to delete all of the message records.", Toast.LENGTH_LONG);
			toast.show();		
		}

		msgMgr.refreshMessagesFromServerAsync();
	}

	public Cursor getAccounts(){
		return dbHelper.getAccounts();
	}

	public Cursor getAccount(long accountID){
		return dbHelper.getAccount(accountID);
	}
	/*** } End Public Database Access Methods ***/
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		SQLiteDatabase.releaseMemory();
	}	
	
	/*** { Messager Manager Management ***/
	private void reinitializeManagers(){
		// Every old manager is shut down before replacements are built from the table.
		Iterator<MessageManager> msgMgrItr = messageManagers.values().iterator();
		while(msgMgrItr.hasNext()){
			MessageManager msgMgr = msgMgrItr.next();
			msgMgr.shutdown();
		}

		initializeManagers(false, false);		
	}

	private void initializeManagers(boolean fullRefresh, boolean startupRefresh){
		Cursor accounts = null;		
		long defaultAccountID = -1;
		// Saved before the loop so the current account survives the rebuild; meanwhile the field
		// holds -1.
		long lastAccountID = currentAccountID;

		try {
			accounts = dbHelper.getAccounts();

			currentAccountID = -1;
			messageManagers = new HashMap<Long, MessageManager>(accounts.getCount());
			while (accounts.moveToNext()){
				// Each MessageManager is built from the cursor row it is currently positioned on.
				messageManagers.put(accounts.getLong(DatabaseHelper.AccountTable.ID), new MessageManager(accounts, fullRefresh, dbHelper, this, startupRefresh));
				// A Default value of 1 marks the default account; if several rows have it, the
				// last one read wins.
				if (accounts.getInt(DatabaseHelper.AccountTable.Default) == 1)
					defaultAccountID = accounts.getLong(DatabaseHelper.AccountTable.ID);
			}
			// Example: at startup lastAccountID is 0, so the default row's ID is taken, or -1 if
			// no row is marked. A previous ID of 1 or more is kept without checking that its row
			// still exists.
			currentAccountID = lastAccountID;
			if (currentAccountID < 1)
				currentAccountID = defaultAccountID;

		} finally {
			// The finally block closes the cursor even when building a MessageManager throws.
			if (accounts != null){
				accounts.close();
			}
		}
		
		if (accountAdpt != null)
			accountAdpt.reloadAccounts();
	}
	/*** } End Message Manager Management ***/


	@Override
	public void onTerminate(){
		super.onTerminate();

		Iterator<MessageManager> itr = messageManagers.values().iterator();

		while (itr.hasNext()){
			itr.next().shutdown();
		}
	}

	/*** { Getters/Setters ***/
	public MessageManager getMessageManager(long accountID){
		// The long is boxed to Long for the lookup; unknown IDs give null.
		return messageManagers.get(accountID);
	}

	public Collection<MessageManager> getMessageManagers(){
		return messageManagers.values();
	}

	public long getCurrentAccountID(){
		return currentAccountID;
	}

	public void setCurrentAccountID(long accountID){
		currentAccountID = accountID;
	}
	/*** } End Getters/Setters ***/
	
	/*** { Public Account Management Methods ***/
	// Will force a refresh of all managers
	public void refreshAllManagers(){
		Iterator<MessageManager> itr = messageManagers.values().iterator();
		while (itr.hasNext()){
			itr.next().refreshMessagesFromServerAsync();
		}		
	}

	public void createNewAccount(String acctName, String userName, String telephoneNumber, String extension, String password,
			String imapURL, int imapPort, boolean imapSSL,
			String jsonURL, boolean isDefault, 
			String autoAttendant, String extLookupPrefix, int extLookupLength, 
			int notifyDefaults, String messageSound, int notifyFlags) throws CopyProtectionException{
		
		// The check comes before any database write, so a refused user leaves the table and
		// managers unchanged.
		if (!isUserAuthorized(userName)){
			Log.e(LogTag, "Unauthorized user access [" + userName + "] this user is not allowed to run ths app.");
			throw new CopyProtectionException("The user [" + userName + "] is not allowed to run this version of the OfficeSuite Voicemail Application");
		}
		
		// The IMAP folder is fixed to "Inbox", and acctName fills two of the insert's arguments.
		long newAccountID = dbHelper.insertAccount(acctName,  userName,  telephoneNumber,  extension,  password,
				imapURL,  imapPort,  imapSSL,	"Inbox",
				jsonURL,  acctName,  isDefault, 
				autoAttendant,  extLookupPrefix,  extLookupLength, 
				notifyDefaults,  messageSound,  notifyFlags);
		// The rebuild restores the previous current ID, so the new default account is selected
		// only after it.
		reinitializeManagers();

		if (isDefault)
			currentAccountID = newAccountID;
	}
	
	public void updateAccount(long accountID, String acctName, String userName, String telephoneNumber, String extension, String password,
			String imapURL, int imapPort, boolean imapSSL,
			String jsonURL, boolean isDefault, 
			String autoAttendant, String extLookupPrefix, int extLookupLength, 
			int notifyDefaults, String messageSound, int notifyFlags) throws CopyProtectionException{
		
		if (!isUserAuthorized(userName)){
			Log.e(LogTag, "Unauthorized user access [" + userName + "] this user is not allowed to run ths app.");
			throw new CopyProtectionException("The user [" + userName + "] is not allowed to run this version of the OfficeSuite Voicemail Application");
		}
		
		dbHelper.updateAccount(accountID, acctName,  userName,  telephoneNumber,  extension,  password,
				imapURL,  imapPort,  imapSSL,	"Inbox",
				jsonURL,  acctName,  isDefault, 
				autoAttendant,  extLookupPrefix,  extLookupLength, 
				notifyDefaults,  messageSound,  notifyFlags);
		// Rebuilds every manager from the table; the current account ID is left as it was.
		reinitializeManagers();		
	}
	/*** } End Public Account Management Methods ***/

	public boolean hasMultipleManagers(){
		return messageManagers.size() > 1;
	}
	
	/*** { Version/Credential utility Methods ***/
	public String getUserString(){
		String returnVal = "";

		MessageManager msgMgr;

		try {
			Iterator<MessageManager> itr = messageManagers.values().iterator();
			while (itr.hasNext()){
				msgMgr = itr.next();
				returnVal += msgMgr.getUserString() + ",";
			}
		} catch (Exception ex){
			Log.w(LogTag, "Exception trying to build the user String.", ex);
		}

		// Drops the trailing comma: user strings "a" and "b" give "a,b,", returned as "a,b". If a
		// manager throws partway, the entries joined so far are returned.
		return (returnVal.length() > 0 ? returnVal.substring(0, returnVal.length() - 1) : "No Accounts Running." );
	}	

	public String getUserAgent(){		
		String versionName;
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LogTag, "Unable to get Package Version.", e);
			versionName = "Unknown";
		}

		// Format is "OSVM+" then the version name, then device model, build ID and OS release
		// inside parentheses, joined by "+".
		String retString = "OSVM+" + versionName + "(" + Build.MODEL + "+" + Build.ID + "+" + Build.VERSION.RELEASE + ")";

		return retString;
	}	
	/*** } End Version/Credential utility Methods ***/
	
	/*** { PUSH NOTIFICATION METHODS ***/
	public boolean isPushSupported(){
		boolean returnVal = false;
		
		// Devices below FROYO report no push support without calling GCMRegistrar; otherwise any
		// exception from the device or manifest check means no support.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
			return returnVal;

		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			returnVal = true;
		} catch (Exception ex){
			Log.e(LogTag, "Exception while checking device and manifest for push support.", ex);
			returnVal = false;
		}
		return returnVal;
	}

	public PushManager getPushManager(){
		if (pushManager == null){
			// The second null test inside the lock stops two threads that both saw null from each
			// creating a PushManager.
			synchronized (PushManager.class){
				if (pushManager == null){
					pushManager = new PushManager(this);
				}
			}
		}
		return pushManager;
	}
	
	public String getNonIMAPPushAccounts(){
		String returnVal = "";
		
		MessageManager msgMgr;

		try {
			Iterator<MessageManager> itr = messageManagers.values().iterator();
			while (itr.hasNext()){
				msgMgr = itr.next();
				// An account whose user string has no "@" is listed by name; with none found the
				// result is null, not an empty string.
				if (!msgMgr.getUserString().contains("@"))
					returnVal += msgMgr.getName() + ",";
			}
		} catch (Exception ex){
			Log.w(LogTag, "Exception trying to build the non-push account String.", ex);
		}

		return (returnVal.length() > 0 ? returnVal.substring(0, returnVal.length() - 1) : null);
	}
	/*** END PUSH NOTIFICATION METHODS ***/

	public AccountSpinnerAdaptor getAccountSpinnerAdaptor(Context context){
		// The adaptor is built only on the first call with a non-null context; later contexts are
		// ignored, and the no-argument form returns null until then.
		if (accountAdpt == null && context != null)
			accountAdpt = new AccountSpinnerAdaptor(this, context);
		
		return accountAdpt;
	}
	
	public AccountSpinnerAdaptor getAccountSpinnerAdaptor(){
		return getAccountSpinnerAdaptor(null);
	}
}
