/*
 * Handles a broadcast by only writing a debug log entry; it does nothing else with the intent or
 * context.
 */
package com.dorlalor.osvv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootupReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootupReceiver", "Got the Boot_Completed Intent.");
	}
}
