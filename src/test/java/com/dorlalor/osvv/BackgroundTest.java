package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.awaitSync;
import static com.dorlalor.osvv.TestSupport.lastSync;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.status;
import static com.dorlalor.osvv.TestSupport.voicemail;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dorlalor.osvv.msgmanagement.MessageManager;
import com.dorlalor.osvv.msgmanagement.MessageMonitorService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import vmprovider.ProviderStandIn;

/** The monitor service and its alarm, push notifications, and the boot receiver. */
@RunWith(AppTestRunner.class)
public class BackgroundTest {

    private static final String LOGIN = "5551234567:1234";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private ProviderStandIn provider;
    private VisualVoicemailApplication app;

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void theMonitorSchedulesItsAlarmAndRefreshesEveryAccount() throws Exception {
        // The app's start has already asked for the monitor service; this is that request.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessageMonitorService.class.getName(), start.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        MessageMonitorService idle = Robolectric.buildService(MessageMonitorService.class, start).create().get();
        // With no account, the service does not ask to be restarted and schedules no alarm.
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(start, 0, 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long account = addTelephoneAccount(app, "");
        MessageManager manager = app.getMessageManager(account);
        MessageMonitorService service = Robolectric.buildService(MessageMonitorService.class, start).create().get();
        // Taken before the start so the trigger time can be checked against it.
        long now = System.currentTimeMillis();
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 2));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 25 minutes, 1,500,000 ms, both as the repeat interval and as the least delay before the
        // first trigger.
        assertEquals(25 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now + 25 * 60 * 1000);
        // The alarm's pending intent targets the refresh receiver.
        assertEquals(MessageMonitorService.MessageRefreshAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The alarm refreshes every account.
        String uid = provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", null).uid;
        // The sync time before firing, so awaitSync can tell when a new sync has finished.
        long before = lastSync(app, account);
        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the alarm's broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        awaitSync(app, account, before);
        assertTrue(messageId(manager, uid) > 0);

        // A later start does a full sync, and schedules nothing more.
        synchronized (provider) {
            voicemail(provider, LOGIN, "tn-3").status = MessageManager.MSG_STATUS_RETURNED;
        }
        before = lastSync(app, account);
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 3));
        awaitSync(app, account, before);
        assertEquals(MessageManager.MSG_STATUS_RETURNED, status(manager, messageId(manager, "tn-3")));
        // Still one alarm: the later start did not add another.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Picks out the REGISTER requests among all the services the app has started.
     */
    private List<Intent> registrationRequests() {
        List<Intent> requests = new ArrayList<Intent>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
                requests.add(started);
            }
        }
        return requests;
    }

    /** Plays Google's services: hands the intent to the app's GCM service. */
    private void deliverToGCMService(Intent intent) {
        // Creates the service with the intent and runs one start command.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushRegistersOnceWithEveryAccountAndRefreshesThem() throws Exception {
        PackageInfo googleServices = new PackageInfo();
        googleServices.packageName = "com.google.android.gsf";
        // Installing this package is what makes isPushSupported report true here.
        shadowOf(app.getPackageManager()).installPackage(googleServices);
        assertTrue(app.isPushSupported());

        final long account = addTelephoneAccount(app, "");
        List<Intent> requests = registrationRequests();
        // The first account triggers one registration request, sent to that package with the app's
        // sender id.
        assertEquals(1, requests.size());
        assertEquals("com.google.android.gsf", requests.get(0).getPackage());
        assertEquals(app.getString(R.string.GCMSenderID), requests.get(0).getStringExtra("sender"));

        deliverToGCMService(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        // The registration id reaches the provider asynchronously, so it is polled for.
        waitFor("the registration at the provider", () -> provider.user(LOGIN).pushRegistrationIds.contains("reg-1"));
        // The id is also kept in the app's preferences under GCMRegID_1.
        assertEquals("reg-1", app.getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, 0).getString("GCMRegID_1", null));

        // A new account's manager sends the stored id on its own.
        app.createNewAccount("Ext. jsm", "jsmith@pbx.example", "", "", "secret", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), true, app.getDefaultJSONServerUrl(), false, "", "", 3, 6, null, 32);
        waitFor("the second registration", () -> provider.user("jsmith@pbx.example").pushRegistrationIds.contains("reg-1"));
        // No second request: the new account reused the stored id.
        assertEquals(1, registrationRequests().size());

        final MessageManager manager = app.getMessageManager(account);
        final String uid = provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", null).uid;
        // A RECEIVE push makes the app fetch the voicemail just delivered.
        deliverToGCMService(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        waitFor("the pushed voicemail", () -> messageId(manager, uid) > 0);

        // An unregistered reply clears the stored id to "" and asks to register again.
        deliverToGCMService(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        waitFor("a new registration request", () -> registrationRequests().size() == 2);
        assertEquals("", app.getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, 0).getString("GCMRegID_1", null));
    }

    @Test
    public void theBootReceiverIsRegisteredAndLogsTheBoot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest declares exactly one receiver for the boot broadcast.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        assertEquals(BootupReceiver.class.getName(), receivers.get(0).activityInfo.name);

        app.sendBroadcast(boot);
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Got the Boot_Completed Intent.", ShadowLog.getLogsForTag("BootupReceiver").get(0).msg);
    }
}
