package com.dorlalor.osvv.msgmanagement;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.awaitSync;
import static com.dorlalor.osvv.TestSupport.lastSync;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.status;
import static com.dorlalor.osvv.TestSupport.voicemail;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.dorlalor.osvv.AppTestRunner;
import com.dorlalor.osvv.R;
import com.dorlalor.osvv.TestSupport;
import com.dorlalor.osvv.VisualVoicemailApplication;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import vmprovider.ProviderStandIn;

/** MessageManager's sync through its RefreshThread, against the provider stand-in. */
@RunWith(AppTestRunner.class)
public class MessageSyncTest {

    private static final String LOGIN = "5551234567:1234";

    private ProviderStandIn provider;
    private VisualVoicemailApplication app;
    private long account;
    private MessageManager manager;

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // The empty auto attendant is enough because these tests never call back.
        account = addTelephoneAccount(app, "");
        manager = app.getMessageManager(account);
    }

    @Test
    public void syncStoresVoicemailsPushesLocalChangesAndTakesTheServers() throws Exception {
        // The first sync stored all three voicemails and downloaded their audio.
        assertEquals(3, manager.getAllMessageHeaders().getCount());
        assertTrue(manager.doesMessageAudioFileExist(messageId(manager, "tn-1")));

        long before = lastSync(app, account);
        // Marking a message starred starts a sync by itself; the wait is for that sync to end and
        // push the status.
        manager.markMessageStarred(messageId(manager, "tn-1"));
        awaitSync(app, account, before);
        assertEquals(3, voicemail(provider, LOGIN, "tn-1").status);

        // The file is looked up before tn-2 goes, because messageId gives -1 afterwards.
        File goneAudio = manager.getMessageAudioFile(messageId(manager, "tn-2"));
        synchronized (provider) {
            voicemail(provider, LOGIN, "tn-3").status = MessageManager.MSG_STATUS_RETURNED;
            provider.user(LOGIN).voicemails.remove(voicemail(provider, LOGIN, "tn-2"));
        }
        before = lastSync(app, account);
        // A full refresh (true) takes the server's status for every message and drops, with their
        // audio, the local messages the server no longer has. tn-1 keeps the Starred status that
        // was pushed earlier.
        manager.refreshMessagesFromServerAsync(true);
        awaitSync(app, account, before);

        assertEquals(MessageManager.MSG_STATUS_RETURNED, status(manager, messageId(manager, "tn-3")));
        assertEquals(MessageManager.MSG_STATUS_STARRED, status(manager, messageId(manager, "tn-1")));
        assertEquals(-1, messageId(manager, "tn-2"));
        assertFalse(goneAudio.exists());
    }

    @Test
    public void aDeletedVoicemailIsPurgedOnTheServer() throws Exception {
        long before = lastSync(app, account);
        manager.deleteMessage(messageId(manager, "tn-1"));
        awaitSync(app, account, before);

        assertNull(voicemail(provider, LOGIN, "tn-1"));
        assertEquals(-1, messageId(manager, "tn-1"));
        assertEquals(2, manager.getAllMessageHeaders().getCount());
    }

    @Test
    public void aPlainRefreshFetchesOnlyVoicemailsAfterTheNewest() throws Exception {
        String uid = provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", "audio/message.mp3").uid;
        synchronized (provider) {
            voicemail(provider, LOGIN, "tn-3").status = MessageManager.MSG_STATUS_RETURNED;
        }
        long before = lastSync(app, account);
        // The plain refresh fetches the new voicemail with its audio but does not re-read tn-3.
        // The Returned status set on the server is therefore not taken, and tn-3 stays New.
        manager.refreshMessagesFromServerAsync();
        awaitSync(app, account, before);

        assertEquals(4, manager.getAllMessageHeaders().getCount());
        assertTrue(manager.doesMessageAudioFileExist(messageId(manager, uid)));
        assertEquals(MessageManager.MSG_STATUS_NEW, status(manager, messageId(manager, "tn-3")));
    }

    @Test
    public void anOfflineServerReachesListenersAndABadLoginIsNotified() throws Exception {
        // An array, so that the anonymous listener can set the flag that waitFor polls.
        final boolean[] offline = new boolean[1];
        manager.addChangeListener(new MessageChangeListener() {
            @Override public void onMessageStoreChanged() { }
            @Override public void onServerOffline() { offline[0] = true; }
            @Override public void onSyncStarted() { }
            @Override public void onSyncEnded() { }
        });
        ProviderStandIn.stop();
        manager.refreshMessagesFromServerAsync();
        waitFor("the offline event", () -> offline[0]);

        provider = TestSupport.provider();
        provider.user(LOGIN).password = "changed";
        manager.refreshMessagesFromServerAsync();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bad-login notice uses the account ID times 100 as its ID; an account ID of 2 would
        // give 200.
        waitFor("the bad-login notice", () -> app.getText(R.string.BadLoginNotificationLabel).equals(
                shadowOf(shadowOf(notifications).getNotification((int) account * 100)).getContentText()));
    }
}
