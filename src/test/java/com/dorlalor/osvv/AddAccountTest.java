package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.helpText;
import static com.dorlalor.osvv.TestSupport.messageRows;
import static com.dorlalor.osvv.TestSupport.nextStarted;
import static com.dorlalor.osvv.TestSupport.type;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vmprovider.ProviderStandIn;

/** Adding an account from the screens that the launcher opens. */
@RunWith(AppTestRunner.class)
public class AddAccountTest {

    private VisualVoicemailApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.provider();
    }

    /**
     * With no account stored, the launcher starts the add-account screen; its intent is captured
     * and used to build that screen.
     */
    private NewAccountActivity openAddAccount() {
        MessageListActivity launcher = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        Intent addAccount = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(NewAccountActivity.class, addAccount).setup().get();
    }

    /**
     * The advanced-login label on the first screen opens the username screen.
     */
    private NewUserNameAccountActivity openAdvancedLogin() throws Exception {
        NewAccountActivity screen = openAddAccount();
        screen.findViewById(R.id.AccountAdvancedLoginLabelView).performClick();
        return Robolectric.buildActivity(NewUserNameAccountActivity.class, nextStarted(screen)).setup().get();
    }

    /**
     * Builds the row's view from the adapter with no view to reuse and no parent, and reads its
     * caller text.
     */
    private static String fromOfRow(MessageListActivity list, int position) {
        ListAdapter rows = messageRows(list).getAdapter();
        return ((TextView) rows.getView(position, null, null).findViewById(R.id.mvReceivedFromTNTxt)).getText().toString();
    }

    private static int rowCount(MessageListActivity list) {
        ListAdapter rows = messageRows(list).getAdapter();
        // The adapter is null until the list has loaded; counting that as zero lets waitFor keep
        // polling.
        return rows == null ? 0 : rows.getCount();
    }

    private static String alertAfterCreate(android.app.Activity screen) throws Exception {
        // The dialog showing before the click is remembered so it is not mistaken for the answer;
        // progress dialogs are also skipped, leaving only the login result alert.
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.AccountCreateButton).performClick();
        waitFor("the login alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != progress
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed so the screen has no open alert when the next attempt is typed.
        alert.dismiss();
        return message;
    }


    @Test
    public void telephoneNumberAccountIsStoredAndItsVoicemailsListed() throws Exception {
        NewAccountActivity screen = openAddAccount();
        assertEquals(screen.getString(R.string.WelcomeContentTelephoneNumberLookup), helpText(screen, R.id.AccountTelephoneNumberHelpView));

        type(screen, R.id.AccountTelephoneNumberView, "5551234567");
        type(screen, R.id.AccountExtensionView, "1234");
        type(screen, R.id.AccountPasswordView, "4321");
        screen.findViewById(R.id.AccountCreateButton).performClick();
        Intent next = nextStarted(screen);

        // A good login goes straight on to the message list.
        assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());
        Cursor account = app.getAccounts();
        assertEquals(1, account.getCount());
        account.moveToFirst();
        // The name is the extension after "Ext. ".
        assertEquals("Ext. 1234", account.getString(DatabaseHelper.AccountTable.AccountName));
        assertEquals("Ext. 1234", account.getString(DatabaseHelper.AccountTable.DisplayName));
        assertEquals("", account.getString(DatabaseHelper.AccountTable.Username));
        assertEquals("5551234567", account.getString(DatabaseHelper.AccountTable.TelephoneNumber));
        assertEquals("1234", account.getString(DatabaseHelper.AccountTable.Extension));
        // Server fields come from the app's defaults, not from anything typed.
        assertEquals("um.vmprovider.example", account.getString(DatabaseHelper.AccountTable.IMAPHostName));
        assertEquals(993, account.getInt(DatabaseHelper.AccountTable.IMAPHostPort));
        assertEquals(1, account.getInt(DatabaseHelper.AccountTable.IMAPSecure));
        assertEquals("https://voicemail.vmprovider.example", account.getString(DatabaseHelper.AccountTable.JSONManager));
        assertEquals(4, account.getInt(DatabaseHelper.AccountTable.ExtensionLength));
        // The first account stored is marked as the default.
        assertEquals(1, account.getInt(DatabaseHelper.AccountTable.Default));
        account.close();

        final MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, next).setup().get();
        assertEquals("Ext. 1234", list.getTitle().toString());
        // The rows load asynchronously, so the count is polled.
        waitFor("the account's voicemails", () -> rowCount(list) == 3);
        assertEquals("Carl Cole 555-333-0003", fromOfRow(list, 0));
        // A four-digit caller number is shown as an extension, as DisplayUtilsTest's "2001" to
        // "x2001".
        assertEquals("Unknown x2001", fromOfRow(list, 1));
        assertEquals("Alice Adams 555-987-0001", fromOfRow(list, 2));
    }

    @Test
    public void telephoneNumberScreenShowsEachLoginError() throws Exception {
        NewAccountActivity screen = openAddAccount();
        type(screen, R.id.AccountTelephoneNumberView, "5551234567");
        type(screen, R.id.AccountExtensionView, "1234");
        type(screen, R.id.AccountPasswordView, "wrong");
        // A wrong password gives the login-failure alert.
        assertEquals(screen.getString(R.string.TelphoneNumberLoginFail), alertAfterCreate(screen));

        // An unknown telephone number gives the same message as a wrong password.
        type(screen, R.id.AccountTelephoneNumberView, "5550000000");
        type(screen, R.id.AccountPasswordView, "4321");
        assertEquals(screen.getString(R.string.TelphoneNumberLoginFail), alertAfterCreate(screen));

        ProviderStandIn.stop();
        type(screen, R.id.AccountTelephoneNumberView, "5551234567");
        assertEquals(screen.getString(R.string.ServerOffline), alertAfterCreate(screen));

        // None of the three failures stored an account or left the screen.
        assertEquals(0, app.getAccounts().getCount());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void usernameAccountFromTheAdvancedLoginLink() throws Exception {
        NewUserNameAccountActivity screen = openAdvancedLogin();
        assertEquals(screen.getString(R.string.WelcomeContentUsername), helpText(screen, R.id.AccountUsernameHelpView));
        assertEquals(screen.getString(R.string.WelcomeContentTelephoneNumberLookup), helpText(screen, R.id.AccountTelephoneNumberHelpView));

        type(screen, R.id.AccountUsernameView, "jsmith@pbx.example");
        type(screen, R.id.AccountPasswordView, "secret");
        type(screen, R.id.AccountExtensionLengthView, "3");
        screen.findViewById(R.id.AccountCreateButton).performClick();
        Intent next = nextStarted(screen);

        Cursor account = app.getAccounts();
        account.moveToFirst();
        // The name takes the username's first ExtensionLength characters: length 3 gives "jsm".
        assertEquals("Ext. jsm", account.getString(DatabaseHelper.AccountTable.AccountName));
        assertEquals("jsmith@pbx.example", account.getString(DatabaseHelper.AccountTable.Username));
        // A username account has no telephone number.
        assertEquals("", account.getString(DatabaseHelper.AccountTable.TelephoneNumber));
        assertEquals(3, account.getInt(DatabaseHelper.AccountTable.ExtensionLength));
        assertEquals("um.vmprovider.example", account.getString(DatabaseHelper.AccountTable.IMAPHostName));
        account.close();

        final MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, next).setup().get();
        waitFor("the account's voicemails", () -> rowCount(list) == 2);
        // This caller has no name, so the text is trimmed before comparing.
        assertEquals("555-444-0005", fromOfRow(list, 0).trim());
        assertEquals("Dana Diaz 555-444-0004", fromOfRow(list, 1));
    }

    @Test
    public void usernameScreenShowsAWrongPasswordAndFillsAClearedLength() throws Exception {
        NewUserNameAccountActivity screen = openAdvancedLogin();
        type(screen, R.id.AccountUsernameView, "jsmith@pbx.example");
        type(screen, R.id.AccountPasswordView, "wrong");
        // A wrong password on this screen has its own message, and stores nothing.
        assertEquals(screen.getString(R.string.UsernameLoginFail), alertAfterCreate(screen));
        assertEquals(0, app.getAccounts().getCount());

        // A cleared extension length takes the screen's own length of 4.
        type(screen, R.id.AccountPasswordView, "secret");
        type(screen, R.id.AccountExtensionLengthView, "");
        screen.findViewById(R.id.AccountCreateButton).performClick();
        nextStarted(screen);
        Cursor account = app.getAccounts();
        account.moveToFirst();
        // With length 4 the name becomes "Ext. jsmi".
        assertEquals("Ext. jsmi", account.getString(DatabaseHelper.AccountTable.AccountName));
        assertEquals(4, account.getInt(DatabaseHelper.AccountTable.ExtensionLength));
        account.close();
    }
}
