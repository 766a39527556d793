/*
 * Bridges GCM intent-service callbacks to the application's single push manager, which it reaches
 * by casting getApplication() to VisualVoicemailApplication. Registration and unregistration pass
 * their ID on, and errors are only logged.
 */
package com.dorlalor.osvv.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlalor.osvv.VisualVoicemailApplication;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMReceiverService extends GCMBaseIntentService {

    private static final String LogTag = "GCMReceiverService";

    public GCMReceiverService() {
        super();
    }

    public GCMReceiverService(String senderId) {
        super(senderId);
    }

    /**
     * The intent's contents are ignored: any message makes every registered manager reload from
     * its server.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        ((VisualVoicemailApplication) getApplication()).getPushManager().processPushMessage();
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(LogTag, "Received an error from the GCM service. ErrorId [" + errorId + "].");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ((VisualVoicemailApplication) getApplication()).getPushManager().processRegistration(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ((VisualVoicemailApplication) getApplication()).getPushManager().processDeRegistration(registrationId);
    }
}
