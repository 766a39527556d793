package com.dorlalor.osvv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import vmprovider.ProviderStandIn;

/** What the tests share: the provider stand-in, the host's SD card, and waiting on the app's threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The provider stand-in, back to its data file, and a mounted SD card for the audio. */
    public static ProviderStandIn provider() throws Exception {
        ProviderStandIn provider = ProviderStandIn.start(new File("stubs/provider-data.json"));
        provider.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return provider;
    }

    /** Runs the main looper, where the app's threads post back, until done or 30 s have passed. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The deadline is in real time because the background threads run in real time. A
        // condition that is already true returns before any idling.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends both the loop and the test.
                fail("Timed out waiting for " + what);
            }
            // Each round runs 50 ms of the looper's virtual time, so that delayed posts fall due.
            // It then sleeps 50 ms of real time so that the app's threads can progress. 30 s allow
            // about 300 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The next activity that this one starts, once it has. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the anonymous callback hand the intent back.
        // getNextStartedActivity takes the intent off the shadow's queue, so the intent must be
        // kept as soon as it is seen.
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Taps a help link and returns the text of the help dialog, which it then closes. */
    public static String helpText(Activity screen, int linkId) {
        screen.findViewById(linkId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(help).getMessage().toString();
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The list of the message list's fragment. */
    public static ListView messageRows(MessageListActivity activity) {
        return ((MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MsgListFragment)).getListView();
    }

    /** Taps the row in the message list and returns the intent that opens its message screen. */
    public static Intent tapMessage(MessageListActivity list, int position) throws Exception {
        ListView rows = messageRows(list);
        // The click passes the row's adapter ID, as a real tap would, but no view. The list's
        // listener then starts the screen, and nextStarted waits for it.
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        return nextStarted(list);
    }

    /**
     * Adds the stand-in's telephone account 5551234567 x1234 the way the add-account screen does,
     * with this auto attendant, and waits for its first sync. Returns the account ID.
     */
    public static long addTelephoneAccount(VisualVoicemailApplication app, String autoAttendant) throws Exception {
        app.createNewAccount("Ext. 1234", "", "5551234567", "1234", "4321", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), app.isDefaultIMAPServerSecure(), app.getDefaultJSONServerUrl(), true,
                autoAttendant, "", 4, 6, null, 32);
        // The new account's ID is read as the current account, so this relies on createNewAccount
        // making the new account current.
        long accountID = app.getCurrentAccountID();
        // With 0 as the bound, any recorded sync counts, so this returns once the first sync has
        // ended.
        awaitSync(app, accountID, 0);
        return accountID;
    }

    public static long lastSync(VisualVoicemailApplication app, long accountID) {
        // The tests read this LastSync value before starting a sync, then wait for a larger one.
        Cursor account = app.getAccount(accountID);
        try {
            account.moveToFirst();
            return account.getLong(DatabaseHelper.AccountTable.LastSync);
        } finally {
            account.close();
        }
    }

    /** Waits for a sync of the account that ends after the given sync time. */
    public static void awaitSync(final VisualVoicemailApplication app, final long accountID, final long after) throws Exception {
        waitFor("a sync of account " + accountID, () -> lastSync(app, accountID) > after);
    }

    /** The ID of the shown (not deleted) message with this UID, or -1. */
    public static long messageId(MessageManager manager, String uid) {
        // A linear scan of the message headers by UID. Deleted messages are not listed, so a
        // deleted message also gives -1, which tests use to check deletes.
        Cursor headers = manager.getAllMessageHeaders();
        try {
            while (headers.moveToNext()) {
                if (uid.equals(headers.getString(DatabaseHelper.MessageHeaderTable.MessageUID))) {
                    return headers.getLong(DatabaseHelper.MessageHeaderTable.ID);
                }
            }
            return -1;
        } finally {
            headers.close();
        }
    }

    public static int status(MessageManager manager, long messageID) {
        // The status of the message row, which tests compare with MessageManager's MSG_STATUS_
        // constants.
        Cursor message = manager.getMessage(messageID);
        try {
            message.moveToFirst();
            return message.getInt(DatabaseHelper.MessageTable.Status);
        } finally {
            message.close();
        }
    }

    /** The stand-in's voicemail with this UID, or null. */
    public static ProviderStandIn.Voicemail voicemail(ProviderStandIn provider, String login, String uid) {
        synchronized (provider) {
            for (ProviderStandIn.Voicemail voicemail : provider.user(login).voicemails) {
                if (voicemail.uid.equals(uid)) {
                    return voicemail;
                }
            }
            return null;
        }
    }
}
