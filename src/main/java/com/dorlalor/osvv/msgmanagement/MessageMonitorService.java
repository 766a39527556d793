package com.dorlalor.osvv.msgmanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorlalor.osvv.VisualVoicemailApplication;

import java.util.Collection;

/**
 * Service that monitors the IMAP message service for new messages.
 */
public class MessageMonitorService
    extends Service
{
    /**
     * The log tag for this class.
     */
    private static final String LogTag = "MessageMonitorService";
    
    /**
     * The interval between alarms.
     */
    private static final int AlarmInterval = 1500000;
    
    /**
     * The list of message managers, this may be null if the system is not configured yet.
     */
    private Collection<MessageManager> messageManagers = null;
    
    /**
     * Flag to determine if the service has already been started once.
     */
    private boolean alreadyRunning = false;
    
    /**
     * Receives alarm messages and signals a refresh on the underlying {@link MessageManager}.
     */
    public static class MessageRefreshAlarmReceiver
        extends BroadcastReceiver
    {
        /**
         * The log tag for this class.
         */
        private static final String LogTag = "MessageRefreshAlarmReceiver";

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LogTag, "Received a Message, going to signal a refresh on all the managers.");
            // The receiver has no reference to the service except the static runningService. If
            // the service was never constructed in this process, the alarm only logs a warning.
            if (runningService != null)
            {
                runningService.refreshMessageManagers();
                return;
            }

            Log.w(LogTag, "Received an Refresh Message but the service doesn't seem to be running.");
        }
    }
    
    /**
     * Public constructor.
     */
    public MessageMonitorService()
    {
        // Stores this instance in the static field so MessageRefreshAlarmReceiver can reach it.
        // The last constructed instance wins.
        runningService = this;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Currently there is no binding so just return null.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // The alarm and the receiver's reference end with the service; a new start sets them again.
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, MessageRefreshAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        if (runningService == this)
        {
            runningService = null;
        }
        
        // Stop the message managers.
        if (messageManagers != null)
        {
            for (MessageManager mgr : messageManagers)
            {
                // Null entries in the collection are skipped.
                if (mgr != null)
                {
                    mgr.shutdown();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(LogTag, "Starting the Message Monitor Service to monitor the Voicemail IMAP " +
        		"server for new messages.");
        
        try
        {
            // Get the message managers.
            VisualVoicemailApplication app = (VisualVoicemailApplication)getApplication();
            // Re-read on every start command so managers created after the first configuration are
            // picked up.
            messageManagers = app.getMessageManagers();
            
            if ((messageManagers != null) && (!messageManagers.isEmpty()))
            {
                // alreadyRunning is per instance, so a repeated start command on the same instance
                // only syncs now and never schedules a second alarm.
                if (alreadyRunning)
                {
                    Log.i(LogTag, "Got a start call but we're already running so just going to do a sync.");
                    for (MessageManager manager : messageManagers)
                    {
                        manager.refreshMessagesFromServerAsync(true);
                    }
                    
                    return START_STICKY;
                }
                
                Log.i(LogTag, "Starting the service.");
                
                // Build the repeating refresh alarm.
                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, MessageRefreshAlarmReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. setRepeating
                // with the same PendingIntent replaces the earlier alarm instead of adding
                // another.
                PendingIntent alarmReportIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // AlarmInterval is 1,500,000 ms, which is 25 minutes. The first alarm fires one
                // interval from now, not at once. RTC does not wake the device, so an alarm that
                // falls due while it sleeps is delivered at the next wake.
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmInterval, AlarmInterval, alarmReportIntent);
                // Set only after the alarm is scheduled, so an exception above leaves the next
                // start command to try again.
                alreadyRunning = true;
                
                // Make sure the service starts again if it gets killed.
                return START_STICKY;
            }
            
            Log.w(LogTag, "No Message Manager were created, it probably isn't configured yet. " +
            		"So nothing for me to do.");
            
            // Nothing to monitor, so don't have the system restart the service.
            return START_NOT_STICKY;
        }
        catch (RuntimeException ex)
        {
            // Only runtime exceptions are caught here. They are logged and then rethrown
            // unchanged.
            Log.e(LogTag, "Caught an unhandled exception trying to start the service, " +
            		"going to throw the exception and let the system handle it.", ex);
            
            // Re-throw the exception so the system handles it.
            throw ex;
        }
    }

    /**
     * Convenience method that signals a refresh on of all the {@link MessageManager} objects.
     */
    public void refreshMessageManagers()
    {
        VisualVoicemailApplication app = (VisualVoicemailApplication)getApplication();
        // Also replaces the cached field, so onDestroy shuts down the managers from the latest
        // read.
        messageManagers = app.getMessageManagers();
        
        if (messageManagers != null && !messageManagers.isEmpty())
        {
            for (MessageManager manager : messageManagers)
            {
                manager.refreshMessagesFromServerAsync();
            }
            
            return;
        }
        
        Log.w(LogTag, "No Message Manager were created, it probably isn't configured yet. " +
        		"So nothing for me to do.");
    }
    
    /**
     * The running instance of the {@link MessageMonitorService} service.
     */
    private static MessageMonitorService   runningService = null;
}
