/*
 * Keeps the GCM registration ID in the app's shared preferences and fans push events out to a set
 * of message managers. Adding a manager either hands it the stored ID on a background
 * PushRegisterThread or asks GCM for a new ID. When GCM reports that ID, GCMReceiverService calls
 * processRegistration, which stores it and gives it to every manager added so far. Unregistration
 * clears the stored ID and requests a fresh one, and each push message makes all managers refresh.
 */
package com.dorlalor.osvv.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlalor.osvv.GeneralSettings;
import com.dorlalor.osvv.R;
import com.dorlalor.osvv.VisualVoicemailApplication;
import com.dorlalor.osvv.msgmanagement.MessageManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PushManager {

    private VisualVoicemailApplication application;

    /**
     * Set semantics keep one entry when the same manager is added twice, though each add still
     * triggers registration handling.
     */
    private Set<MessageManager> managers;

    private String REG_KEY;

    private static final String LogTag = "PushManager";

    public PushManager(VisualVoicemailApplication application) {
        this.application = application;
        // Push callbacks iterate the set on the service's thread while the app adds managers.
        managers = new CopyOnWriteArraySet<MessageManager>();

        String verStr = "";

        // Keying by version code, e.g. "GCMRegID_12" for version 12, means an upgraded app finds
        // no stored ID and requests a new one.
        try {
            verStr = Integer.toString(application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode);
        }
        catch (Exception ex) {
            Log.e(LogTag, "Unable to get the actual version number, using blank for the registration key storage.", ex);
        }
        // The stored registration ID is keyed per app version code.
        REG_KEY = "GCMRegID_" + verStr;
    }

    public void addManagerForNotification(MessageManager messageManager) {
        managers.add(messageManager);

        String currentRegID = application.getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                                         .getString(REG_KEY, null);

        // An empty stored ID counts as missing. Registration then completes asynchronously, and
        // the new manager receives the ID through processRegistration.
        if (currentRegID != null && currentRegID.length() > 0) {
            PushRegisterThread thread = new PushRegisterThread(messageManager, currentRegID);
            thread.start();
        }
        else {
            GCMRegistrar.register(application, application.getString(R.string.GCMSenderID));
            Log.d(LogTag, "Requested a new GCM RegistrationID.");
        }
    }

    public void processRegistration(String registrationId) {
        saveRegistrationID(registrationId);
        
        for (MessageManager manager : managers) {
            manager.processPushRegistration(registrationId);
        }
    }

    public void processDeRegistration(String registrationId) {
        // Stores an empty string rather than removing the key, and the length check in
        // addManagerForNotification treats that as no ID.
        saveRegistrationID("");
        
        GCMRegistrar.register(application, application.getString(R.string.GCMSenderID));
        Log.d(LogTag, "Requested a new GCM RegistrationID because of an un-registration.");
    }

    private void saveRegistrationID(String newRegistrationID) {
        SharedPreferences sharedpreferences = application.getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        String currentID = sharedpreferences.getString(REG_KEY, null);

        // Skips the write when the ID is null or unchanged; commit() writes synchronously.
        if (newRegistrationID != null && !newRegistrationID.equals(currentID)) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(REG_KEY, newRegistrationID);
            editor.commit();
        }
    }

    public void processPushMessage() {
        for (MessageManager manager : managers) {
            manager.refreshMessagesFromServerAsync();
        }
    }
}
