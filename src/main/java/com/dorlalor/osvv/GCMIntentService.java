/*
 * Receives Google Cloud Messaging callbacks and hands each one to the application's push manager.
 * Registration and unregistration pass their id along. An incoming message only triggers
 * processPushMessage, with the intent's contents unused, and errors are only logged.
 */
package com.dorlalor.osvv;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String LogTag = "GCMIntentService";

    public GCMIntentService() {
        super();
    }

    /**
     * Passes a sender id to the base service.
     */
    public GCMIntentService(String senderId) {
        super(senderId);
    }

    /**
     * The message intent is not read; only the fact that a push arrived is passed on.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        VisualVoicemailApplication application = (VisualVoicemailApplication) getApplication();
        application.getPushManager().processPushMessage();
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(LogTag, "Received an error from the GCM service. ErrorId [" + errorId + "].");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        VisualVoicemailApplication application = (VisualVoicemailApplication) getApplication();
        application.getPushManager().processRegistration(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        VisualVoicemailApplication application = (VisualVoicemailApplication) getApplication();
        application.getPushManager().processDeRegistration(registrationId);
    }
}
