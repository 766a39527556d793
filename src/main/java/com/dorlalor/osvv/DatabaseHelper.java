/*
 * Stores voicemail messages and the accounts they belong to in a local SQLite database, with one
 * method for each read or write. Every method gets its connection from the nested open helper,
 * which creates both tables and migrates older schemas. Callers get back plain values, or an open
 * Cursor whose column order matches one of the index holder classes at the end. A status change
 * stamps the message and clears its pushed flag, getAllMessagesInNeedOfSync lists such rows, and
 * markMessageSynced sets the flag again. Saving an account with the default flag clears that flag
 * on every other account.
 */
package com.dorlalor.osvv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.util.Log;

public class DatabaseHelper
{
	private static final String LogTag = "DatabaseHelper";

	/**
	 * The one open helper shared by every method. None of the methods close the database it hands
	 * out; only cursors are closed here.
	 */
	private DBAccess dbAccess;
	
	public DatabaseHelper(Context context)
	{
		this.dbAccess = new DBAccess(context);
	}
	
	/**
	 * Deletes by local row id. An id with no row deletes nothing and raises no error.
	 */
	public void deleteMessage(long messageID)
	{
		// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
		// Delete voicemail
		db.delete("Message", "_id = ?", new String[] { Long.toString(messageID) });
	}

	/**
	 * Matches the UID together with its account, so the same UID stored under another account is
	 * left alone. The schema spells the column AccountID; SQLite matches column names
	 * case-insensitively, so AccountId finds it.
	 */
	public void deleteMessageByUID(String messageUID, long accountID)
	{
		// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
		// Delete voicemail
		db.delete("Message", "MessageUid = ? AND AccountId = ?", new String[] { messageUID, Long.toString(accountID) });
	}
	
	/**
	 * Removes only the messages and leaves the Account row in place, unlike deleteAccount.
	 */
	public void deleteAllAccountMessages(long accountID)
	{
		// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
		// Delete voicemail
		db.delete("Message", "AccountId = ?", new String[] { Long.toString(accountID) });
	}
	
	/**
	 * The write applies only while the row's LastSyncableDataUpdate is strictly below
	 * maxLastSyncableUpdate. Example: a row stamped 1000 with a bound of 1500 is updated, gets the
	 * current time as its stamp and a pushed flag of 0; the same row with a bound of 900 is left
	 * unchanged.
	 */
	public void updateMessageStatus(long messageID, int newStatus, boolean recordAsMessageAccess, long maxLastSyncableUpdate)
    {
    	// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
		// Setup variable
		long now = System.currentTimeMillis();

    	// Prepare content
    	ContentValues values = new ContentValues();
    	values.put("Status", newStatus);
    	values.put("LastSyncableDataUpdate", now);
    	// Clearing the flag puts the row in getAllMessagesInNeedOfSync until markMessageSynced
    	// sets it back to 1.
    	values.put("LastSyncableUpdatePushed", 0);
    	// Only a status change that the caller counts as an access also moves the access time.
    	if(recordAsMessageAccess == true)
    	{
    		values.put("LastAccessedAt", now);
    	}
    	
    	// Perform write
    	db.update("Message", values, "_id = ? AND LastSyncableDataUpdate < ?", new String[] { Long.toString(messageID), Long.toString(maxLastSyncableUpdate) });
    }

	/**
	 * Sets only the pushed flag and leaves LastSyncableDataUpdate as it is, so a later
	 * updateMessageStatus must still pass a bound above that stamp.
	 */
	public void markMessageSynced(long messageID)
	{
		// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
	    // Prepare content
	    ContentValues values = new ContentValues();
	    values.put("LastSyncableUpdatePushed", 1);
	    	
		// Perform write
	    db.update("Message", values, "_id = ?", new String[] { Long.toString(messageID) });
	}
	
    /**
     * Changes only the access time and not the pushed flag, so it doesn't queue the row for a
     * push.
     */
    public void recordMessageAccess(long messageID)
    {
    	// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();

    	// Prepare content
    	ContentValues values = new ContentValues();
		values.put("LastAccessedAt", System.currentTimeMillis());
	    	
		// Perform write
    	db.update("Message", values, "_id = ?", new String[] { Long.toString(messageID) });
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails. The sync
     * stamp starts at 0, so the first updateMessageStatus with any positive bound passes the stamp
     * check. LastSyncableUpdatePushed isn't set here, so the row takes the column default and
     * stays out of getAllMessagesInNeedOfSync until a status update sets it to 0.
     */
    public long insertMessage(String messageUid, long receivedAt, String receivedFromTN, String receivedFromName, int status, String body, boolean audioAvailable, long accountID)
	{
		// Setup variables
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbAccess.getWritableDatabase();
		long now = System.currentTimeMillis();
		
		// Prepare content
		values.put("MessageUid", messageUid);
		values.put("AccountID", accountID);
		values.put("DownloadedAt", now);
		values.put("LastAccessedAt", 0);
		values.put("ReceivedAt", receivedAt);
		values.put("ReceivedFromTN", receivedFromTN);
		values.put("ReceivedFromName", receivedFromName);
		values.put("Status", status);
		values.put("LastSyncableDataUpdate", 0);
		values.put("Body", body);
		// Android binds a boolean as the integer 1 or 0.
		values.put("AudioAvailable", audioAvailable);
		
		// Perform write
        long rowID = db.insert("Message", null, values);
        return rowID;
	}

    /**
     * Columns follow MessageHeaderTable and rows come newest first. Rows with status 4 are left
     * out. The caller owns the cursor and must close it.
     */
    public Cursor getAllMessages(long accountID)
    {
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = db.rawQuery("SELECT _id, MessageUid, ReceivedAt, ReceivedFromTN, ReceivedFromName, DownloadedAt, Status, AudioAvailable FROM Message WHERE AccountID = ? AND Status != 4 ORDER BY ReceivedAt DESC", new String[] { Long.toString(accountID) });
    	// getCount runs the query here, so the log shows the real row count.
    	Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " message(s) from the database for Account [" + accountID + "].");
    	return c;
    }

    /**
     * Columns follow MessageBasicHeaderTable. Unlike getAllMessages, this keeps status 4 rows.
     * Only a flag of exactly 0 is listed; a NULL flag is not.
     */
    public Cursor getAllMessagesInNeedOfSync(long accountID)
    {
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = db.rawQuery("SELECT _id, MessageUid, ReceivedAt, Status FROM Message WHERE AccountID = ? AND LastSyncableUpdatePushed = 0 ORDER BY ReceivedAt DESC", new String[] { Long.toString(accountID) });
    	Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " message(s) from the database for Account [" + accountID + "] that have pending push syncs.");
    	return c;
    }

    /**
     * Columns follow MessageTable. The cursor is empty if the id has no row, and the caller must
     * close it.
     */
    public Cursor getMessage(long messageID)
    {
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = db.rawQuery("SELECT _id, MessageUid, ReceivedAt, ReceivedFromTN, ReceivedFromName, DownloadedAt, LastAccessedAt, Status, Body, AudioAvailable FROM Message WHERE _id = ?", new String[] { Long.toString(messageID) });
    	Log.d(DatabaseHelper.LogTag, "Loaded the message from the database.");
    	return c;
    }
    
    /**
     * Same columns as getAllMessagesInNeedOfSync, read with MessageBasicHeaderTable.
     */
    public Cursor getMessageAsBasic(long messageID)
    {
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = db.rawQuery("SELECT _id, MessageUid, ReceivedAt, Status FROM Message WHERE _id = ?", new String[] { Long.toString(messageID) });
    	Log.d(DatabaseHelper.LogTag, "Loaded the message from the database.");
    	return c;
    }

    /**
     * The array is sized from getCount and filled in cursor order. The query has no ORDER BY, so
     * the order is whatever SQLite returns, and every status is included. An account with no
     * messages gives an empty array.
     */
    public long[] getAllMessageIDs(long accountID)
	{
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT _id FROM Message WHERE AccountID = ?", new String[] { Long.toString(accountID) });
    		long[] returnVal = new long[c.getCount()];
    		Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " message(s) from the database.");
    		
    		int x = 0;
    		while(c.moveToNext())
    		{
    			returnVal[x] = c.getLong(0);
    			x++;
    		}
    		
    		return returnVal;
    	}
    	finally
    	{
    		c.close();
    	}
	}
    
    /**
     * Same as getAllMessageIDs but collects UIDs. The array is empty when the account has none.
     */
    public String[] getAllMessageUIDs(long accountID)
	{
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT MessageUid FROM Message WHERE AccountID = ?", new String[] { Long.toString(accountID) });
    		String[] returnVal = new String[c.getCount()];
    		Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " message(s) from the database.");
    		
    		int x = 0;
    		while(c.moveToNext())
    		{
    			returnVal[x] = c.getString(0);
    			x++;
    		}
    		
    		return returnVal;
    	}
    	finally
    	{
    		c.close();
    	}
	}

    /**
     * Opens a readable connection and hands it to the private overload.
     */
    public String getMostRecentMessageUID(long accountID)
    {
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	return this.getMostRecentMessageUID(accountID, db);
    }
    
    /**
     * Returns "0" when the account has no messages, the same value insertAccount writes to
     * LastUID. If two rows share the newest ReceivedAt, the one SQLite returns first wins.
     */
    private String getMostRecentMessageUID(long accountID, SQLiteDatabase db)
    {
    	String returnVal = "0";
    	Cursor c = null;
        try
        {
            c = db.rawQuery("SELECT MessageUid FROM Message WHERE AccountID = ? ORDER BY ReceivedAt DESC LIMIT 1", new String[] { Long.toString(accountID) });
            if (c.moveToFirst())
            {
            	returnVal = c.getString(0);
            }
        }
        finally
        {
            if (c != null)
            {
                // A failure to close is logged and swallowed, so it doesn't replace the result or
                // an exception from the query.
                try { c.close(); } catch (Exception ex) { Log.w(DatabaseHelper.LogTag, "Exception closing the cursor.", ex); }
            }
        }       
    	
    	return returnVal;
    }
    
    /**
     * Returns -1 when no row has this id.
     */
    public int getMessageStatus(long messageID)
    {
    	int returnVal = -1;
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT Status FROM Message WHERE _id = ?", new String[] { Long.toString(messageID) });
    		if(c.moveToFirst())
    		{
    			returnVal = c.getInt(0);
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	
    	return returnVal;
    }
    
    /**
     * The not-found value is the string "-1", while getMostRecentMessageUID uses "0", so each
     * caller must check the value its own method returns.
     */
    public String getMessageUIDForMessageID(long messageID)
    {
    	String returnVal = "-1";
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT MessageUid FROM Message WHERE _id = ?", new String[] { Long.toString(messageID) });
    		
    		if(c.moveToFirst())
    		{
    			returnVal = c.getString(0);
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	
    	return returnVal;
    }
    
    /**
     * Returns -1 when the pair is not found. If the UID appears twice under the account, the first
     * row SQLite returns is used.
     */
    public long getMessageIDForMessageUID(String messageUID, long accountID)
    {
    	long returnVal = -1;
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT _id FROM Message WHERE MessageUid = ? AND AccountID = ?", new String[] { messageUID, Long.toString(accountID) });
    		
    		if(c.moveToFirst())
    		{
    			returnVal = c.getLong(0);
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	
    	return returnVal;
    }

    /**
     * COUNT always yields one row, so moveToFirst succeeds and the result is 0 when nothing
     * matches. Any status value can be counted, including 4.
     */
    public int getMessageCountByStatus(int status, long accountID)
    {
    	int returnVal = 0;
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT COUNT(_id) FROM Message WHERE Status = ? AND AccountID = ?", new String[] { Integer.toString(status), Long.toString(accountID) });
    		
    		if(c.moveToFirst())
    		{
    			returnVal = c.getInt(0);
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	
    	return returnVal;
    }
    
    /**
     * Returns 0 both for a missing account and for one never synced, since insertAccount stores
     * LastSync as 0.
     */
    public long getLastSyncForAccount(long accountID)
    {
    	long returnVal = 0;
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
    	Cursor c = null;
    	try
    	{
    		c = db.rawQuery("SELECT LastSync FROM Account WHERE _id = ?", new String[] { Long.toString(accountID) });
    		if(c.moveToFirst())
    		{
    			returnVal = c.getLong(0);
    		}
    	}
    	finally
    	{
    		c.close();
    	}
    	
    	return returnVal;
    }

    /**
     * Columns follow AccountTable, which fixes indices by this SELECT order, not by the table's
     * declared order. LastUID is not selected. The caller must close the cursor.
     */
    public Cursor getAccounts()
    {
    	// Setup database
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _id, AccountName, Username, Password, HostName, HostPort, IsSecure, FolderName, JSONManager, DisplayName, LastSync, IsDefault, AutoAttendant, ExtLookupPrefix, ExtensionLength, NotifyDefaults, NotifySoundUri, NotifyFlags, TelephoneNumber, Extension FROM Account", null);
		Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " account(s) from the database.");
		return c;
    }
    
    /**
     * Same columns as getAccounts, giving one row, or none if the id is unknown.
     */
    public Cursor getAccount(long accountID)
    {
    	// Setup database
    	SQLiteDatabase db = this.dbAccess.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _id, AccountName, Username, Password, HostName, HostPort, IsSecure, FolderName, JSONManager, DisplayName, LastSync, IsDefault, AutoAttendant, ExtLookupPrefix, ExtensionLength, NotifyDefaults, NotifySoundUri, NotifyFlags, TelephoneNumber, Extension FROM Account WHERE _id = ?", new String[] { Long.toString(accountID) });
		Log.d(DatabaseHelper.LogTag, "Loaded all " + c.getCount() + " account(s) from the database.");
		return c;
    }
    
    /**
     * Writes LastSync as 0 and LastUID as "0", since neither is a parameter. The insert and the
     * clearing of other defaults are separate statements outside a transaction.
     */
    public long insertAccount(String accountName, String username, String telephoneNumber, String extension, String password, String hostname, int hostport, boolean isSecure, String folderName, String jsonManager, String displayName, boolean isDefault, String autoAttendant, String extensionLookupPrefix, int extensionLength, int notifyDefaults, String notifySoundUri, int notifyFlags)
    {
		// Setup variables
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbAccess.getWritableDatabase();
		
		// Prepare content
		values.put("AccountName", accountName);
		values.put("Username", username);
		values.put("Password", password);
		values.put("HostName", hostname);
		values.put("HostPort", hostport);
		values.put("IsSecure", isSecure);
		values.put("FolderName", folderName);
		values.put("JSONManager", jsonManager);
		values.put("DisplayName", displayName);
		values.put("LastSync", 0);
		values.put("IsDefault", isDefault);
		values.put("AutoAttendant", autoAttendant);
		values.put("ExtLookupPrefix", extensionLookupPrefix);
		values.put("ExtensionLength", extensionLength);
		values.put("LastUID", "0");
		values.put("NotifyDefaults", notifyDefaults);
		values.put("NotifySoundUri", notifySoundUri);
		values.put("NotifyFlags", notifyFlags);
		values.put("TelephoneNumber", telephoneNumber);
		values.put("Extension", extension);
		
		// Perform write
        long rowID = db.insert("Account", null, values);
        
        // Check if this is now the default account
        if(isDefault == true)
        {
        	// Passing the new row id keeps the flag on the account just inserted and clears it on
        	// all others.
        	this.makeOthersNotDefault(rowID, db);
        }
        
        return rowID;
    }
    
    /**
     * Overwrites every editable column but leaves LastSync and LastUID untouched. Passing
     * isDefault false doesn't choose another default, so no account may end up default.
     */
    public void updateAccount(long accountID, String accountName, String username, String telephoneNumber, String extension, String password, String hostname, int hostport, boolean isSecure, String folderName, String jsonManager, String displayName, boolean isDefault, String autoAttendant, String extensionLookupPrefix, int extensionLength, int notifyDefaults, String notifySoundUri, int notifyFlags)
    {
		// Setup variables
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbAccess.getWritableDatabase();
		
		// Prepare content
		values.put("AccountName", accountName);
		values.put("Username", username);
		values.put("Password", password);
		values.put("HostName", hostname);
		values.put("HostPort", hostport);
		values.put("IsSecure", isSecure);
		values.put("FolderName", folderName);
		values.put("JSONManager", jsonManager);
		values.put("DisplayName", displayName);
		values.put("IsDefault", isDefault);
		values.put("AutoAttendant", autoAttendant);
		values.put("ExtLookupPrefix", extensionLookupPrefix);
		values.put("ExtensionLength", extensionLength);
		values.put("NotifyDefaults", notifyDefaults);
		values.put("NotifySoundUri", notifySoundUri);
		values.put("NotifyFlags", notifyFlags);
		values.put("TelephoneNumber", telephoneNumber);
		values.put("Extension", extension);
		
		// Perform write
        db.update("Account", values, "_id = ?", new String[] { Long.toString(accountID) });
        
        // Check if this is now the default account
        if(isDefault == true)
        {
        	// Runs even if no row has this id, in which case every account loses the flag.
        	this.makeOthersNotDefault(accountID, db);
        }
        
        Log.d(DatabaseHelper.LogTag, "Updated account [" + accountID + "].");
    }
    
    /**
     * Stores the caller's syncTime, not the clock; getLastSyncForAccount returns it later.
     */
    public void markAccountSynced(long accountID, long syncTime)
    {
		// Setup variables
    	ContentValues values = new ContentValues();
		SQLiteDatabase db = this.dbAccess.getWritableDatabase();
		
		// Prepare content
		values.put("LastSync", syncTime);
		
		// Perform write
		db.update("Account", values, "_id = ?", new String[] { Long.toString(accountID) });
		Log.d(DatabaseHelper.LogTag, "Marked account [" + accountID + "] as synced as of [" + syncTime + "].");
    }
    
    /**
     * Takes the caller's connection rather than opening one. It clears IsDefault on every row
     * except the given id.
     */
    private void makeOthersNotDefault(long accountID, SQLiteDatabase db)
    {
		// Setup variables
    	ContentValues values = new ContentValues();
		
		// Prepare content
		values.put("IsDefault", false);
		
		// Perform write
		db.update("Account", values, "_id != ?", new String[] { Long.toString(accountID) });
		Log.d(DatabaseHelper.LogTag, "Updated all accounts other then [" + accountID + "] to not default.");
    }
    
    /**
     * Messages are deleted before the account. The two deletes are separate statements outside a
     * transaction.
     */
    public void deleteAccount(long accountID)
	{
		// Get database
		SQLiteDatabase db = dbAccess.getWritableDatabase();
		
		// Delete messages
		db.delete("Message", "AccountId = ?", new String[] { Long.toString(accountID) });
		
		// Delete account
		db.delete("Account", "_id = ?", new String[] { Long.toString(accountID) });
		
		Log.d(DatabaseHelper.LogTag, "Deleted all messages and account with ID [" + accountID + "].");
	}
	
    /**
     * On first open, SQLiteOpenHelper compares the stored schema version with DATABASE_VERSION and
     * calls onCreate for a new file or onUpgrade for an older one.
     */
    private static class DBAccess extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "bvn_visualvoicemail.db";
	    /**
	     * Raising this runs onUpgrade on existing installs, so a new column needs both a
	     * createTables change and a new upgrade step.
	     */
	    private static final int DATABASE_VERSION = 12;
	    	    
	    public DBAccess(Context context)
		{
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db)
		{
	    	this.createTables(db);
	    }

	    /**
	     * Used both for new installs and for the destructive upgrade path, so both end on the
	     * latest schema. Account declares DisplayName before JSONManager, which doesn't matter
	     * because every query names its columns.
	     */
	    private void createTables(SQLiteDatabase db)
		{
	    	Log.i(DatabaseHelper.LogTag, "Going to create the tables for the database.");
	        db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY, AccountName TEXT, Username TEXT, Password TEXT, HostName TEXT, HostPort TEXT, IsSecure INTEGER, FolderName TEXT, DisplayName TEXT, JSONManager TEXT, LastSync INTEGER, IsDefault INTEGER, AutoAttendant TEXT, ExtLookupPrefix TEXT, ExtensionLength INTEGER, LastUID TEXT, NotifyDefaults INTEGER, NotifySoundUri TEXT, NotifyFlags INTEGER, TelephoneNumber TEXT, Extension TEXT);");
	        db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY, MessageUid TEXT, AccountID INTEGER, ReceivedAt INTEGER, ReceivedFromTN TEXT, ReceivedFromName TEXT, DownloadedAt INTEGER, LastAccessedAt INTEGER, Status INTEGER, LastSyncableDataUpdate INTEGER, Body TEXT, AudioAvailable INTEGER, LastSyncableUpdatePushed INTEGER);");
	    }

	    /**
	     * Versions below 8 are dropped and rebuilt, losing all data. From 8 on, the steps add up:
	     * each block runs for every older version, so upgrading from 9 runs the blocks for 9, 10
	     * and 11. The blocks must stay in this order because each assumes the earlier columns
	     * exist.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
	    	// Check if this is less then version 8
	    	if(oldVersion < 8)
	    	{
	    		Log.w(DatabaseHelper.LogTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	            db.execSQL("DROP TABLE IF EXISTS Message");
	            db.execSQL("DROP TABLE IF EXISTS Account");
	            this.createTables(db);
	    	}
	    	else
	    	{
		    	// Inside the else branch this is true only for version 8.
		    	if(oldVersion <= 8)
		    	{
		    		Log.w(DatabaseHelper.LogTag, "Upgrading database from version " + oldVersion + " to 9, data will be preserved.");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN JSONManager TEXT DEFAULT 'https://voicemail.example'");
		    	}
		    	if(oldVersion <= 9)
		    	{
		    		Log.w(DatabaseHelper.LogTag, "Upgrading database from version " + oldVersion + " to 10, data will be preserved.");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN LastUID TEXT DEFAULT '0'");
		    	}
		    	if(oldVersion <= 10)
		    	{
		    		Log.w(DatabaseHelper.LogTag, "Upgrading database from version " + oldVersion + " to 11, data will be preserved.");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN NotifyDefaults INTEGER DEFAULT 7");
		    		// The device's default notification sound is read when the upgrade runs and
		    		// written into the column default as text.
		    		db.execSQL("ALTER TABLE Account ADD COLUMN NotifySoundUri TEXT DEFAULT '" + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString() + "'");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN NotifyFlags INTEGER DEFAULT 32");
		    		// Existing messages get a pushed flag of 1, so none of them is listed as
		    		// waiting to push after the upgrade.
		    		db.execSQL("ALTER TABLE Message ADD COLUMN LastSyncableUpdatePushed INTEGER DEFAULT 1");
		    	}
		    	if(oldVersion <= 11)
		    	{
		    		Log.w(DatabaseHelper.LogTag, "Upgrading database from version " + oldVersion + " to 12, data will be preserved.");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN TelephoneNumber TEXT DEFAULT ''");
		    		db.execSQL("ALTER TABLE Account ADD COLUMN Extension TEXT DEFAULT ''");
		    	}
	    	}
	    }
	}
    
    /**
     * Column indices for cursors from getAccounts and getAccount. Indices 4 to 7 read HostName,
     * HostPort, IsSecure and FolderName.
     */
    public class AccountTable
    {
    	public static final int ID = 0;
    	public static final int AccountName = 1;
    	public static final int Username = 2;
    	public static final int Password = 3;
    	public static final int IMAPHostName = 4;
    	public static final int IMAPHostPort = 5;
    	public static final int IMAPSecure = 6;
    	public static final int IMAPFolderName = 7;
    	public static final int JSONManager = 8;
    	public static final int DisplayName = 9;
    	public static final int LastSync = 10;
    	public static final int Default = 11;
    	public static final int AutoAttendant = 12;
    	public static final int ExtLookupPrefix = 13;
    	public static final int ExtensionLength = 14;
    	public static final int NotifyDefaults = 15;
    	public static final int NotifySoundUri = 16;
    	public static final int NotifyFlags = 17;
    	public static final int TelephoneNumber = 18;
    	public static final int Extension = 19;
    }

    /**
     * Column indices for the cursor from getMessage.
     */
    public class MessageTable
    {
    	public static final int ID = 0;
    	public static final int MessageUID = 1;
    	public static final int ReceivedAt = 2;
    	public static final int ReceivedFromTN = 3;
    	public static final int ReceivedFromName = 4;
    	public static final int DownloadedAt = 5;
    	public static final int LastAccessedAt = 6;
    	public static final int Status = 7;
    	public static final int Body = 8;
    	public static final int AudioAvailable = 9;
    }
    
    /**
     * Column indices for getAllMessages. Status sits at 6 here but at 7 in MessageTable, because
     * LastAccessedAt is not selected.
     */
    public class MessageHeaderTable
    {
    	public static final int ID = 0;
    	public static final int MessageUID = 1;
    	public static final int ReceivedAt = 2;
    	public static final int ReceivedFromTN = 3;
    	public static final int ReceivedFromName = 4;
    	public static final int DownloadedAt = 5;
    	public static final int Status = 6;
    	public static final int AudioAvailable = 7;
    }
    
    /**
     * Column indices for getAllMessagesInNeedOfSync and getMessageAsBasic, which select the same
     * four columns.
     */
    public class MessageBasicHeaderTable
    {
    	public static final int ID = 0;
    	public static final int MessageUID = 1;
    	public static final int ReceivedAt = 2;
    	public static final int Status = 3;
    }
}
