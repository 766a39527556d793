package com.dorlalor.osvv.imap;

import android.util.Log;

import com.sun.mail.imap.IMAPFolder;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;

public class IMAPManager {

	private static final String LogTag = "IMAPManager";
	
	private String username;
	private String password;
	private String host;
	private int port;
	private boolean isSecure;
	private String folderName;
	private IMAPFolder folder;
	private String name;
	private String lastConnectionErrorMessage;
	private MessageCountAdapter messageCountListener;
	private IMAPIdlerThread idleThread;
	
	public IMAPManager(String username, String password, String host, int port, 
			boolean isSecure, String folderName, String name, NewMessageListener imapListener) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.isSecure = isSecure;
		this.folderName = folderName;
		this.folder = null;
		this.name = name;
		this.messageCountListener = imapListener;
		this.idleThread = null;
	}
	
	
	public String getName() {
		return name;
	}
	
	/**
	 * Starts a background thread that repeatedly puts the IMAP connection
	 * into idle mode to watch for new messages.
	 */
	public void startIdler() {
		// Only one idler per manager; a second start is logged and ignored.
		if (idleThread != null) {
			Log.e(LogTag, "An Idler was already running for ["+name+"], so not going to start a new one.");
		} else {
			idleThread = new IMAPIdlerThread(this);
			idleThread.start();
		}
	}
	
	public void stopIdler() {
		if (idleThread == null) {
			Log.e(LogTag, "An Idler was not running for ["+name+"], so nothing to stop.");
		} else {
			idleThread.shutdown();
			// Clearing the reference lets startIdler create a fresh thread later; the old thread
			// stops on its own.
			idleThread = null;
		}
	}
	
	/**
	 * Used to kill the connection from a different thread, typically
	 * if we are stuck waiting on the connection and want to break it
	 * from another thread.
	 */
	void killConnection() {
		try {
			if (folder != null) {
				// forceClose drops the connection even while another thread is inside idle().
				folder.forceClose();
			}
		} catch (Exception ex) {
			Log.w(LogTag, "Caught an exception while trying to kill the IMAP Connection.", ex);
			
		}
	}
	
	private void openFolderIfNeeded() throws IMAPServerOfflineException {
		
		try {
			if (folder == null) {
				/**
				 * The platform's default SSL socket factory is used so that the
				 * server's certificates and host name are checked.
				 */
				Properties props = new Properties();
				props.put("mail.imaps.ssl.checkserveridentity", "true");
				// Both protocols get a 15-minute (900000 ms) read timeout, so a blocked IDLE is
				// cut off after at most 15 minutes of silence.
				props.put("mail.imaps.timeout", "900000");
				props.put("mail.imap.timeout", "900000");
				Session s = Session.getDefaultInstance(props, null);
				Store st;
				if (isSecure) {
					// isSecure chooses between the "imaps" and "imap" providers; the
					// checkserveridentity and imaps timeout settings apply only to "imaps".
					st = s.getStore("imaps");
				} else { 
					st = s.getStore("imap");
				}
				st.connect(host, port, username, password);
	
				folder = (IMAPFolder)st.getFolder(folderName);
				
				// A missing folder is reported as an IMAPException rather than as the server being
				// offline. Its store is closed, and the next call connects and looks again.
				if (folder == null || !folder.exists()) {
					Log.w(LogTag, "IMAP Store does not contain a folder named ["+folderName+"].");
					st.close();
					folder = null;
					throw new IMAPException("Could not find a folder named "+ folderName +".");
				}
				
				// The listener is added only when the folder is first looked up, so a reused
				// folder does not get it twice.
				folder.addMessageCountListener(messageCountListener);
			}
			// The server may close the folder between calls, so it is reopened here whenever it is
			// found closed.
			if (!folder.isOpen()) {
				folder.open(Folder.READ_WRITE);
				Log.i(LogTag, "Opened the folder named "+folder.getName()+" and it has "+folder.getNewMessageCount()+" new messages and "+folder.getMessageCount()+" total messages.");
			}
		} catch (IMAPException ex) {
			// Rethrown unchanged so the generic handler below does not turn it into an offline
			// error.
			throw ex;
			
		} catch (Exception ex) {
			/*
			 * An unhandled exception trying to open the store.
			 */
			Log.e(LogTag, "Caught an unhandled exception trying to open the mail store with username ["+username+"] on server ["+host+"] and opening folder ["+folderName+"].", ex);
			// Dropping the folder, and closing its store, forces a full reconnect and lookup on the
			// next call.
			if (folder != null) {
				try {
					folder.getStore().close();
				} catch (MessagingException closeEx) {
					Log.w(LogTag, "Caught an exception while closing the IMAP store.", closeEx);
				}
			}
			folder = null;
			// Only the cause's message text is kept, not the cause itself.
			throw new IMAPServerOfflineException("Unable to open the IMAP store.  "+ex.getMessage());
		}
		
	}
	
	public String getConnectionErrorMsg() {
		return lastConnectionErrorMessage;
	}
	
	void idle() throws IMAPServerOfflineException {
		if (messageCountListener == null) {
			// Idling without a listener would deliver no events, so it is refused with an
			// unchecked exception.
			throw new IMAPException("Can not go into Idle mode with out an IdleMessageListener.");
		} else {
			openFolderIfNeeded();
			try {
				// This blocks until the server sends an event, the idle is aborted, or the
				// connection drops.
				folder.idle();
			} catch (MessagingException ex) {
				// Messaging errors are only logged, so the idler thread simply waits and tries
				// again.
				Log.e(LogTag, "Caught a Messaging Exception while idling the folder ["+folderName+"] on url ["+host+"].", ex);
			}
		}
	}
	
	/**
	 * This will call the IMAP server to stop the idle mode if it is currently
	 * running.
	 */
	void stopIdleIfRunning() {
		try {
			if (folder != null) {
				// JavaMail ends a running IDLE before it sends any other command, so this NOOP
				// makes the blocked folder.idle() call in the idler thread return.
				folder.doCommand(new NOOPCommand());
			}
		} catch (Exception ex) {
			Log.w(LogTag, "Caught an exception while trying to kick out the idler.", ex);
			
		}
	}

}
