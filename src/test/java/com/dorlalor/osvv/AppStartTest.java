/*
 * Starts the app through its launcher activity in two states: with no account, and over a version
 * 8 database written by hand. The first shows the launcher sending the user to the add-account
 * screen. The second rebuilds the application over the old database and checks what the upgrade
 * keeps and fills in: both accounts' managers, the default account's title and list, the monitor
 * service start, and new account columns with their filled values.
 */
package com.dorlalor.osvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorlalor.osvv.msgmanagement.MessageMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application and launcher start the app. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // The app starts with its provider (the stand-in) running.
        TestSupport.provider();
    }

    @Test
    public void withNoAccountTheAddAccountScreenOpens() {
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();

        // With no account, the launcher's first act is to start the add-account screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anOldDatabaseIsUpgradedAndItsDefaultAccountShown() {
        VisualVoicemailApplication app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // A version 8 database, as an earlier release of the app left it.
        app.deleteDatabase("bvn_visualvoicemail.db");
        // Written without the app's helper so it holds the old schema exactly, with no newer
        // columns.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bvn_visualvoicemail.db"), null);
        db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY, AccountName TEXT, Username TEXT, Password TEXT, HostName TEXT, HostPort TEXT, IsSecure INTEGER, FolderName TEXT, DisplayName TEXT, LastSync INTEGER, IsDefault INTEGER, AutoAttendant TEXT, ExtLookupPrefix TEXT, ExtensionLength INTEGER)");
        db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY, MessageUid TEXT, AccountID INTEGER, ReceivedAt INTEGER, ReceivedFromTN TEXT, ReceivedFromName TEXT, DownloadedAt INTEGER, LastAccessedAt INTEGER, Status INTEGER, LastSyncableDataUpdate INTEGER, Body TEXT, AudioAvailable INTEGER)");
        db.execSQL("INSERT INTO Account VALUES (1, 'Office', 'office@pbx.example', 'pw1', 'um.vmprovider.example', '993', 1, 'Inbox', 'Office', 0, 0, '', '', 4)");
        db.execSQL("INSERT INTO Account VALUES (2, 'Home', 'home@pbx.example', 'pw2', 'um.vmprovider.example', '993', 1, 'Inbox', 'Home', 0, 1, '', '', 4)");
        db.execSQL("INSERT INTO Message VALUES (1, 'u1', 1, 1000, '5551230001', 'Alice', 0, 0, 0, 0, 'a', 0)");
        db.execSQL("INSERT INTO Message VALUES (2, 'u2', 2, 2000, '5551230002', 'Bob', 0, 0, 2, 0, 'b', 0)");
        db.execSQL("INSERT INTO Message VALUES (3, 'u3', 2, 3000, '5551230003', 'Carol', 0, 0, 0, 0, 'c', 0)");
        db.execSQL("INSERT INTO Message VALUES (4, 'u4', 2, 4000, '5551230004', 'Dave', 0, 0, 4, 0, 'd', 0)");
        // The old version number makes the helper upgrade the database when it next opens it.
        db.setVersion(8);
        db.close();

        // The host starts the app's process again, over the stored database.
        app.onCreate();
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();

        // Both stored accounts get a message manager after the upgrade.
        assertNotNull(app.getMessageManager(1));
        assertNotNull(app.getMessageManager(2));
        // Account 2 was the one stored with IsDefault 1, so it becomes current and names the
        // screen.
        assertEquals(2, app.getCurrentAccountID());
        assertEquals("Home", activity.getTitle().toString());
        // With accounts present, the launcher opens no add-account screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Newest first, the deleted message hidden.
        ListAdapter list = ((MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MsgListFragment)).getListAdapter();
        // Account 2 holds messages 2, 3 and 4; message 4 is the deleted one, leaving two rows
        // ordered by ReceivedAt, 3000 before 2000.
        assertEquals(2, list.getCount());
        // The stored number 5551230003 is shown grouped as 555-123-0003 after the name.
        assertEquals("Carol 555-123-0003", ((TextView) list.getView(0, null, null).findViewById(R.id.mvReceivedFromTNTxt)).getText().toString());
        assertEquals("Bob 555-123-0002", ((TextView) list.getView(1, null, null).findViewById(R.id.mvReceivedFromTNTxt)).getText().toString());

        // Starting the app also starts the monitor service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MessageMonitorService.class.getName(), service.getComponent().getClassName());

        Cursor account = app.getAccount(1);
        account.moveToFirst();
        assertEquals("office@pbx.example", account.getString(DatabaseHelper.AccountTable.Username));
        // Columns added by the upgrade are filled: 32 for NotifyFlags and an empty telephone
        // number, while the old username is kept.
        assertEquals(32, account.getInt(DatabaseHelper.AccountTable.NotifyFlags));
        assertEquals("", account.getString(DatabaseHelper.AccountTable.TelephoneNumber));
        account.close();
    }
}
