/*
 * Tests how new mail is seen through IMAP IDLE against ProviderStandIn, both by the app's
 * per-account idler thread and by IMAPTester's listener. The app test finds the idler by its
 * thread name and waits in real time for it to start idling. It then delivers a voicemail and
 * polls until the MessageManager holds it, and checks that deleting the account ends the thread.
 * The tester tests cover the reported lines, refusing a second start, stopping, a wrong password,
 * a missing folder, a dropped connection and a server without STARTTLS. They use real sleeps and
 * waitFor polling because the listeners run on their own threads, so the IDLE test alone takes
 * more than 32 seconds.
 */
package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.awaitSync;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vmprovider.ProviderStandIn;

/** New mail seen through IMAP IDLE, by the app and by IMAPTester. */
@RunWith(AppTestRunner.class)
public class ImapTest {

    /**
     * A username-style login that both the app account and IMAPTester use against the provider.
     */
    private static final String LOGIN = "jsmith@pbx.example";

    private ProviderStandIn provider;

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
    }

    /**
     * Scans every live thread and returns the first whose name matches exactly, or null. With
     * null, the caller's isAlive throws and the test fails there.
     */
    private static Thread thread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void aUsernameAccountWithoutPushIdlesAndANewMailBringsTheVoicemail() throws Exception {
        VisualVoicemailApplication app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // Creates a username account and makes it current, which is what starts its idler thread.
        app.createNewAccount("Ext. jsm", LOGIN, "", "", "secret", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), app.isDefaultIMAPServerSecure(), app.getDefaultJSONServerUrl(), true,
                "", "", 3, 6, null, 32);
        final long account = app.getCurrentAccountID();
        // Waits for the account's first sync, any sync time after 0.
        awaitSync(app, account, 0);
        final MessageManager manager = app.getMessageManager(account);
        // The idler thread is named "Idler-" followed by the account's name.
        Thread idler = thread("Idler-Ext. jsm");
        assertTrue(idler.isAlive());

        // The idler waits 30 s before its first IDLE; the voicemail's mail comes after that.
        Thread.sleep(32000);
        // The returned delivery carries the uid, and waitFor polls until the manager holds a
        // message with that uid, meaning an id above 0.
        final String uid = provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", null).uid;
        waitFor("the voicemail that the mail announced", () -> messageId(manager, uid) > 0);

        app.deleteAccount(account);
        // Deleting the account must end the idler within 10 seconds; join only waits and does not
        // stop it.
        idler.join(10000);
        assertFalse(idler.isAlive());
    }

    @Test
    public void theTesterReportsNewMailUntilStopped() throws Exception {
        final List<String> lines = new ArrayList<String>();
        // addMessage is called from the listener's thread, so adding to the shared list is done
        // under the list's lock.
        MessageCollector collector = new MessageCollector() {
            @Override
            public void addMessage(String msg) {
                synchronized (lines) {
                    lines.add(msg);
                }
            }
        };
        final IMAPTester tester = new IMAPTester();
        tester.startIMAPListener("um.vmprovider.example", LOGIN, "secret", "INBOX", collector);
        // A tester that is already listening refuses a second start with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> tester.startIMAPListener("um.vmprovider.example", LOGIN, "secret", "INBOX", collector));

        provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", null);
        waitFor("the new mail lines", () -> lines.size() >= 2);
        // One new mail produces two lines: a count line, then one line per message with caller
        // name and number.
        assertEquals("Got 1 new messages", lines.get(0));
        assertEquals("Message 1:Voicemail from Erin Evans 5556660006", lines.get(1));

        // After stop, a second delivery must add no line within one second.
        tester.stopIMAPListener();
        provider.deliver(LOGIN, "5556660007", "Fay Ford", "Again.", null);
        Thread.sleep(1000);
        assertEquals(2, lines.size());

        // A wrong password makes start throw at once, with "Unable to connect." as its message.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new IMAPTester().startIMAPListener(
                "um.vmprovider.example", LOGIN, "wrong", "INBOX", collector));
        assertEquals("Unable to connect.", refused.getMessage());
    }

    @Test
    public void theTesterNeedsTLSAndEndsWhatAFailedStartOrADroppedConnectionLeaves() throws Exception {
        MessageCollector collector = msg -> { };
        IMAPTester tester = new IMAPTester();
        // A missing folder does not throw from start, but the tester's connection must still
        // close.
        tester.startIMAPListener("um.vmprovider.example", LOGIN, "secret", "Nope", collector);
        waitFor("the connection to close", () -> provider.openImapConnections() == 0);

        // The missing folder left nothing running, so the same tester starts again.
        tester.startIMAPListener("um.vmprovider.example", LOGIN, "secret", "INBOX", collector);
        // Cutting the connection under a running listener may log a few idle errors. Fewer than 3
        // in one second shows the listener does not retry in a tight loop.
        provider.dropImapConnections();
        Thread.sleep(1000);
        long idleErrors = ShadowLog.getLogsForTag("IMAPTester").stream()
                .filter(log -> log.msg.startsWith("Unhandled Exception while idling")).count();
        assertTrue("idle errors: " + idleErrors, idleErrors < 3);
        tester.stopIMAPListener();

        // A server that offers no STARTTLS never gets the password.
        provider.offerStartTls = false;
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new IMAPTester().startIMAPListener(
                "um.vmprovider.example", LOGIN, "secret", "INBOX", collector));
        assertEquals("Unable to connect.", refused.getMessage());
    }
}
