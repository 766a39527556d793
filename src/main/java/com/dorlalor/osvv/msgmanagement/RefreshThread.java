package com.dorlalor.osvv.msgmanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.Date;

/**
 * Thread that manages refreshes in the message manager.
 */
public class RefreshThread
    extends Thread
{
    /**
     * The timeout for the wakelock.
     */
    private static final long WAKE_LOCK_TIMEOUT = 45000;
    
    /**
     * The log tag for this thread.
     */
    private String LogTag = "RefreshThread";
    
    /**
     * Flag for loop control.
     */
    private boolean continueToRun;
    
    /**
     * Flag that signals an incoming operation request.
     */
    private boolean operationRequested;
    
    /**
     * Flag that signals a refresh was requested.
     */
    private boolean refreshRequested;
    
    /**
     * Flag that signals a message download was requested.
     */
    private boolean downloadRequested;
    
    /**
     * The message manager that the refreshes are occurring on.
     */
    private MessageManager messageManager;
    
    /**
     * The time when the last request started.
     */
    private long lastRequestStart;
    
    /**
     * The time when the last request ended.
     */
    private long lastRequestEnd;
    
    /**
     * The time when the last idle block ended.
     */
    private long lastIdleEnd;
    
    /**
     * If a wakelock is required by the app then this will be instance used.
     */
    private PowerManager.WakeLock wakelock;
    
    /**
     * Flag that delays the connect if set to true.
     */
    private boolean delayedStart;
    
    /**
     * The ID of the message to be downloaded.
     */
    private long messageID;
    
    /**
     * The download listener.
     */
    private MessageDownloadListener downloadListener;
    
    /**
     * Create a new instance.
     *  
     * @param mgr           The message manager to refresh.
     * @param delayed       If set to true then the connect has a delayed start.
     */
    public RefreshThread(MessageManager mgr, boolean delayed)
    {
        super();
        
        messageManager = mgr;
        LogTag = "Refresh-" + mgr.getName();
        setName(LogTag);
        
        continueToRun = true;
        operationRequested = false;
        // Starts true so the first loop pass refreshes without any request.
        refreshRequested = true;
        downloadRequested = false;
        lastRequestStart = System.currentTimeMillis();
        // Keeps start < idle end < request end, so checkLastRequest sees nothing pending at first.
        // For example start 1000, idle end 1001, request end 1002.
        lastIdleEnd = lastRequestStart + 1;
        lastRequestEnd = lastRequestStart + 2;
        wakelock = null;
        delayedStart = delayed;
    }
    
    /**
     * Notify the thread that an download should be done.
     * 
     * @param msgID         The ID of the message to download.
     * @param l             The listener, this cannot be null.
     */
    public void requestMessageDownload(long msgID, MessageDownloadListener l)
    {
        // checkLastRequest only logs. It must run before lastRequestStart is overwritten because
        // it compares the previous values.
        checkLastRequest();
        lastRequestStart = System.currentTimeMillis();
        operationRequested = true;
        downloadRequested = true;
        messageID = msgID;
        // A second download request made before doDownload runs replaces the ID and listener, so
        // only the last one is downloaded.
        downloadListener = l;
        // The flags are set before the interrupt so the woken loop sees them. The interrupt ends
        // the wait in doWait or the startup sleep. If it lands during doRefresh or doDownload, it
        // can cut short blocking work there.
        interrupt();
    }
    
    /**
     * Notify the thread that a manual refresh should be done.
     */
    public void requestRefresh()
    {
        // Always take a WakeLock on the refresh request if anyone wants to refresh there's
        // a good chance they are about to do a message manipulation operation or do a sync.
        getWakeLock();
        checkLastRequest();
        lastRequestStart = System.currentTimeMillis();
        operationRequested = true;
        refreshRequested = true;
        interrupt();
    }
    
    /**
     * Stop the thread's execution once its current operation is finished.
     */
    public void shutdown()
    {
        checkLastRequest();
        lastRequestStart = System.currentTimeMillis();
        // The loop exits after the current pass. A refresh or download still flagged when it exits
        // is not run.
        continueToRun = false;
        operationRequested = true;
        interrupt();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        try
        {
            if (delayedStart)
            {
                // The first pass waits 30 s when delayed, otherwise 2 s. A request interrupt ends
                // the sleep early and is only logged.
                Thread.sleep(30000);
            }
            else
            {
                Thread.sleep(2000);
            }
        }
        catch (Exception ex)
        {
            Log.w(LogTag, "Caught an interrupt while trying to sleep on first startup.", ex);
        }
        
        while (continueToRun)
        {
            try
            {
                // Cleared before the work so a request that arrives during the refresh or download
                // sets it again, and the wait below is skipped.
                operationRequested = false;
                if (refreshRequested)
                {
                    doRefresh();
                }
                
                if (downloadRequested)
                {
                    doDownload();
                }
                
                lastRequestEnd = System.currentTimeMillis();
                
                if (continueToRun && !operationRequested)
                {
                    doWait();
                }
            }
            catch (Exception ex)
            {
                // Any exception is logged and the loop carries on while continueToRun is true.
                Log.w(LogTag, "Caught an unhandled exception in the run loop, probably an interrupt " +
                		"while in process.", ex);
            }
        }
    }
    
    /**
     * Download a message audio.
     */
    private void doDownload()
    {
        // Cleared first so a failed download is not retried on the next pass. downloadListener
        // must be non-null whenever a download is flagged. The ID and listener are taken once, so
        // a request made during this download keeps its own for the next pass.
        downloadRequested = false;
        long downloadMessageID = messageID;
        MessageDownloadListener listener = downloadListener;
        try
        {
            listener.downloadStarted();
            messageManager.downloadMessageAudioFile(downloadMessageID);
            listener.downloadComplete();
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an exception trying to download message with ID [" + downloadMessageID + "] from the server.", ex);
            listener.downloadFailed();
        }
    }
    
    /**
     * Wait for an operation from another thread.
     */
    private void doWait()
    {
        while (!operationRequested)
        {
            try
            {
                synchronized (this)
                {
                    // Nothing in this class calls notify, so the interrupt from a request method
                    // is what ends this wait. The loop re-checks the flag after every wake.
                    wait();
                }
            }
            catch (InterruptedException e)
            {
                Log.d(LogTag, "Got the wake up call.");
            }
            catch (Exception ex)
            {
                if (!operationRequested)
                {
                    Log.e(LogTag, "Exception while waiting.", ex);
                }
                else
                {
                    Log.i(LogTag, "Got an exception while waiting but an operation was requested.");
                }
            }
        }
        
        // Recorded so checkLastRequest can tell whether the thread has left the wait since the
        // last request.
        lastIdleEnd = System.currentTimeMillis();
    }
    
    /**
     * Perform a refresh.
     */
    private void doRefresh()
    {
        try
        {
            refreshRequested = false;
            messageManager.refreshMessagesFromServer();
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an exception trying to refresh the messages from the server.", ex);
        }
    }
    
    /**
     * Convenience method that checks to see if another request has been made.
     */
    private void checkLastRequest()
    {
        // start > end means the previous request has not finished its work. start > idle end also
        // means the thread has not left the wait since then. For example, start 5000, idle end
        // 4000 and now 16000 gives 11 s, over the 10 s limit, so the error is logged. This method
        // only logs and never blocks or rejects a request.
        if (lastRequestStart > lastRequestEnd)
        {
            Date lastStart = new Date(lastRequestStart);
            if (lastRequestStart > lastIdleEnd)
            {
                if (System.currentTimeMillis() - lastRequestStart > 10000)
                {
                    Log.e(LogTag, "Got in a new request but the last request still hasn't come out of " +
                    		"idle and it's been 10 seconds. The last request started at [" + lastStart + "].");
                    return;
                }
                else
                {
                    Log.w(LogTag, "Got in a new request but the last request still hasn't come out of " +
                            "idle. The last request started at [" + lastStart + "].");
                    return;
                }
            }
            
            Log.w(LogTag, "Got in a new request but the last request still hasn't complete it's work. " +
            		"The last request started at [" + lastStart + "].");
        }
    }
    
    /**
     * Convenience method that gets a reference to the device wake lock.
     */
    @SuppressLint("Wakelock")
    private void getWakeLock()
    {
        if (wakelock == null)
        {
            // First time in so get the WakeLock reference from the manager.
            PowerManager pm = (PowerManager)messageManager.getApplication().getSystemService(Context.POWER_SERVICE);
            // Created once and reused. PARTIAL_WAKE_LOCK keeps the CPU running while the screen
            // may turn off.
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogTag);
        }

        // If the wake lock is not held then get a wake lock with a timeout.
        if (!wakelock.isHeld())
        {
            // A lock that is already held is not acquired again, so a request during an active
            // lock does not extend it. Nothing here releases it; the 45,000 ms timeout ends it.
            wakelock.acquire(WAKE_LOCK_TIMEOUT);
        }
        
        Log.d(LogTag, "Took a WakeLock.");
    }
}
