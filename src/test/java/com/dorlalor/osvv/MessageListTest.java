/*
 * Tests the message list: how rows look, the drawer's account and other items, the refresh wheel
 * and offline toast, the long-press menu, and the per-account notifications. Each test starts from
 * one telephone account whose provider voicemails are already synced. Rows are checked by asking
 * the adapter for fresh views, and menus through Robolectric's latest AlertDialog. Changes made in
 * the app are confirmed on the provider's side by waiting for the next sync, using the sync time
 * taken just before the change. Notifications are looked up by id: the account id for new mail,
 * and the account id times 100 for the account's no-push or bad-login notice.
 */
package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.awaitSync;
import static com.dorlalor.osvv.TestSupport.lastSync;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.messageRows;
import static com.dorlalor.osvv.TestSupport.status;
import static com.dorlalor.osvv.TestSupport.voicemail;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vmprovider.ProviderStandIn;

/** The message list, its long-press menu, and the new-mail notifications. */
@RunWith(AppTestRunner.class)
public class MessageListTest {

    /**
     * The telephone login, number then extension, of the account made in setUp; it is used to read
     * that user's voicemails on the provider.
     */
    private static final String LOGIN = "5551234567:1234";

    private ProviderStandIn provider;
    private VisualVoicemailApplication app;
    private long account;
    private MessageManager manager;

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // The account id is also the new-mail notification id, and times 100 the id of its other
        // notice.
        account = addTelephoneAccount(app, "");
        manager = app.getMessageManager(account);
    }

    /**
     * Builds a fresh view from the adapter instead of reading a laid-out child, so it works for
     * any position and shows the current data.
     */
    private static View row(MessageListActivity activity, int position) {
        ListAdapter rows = messageRows(activity).getAdapter();
        return rows.getView(position, null, messageRows(activity));
    }

    private static String from(View row) {
        return ((TextView) row.findViewById(R.id.mvReceivedFromTNTxt)).getText().toString();
    }

    /**
     * Compares the resource ids the row's background and status icon were created from.
     */
    private static void assertLook(View row, int background, int icon) {
        assertEquals(background, shadowOf(row.getBackground()).getCreatedFromResId());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.mvMessageStatusIcon)).getDrawable()).getCreatedFromResId());
    }

    /** Long-presses the row and returns the items of the menu that opens. */
    private static List<String> longPress(MessageListActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        messageRows(activity).getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<String>();
        for (int x = 0; x < menu.getListView().getAdapter().getCount(); x++) {
            items.add(menu.getListView().getAdapter().getItem(x).toString());
        }
        return items;
    }

    /**
     * Clicks every item whose label matches; if none matches, nothing is clicked and no error is
     * raised.
     */
    private static void choose(String item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int x = 0; x < items.getAdapter().getCount(); x++) {
            if (items.getAdapter().getItem(x).toString().equals(item)) {
                items.performItemClick(null, x, items.getAdapter().getItemId(x));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue and throws if there is none.
     */
    private static String started(MessageListActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theListShowsEachVoicemailAndTheDrawerActs() throws Exception {
        // A second account gives the account drawer three entries: both accounts, then "+".
        app.createNewAccount("Ext. jsm", "jsmith@pbx.example", "", "", "secret", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), true, app.getDefaultJSONServerUrl(), false, "", "", 3, 6, null, 32);
        final MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // The title is the current account's name, here the telephone account.
        assertEquals("Ext. 1234", activity.getTitle().toString());

        // Newest first, each with its caller, date, look and icon.
        View newest = row(activity, 0);
        assertEquals("Carl Cole 555-333-0003", from(newest));
        // Parsing the provider's date format and formatting it with DisplayUtils keeps the assert
        // independent of the machine's time zone and locale.
        SimpleDateFormat providerDates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        assertEquals(DisplayUtils.formatDateTime(providerDates.parse("2026-12-03T08:05:00+0000")),
                ((TextView) newest.findViewById(R.id.mvReceivedDateTimeTxt)).getText().toString());
        // Row order and looks: the newest is unseen, the second starred, and the third seen with
        // the default background.
        assertLook(newest, R.drawable.new_message_bg, R.drawable.ic_msg_unseen);
        assertEquals("Unknown x2001", from(row(activity, 1)));
        assertLook(row(activity, 1), R.drawable.starred_message_bg, R.drawable.ic_msg_important);
        assertLook(row(activity, 2), R.drawable.default_message_bg, R.drawable.ic_msg_seen_blank);

        ListView accounts = (ListView) activity.findViewById(R.id.MsgListDrawerAccountList);
        assertEquals(3, accounts.getAdapter().getCount());
        assertEquals("+", accounts.getAdapter().getItem(2).toString());
        // Selecting the second account changes the title and, after its sync, lists its two
        // voicemails.
        long second = accounts.getAdapter().getItemId(1);
        accounts.performItemClick(null, 1, second);
        assertEquals("Ext. jsm", activity.getTitle().toString());
        waitFor("the second account's voicemails", () -> messageRows(activity).getAdapter().getCount() == 2);
        // The "+" entry, id -1, opens NewAccountActivity instead of switching account.
        accounts.performItemClick(null, 2, -1);
        assertEquals(NewAccountActivity.class.getName(), started(activity));

        ListView others = (ListView) activity.findViewById(R.id.MsgListDrawerOtherList);
        // The other drawer's first item opens EditAccountActivity for the account now selected,
        // the second one.
        others.performItemClick(null, 0, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAccountActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(second, settings.getLongExtra("AccountID", -1));
        others.performItemClick(null, 1, 1);
        assertEquals(GeneralSettingsActivity.class.getName(), started(activity));
        others.performItemClick(null, 3, 3);
        assertEquals(AboutActivity.class.getName(), started(activity));

        // Refresh shows the progress wheel while the sync runs: the stand-in answers only once
        // this test lets go of it.
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_action_refresh);
        // While the test holds the provider's lock the provider cannot answer, so the sync stays
        // running and the progress wheel can be seen. Releasing the lock lets the sync end and the
        // wheel go.
        synchronized (provider) {
            others.performItemClick(null, 2, 2);
            waitFor("the progress wheel", () -> refresh.getActionView() != null);
        }
        waitFor("the end of the sync", () -> refresh.getActionView() == null);

        // With the provider stopped, refresh shows the offline toast instead.
        ProviderStandIn.stop();
        others.performItemClick(null, 2, 2);
        waitFor("the offline toast", () -> "Mail Server is offline.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theLongPressMenuChangesAVoicemailEverywhere() throws Exception {
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // "tn-3" is the newest voicemail and so sits at row 0.
        long carl = messageId(manager, "tn-3");

        // The menu of an unseen message has five items and no "Mark as New".
        List<String> items = longPress(activity, 0);
        assertFalse(items.contains("Mark as New"));
        assertEquals(5, items.size());
        // Taking the sync time first lets awaitSync wait for a sync that starts after the change.
        long before = lastSync(app, account);
        // Starring changes the local status and the row's look at once; the provider gets the
        // change on the next sync.
        choose("Star Message");
        assertEquals(MessageManager.MSG_STATUS_STARRED, status(manager, carl));
        assertLook(row(activity, 0), R.drawable.starred_message_bg, R.drawable.ic_msg_important);
        awaitSync(app, account, before);
        assertEquals(MessageManager.MSG_STATUS_STARRED, voicemail(provider, LOGIN, "tn-3").status);

        // A starred message's menu no longer offers "Star Message".
        assertFalse(longPress(activity, 0).contains("Star Message"));
        // Delete asks for confirmation first; only the positive button removes the row, taking the
        // list from three to two.
        choose("Delete Message");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DeleteConfirmMessage), shadowOf(confirm).getMessage().toString());
        before = lastSync(app, account);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, messageRows(activity).getAdapter().getCount());
        awaitSync(app, account, before);
        // After the next sync the provider no longer has the voicemail.
        assertNull(voicemail(provider, LOGIN, "tn-3"));
    }

    @Test
    public void eachAccountHasOneNewMailNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The new-mail notification has the account id as its id and counts the unseen messages:
        // one here.
        Notification newMail = shadowOf(notifications).getNotification((int) account);
        assertEquals("1 new message", shadowOf(newMail).getContentText().toString());
        // Tapping it opens the message list for that account.
        Intent open = shadowOf(newMail.contentIntent).getSavedIntent();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(account, open.getLongExtra("AccountID", -1));

        // A telephone account has no push here: its notice opens About.
        Notification noPush = shadowOf(notifications).getNotification((int) account * 100);
        assertEquals(AboutActivity.class.getName(), shadowOf(noPush.contentIntent).getSavedIntent().getComponent().getClassName());

        // A delivered voicemail, then a refresh and its sync, raise the count to two.
        provider.deliver(LOGIN, "5556660006", "Erin Evans", "Call me.", null);
        long before = lastSync(app, account);
        manager.refreshMessagesFromServerAsync();
        awaitSync(app, account, before);
        newMail = shadowOf(notifications).getNotification((int) account);
        assertEquals("2 new messages", shadowOf(newMail).getContentText().toString());

        // Marking both unseen messages old removes the new-mail notification.
        manager.markMessageOld(messageId(manager, "tn-3"));
        manager.markMessageOld(messageId(manager, voicemailUidFrom("Erin Evans")));
        assertNull(shadowOf(notifications).getNotification((int) account));

        // A refused login posts the notice that opens the account's settings.
        provider.expireSessions();
        provider.user(LOGIN).password = "changed";
        manager.refreshMessagesFromServerAsync();
        // The same times-100 id now opens EditAccountActivity for this account.
        waitFor("the bad-login notice", () -> EditAccountActivity.class.getName().equals(shadowOf(
                shadowOf(notifications).getNotification((int) account * 100).contentIntent).getSavedIntent().getComponent().getClassName()));
        Intent edit = shadowOf(shadowOf(notifications).getNotification((int) account * 100).contentIntent).getSavedIntent();
        assertEquals(account, edit.getLongExtra("AccountID", -1));

        // A second account's refused login opens that account's settings.
        provider.user("5551234567:1235").password = "changed";
        app.createNewAccount("Ext. 1235", "", "5551234567", "1235", "5321", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), app.isDefaultIMAPServerSecure(), app.getDefaultJSONServerUrl(), true,
                "", "", 4, 6, null, 32);
        long second = app.getCurrentAccountID();
        // Each account's bad-login notice has its own id and opens that account's settings.
        for (long each : new long[] { account, second }) {
            waitFor("the bad-login notice", () -> EditAccountActivity.class.getName().equals(shadowOf(
                    shadowOf(notifications).getNotification((int) each * 100).contentIntent).getSavedIntent().getComponent().getClassName()));
            edit = shadowOf(shadowOf(notifications).getNotification((int) each * 100).contentIntent).getSavedIntent();
            assertEquals(each, edit.getLongExtra("AccountID", -1));
        }
    }

    /**
     * Scans the provider's voicemails for this login under the provider's lock and returns the uid
     * of the first from that caller name, or null if none matches.
     */
    private String voicemailUidFrom(String name) {
        synchronized (provider) {
            for (ProviderStandIn.Voicemail voicemail : provider.user(LOGIN).voicemails) {
                if (voicemail.fromName.equals(name)) {
                    return voicemail.uid;
                }
            }
            return null;
        }
    }
}
