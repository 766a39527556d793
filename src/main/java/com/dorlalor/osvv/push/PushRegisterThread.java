/*
 * Runs a manager's processPushRegistration with an already stored ID on its own thread, so the
 * caller isn't blocked; any exception is logged and dropped.
 */
package com.dorlalor.osvv.push;

import android.util.Log;

import com.dorlalor.osvv.msgmanagement.MessageManager;

public class PushRegisterThread extends Thread {

    private String LogTag = "PushRegisterThread";

    private MessageManager messageManager;

    private String registrationID;

    public PushRegisterThread(MessageManager messageManager, String registrationID) {
        // Replaces the field default so the thread name and log lines carry the manager's name.
        LogTag = "PushReg-" + messageManager.getName();
        setName(LogTag);

        this.messageManager = messageManager;
        this.registrationID = registrationID;
    }

    @Override
    public void run() {
        try {
            messageManager.processPushRegistration(registrationID);
        }
        catch (Exception ex) {
            Log.e(LogTag, "Caught an exception trying to process a push registration.", ex);
        }
    }
}
