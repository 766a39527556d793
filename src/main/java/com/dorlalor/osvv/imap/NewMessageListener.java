package com.dorlalor.osvv.imap;

import android.util.Log;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

/**
 * This is the class that receives callbacks from the IMAP folder
 * when a new message is added.  This allows us to know when new
 * voicemail messages are added so we can refresh our message list.
 */
public class NewMessageListener extends MessageCountAdapter {

	private static final String LogTag = "NewMessageListener";
	private MessageManager messageManager;

	/**
	 * The manager must be non-null, because every added-message event calls it.
	 */
	public NewMessageListener(MessageManager messageManager) {
		this.messageManager = messageManager;
	}

	@Override
    public void messagesAdded(MessageCountEvent e) {
        /*
         * No need to look to see exactly what messages were added, just do a refresh.
         */
        Log.d(LogTag, "Got a messages Added event, going to do a refresh.");
        
    	// Each event causes one full refresh, so several events in a row mean several refreshes.
    	messageManager.refreshMessagesFromServer();
    }
}
