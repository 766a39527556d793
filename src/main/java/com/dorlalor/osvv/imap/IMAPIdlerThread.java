package com.dorlalor.osvv.imap;

import android.util.Log;

/**
 * This is a background thread that does the idle() command for us and 
 * then executes code when the idle returns.  It will keep running this
 * over and over again.
 */
public class IMAPIdlerThread extends Thread {

	private static String LogTag = "IMAPIdlerThread";
	private IMAPManager imapManager;
	private boolean continueToRun;
	
	public IMAPIdlerThread(IMAPManager imapManager) {
		this.imapManager = imapManager;
		// The log tag is static, so the most recently created idler renames it for every instance.
		LogTag = "Idler-"+imapManager.getName();
		setName(LogTag);
		continueToRun = true;
		
	}

	public void shutdown() {
		continueToRun = false;
		// Interrupting wakes the thread from any of its sleeps so it sees the cleared flag sooner.
		interrupt();
		// A thread blocked in the IDLE command will not notice the interrupt, so the server-side
		// idle is aborted as well.
		imapManager.stopIdleIfRunning();
	}
	
	@Override
	public void run() {
		/**
		 * Sleep for 30 seconds before the first time we start the IDLE,
		 * to help give more time for the app to start up.
		 */
		try {
			sleep(1000*30); //Sleep for 30 seconds
		} catch (Exception ex) {
			Log.w(LogTag,"Caught an interrupt while trying to sleep on first startup.", ex);
			/*
			 * Just keep going, we will assume that somebody wants us to kill this
			 * process and we don't really want to do anything else, so just keep
			 * going.
			 */
		}
		
		/*
		 * Keep doing idle() until told to quit.
		 */
		while (continueToRun) {
			// After an unexpected exception doIdle starts over, which resets lastException to 0
			// and so brings the next wait back to 10 seconds.
			try {
				doIdle();
			} catch (Exception ex) {
				Log.e(LogTag, "Caught an unhandled exception while running the idle.", ex);
			}
		}
	}
	
	private void doIdle() {
		long lastException = 0;		//Last time we received an exception, zero is never.
		while (continueToRun) {
			/**
			 * Tell the iMAP connection to go into idle and watch for new messages.
			 */
			try {
				imapManager.idle();
			} catch (Exception ex) {
				Log.e(LogTag, "Exception while idling.", ex);
				
				
			}
			
			/*
			 * Calculate how long it has been sense last exception, which if
			 * it is less than twenty minutes we want to sleep a few minutes to 
			 * give the server a chance to recover.
			 */
			long thisException = System.currentTimeMillis();
			long elapsed = thisException - lastException;
			
			try {
				// The first pass compares against 0, so it waits 10 seconds; after that, an idle
				// that returned within 20 minutes of the previous one causes a 10-minute wait.
				if (elapsed > (1000*60*20)) {
					sleep(1000*10);		//Sleep for 10 seconds
				} else {
					sleep(1000*60*10);		//Sleep for 10 minutes
				}
			} catch (Exception ex) {
				Log.w(LogTag, "Caught exception while sleeping off an idle error.", ex);
				/*
				 * Just keep going, don't care if the thread was interrupted, as we 
				 * are good either way.
				 */
				
			}
			// This is set after every pass, not just after failures, so elapsed measures the time
			// between two idle returns.
			lastException = thisException;
		}
		
		
	}
	
	
	
}
